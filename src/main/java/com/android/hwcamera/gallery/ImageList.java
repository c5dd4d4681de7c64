/*
 * Queries the media store for images whose MIME type is one of four accepted types, optionally
 * limited to a single bucket, and turns each result row into an Image. The two overrides supply
 * the base list's query and its per-row conversion. whereClause and whereClauseArgs must agree:
 * each "?" in the chosen clause needs one argument in the same order.
 */
package com.android.hwcamera.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;

public class ImageList extends BaseImageList implements IImageList {
    @SuppressWarnings("unused")
    private static final String TAG = "ImageList";

    private static final String WHERE_CLAUSE =
            "(" + ImageColumns.MIME_TYPE + " in (?, ?, ?, ?))";

    /**
     * Adds one more "?" after the four MIME placeholders, so this clause needs five arguments.
     */
    private static final String WHERE_CLAUSE_WITH_BUCKET_ID =
            WHERE_CLAUSE + " AND " + ImageColumns.BUCKET_ID + " = ?";

    // Mime types of the images included in the list.
    private static final String[] ACCEPTABLE_IMAGE_TYPES = new String[] { "image/jpeg", "image/png", "image/gif","image/raw" };

    /**
     * Column order here fixes the INDEX_ constants below; reordering one without the other reads
     * the wrong columns.
     */
    static final String[] IMAGE_PROJECTION = new String[] {
            ImageColumns._ID,
            ImageColumns.DATE_TAKEN,
            ImageColumns.MINI_THUMB_MAGIC,
            ImageColumns.ORIENTATION,
            ImageColumns.DATE_MODIFIED};

    private static final int INDEX_ID = 0;
    private static final int INDEX_DATE_TAKEN = 1;
    private static final int INDEX_MINI_THUMB_MAGIC = 2;
    private static final int INDEX_ORIENTATION = 3;
    private static final int INDEX_DATE_MODIFIED = 4;

    public ImageList(ContentResolver cr, Uri baseUri, int sort, String bucketId) {
        super(cr, baseUri, sort, bucketId);
    }

    protected String whereClause() {
        return null == mBucketId ? WHERE_CLAUSE : WHERE_CLAUSE_WITH_BUCKET_ID;
    }

    /**
     * With a bucket id such as "b", this returns the four MIME types followed by "b", five values
     * for the five placeholders.
     */
    protected String[] whereClauseArgs() {
        if (null == mBucketId) {
            return ACCEPTABLE_IMAGE_TYPES;
        }
        // Mime types followed by the bucket id.
        int count = ACCEPTABLE_IMAGE_TYPES.length;
        String[] args = new String[count + 1];
        System.arraycopy(ACCEPTABLE_IMAGE_TYPES, 0, args, 0, count);
        args[count] = mBucketId;
        return args;
    }

    @Override
    protected Cursor createCursor() {
        Cursor c = Images.Media.query(mContentResolver, mBaseUri, IMAGE_PROJECTION,
                whereClause(), whereClauseArgs(), sortOrder());
        return c;
    }

    @Override
    protected BaseImage loadImageFromCursor(Cursor cursor) {
        // Reads by position, so the cursor must come from createCursor with IMAGE_PROJECTION.
        long id = cursor.getLong(INDEX_ID);
        long dateTaken = cursor.getLong(INDEX_DATE_TAKEN);
        // A zero taken date falls back to the modification time, which the media store keeps in
        // seconds; for example 1000 becomes 1,000,000 ms to match DATE_TAKEN's milliseconds.
        if (dateTaken == 0) {
            dateTaken = cursor.getLong(INDEX_DATE_MODIFIED) * 1000;
        }
        long miniThumbId = cursor.getLong(INDEX_MINI_THUMB_MAGIC);
        int orientation = cursor.getInt(INDEX_ORIENTATION);
        return new Image(
                mContentResolver, id, contentUri(id), miniThumbId, dateTaken, orientation);
    }
}
