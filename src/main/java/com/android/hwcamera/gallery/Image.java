/*
 * A MediaStore still picture that adds the rotation in degrees given at construction; URI, time
 * and thumbnail come from BaseImage.
 */
package com.android.hwcamera.gallery;

import android.content.ContentResolver;
import android.net.Uri;

/** A still picture of the MediaStore. */
public class Image extends BaseImage {
    private final int mRotation;

    public Image(ContentResolver cr, long id, Uri uri, long miniThumbMagic, long dateTaken,
            int rotation) {
        super(cr, id, uri, dateTaken);
        mRotation = rotation;
    }

    public int getDegreesRotated() {
        return mRotation;
    }
}
