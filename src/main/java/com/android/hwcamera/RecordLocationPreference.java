/*
 * Reads and writes the location-tagging choice as a string in SharedPreferences.
 */
package com.android.hwcamera;

import android.content.SharedPreferences;

/** The GPS-tagging setting: "on" or "off" under the given key. */
public class RecordLocationPreference {
    public static final String VALUE_ON = "on";
    public static final String VALUE_OFF = "off";

    public static boolean getLocationPreference(SharedPreferences pref, String key) {
        // An absent key reads as off, and any stored value other than "on" gives false.
        return VALUE_ON.equals(pref.getString(key, VALUE_OFF));
    }

    public static void setLocationPreference(SharedPreferences pref, String key, String value) {
        pref.edit().putString(key, value).apply();
    }
}
