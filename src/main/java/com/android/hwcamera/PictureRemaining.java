/*
 * Callers build a Key from picture size, quality and color effect. getPictureSize reads the stored
 * estimate for that combination, falling back to the table value for the picture size.
 * setSizeOfOnePic folds a measured size into the stored average through calculateAverageSize.
 */
package com.android.hwcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/***
 * Estimates the storage size of one picture. A running average per picture
 * size, quality and color effect is kept in a preference file; the table below
 * gives the starting value for each picture size.
 */
public class PictureRemaining {
    private static final DefaultHashMap<String, Integer> PICQUALITY_BITRATE_TABLE = new DefaultHashMap<String, Integer>();

    private SharedPreferences mPicSizePref;

    /**
     * One editor, created in the constructor, is reused for every update.
     */
    private Editor mEditor;

    static {
        PICQUALITY_BITRATE_TABLE.put("4000x3000", 2296581);
        PICQUALITY_BITRATE_TABLE.put("3264x2448", 1997027);
        PICQUALITY_BITRATE_TABLE.put("2592x1944", 1591706);
        PICQUALITY_BITRATE_TABLE.put("2560x1920", 1591706);
        PICQUALITY_BITRATE_TABLE.put("2048x1536", 1549198);
        PICQUALITY_BITRATE_TABLE.put("1920x1080", 1549198);
        PICQUALITY_BITRATE_TABLE.put("1600x1200", 1458548);
        PICQUALITY_BITRATE_TABLE.put("1280x768", 1458548);
        PICQUALITY_BITRATE_TABLE.put("1280x960", 1458548);
        PICQUALITY_BITRATE_TABLE.put("1024x768", 1458548);
        PICQUALITY_BITRATE_TABLE.put("800x600", 1016978);
        PICQUALITY_BITRATE_TABLE.put("720x480", 1016978);
        PICQUALITY_BITRATE_TABLE.put("800x480", 1016978);
        PICQUALITY_BITRATE_TABLE.put("640x480", 1016978);
        PICQUALITY_BITRATE_TABLE.put("352x288", 600000);
        PICQUALITY_BITRATE_TABLE.put("320x240", 600000);
        PICQUALITY_BITRATE_TABLE.put("176x144", 600000);

        PICQUALITY_BITRATE_TABLE.put("3264x1836", 1684821);
        PICQUALITY_BITRATE_TABLE.put("2592x1456", 1046528);
        PICQUALITY_BITRATE_TABLE.put("2048x1152", 780970);
        PICQUALITY_BITRATE_TABLE.put("1280x720", 399360);
        PICQUALITY_BITRATE_TABLE.put("640x360", 212992);
        PICQUALITY_BITRATE_TABLE.putDefault(1997027); // default
    }

    public PictureRemaining(Context context) {
        mPicSizePref = context.getSharedPreferences(context.getPackageName()
                + "_preferences_picturesize", Context.MODE_PRIVATE);
        mEditor = mPicSizePref.edit();
    }

    /**
     * The stored average under the full key comes first; the table entry for the size alone is
     * only the fallback.
     */
    public int getPictureSize(Key key) {
        return mPicSizePref.getInt(key.getKey(), PICQUALITY_BITRATE_TABLE.get(key.getMainKey()));
    }

    public void setSizeOfOnePic(Key key, int storageSize) {
        calculateAverageSize(key.getKey(), storageSize);
    }

    private void calculateAverageSize(String key, int storageSize) {
        int times = mPicSizePref.getInt(key + "_times", 0);
        int averageStorage = mPicSizePref.getInt(key, PICQUALITY_BITRATE_TABLE.get(key));
        // Incremental mean with integer division. After three samples averaging 1,500,000, a new
        // size of 1,900,000 gives 1,500,000 + 400,000 / 4 = 1,600,000, and the count becomes 4.
        // The count is stored under the same key with "_times" appended.
        mEditor.putInt(key, averageStorage + (storageSize - averageStorage) / (times + 1));
        mEditor.putInt(key + "_times", times + 1);
        // commit writes to storage before returning.
        mEditor.commit();
    }

    public static class Key {
        private String mKeyPicsize;

        private String mKeyQuality;

        private String mKeyColorEffect;

        public Key(String pictureSize, String quality, String colorEffect) {
            mKeyPicsize = pictureSize;
            mKeyQuality = quality;
            mKeyColorEffect = colorEffect;
        }

        /**
         * Joins the three parts with underscores: for example, "640x480", "85" and "none" give
         * "640x480_85_none". getMainKey returns only the size, which is what the table is keyed
         * by.
         */
        private String getKey() {
            return mKeyPicsize + "_" + mKeyQuality + "_" + mKeyColorEffect;
        }

        private String getMainKey() {
            return mKeyPicsize;
        }
    }
}
