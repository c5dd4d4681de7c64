/*
 * Keeps MediaStore image rows for the host in an in-memory SQLite table, reached through the
 * content resolver like the device's media provider. onCreate builds the table and must run before
 * any other call, since every method uses the database it sets. Query, update and delete share one
 * rule for URIs that end in a row id, which narrows the selection to that row. Insert fills
 * bucket_id and date_modified from the picture's file, delete removes each matched file before its
 * row, and openFile opens the file a row's _data names.
 */
package com.android.hwcamera;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * The host's media provider (authority "media"): the images table that MediaStore.Images names,
 * in SQLite, with the bucket of each picture's folder, and its file opened through _data.
 */
public class HostMediaProvider extends ContentProvider {
    /**
     * Set only in onCreate; because the database is in memory, every row is gone with this
     * provider instance.
     */
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so nothing is written to disk.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " _display_name TEXT, datetaken INTEGER, mime_type TEXT, orientation INTEGER,"
                + " _data TEXT, _size INTEGER, latitude DOUBLE, longitude DOUBLE, bucket_id TEXT,"
                + " mini_thumb_magic INTEGER, date_modified INTEGER)");
        return true;
    }

    private static String where(Uri uri, String selection) {
        String id = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
        if (id == null) return selection;
        String byId = "_id = " + Long.parseLong(id);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return mDb.query("images", projection, where(uri, selection), args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works on a copy, so the caller's ContentValues keeps no added columns.
        ContentValues row = new ContentValues(values);
        String data = values.getAsString("_data");
        if (data != null) {
            File file = new File(data);
            // Pictures in one folder share a bucket_id: the hash of the parent path, lowercased,
            // as a decimal string. A _data with no parent folder makes getParent null and throws
            // here.
            row.put("bucket_id", String.valueOf(file.getParent().toLowerCase().hashCode()));
            // lastModified is in milliseconds, so dividing by 1000 stores seconds; a missing file
            // gives 0.
            row.put("date_modified", file.lastModified() / 1000);
        }
        // SQLiteDatabase.insert returns -1 on failure, which then ends the returned URI.
        return ContentUris.withAppendedId(uri, mDb.insert("images", null, row));
    }

    /** A deleted row takes its file with it, as on the device. */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The paths are read before the rows go, since after the delete they could no longer be
        // found; a file that fails to delete is passed over silently.
        try (Cursor c = query(uri, new String[] {"_data"}, selection, args, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        // Returns the number of rows removed, which can be zero when nothing matched.
        return mDb.delete("images", where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return mDb.update("images", values, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI, with or without a row, reports the same type.
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // With no selection, the URI's id alone picks the row; a URI without an id opens the first
        // row the query returns.
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            // parseMode turns the mode string, such as "r" or "rw", into the open flags.
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
