/*
 * Shows one ListPreference as a single-choice list of radio rows and writes the picked entry back.
 * The key is given in the constructor; the caller then sets the preference group, ComboPreferences
 * and listener proxy, and finally calls initModeView. initModeView builds rows from the preference
 * entries, marks the stored value and installs a click handler. A click updates the preference
 * index, notifies SuperPanel.Listeners with the key and value, and swaps the radio images in the
 * adapter's row maps. For the video quality key, the default comes from CameraSettings for the
 * preferred camera, and two labels may be replaced.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.android.hwcamera.CameraSettings;
import com.android.hwcamera.ComboPreferences;
import com.android.hwcamera.ListPreference;
import com.android.hwcamera.PreferenceGroup;
import com.android.hwcamera.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ListSubSettingView {

    private static final String RADIO_IMAGE = "Radioimage";
    private static final String RADIO_TITLE = "ItemTitle";
    /**
     * Index 0 is the unchecked radio image and index 1 the checked one; each row stores one of
     * them under RADIO_IMAGE.
     */
    private int[] mRadioDrawable = {
            R.drawable.btn_radio_off, R.drawable.btn_radio_on
    };
    private ArrayList<HashMap<String, Object>> listItem;
    private ListPreference mListpre;
    private Context mContext;
    private ListView modeList;
    private PreferenceGroup mPreferenceGroup;
    private String mSetValue;
    private String mKey;
    private SimpleAdapter mModeadpter;
    private CharSequence[] keyvalues;
    private SuperPanel.Listeners mListeners;
    private ComboPreferences mComboPreferences;
    private boolean mHasDataState = true;
    /**
     * The 1080 and 540 heights are compared against 1088 and 544 to choose alternate video-size
     * labels; set_videoSize_height replaces them.
     */
    private int m1080P_Height = 1080;
    private int mQHD_Height = 540;

    public ListSubSettingView(Context context, ListView listview, String key) {
        mContext = context;
        modeList = listview;
        mKey = key;
    }

    public void setPreferenceGroup(PreferenceGroup pref) {
        mPreferenceGroup = pref;
    }

    public void setComboPreference(ComboPreferences pref) {
        mComboPreferences = pref;
    }

    public void registerListeners(SuperPanel.Listeners listenerProxy) {
        mListeners = listenerProxy;
    }

    /**
     * Returns false without touching the ListView when the key is not in the group; otherwise
     * binds the rows to the adapter and returns true.
     */
    public boolean initModeView() {
        initSubMenudata();
        if (false == mHasDataState) {
            return mHasDataState;
        }
        mModeadpter = new SimpleAdapter(mContext, listItem, R.layout.subpanel_list_item,
                new String[] {
                        RADIO_TITLE, RADIO_IMAGE
                }, new int[] {
                        R.id.listtitle, R.id.listradioimg
                });
        modeList.setAdapter(mModeadpter);
        modeList.setDivider(mContext.getResources().getDrawable(R.drawable.divider_vertical_dark));
        modeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = position;
                // For video quality, the value saved in ComboPreferences overrides the
                // preference's own value, so the old row is found from what was actually stored.
                String value = mListpre.getValue();
                if ("pref_video_quality_key".equals(mKey)) {
                    String defaultValue = CameraSettings
                            .getDefaultVideoQuality(CameraSettings
                                    .readPreferredCameraId(mComboPreferences));
                    value = mComboPreferences.getString("pref_video_quality_key",
                            defaultValue);
                }
                int oldIndex = mListpre.findIndexOfValue(value);
                // The index is written only when it changes, under the shared-preferences lock;
                // listeners are notified even when the same row is clicked again.
                if (oldIndex != index) {
                    synchronized (mListpre.getSharedPreferences()) {
                        mListpre.setValueIndex(index);
                    }
                }
                mListeners.onSharedPreferencesChanged(mKey, mListpre.getValue());
                // findIndexOfValue gives -1 for an unknown value, and then no row is unchecked.
                if (oldIndex >= 0) {
                    ChangeRadioImg(oldIndex, false);
                }
                ChangeRadioImg(position, true);
            }
        });
        return mHasDataState;
    }

    /**
     * Rebuilds listItem on each call. Row order follows getEntries, and the checked row is the one
     * whose entry value equals the stored value or the default.
     */
    private void initSubMenudata() {
        listItem = new ArrayList<HashMap<String, Object>>();
        mListpre = mPreferenceGroup.findPreference(mKey);
        if (mListpre == null) {
            mHasDataState = false;
            return;
        }
        mHasDataState = true;
        keyvalues = mListpre.getEntries();
        String defaultValue = mListpre.getDefaultValue();
        if ("pref_video_quality_key".equals(mKey)) {
            defaultValue = CameraSettings.getDefaultVideoQuality(CameraSettings
                    .readPreferredCameraId(mComboPreferences));

        }
        mSetValue = mComboPreferences.getString(mKey, defaultValue);
        for (int i = 0; i < keyvalues.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            if ("pref_video_quality_key".equals(mKey)) {

                // Labels are replaced only for display; the value written on click still comes
                // from the entry index.
                if (mContext.getResources()
                        .getString(R.string.pref_camera_videosize_entry_1920x1080)
                        .equals(keyvalues[i]) && m1080P_Height == 1088) {
                    map.put(RADIO_TITLE, mContext.getResources().getString(
                            R.string.pref_camera_videosize_entry_1920x1088));
                } else if (mContext.getResources()
                        .getString(R.string.pref_camera_videosize_entry_960x540)
                        .equals(keyvalues[i]) && mQHD_Height == 544) {
                    map.put(RADIO_TITLE, mContext.getResources().getString(
                            R.string.pref_camera_videosize_entry_960x544));
                } else {
                    map.put(RADIO_TITLE, keyvalues[i].toString());
                }
            } else {
                map.put(RADIO_TITLE, keyvalues[i].toString());
            }
            if (i == mListpre.findIndexOfValue(mSetValue)) {
                map.put(RADIO_IMAGE, mRadioDrawable[1]);
            } else {
                map.put(RADIO_IMAGE, mRadioDrawable[0]);
            }
            listItem.add(map);
        }
    }

    /**
     * Changes the adapter's own row map and refreshes the list; selectedItem must be a valid row
     * index. A checked row's title text is copied into mSetValue.
     */
    public void ChangeRadioImg(int selectedItem, boolean state) {
        SimpleAdapter currentShootAdapter = mModeadpter;
        HashMap<String, Object> currentmap = (HashMap<String, Object>) currentShootAdapter
                .getItem(selectedItem);
        if (state) {
            currentmap.put(RADIO_IMAGE, mRadioDrawable[1]);
            mSetValue = currentmap.get(RADIO_TITLE).toString();
        } else
            currentmap.put(RADIO_IMAGE, mRadioDrawable[0]);
        currentShootAdapter.notifyDataSetChanged();
    }

    public void setKey(String key) {
        mKey = key;
    }

    /**
     * Only affects labels if called before initModeView, because the rows are built there.
     */
    public void set_videoSize_height(int val, int qHDVal) {
        m1080P_Height = val;
        mQHD_Height = qHDVal;
    }
}
