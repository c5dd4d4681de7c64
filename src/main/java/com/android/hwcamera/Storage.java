/*
 * Static helpers that decide where camera files go and how much room is left there. A StoragePath
 * built by saveLocationInit supplies the internal and external root paths, and mLocation, one of
 * two SaveLocation singletons, selects the root from which the DCIM, Camera, thumbnail and temp
 * paths are built; it starts on internal storage and changes through switchToExternalSdCard and
 * switchToInternalSdCard. saveLocationInit must run before any path, space or state call, since
 * those read mStoragePath. addImage writes JPEG bytes and can register them with MediaStore, and
 * the other helpers report mount state, probe writability and delete folders recursively.
 */
package com.android.hwcamera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Storage {
    private static final String TAG = "CameraStorage";

    /**
     * DCIM and DIRECTORY come from the platform's public DCIM folder, not from mLocation, so
     * generateFilepath ignores the chosen save location.
     */
    public static final String DCIM =
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).toString();
    public static final String DIRECTORY = DCIM + "/Camera";

    /**
     * In bytes, 3 MiB is 3,145,728 and 20 MiB is 20,971,520.
     */
    public static final long LOW_STORAGE_THRESHOLD_OVER = 3 * 1024 * 1024;
    public static final long LOW_STORAGE_THRESHOLD = 20 * 1024 * 1024;
    public static final long PICTURE_SIZE = 1500000L;

    public static final int NO_STORAGE_ERROR = -1;
    public static final int CANNOT_STAT_ERROR = -2;
    /**
     * Negative codes keep failures apart from real byte counts: -1 and -2 come from the SD card
     * check and -3 and -4 from the phone storage check, so a caller can tell which volume failed
     * and how.
     */
    public static final long UNAVAILABLE = -1L;
    public static final long UNKNOWN_SIZE = -2L;
    public static final long PHONESTORAGE_UNAVAILABLE = -3L;
    public static final long PHONESTORAGE_UNKNOWN_SIZE = -4L;

    protected static String mStrongeHint = null;
    private static ExternalSdcard mExternalSdcard = new ExternalSdcard();
    private static InternalSdcard mInternalSdcard = new InternalSdcard();
    /**
     * The save target is internal storage until a switch method runs; isSaveToSDCard compares this
     * reference with mExternalSdcard by identity.
     */
    private static SaveLocation mLocation = mInternalSdcard;
    /**
     * Stays null until saveLocationInit; both SaveLocation implementations and getStorageState
     * dereference it.
     */
    private static StoragePath mStoragePath = null;

    public static String getmStrongeHint() {
        return mStrongeHint;
    }

    public static void setmStrongeHint(String mSendStrongeHint) {
        mStrongeHint = mSendStrongeHint;
    }

    public static void saveLocationInit(Context context) {
        mStoragePath = new StoragePath(context);
    }

    public static void setSaveLocation(SaveLocation location) {
        mLocation = location;
        Log.i(TAG, "storage path current: " + mLocation.getLocation());
    }

    // Writes the jpeg to dirPath and, if requested, registers it in the MediaStore.
    public static Uri addImage(ContentResolver resolver, String dirPath, String title, long date,
            Location location, int orientation, byte[] jpeg, boolean isneedrecord) {
        // Built by plain concatenation, while the file below is created with File(dir, name),
        // which inserts a separator; the stored _data path matches the written file only when
        // dirPath ends with a separator, e.g. "/x/Camera/" plus "IMG_1" gives
        // "/x/Camera/IMG_1.jpg".
        String path = dirPath + title + ".jpg";
        FileOutputStream out = null;
        try {
            File dir = new File(dirPath);
            // The mkdirs result is not checked; if the directory still cannot be used, the
            // FileOutputStream constructor throws and the method returns null.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dirPath, title + ".jpg");
            out = new FileOutputStream(file);
            out.write(jpeg);
        } catch (Exception e) {
            Log.e(TAG, "Failed to write image", e);
            return null;
        } finally {
            try {
                Util.closeSilently(out);
            } catch (Exception e) {
            }
        }

        // The file is already on disk here, so a caller passing false gets null even though the
        // write worked; null alone does not mean failure.
        if (!isneedrecord) {
            return null;
        }

        // Capacity hint only: seven columns are always put, plus latitude and longitude when a
        // location is given.
        ContentValues values = new ContentValues(location != null ? 9 : 7);
        values.put("title", title);
        values.put("_display_name", title + ".jpg");
        values.put("datetaken", date);
        values.put("mime_type", "image/jpeg");
        values.put("orientation", orientation);
        values.put("_data", path);
        values.put("_size", jpeg.length);
        if (location != null) {
            values.put("latitude", location.getLatitude());
            values.put("longitude", location.getLongitude());
        }

        try {
            // An insert failure is logged and yields null, but the JPEG written above stays on
            // disk.
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Log.e(TAG, "Failed to write MediaStore");
            return null;
        }
    }

    // get availabe space.
    public static long getAvailableSpace() {
        // Chooses by the current save target, so the result is either a byte count or one of the
        // SD card or phone error codes.
        if (isSaveToSDCard()) {
            return getSDCardAvailableSpace();
        } else {
            return getPhoneAvailableSpace();
        }
    }

    // get SDCard space.
    public static long getSDCardAvailableSpace() {
        String state = null;
        long space = 0;
        try {
            String location = mExternalSdcard.getLocation();
            state = getStorageState(location);
            Log.d(TAG, "External storage state=" + state);
            // Any state other than mounted, including read-only, counts as unavailable.
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                return UNAVAILABLE;
            }

            File dir = new File(location);
            // Creates the root if it is missing so StatFs has a directory to query; if it is still
            // not a writable directory, control falls through to UNKNOWN_SIZE.
            dir.mkdirs();
            if (dir.isDirectory() && dir.canWrite()) {
                StatFs stat = new StatFs(location);
                // Both factors are widened to long before multiplying so large volumes do not
                // overflow int: 1,000,000 free blocks of 4,096 bytes give 4,096,000,000.
                space = ((long) stat.getAvailableBlocks()
                        * (long) stat.getBlockSize());
                return space;
            }
        } catch (Exception e) {
            Log.i(TAG, "Fail to access external storage", e);
        }
        return UNKNOWN_SIZE;
    }

    // get internal storage space.
    public static long getPhoneAvailableSpace() {
        try {
            String location = mInternalSdcard.getLocation();
            // A null root means no internal volume was found and is reported as -3; a root that
            // exists but is unusable or throws gives -4.
            if (location == null) {
                return PHONESTORAGE_UNAVAILABLE;
            }

            File dir = new File(location);
            dir.mkdirs();
            if (dir.isDirectory() && dir.canWrite()) {
                StatFs stat = new StatFs(location);
                long space = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
                return space;
            }
        } catch (Exception e) {
            Log.i(TAG, "Fail to access external storage", e);
        }
        return PHONESTORAGE_UNKNOWN_SIZE;
    }

    public static String getStorageState(String path) {
        return mStoragePath.getStorageState(path);
    }

    public static boolean isInternalStorageExist() {
        String mStoragePathinternal = mStoragePath.getInternalStoragePath();
        if (mStoragePathinternal == null) {
            Log.i(TAG, "internal storage is not exist.");
            return false;
        }
        return true;
    }

    public static void ensureOSXCompatible() {
        File nnnAnd = new File(getDcimPath(), "100ANDRO");
        // exists() is checked first so an already present folder is not logged as a mkdirs
        // failure; a real failure is only logged.
        if (!(nnnAnd.exists() || nnnAnd.mkdirs())) {
            Log.e(TAG, "Failed to create " + nnnAnd.getPath());
        }
    }


    public static String getStorageDirectory() {
        String storagePath = mLocation.getLocation() ;
        return storagePath;
    }
    public static String getDcimPath() {
        String storagePath = mLocation.getLocation() + "/DCIM";
        return storagePath;
    }

    public static String getRewindPath() {
        String storagePath = getCameraPath() + "/.Rewind";
        return storagePath;
    }

    public static String getCameraPath() {
        String storagePath = getDcimPath() + "/Camera";
        return storagePath;
    }

    public static String getActionPath() {
        String storagePath = getCameraPath() + "/.Action";
        return storagePath;
    }

    /**
     * Decimal string of the lower-cased path's hashCode, so the id can be negative and paths
     * differing only in letter case share one id.
     */
    private static String getBucketId(String path) {
        return String.valueOf(path.toLowerCase().hashCode());
    }

    // Returns the bucket id for the camera folder
    public static String getCameraBucketId() {
        return getBucketId(getCameraPath());
    }

    public static String getLastImageThumbPath() {
        String path = getDcimPath() + "/.thumbnails/image_last_thumb";
        return path;
    }

    public static String getLastVideoThumbPath() {
        return getDcimPath() + "/.thumbnails/video_last_thumb";
    }

    public static String getTempJpegPath() {
        String path = getDcimPath() + "/.tempjpeg";
        return path;
    }

    public static boolean hasStorage(boolean requireWriteAccess) {
        String state = Environment.getExternalStorageState();
        // && binds tighter than ||: readable means mounted, or read-only when write access is not
        // required. The state comes from primary external storage, while the write probe uses the
        // DCIM folder of the current save root.
        boolean isReadable = Environment.MEDIA_MOUNTED.equals(state) || !requireWriteAccess
                && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        if (!isReadable) {
            return false;
        } else if (requireWriteAccess) {
            // Mounted storage may still not be writable, so probe it.
            return checkFsWritable();
        } else {
            return true;
        }
    }

    public static boolean isStorageShared() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_SHARED.equals(state);
    }

    public static boolean isStorageChecking() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_CHECKING.equals(state);
    }
    
    public static boolean isSdMounted(){
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Creating DCIM here is a side effect of the check; the probe file is created and deleted
     * right after.
     */
    private static boolean checkFsWritable() {
        String directoryName = getDcimPath();
        File directory = new File(directoryName);
        if (!directory.isDirectory()) {
            if (!directory.mkdirs()) {
                return false;
            }
        }
        File f = new File(directoryName, ".probe");
        try {
            // Remove stale file if any
            if (f.exists()) {
                f.delete();
            }
            if (!f.createNewFile()) {
                return false;
            }
            f.delete();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public static void switchToExternalSdCard() {
        setSaveLocation(mExternalSdcard);
    }

    public static void switchToInternalSdCard() {
        setSaveLocation(mInternalSdcard);
    }

    public static boolean isSaveToSDCard() {
        boolean mIsSaveToSDCard = false;
        if (mLocation == mExternalSdcard) {
            mIsSaveToSDCard = true;
        }
        Log.i(TAG, "isSaveToSDCard :" + mIsSaveToSDCard);
        return mIsSaveToSDCard;

    }

    public interface SaveLocation {
        String getLocation();
    }

    public static class ExternalSdcard implements SaveLocation {
        @Override
        public String getLocation() {
            String mLocation = mStoragePath.getExternalStoragePath();
            Log.i(TAG, "storage path external: " + mLocation);
            return mLocation;
        }
    }

    public static class InternalSdcard implements SaveLocation {
        @Override
        public String getLocation() {
            String mLocation = mStoragePath.getInternalStoragePath();
            Log.i(TAG, "storage path internal: " + mLocation);
            return mLocation;
        }
    }

   /**
    * Returns the File.delete result for the folder itself, which is false when any entry inside
    * could not be removed; an exception is printed and also gives false.
    */
   public static boolean delFolder(String folderPath) {
            boolean isdelete = false;
             try {
             delAllFile(folderPath); //删除完里面所有内容
             String filePath = folderPath;
             filePath = filePath.toString();
             java.io.File myFilePath = new java.io.File(filePath);
             isdelete = myFilePath.delete(); //删除空文件夹
             Log.e(TAG, "delete succes" + folderPath + "is " + isdelete);
             } catch (Exception e) {
             e.printStackTrace();
             }
             return isdelete;
      }

      public static void delAllFile(String path) {
            File file = new File( path);
            // Does nothing for a missing path or a plain file.
            if (!file.exists() || !file.isDirectory()) {
                    return;
             }
            String[] tempList = file.list(); 
            for (int i = 0; i < tempList.length; i++) {
             File temp;
             // Adds a separator only when path lacks a trailing one, so "a/" and "a" both reach
             // "a/x".
             if (path.endsWith(File.separator)) {
                     Log.e(TAG, "tempList = " + tempList[i]);
                     temp = new File(path + tempList[i]);
             } else {
                    temp = new File(path + File.separator + tempList[i]);
             }
             if (temp.isFile()) {
              boolean isdelete = temp.delete(); //删除里面的文件
              Log.e(TAG, "delete" + tempList[i] + " succes is " + isdelete);
             }
             if (temp.isDirectory()) {
              // Each subdirectory is emptied recursively and then removed through delFolder;
              // java.io.File collapses the doubled slash this join makes when path already ends
              // with one.
              delAllFile(path + "/" + tempList[i]);
              delFolder(path + "/" + tempList[i]);
             }
             }
      }
      
      public static String generateFilepath(String title) {
          // Uses the fixed DIRECTORY, so title "IMG_1" gives DIRECTORY + "/IMG_1.jpg".
          return DIRECTORY + '/' + title + ".jpg";
      }
}
