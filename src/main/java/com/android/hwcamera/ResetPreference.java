/*
 * Restores a fixed set of camera and video preference keys to their string-resource defaults, once
 * per camera. resetCameraPreference reads the preferred camera id, then for the back and the front
 * camera in turn calls setLocalId with that camera's id before running its reset list, and at the
 * end calls setLocalId with the preferred id again. Each reset goes through resetDefaultValue,
 * which writes a key only when its stored value differs from the default. A system property
 * decides which extra keys are touched.
 */
package com.android.hwcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemProperties;

public class ResetPreference {
    public static final String  RESET_PREFERENCE_TAG    = "reset";

    public static final String  NO_RESET_PREFERENCE_TAG = "noreset";

    public static final String  PRESS_BACK_MENU         = "press_back_menu";

    public static final String  PRESS_BACK_MENU_TAG     = "0";

    public static final String  NO_PRESS_BACK_MENU_TAG  = "1";

    public static final String  KEY_RESET_TAG           = "pref_camera_reset_tag";

    public static final String  VIDEO_TAG           	= "videotag";
    
    public static final String  CAMERA_TAG           	= "cameratag";
    
    public static final String  KEY_CAMERA_TAG          = "pref_camera_tag";

    private Context           mContext;

    /**
     * One ComboPreferences instance is shared by every reset step; resetCameraPreference switches
     * its local id between cameras, so the private reset methods rely on being called after the
     * matching setLocalId.
     */
    private ComboPreferences  mPreferences;
    
    private static final String SYSTEM_PROPERTY_RESET_VERIZON = "ro.camera.resetOption.verizon";

    public ResetPreference(Context context) {
        mContext = context;
        mPreferences = new ComboPreferences(mContext);
    }

    public void resetCameraPreference() {
        // Read before any setLocalId call so the id in use can be set back at the end; otherwise
        // the last camera reset would stay selected.
        int cameraId = CameraSettings.readPreferredCameraId(mPreferences);
        // back camera preferences.
        int backCameraID = CameraHolder.instance().getBackCameraId();
        // A result of -1 is treated as no such camera, and that camera's whole reset is skipped.
        if (backCameraID != -1) {
            mPreferences.setLocalId(mContext, backCameraID);
            resetBackValues();
        }

        // Front camera preferences.
        int frontCameraID = CameraHolder.instance().getFrontCameraId();
        if (frontCameraID != -1) {
            mPreferences.setLocalId(mContext, frontCameraID);
            resetFrontValues();
        }
        // finally return the cameraId in context
        mPreferences.setLocalId(mContext, cameraId);
    }

    /**
     * Looks up KEY with defaultvalue as the fallback, so a key that was never written reads as the
     * default and causes no write. Only a differing value is overwritten, and apply() is used, so
     * the call does not wait for or report the write result.
     */
    private void resetDefaultValue(String KEY, String defaultvalue){
        String value = mPreferences.getString(KEY, defaultvalue);
        if (!value.equals(defaultvalue)) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(KEY, defaultvalue);
            editor.apply();
        }
    }
    
    private void resetBackValues() {
        String defaultValue = "";

        // Timer
        defaultValue = mContext.getString(R.string.pref_camera_timer_default);
        String key = "pref_camera_timer_key";
        resetDefaultValue(key, defaultValue);

        // Picture effect
        defaultValue = mContext.getString(R.string.pref_camera_coloreffect_default);
        key = "pref_camera_coloreffect_key";
        resetDefaultValue(key, defaultValue);

        defaultValue = mContext.getString(R.string.pref_camera_distortion_default);
        key = "pref_camera_distortion_key";
        resetDefaultValue(key, defaultValue);

        //Shoot mode, not reset for verizon
        if (SystemProperties.get(SYSTEM_PROPERTY_RESET_VERIZON, "0").equals("0")) {
            defaultValue = mContext.getString(R.string.pref_camera_shootmode_default);
            key = "pref_camera_shootmode_key";
            resetDefaultValue(key, defaultValue);
        }
        // video-mode:
        // Picture effect
        defaultValue = mContext.getString(R.string.pref_camera_coloreffect_default);
        key =  "pref_video_coloreffect_key";
        resetDefaultValue(key, defaultValue);
        
        defaultValue =  mContext.getString(R.string.pref_camera_distortion_default);
        key = "pref_video_distortion_key";
        resetDefaultValue(key, defaultValue);
        
        // Only the exact value "1" adds this group: with "1" shoot mode is kept but white balance,
        // brightness and contrast are reset, while a value such as "2" resets neither group.
        if (SystemProperties.get(SYSTEM_PROPERTY_RESET_VERIZON, "0").equals("1")) {

            //white balance
            defaultValue = mContext.getString(R.string.pref_camera_whitebalance_default);
            key = "pref_camera_whitebalance_key";
            resetDefaultValue(key, defaultValue);

            // Reuses the white balance default read just above, so the video key gets the same
            // value as the picture key.
            key =  "pref_video_whitebalance_key";
            resetDefaultValue(key, defaultValue);

            //brightness
            defaultValue = mContext.getString(R.string.pref_camera_brightness_default);
            key = "pref_camera_brightness_key";
            resetDefaultValue(key, defaultValue);
            //contrast
            defaultValue = mContext.getString(R.string.pref_camera_contrast_default);
            key = "pref_camera_contrast_key";
            resetDefaultValue(key, defaultValue);
        }

    }

    /**
     * Same steps as resetBackValues minus the timer and the "1"-only group; the same key names are
     * written, but under the front camera's local id set by the caller.
     */
    private void resetFrontValues() {
        // camera-mode
        String defaultValue = "";

        // Picture effect
        defaultValue = mContext.getString(R.string.pref_camera_coloreffect_default);
        String key = "pref_camera_coloreffect_key";
        resetDefaultValue(key, defaultValue);

        defaultValue = mContext.getString(R.string.pref_camera_distortion_default);
        key = "pref_camera_distortion_key";
        resetDefaultValue(key, defaultValue);

        //Shoot mode, not reset for verizon
        if (SystemProperties.get(SYSTEM_PROPERTY_RESET_VERIZON, "0").equals("0")) {
            defaultValue = mContext.getString(R.string.pref_camera_shootmode_default);
            key = "pref_camera_shootmode_key";
            resetDefaultValue(key, defaultValue);
        }
        // video-mode:
        // Picture effect
        defaultValue = mContext.getString(R.string.pref_camera_coloreffect_default);
        key =  "pref_video_coloreffect_key";
        resetDefaultValue(key, defaultValue);

        defaultValue =  mContext.getString(R.string.pref_camera_distortion_default);
        key = "pref_video_distortion_key";
        resetDefaultValue(key, defaultValue);
    }

    /**
     * Writes tag under key without comparing first, unlike resetDefaultValue. For example
     * writePreferredTag(pref, KEY_RESET_TAG, RESET_PREFERENCE_TAG) stores "reset" under
     * "pref_camera_reset_tag".
     */
    public static void writePreferredTag(SharedPreferences pref, String key, String tag) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, tag);
        editor.apply();
    }
}
