/*
 * Stands in for MediaScannerConnection.scanFile under Robolectric. For each path it looks up a
 * MediaStore image row by _data, inserts one through the content resolver when none exists, and
 * then posts the listener call to the main looper with the path and that row's URI. Because the
 * call is posted rather than made, callers hear of the scan only when the main looper runs.
 * Scanning the same path twice finds the row inserted the first time.
 */
package com.android.hwcamera;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's media scanner (robolectric.properties): a scanned file gets its MediaStore row, if it
 * has none yet, and the caller hears of it on the main thread, as from the device's scanner.
 */
@Implements(MediaScannerConnection.class)
public class HostMediaScanner {
    /**
     * Each path gets one lookup and at most one insert, and each path gets its own posted
     * callback.
     */
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            Uri uri = rowOf(context, path);
            if (uri == null) {
                File file = new File(path);
                ContentValues values = new ContentValues();
                // The title drops only the last extension: "p0.jpg" gives "p0", "a.b.jpg" gives
                // "a.b", and a name with no dot stays whole.
                values.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
                values.put("_display_name", file.getName());
                values.put("_data", path);
                values.put("mime_type", "image/jpeg");
                // datetaken is left in milliseconds; a missing file gives 0 here and a length of
                // 0.
                values.put("datetaken", file.lastModified());
                values.put("_size", file.length());
                uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            // uri is reassigned above, so the lambda needs this final copy.
            final Uri scanned = uri;
            if (callback != null) {
                // Posting to the main looper delivers the result on the main thread after this
                // method returns, not during it.
                new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, scanned));
            }
        }
    }

    /**
     * Returns the images URI with the first matching _id appended, or null when the query yields
     * no cursor or no row with that path.
     */
    private static Uri rowOf(Context context, String path) {
        try (Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, "_data = ?", new String[] {path}, null)) {
            return c != null && c.moveToFirst()
                    ? Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0)) : null;
        }
    }
}
