/*
 * Keeps ListPreferences in insertion order, finds them by key and reloads them all together.
 */
package com.android.hwcamera;

import java.util.ArrayList;

/** The settings of camera_preferences.xml, looked up by key. */
public class PreferenceGroup {
    private final ArrayList<ListPreference> mList = new ArrayList<ListPreference>();

    public void addChild(ListPreference child) {
        mList.add(child);
    }

    public void removePreference(ListPreference child) {
        mList.remove(child);
    }

    /**
     * Returns the first child whose key matches, or null; key must not be null, since equals is
     * called on it.
     */
    public ListPreference findPreference(String key) {
        for (ListPreference pref : mList) {
            if (key.equals(pref.getKey())) return pref;
        }
        return null;
    }

    public void reloadValue() {
        for (ListPreference pref : mList) {
            pref.reloadValue();
        }
    }
}
