package com.android.hwcamera.gallery;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * An image item with a content URI, a capture time and a mini thumbnail.
 */
public interface IImage {
    public static final boolean ROTATE_AS_NEEDED = true;
    public static final boolean NO_ROTATE = false;

    /**
     * Marks a size or pixel limit as not applied.
     */
    public static final int UNCONSTRAINED = -1;
    public static final int THUMBNAIL_TARGET_SIZE = 320;
    public static final int THUMBNAIL_MAX_NUM_PIXELS = 196608;
    public static final int MINI_THUMB_TARGET_SIZE = 96;
    public static final int MINI_THUMB_MAX_NUM_PIXELS = 16384;

    // Returns a URI for the full size image.
    Uri fullSizeImageUri();

    // Gets the date the image was taken.
    long getDateTaken();

    // Returns a bitmap for the mini thumbnail.
    Bitmap miniThumbBitmap();
}
