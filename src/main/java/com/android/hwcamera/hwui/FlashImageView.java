/*
 * Drives a flash toggle button. update reads the stored flash mode from ComboPreferences to set
 * the icon and mFlashModeState. onClick advances that state: on, off, auto, on for the camera, and
 * torch or off for video. It then reports the new value through SuperPanel.Listeners under the
 * camera or video preference key. Clicks take effect only when the OnFlashModeChangeListener
 * returns true, so that listener must be set before the first click. getFlashEnable separately
 * decides whether flash is allowed from the shoot mode, color effect, distortion and scene
 * preferences.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Camera.Parameters;
import android.view.View;

import com.android.hwcamera.ComboPreferences;
import com.android.hwcamera.R;
import com.android.hwcamera.RotateImageView;

/**
 *
 * for handle flash button
 */
public class FlashImageView implements View.OnClickListener {
    private static final String NONE_VALUE = "none";
    public static final String FLASH_MODE_OFF = "off";
    public static final String FLASH_MODE_ON = "on";
    public static final String FLASH_MODE_AUTO = "auto";
    public static final String FLASH_MODE_VIDEO_ON = "torch";
    /**
     * Holds the same string as FLASH_MODE_OFF, so the two compare equal.
     */
    public static final String FLASH_MODE__VIDEO_OFF = "off";

    /**
     * These states are shared by update and onClick: update sets them from preferences, and
     * onClick picks the next mode from them.
     */
    private static final int FLASH_MODE_STATE_AUTO = 0;
    private static final int FLASH_MODE_STATE_ON = 1;
    private static final int FLASH_MODE_STATE_OFF = 2;
    
    private Context mContext = null;
    private Resources mResources = null;

    private RotateImageView mRotateImageView = null;
    private SuperPanel.Listeners mListeners = null;
    private OnFlashModeChangeListener mOnFlashModeListener = null;
    private ComboPreferences mComboPreferences = null;
    /**
     * Starts as auto, so a click before any update from preferences is treated as coming from
     * auto.
     */
    private int mFlashModeState = FLASH_MODE_STATE_AUTO;
    /**
     * Chooses between the camera and video preference keys and between the three-state and
     * two-state click cycles.
     */
    private boolean mIsOnCamera = false;
    private boolean mFlashEnable = true;
    /**
     * Scene value that counts as no scene; getFlashEnable treats any other stored scene as
     * disabling flash.
     */
    private String mScenceDefaultValue = FLASH_MODE_AUTO;

    /**
     * mResources is set only for a non-null context, but update and getFlashEnable read it, so a
     * null context fails once they run.
     */
    public FlashImageView(Context context, RotateImageView iv, final boolean camera) {
        mContext = context;
        mRotateImageView = iv;
        mIsOnCamera = camera;

        if (mContext != null) {
            mResources = mContext.getResources();
        }
    }

    public void setComboPreferences(ComboPreferences preference) {
        mComboPreferences = preference;
    }

    public void registerListeners(SuperPanel.Listeners listeners) {
        mListeners = listeners;
    }

    public interface OnFlashModeChangeListener {
        public boolean onFlashModeChange();
    }

    public void setFlashMocdChangeListener(OnFlashModeChangeListener l) {
        mOnFlashModeListener = l;
    }

    /**
     * Enabling reattaches the click listener and refreshes the icon from preferences; disabling
     * detaches the listener so taps do nothing.
     */
    public void setEnableEx(boolean enable) {
        if (enable) {
             mRotateImageView.setOnClickListener(this);
            mRotateImageView.setEnabled(true);
            update();
        } else {
            mRotateImageView.setOnClickListener(null);
            mRotateImageView.setEnabled(false);
        }
    }

    public void enableFilter(boolean enable) {
        mRotateImageView.enableFilter(enable);
    }

    /**
     * Does nothing until setComboPreferences has run. In camera mode, any stored value other than
     * on or off maps to auto, so an unknown mode shows the auto icon.
     */
    private void update() {
        if (mComboPreferences != null) {
            String flashMode;
            int iResId = 0;
            if (mIsOnCamera) {
                flashMode = mComboPreferences.getString(
                        "pref_camera_flashmode_key",
                        mResources.getString(R.string.pref_camera_flashmode_default));
                if (flashMode.equals(Parameters.FLASH_MODE_ON)) {
                    mFlashModeState = FLASH_MODE_STATE_ON;
                    iResId = R.drawable.ic_btn_flash_on;
                } else if (flashMode
                        .equals(Parameters.FLASH_MODE_OFF)) {
                    mFlashModeState = FLASH_MODE_STATE_OFF;
                    iResId = R.drawable.ic_btn_flash_off;
                } else {
                    mFlashModeState = FLASH_MODE_STATE_AUTO;
                    iResId = R.drawable.ic_btn_flash_auto;
                }
            } else {
                flashMode = mComboPreferences.getString(
                        "pref_camera_video_flashmode_key",
                        mResources
                                .getString(R.string.pref_camera_video_flashmode_default));
                if (flashMode.equals(Parameters.FLASH_MODE_TORCH)) {
                    mFlashModeState = FLASH_MODE_STATE_ON;
                    iResId = R.drawable.ic_btn_flash_on;
                } else if (flashMode
                        .equals(Parameters.FLASH_MODE_OFF)) {
                    mFlashModeState = FLASH_MODE_STATE_OFF;
                    iResId = R.drawable.ic_btn_flash_off;
                }
            }
            mRotateImageView.setImageResource(iResId);
        }
    }

