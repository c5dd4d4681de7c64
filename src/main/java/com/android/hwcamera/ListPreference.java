package com.android.hwcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/** One setting read from camera_preferences.xml: its key, title, default, and entries. */
public class ListPreference {
    private final String mTitle;
    private final String mKey;
    private final String mDefaultValue;
    private final SharedPreferences mSharedPreferences;
    private String mValue;
    private boolean mLoaded = false;
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;

    public ListPreference(Context context, AttributeSet attrs) {
        mSharedPreferences = ComboPreferences.get(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraPreference, 0, 0);
        mTitle = a.getString(R.styleable.CameraPreference_title);
        a.recycle();
        a = context.obtainStyledAttributes(attrs, R.styleable.ListPreference, 0, 0);
        mKey = a.getString(R.styleable.ListPreference_key);
        mDefaultValue = a.getString(R.styleable.ListPreference_defaultValue);
        mEntries = a.getTextArray(R.styleable.ListPreference_entries);
        mEntryValues = a.getTextArray(R.styleable.ListPreference_entryValues);
        a.recycle();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getKey() {
        return mKey;
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }

    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    public CharSequence[] getEntries() {
        return mEntries;
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    public String getValue() {
        if (!mLoaded) {
            mValue = mSharedPreferences.getString(mKey, mDefaultValue);
            mLoaded = true;
        }
        return mValue;
    }

    public void setValueIndex(int index) {
        mValue = mEntryValues[index].toString();
        mLoaded = true;
        mSharedPreferences.edit().putString(mKey, mValue).apply();
    }

    public int findIndexOfValue(String value) {
        for (int i = 0, n = mEntryValues.length; i < n; ++i) {
            if (mEntryValues[i].toString().equals(value)) return i;
        }
        return -1;
    }

    public String getEntry() {
        int index = findIndexOfValue(getValue());
        return index < 0 ? null : mEntries[index].toString();
    }

    public void reloadValue() {
        mLoaded = false;
    }

    /** Keeps only the entries whose values are supported; returns the kept indexes. */
    public List<Integer> filterUnsupported(List<String> supported) {
        ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
        ArrayList<CharSequence> entryValues = new ArrayList<CharSequence>();
        ArrayList<Integer> kept = new ArrayList<Integer>();
        for (int i = 0, len = mEntryValues.length; i < len; i++) {
            if (supported.indexOf(mEntryValues[i].toString()) >= 0) {
                entries.add(mEntries[i]);
                entryValues.add(mEntryValues[i]);
                kept.add(i);
            }
        }
        mEntries = entries.toArray(new CharSequence[entries.size()]);
        mEntryValues = entryValues.toArray(new CharSequence[entryValues.size()]);
        return kept;
    }
}
