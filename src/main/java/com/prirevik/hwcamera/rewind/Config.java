/*
 * Static, globally writable settings for the rewind feature.
 */
package com.prirevik.hwcamera.rewind;

import android.os.Build;

public class Config {
	
	public static int burstSize = 5;
	
	public static boolean previewEnabled = true;
	
	public static boolean backgroundSelectionEnabled = true;
	
	public static boolean saveEnabled = true;
	
	public static String externalViewer = "com.prirevik.hwcamera.panoramaviewer.PanoramaActivity";
	
	public static int rewindMode = 0;
	
	public static boolean previewCallbacksEnabled = true;
	
	static {
		// Two specific device model strings get a burst size of 11 instead of the default 5.
		if(Build.MODEL.equals("Blaze generic") || Build.MODEL.equals("Full Android on Blaze or SDP")) {
			burstSize = 11;
		} else if(Build.MODEL.equals("myTouch_4G_Slide")) {
		}
	}
}
