/*
 * Describes one MediaStore image by resolver, id, URI and capture time, and decodes a reduced
 * bitmap of it. miniThumbBitmap reads the image twice through the private decode helper: first for
 * its bounds only, then at the chosen sample size.
 */
package com.android.hwcamera.gallery;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/** An image of the MediaStore: its URI, capture time, and a small bitmap of it. */
public abstract class BaseImage implements IImage {
    private static final String TAG = "BaseImage";
    protected ContentResolver mContentResolver;
    protected Uri mUri;
    protected long mId;
    private final long mDateTaken;

    protected BaseImage(ContentResolver cr, long id, Uri uri, long dateTaken) {
        mContentResolver = cr;
        mId = id;
        mUri = uri;
        mDateTaken = dateTaken;
    }

    @Override
    public Uri fullSizeImageUri() {
        return mUri;
    }

    @Override
    public long getDateTaken() {
        return mDateTaken;
    }

    /** The image decoded at the largest power-of-two reduction within MINI_THUMB_MAX_NUM_PIXELS. */
    @Override
    public Bitmap miniThumbBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            decode(options);
            // Doubling from 1 until the sampled area fits: a 4000x3000 image gives 12,000,000,
            // 3,000,000, then 750,000 pixels at sizes 1, 2 and 4, stopping at the first count not
            // above the limit.
            int sampleSize = 1;
            // The long cast makes the product long, so a very large image cannot overflow int.
            while ((long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize)
                    > MINI_THUMB_MAX_NUM_PIXELS) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            return decode(options);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot read " + mUri, e);
            return null;
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        // Each call opens and closes its own stream, because the bounds pass has already consumed
        // the previous one.
        try (InputStream in = mContentResolver.openInputStream(mUri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
