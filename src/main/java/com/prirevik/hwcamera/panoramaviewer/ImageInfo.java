/*
 * Holds per-image panorama metadata and derives the field of view from a focal length.
 */
package com.prirevik.hwcamera.panoramaviewer;

public class ImageInfo {
	
	public String fileName;
	
	float focalLength;
	
	public float angleOfView;
	
	public float fieldOfView;
	
	public boolean isDefaultImage;
	
	public boolean isWallpaper;
	
	public static final String IMG_PATH = "imgPath";
	public static final String FOCAL_LENGTH = "FL";
	public static final String FIELD_OF_VIEW = "FOV";
	
	public void setFocalLength(float fl) {
		focalLength = fl;
		// Angle 2·atan(fl/2) in degrees: fl = 2 gives atan(1) = 45°, so 90°.
		fieldOfView = (float)((2 * Math.atan(focalLength / 2) * 180 / Math.PI));
	}
}
