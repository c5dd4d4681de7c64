package com.android.hwcamera;

import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** Reads the orientation of a JPEG from its EXIF data. */
public class Exif {
    private static final String TAG = "CameraExif";

    /** The clockwise rotation in degrees that the EXIF orientation asks for; 0 without EXIF. */
    public static int getOrientation(byte[] jpeg) {
        if (jpeg == null) return 0;
        try {
            int orientation = new ExifInterface(new ByteArrayInputStream(jpeg)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            Log.e(TAG, "Invalid EXIF", e);
            return 0;
        }
    }
}
