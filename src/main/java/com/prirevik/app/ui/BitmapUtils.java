/*
 * Reuses a caller's bitmap when it already has the requested width, height and config; otherwise
 * it recycles that bitmap and allocates a new one. Callers must keep the returned reference in
 * place of the one they passed in.
 */
package com.prirevik.app.ui;

import android.graphics.Bitmap;

import com.prirevik.base.Size;

public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    public static Bitmap createBitmap(Bitmap srcBitmap, Size newSize, Bitmap.Config config) {
        return createBitmap(srcBitmap, newSize.getWidth(), newSize.getHeight(), config);
    }

    public static Bitmap createBitmap(Bitmap srcBitmap, int width, int height, Bitmap.Config config) {
        if (srcBitmap == null ||
                srcBitmap.getWidth() != width ||
                srcBitmap.getHeight() != height ||
                srcBitmap.getConfig() != config) {

            // After recycle the passed bitmap's pixels are gone, so a caller holding the old
            // reference must not draw with it again.
            if (srcBitmap != null) {
                srcBitmap.recycle(); // Free the mismatching bitmap
                srcBitmap = null;
            }
        }

        if (srcBitmap == null) {
            srcBitmap = Bitmap.createBitmap(width, height, config);
        }

        return srcBitmap;
    }
}
