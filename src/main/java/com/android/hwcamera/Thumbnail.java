/*
 * Pairs a content URI with a bitmap already turned upright, and moves that pair between memory, a
 * cache file and the MediaStore. createThumbnail decodes a JPEG at a reduced sample size. saveTo
 * and loadFrom write and read a file holding the URI followed by a JPEG copy. ThumbnailThread
 * queries the newest image on its own thread and hands the result to a Handler. Each route ends in
 * the constructor, which applies the orientation.
 */
package com.android.hwcamera;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore.Images;
import android.util.Log;

import com.android.hwcamera.gallery.BaseImageList;
import com.android.hwcamera.gallery.IImage;
import com.android.hwcamera.gallery.Image;
import com.android.hwcamera.gallery.ImageList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** The last picture's URI and a small bitmap of it, kept across starts in a file. */
public class Thumbnail {
    private static final String TAG = "Thumbnail";
    private static final int BUFSIZE = 4096;

    private final Uri mUri;
    private final Bitmap mBitmap;
    /**
     * True only for thumbnails rebuilt by loadFrom.
     */
    private boolean mFromFile = false;

    public Thumbnail(Uri uri, Bitmap bitmap, int orientation) {
        mUri = uri;
        // Util.rotate recycles the passed bitmap when it makes a turned copy, so after a non-zero
        // orientation the caller's bitmap must not be drawn again.
        mBitmap = Util.rotate(bitmap, orientation);
    }

    public Uri getUri() {
        return mUri;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public boolean fromFile() {
        return mFromFile;
    }

    /** Writes the URI and the bitmap (as JPEG) to the file. */
    public void saveTo(File file) {
        try (DataOutputStream d = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(file), BUFSIZE))) {
            // The URI goes first through writeUTF, so loadFrom can read it back with readUTF
            // before decoding the image from the rest of the stream.
            d.writeUTF(mUri.toString());
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, d);
        } catch (IOException e) {
            // Write failures are only logged; the caller is not told.
            Log.e(TAG, "Fail to store bitmap. path=" + file.getPath(), e);
        }
    }

    /** Reads what saveTo wrote; null when the file is missing or unreadable. */
    public static Thumbnail loadFrom(File file) {
        try (DataInputStream d = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file), BUFSIZE))) {
            Uri uri = Uri.parse(d.readUTF());
            Bitmap bitmap = BitmapFactory.decodeStream(d);
            // A file whose image part does not decode yields null, the same as a missing file.
            if (bitmap == null) return null;
            // The stored bitmap was already upright when saved, so it is rebuilt with orientation
            // 0.
            Thumbnail thumbnail = new Thumbnail(uri, bitmap, 0);
            thumbnail.mFromFile = true;
            return thumbnail;
        } catch (IOException e) {
            Log.i(TAG, "Fail to load bitmap. " + e);
            return null;
        }
    }

    public static Thumbnail createThumbnail(byte[] jpeg, int orientation, int inSampleSize, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize divides each side, e.g. 4 turns a 4000x3000 JPEG into a 1000x750 bitmap.
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (bitmap == null) {
            Log.e(TAG, "Failed to create thumbnail");
            return null;
        }
        return new Thumbnail(uri, bitmap, orientation);
    }

    /**
     * Finds the newest picture in the MediaStore (only the camera folder's when asked) and posts a
     * message whose obj is its Thumbnail, or null when there is none.
     */
    public static class ThumbnailThread extends Thread {
        private final ContentResolver mResolver;
        private final boolean mCameraFolderOnly;
        private final Handler mHandler;

        public ThumbnailThread(ContentResolver resolver, boolean cameraFolderOnly, Handler handler) {
            mResolver = resolver;
            mCameraFolderOnly = cameraFolderOnly;
            mHandler = handler;
        }

        @Override
        public void run() {
            Thumbnail thumbnail = null;
            ImageList list = new ImageList(mResolver, Images.Media.EXTERNAL_CONTENT_URI,
                    BaseImageList.SORT_DESCENDING,
                    mCameraFolderOnly ? Storage.getCameraBucketId() : null);
            try {
                // The list is sorted newest first, so index 0 is the latest picture. An empty list
                // or a missing mini-thumbnail leaves thumbnail null.
                if (list.getCount() > 0) {
                    IImage image = list.getImageAt(0);
                    Bitmap bitmap = image.miniThumbBitmap();
                    if (bitmap != null) {
                        thumbnail = new Thumbnail(image.fullSizeImageUri(), bitmap,
                                ((Image) image).getDegreesRotated());
                    }
                }
            } finally {
                // Closing in finally releases the list even when reading the image throws.
                list.close();
            }
            // The message goes out with what 0 even when nothing was found, so the handler must
            // accept a null obj.
            mHandler.obtainMessage(0, thumbnail).sendToTarget();
        }
    }
}
