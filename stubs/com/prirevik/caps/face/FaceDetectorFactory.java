package com.prirevik.caps.face;

/**
 * REPLACEMENT (see README): tracking keeps a face's id from image to image; the minimum face size
 * is a percentage of the image's shorter side.
 */
public class FaceDetectorFactory {
    public static FaceDetector getFaceDetector(boolean tracking, int minFaceSizePercent) {
        return new FaceDetector(tracking, minFaceSizePercent);
    }
}