    /**
     * Only camera id 0 shows the button and gets the click listener; any other id hides it and
     * leaves the state untouched.
     */
    public void init(int cameraId) {
        if (cameraId == 0) {
            mRotateImageView.setVisibility(View.VISIBLE);
            mRotateImageView.setOnClickListener(this);
            update();
        } else {
            mRotateImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // If the listener returns false, the click changes neither the icon nor the stored mode.
        if (mOnFlashModeListener.onFlashModeChange()) {

            String flashMode;
            int iResId;
            if (mIsOnCamera) {
                // Camera cycle example: state off, then a click gives auto, the auto icon and the
                // value auto sent for pref_camera_flashmode_key.
                if (FLASH_MODE_STATE_ON == mFlashModeState) {
                    mFlashModeState = FLASH_MODE_STATE_OFF;
                    flashMode = Parameters.FLASH_MODE_OFF;
                    iResId = R.drawable.ic_btn_flash_off;
                } else if (FLASH_MODE_STATE_OFF == mFlashModeState) {
                    mFlashModeState = FLASH_MODE_STATE_AUTO;
                    flashMode = Parameters.FLASH_MODE_AUTO;
                    iResId = R.drawable.ic_btn_flash_auto;
                } else {
                    mFlashModeState = FLASH_MODE_STATE_ON;
                    flashMode = Parameters.FLASH_MODE_ON;
                    iResId = R.drawable.ic_btn_flash_on;
                }
            } else {
                // Video has two states, so from off, or from the initial auto state, a click goes
                // to torch.
                if (FLASH_MODE_STATE_ON == mFlashModeState) {
                    mFlashModeState = FLASH_MODE_STATE_OFF;
                    flashMode = Parameters.FLASH_MODE_OFF;
                    iResId = R.drawable.ic_btn_flash_off;
                } else {
                    mFlashModeState = FLASH_MODE_STATE_ON;
                    flashMode = Parameters.FLASH_MODE_TORCH;
                    iResId = R.drawable.ic_btn_flash_on;
                }
            }
            mRotateImageView.setImageResource(iResId);

            // Without registered listeners the icon still changes, but the new mode is not
            // reported and preferences keep the old value.
            if (mListeners != null) {
                String key = "pref_camera_flashmode_key";
                if (!mIsOnCamera) {
                    key = "pref_camera_video_flashmode_key";
                }
                mListeners.onSharedPreferencesChanged(key, flashMode);
            }
        }
    }

    /**
     * Starts from the shoot mode's own answer, and each later check can only turn it false. Index
     * 0 of the returned flags gates the color effect check and index 1 the distortion check. For
     * example, a shoot mode that allows flash but has a color effect other than none stored
     * returns false.
     */
    public boolean getFlashEnable(ComboPreferences preference, String shootmodevalue) {
        ShootCommon shootCommon = new ShootCommon(preference, mContext);
        mFlashEnable = shootCommon.getFlashEnableByShootmode(shootmodevalue);
        boolean[] flagEffectDistortion = shootCommon
                .getEffectDistortionEnableByShoot(shootmodevalue);
        if (flagEffectDistortion[0]) {
            String str = preference.getString("pref_camera_coloreffect_key",
                    mResources.getString(R.string.pref_camera_coloreffect_default));
            if (!str.equals(NONE_VALUE)) {
                mFlashEnable = false;
            }
        }
        if (flagEffectDistortion[1]) {
            String str = preference.getString("pref_camera_distortion_key",
                    mResources.getString(R.string.pref_camera_distortion_default));
            if (!str.equals(NONE_VALUE)) {
                mFlashEnable = false;
            }
        }
        // The scene default doubles as the fallback, so a missing scene preference keeps flash
        // enabled.
        if (ShootCommon.getScenceEnableByShootMode(shootmodevalue)) {
            String scence = preference.getString("pref_camera_scenemode_key",
                    mScenceDefaultValue);
            if (!mScenceDefaultValue.equals(scence)) {
                mFlashEnable = false;
            }
        }
        return mFlashEnable;
    }

    /**
     * Must be called before getFlashEnable for that call to compare against the new default.
     */
    public void setScenceDefaultValue(String value) {
        mScenceDefaultValue = value;
    }
}
