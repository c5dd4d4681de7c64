/*
 * Exposes a MediaStore image query as an indexed list. Subclasses supply the cursor and turn its
 * current row into an image. This class opens the cursor on first use, answers count and position
 * lookups from it, and closes it.
 */
package com.android.hwcamera.gallery;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;

/** A list of images read from a MediaStore cursor, newest or oldest first. */
public abstract class BaseImageList implements IImageList {
    public static final int SORT_ASCENDING = 1;
    public static final int SORT_DESCENDING = 2;

    protected ContentResolver mContentResolver;
    protected Uri mBaseUri;
    protected int mSort;
    protected String mBucketId;
    private Cursor mCursor;

    public BaseImageList(ContentResolver resolver, Uri uri, int sort, String bucketId) {
        mContentResolver = resolver;
        mBaseUri = uri;
        mSort = sort;
        mBucketId = bucketId;
    }

    protected abstract Cursor createCursor();

    protected abstract BaseImage loadImageFromCursor(Cursor cursor);

    /**
     * The cursor is created on the first count or lookup and reused until close.
     */
    private Cursor getCursor() {
        if (mCursor == null) mCursor = createCursor();
        return mCursor;
    }

    protected String sortOrder() {
        // Any sort value other than SORT_ASCENDING sorts newest first; the id column breaks ties
        // between equal capture times.
        String ascending = (mSort == SORT_ASCENDING) ? " ASC" : " DESC";
        return ImageColumns.DATE_TAKEN + ascending + "," + ImageColumns._ID + ascending;
    }

    protected Uri contentUri(long id) {
        return ContentUris.withAppendedId(mBaseUri, id);
    }

    @Override
    public int getCount() {
        Cursor cursor = getCursor();
        // A null cursor reads as an empty list.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public IImage getImageAt(int i) {
        Cursor cursor = getCursor();
        // An out-of-range position makes moveToPosition fail, giving null.
        if (cursor == null || !cursor.moveToPosition(i)) return null;
        return loadImageFromCursor(cursor);
    }

    @Override
    public void close() {
        if (mCursor != null) mCursor.close();
        mCursor = null;
        mContentResolver = null;
    }
}
