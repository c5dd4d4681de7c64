/*
 * Works out the capture settings the camera should use from stored preferences, overriding values
 * that conflict with the chosen shooting mode, color effect, distortion or scene.
 * setConflitParameters reloads every value from preferences and maps the stored shoot mode to an
 * index. It then applies that mode's overrides, followed by the effect, distortion and scene
 * overrides in turn, and the getters expose the result. setScenceDefaultValue and
 * initImagejustMentValue change the defaults that the reload and the scene check use, so they only
 * affect calls to setConflitParameters made after them.
 */
package com.android.hwcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.Log;

import java.util.List;

public class ParametersManager {
    private ComboPreferences mPreference;

    private Resources mResources;

    private Context mContext;

    /**
     * Index chosen by translateShootValueToIndex; 0 is single shot and is also what an unknown
     * mode name maps to.
     */
    private int mShootModeIndex = 0; // Default photo mode

    private String mTimervalue;

    private String mReviewvalue;

    /**
     * Overwritten on each setSettingValueFromPreferences call, which yields null when no picture
     * size preference is stored.
     */
    private String mPictureSizevalue = PICTURE_SIZE_3M_NORMAL;

    private String mWideScreenvalue;

    private String mAutoFocusValue;

    private String mFaceDecetionValue;

    private String mRedEyeReductionValue;

    private String mSteadyValue;

    private String mFlashValue;

    private String mColorEffectValue;

    private String mDistortionValue;

    private String mSceneValue;

    private String mIsoValue;

    private String mBrightnessValue;

    private String mSaturationValue;

    private String mExposureValue;

    private String mContrastValue;

    private String mWhiteBalance;

    /**
     * Default scene mode: auto until setScenceDefaultValue finds "off" among the supported modes.
     * It is both the fallback when reading the scene preference and the value the scene check in
     * setConflitParameters compares against.
     */
    private String mScenceDefaultVaule = Parameters.SCENE_MODE_AUTO;

    private static final String PICTURE_SIZE_3M_WIDE = "2048x1152";

    private static final String PICTURE_SIZE_3M_NORMAL = "2048x1536";

    private static final String PICTURE_SIZE_5M_WIDE = "2592x1456";

    private static final String PICTURE_SIZE_5M_NORMAL = "2592x1952";

    private static final String OFF_VALUE = "off";

    private static final String AUTO_VALUE = "auto";

    private static final String NONE_VALUE = "none";

    private static final String OFF_ZERO_VALUE = "0";

    private static final String EXPOSURE_DEFAULT = "0";

    /**
     * Contrast, brightness and saturation defaults start at "2" and are recomputed by
     * initImagejustMentValue, which sets them to null when the device lists no degrees.
     */
    private String mContrast_default = "2";

    private String mBrightness_default = "2";

    private String mSaturation_default = "2";

    /**
     * When true, setConflitParameters forces single shot mode and ignores the stored shoot mode.
     */
    private boolean mIsImageCaptureIntent = false;

    public ParametersManager(Context context, ComboPreferences preferences) {
        mContext = context;
        mPreference = preferences;
        mResources = mContext.getResources();
    }

    public String getTimerValue() {
        return mTimervalue;
    }

    public String getReviewValue() {
        return mReviewvalue;
    }

    public String getPictureSizevalueValue() {
        return mPictureSizevalue;
    }

    public String getWideScreenValue() {
        return mWideScreenvalue;
    }

    public String getAutoFocusValue() {
        return mAutoFocusValue;
    }

    public String getFaceDecetionValue() {
        return mFaceDecetionValue;
    }

    public String getRedEyeReductionValue() {
        return mRedEyeReductionValue;
    }

    public String getSteadyValue() {
        return mSteadyValue;
    }

    public String getFlashValue() {
        return mFlashValue;
    }

    public String getColorEffectValue() {
        return mColorEffectValue;
    }

    public String getDistortionValue() {
        return mDistortionValue;
    }

    public String getSceneValue() {
        return mSceneValue;
    }

    public String getWhiteBalanceValue() {
        return mWhiteBalance;
    }

    public String getIsoValue() {
        return mIsoValue;
    }

    public String getExposureValue() {
        return mExposureValue;
    }

    public String getContrastValue() {
        return mContrastValue;
    }

    public int getShootingmodeIndex() {
        return mShootModeIndex;
    }

    public String getBrightnessValue() {
        return mBrightnessValue;
    }

    public String getSaturationValue() {
        return mSaturationValue;
    }

    public void setImageCaptureIntent(boolean state) {
        mIsImageCaptureIntent = state;
    }

    /**
     * Each call starts from freshly read preferences, so overrides from an earlier call never
     * carry over. The Parameters object is only used to look up supported picture sizes; no value
     * is written into it.
     */
    public void setConflitParameters(Parameters mParameters) {
        setSettingValueFromPreferences();
        // Shoot mode overrides apply only when the device reports supported shoot modes; otherwise
        // mShootModeIndex keeps whatever value it held before.
        if (Util.getSupportedShootModeValues() != null) {
            if (mIsImageCaptureIntent) {
                mShootModeIndex = 0;
            } else {
                String value = mPreference.getString("pref_camera_shootmode_key",
                        mResources.getString(R.string.pref_camera_shootmode_default));
                value = fromGooglePanoramaResetParameter(value);
                mShootModeIndex = translateShootValueToIndex(value);
            }
            // Single shot (0) keeps the preference values as read. zsl (8) reaches the switch but
            // has no case, so it leaves them unchanged too.
            if (mShootModeIndex != 0) {
                setParametersByShootmode(mParameters, mShootModeIndex);
            }
        }

        // These checks run after the shoot mode overrides. Every mode with a case sets effect and
        // distortion to none, which skips the first two checks. setParameterByEffect resets the
        // scene to its default, so with an active effect the scene check that follows also does
        // nothing.
        if (!getColorEffectValue().equals(NONE_VALUE)) {
            setParameterByEffect();
        }
        if (!getDistortionValue().equals(NONE_VALUE)) {
            setParameterByDistortion();
        }
        if (!getSceneValue().equals(mScenceDefaultVaule)) {
            setParameterByScene();
        }
    }

    /**
     * Each case forces off or resets the settings that conflict with that mode; settings a case
     * does not touch keep their preference values. Cases 1, 2 and 7 also pick, among the sizes the
     * device supports, a picture size close to a fixed target.
     */
    private void setParametersByShootmode(Parameters mParameters, int index) {
        Log.i("shootmode", "null");
        switch (index) {
            case 1:// panorama
                mColorEffectValue = NONE_VALUE;
                mDistortionValue = NONE_VALUE;
                mTimervalue = OFF_ZERO_VALUE;
                mReviewvalue = OFF_ZERO_VALUE;
                mSteadyValue = OFF_VALUE;
                mFlashValue = OFF_VALUE;
                mRedEyeReductionValue = OFF_VALUE;
                mPictureSizevalue = getAppropriatePicSize(mParameters, PICTURE_SIZE_3M_NORMAL);
                mWideScreenvalue = OFF_VALUE;
                mFaceDecetionValue = OFF_VALUE;
                mAutoFocusValue = OFF_VALUE;
                mSceneValue = mScenceDefaultVaule;
                break;
            case 2:// group
                mColorEffectValue = NONE_VALUE;
                mDistortionValue = NONE_VALUE;
                mTimervalue = OFF_ZERO_VALUE;
                mReviewvalue = OFF_ZERO_VALUE;
                mSteadyValue = OFF_VALUE;
                mFlashValue = OFF_VALUE;
                mRedEyeReductionValue = OFF_VALUE;
                mFaceDecetionValue = "on";
                mAutoFocusValue = "on";
                // Reads the widescreen preference directly, with the resource default, to choose
                // between the wide and normal target sizes.
                if (mPreference.getString("pref_camera_widescreen_key",
                        mResources.getString(R.string.pref_camera_widescreen_default)).equals("on")) {
                    mPictureSizevalue = getAppropriatePicSize(mParameters, PICTURE_SIZE_5M_WIDE);
                } else {
                    mPictureSizevalue = getAppropriatePicSize(mParameters, PICTURE_SIZE_5M_NORMAL);
                }
                break;
            case 3:// burst
                mTimervalue = OFF_ZERO_VALUE;
                mReviewvalue = OFF_ZERO_VALUE;
                mSteadyValue = OFF_VALUE;
                mFlashValue = OFF_VALUE;
                // Burst restores red-eye reduction to its resource default instead of switching it
                // off, and leaves scene and picture size as read.
                mRedEyeReductionValue = mContext
                        .getString(R.string.pref_camera_redeye_reduction_default);
                mColorEffectValue = NONE_VALUE;
                mDistortionValue = NONE_VALUE;
                break;
            case 4:// hdr
                // HDR leaves the review setting and picture size as read from preferences.
                mSceneValue = mScenceDefaultVaule;
                mColorEffectValue = NONE_VALUE;
                mDistortionValue = NONE_VALUE;
                mTimervalue = OFF_ZERO_VALUE;
                mFlashValue = OFF_VALUE;
                mSteadyValue = OFF_VALUE;
                mRedEyeReductionValue = OFF_VALUE;
                break;
            case 5:// smile
                mFaceDecetionValue = "on";
                mAutoFocusValue = "on";
                mTimervalue = OFF_ZERO_VALUE;
                mReviewvalue = OFF_ZERO_VALUE;
                mDistortionValue = NONE_VALUE;
                mColorEffectValue = NONE_VALUE;
                mRedEyeReductionValue = OFF_VALUE;
                break;
            case 6:// beauty
                // Beauty only clears effect and distortion and turns face detection and autofocus
                // on.
                mColorEffectValue = NONE_VALUE;
                mDistortionValue = NONE_VALUE;
                mFaceDecetionValue = "on";
                mAutoFocusValue = "on";
                break;
            case 7:// action
                mColorEffectValue = NONE_VALUE;
                mDistortionValue = NONE_VALUE;
                mTimervalue = OFF_ZERO_VALUE;
                mFlashValue = OFF_VALUE;
                mReviewvalue = OFF_ZERO_VALUE;
                mRedEyeReductionValue = OFF_VALUE;
                mSteadyValue = OFF_VALUE;
                if (mPreference.getString("pref_camera_widescreen_key",
                        mResources.getString(R.string.pref_camera_widescreen_default)).equals("on")) {
                    mPictureSizevalue = getAppropriatePicSize(mParameters, PICTURE_SIZE_3M_WIDE);
                } else {
                    mPictureSizevalue = getAppropriatePicSize(mParameters, PICTURE_SIZE_3M_NORMAL);
                }
                break;
            case 9:// lowlight
                mFlashValue = OFF_VALUE;
                mColorEffectValue = NONE_VALUE;
                mDistortionValue = NONE_VALUE;
                // Low light resets the scene, ISO, brightness, saturation, exposure and contrast,
                // but keeps timer, review, white balance and picture size as read.
                mSceneValue = mScenceDefaultVaule;
                mIsoValue = AUTO_VALUE;
                mBrightnessValue = mBrightness_default;
                mSaturationValue = mSaturation_default;
                mExposureValue = EXPOSURE_DEFAULT;
                mContrastValue = mContrast_default;
                mRedEyeReductionValue = OFF_VALUE;
                break;
            default:
                break;
        }
    }

    /**
     * Returns the supported size whose pixel count is nearest the target, provided it differs by
     * less than one million pixels. Otherwise it returns the target string itself, as it also does
     * when mParameters is null or the target has no "x". For a 2592x1952 target (5,059,584
     * pixels), a supported 2592x1944 (5,038,848) is 20,736 away and wins over 2048x1536, which is
     * about 1.9 million away.
     */
    private String getAppropriatePicSize(Parameters mParameters, String targetSize) {
        String resultSize = targetSize;
        List<Size> supported = null;
        if (mParameters != null) {
            supported = mParameters.getSupportedPictureSizes();
        }
        int index = targetSize.indexOf(120); // ascii 120 = "x"
        if (index != -1) {
            int width = Integer.parseInt(targetSize.substring(0, index));
            int height = Integer.parseInt(targetSize.substring(index + 1));
            int targetSizeValue = width * height;
            // The tolerance shrinks to the best difference found so far and the test is strict, so
            // of two equally close sizes the one listed first is kept.
            int samllerValue = 1 * 1000 * 1000;
            if (supported != null) {
                for (Size size : supported) {
                    if (Math.abs((size.width * size.height) - targetSizeValue) < samllerValue) {
                        resultSize = size.width + "x" + size.height;
                        samllerValue = Math.abs((size.width * size.height) - targetSizeValue);
                    }
                }
            }
        }
        return resultSize;

    }

    /**
     * An active color effect puts scene, white balance, ISO and the image adjustments back to
     * their defaults, and turns off flash, red-eye reduction and steady shot.
     */
    private void setParameterByEffect() {
        mSceneValue = mScenceDefaultVaule;
        mWhiteBalance = AUTO_VALUE;
        mIsoValue = AUTO_VALUE;
        mBrightnessValue = mBrightness_default;
        mSaturationValue = mSaturation_default;
        mExposureValue = EXPOSURE_DEFAULT;
        mContrastValue = mContrast_default;
        mFlashValue = OFF_VALUE;
        mRedEyeReductionValue = OFF_VALUE;
        mSteadyValue = OFF_VALUE;
    }

    /**
     * A non-default scene leaves white balance alone but resets ISO and the image adjustments.
     */
    private void setParameterByScene() {
        mIsoValue = AUTO_VALUE;
        mBrightnessValue = mBrightness_default;
        mSaturationValue = mSaturation_default;
        mExposureValue = EXPOSURE_DEFAULT;
        mContrastValue = mContrast_default;
    }

    /**
     * An active distortion turns off face detection, red-eye reduction, steady shot and flash,
     * leaving scene and adjustments as read.
     */
    private void setParameterByDistortion() {
        mFaceDecetionValue = OFF_VALUE;
        mRedEyeReductionValue = OFF_VALUE;
        mSteadyValue = OFF_VALUE;
        mFlashValue = OFF_VALUE;
    }

    /**
     * Reads every setting from the combined preferences. Scene, contrast, brightness and
     * saturation fall back to the defaults held in this object, so they follow
     * setScenceDefaultValue and initImagejustMentValue. The others fall back to resource strings,
     * except picture size, which falls back to null.
     */
    private void setSettingValueFromPreferences() {

        mColorEffectValue = mPreference.getString("pref_camera_coloreffect_key", mResources
                .getString(R.string.pref_camera_coloreffect_default));
        mDistortionValue = mPreference.getString("pref_camera_distortion_key", mResources
                .getString(R.string.pref_camera_distortion_default));
        mPictureSizevalue = mPreference.getString("pref_camera_picturesize_key", null);
        mWideScreenvalue = mPreference.getString("pref_camera_widescreen_key", mResources
                .getString(R.string.pref_camera_widescreen_default));
        mTimervalue = mPreference.getString("pref_camera_timer_key", mResources
                .getString(R.string.pref_camera_timer_default));
        mReviewvalue = mPreference.getString("pref_camera_review_key", mResources
                .getString(R.string.pref_camera_review_default));
        mAutoFocusValue = mPreference.getString("pref_camera_auto_focusmode_key",
                mResources.getString(R.string.pref_camera_autofocus_default));
        mFaceDecetionValue = mPreference.getString("pref_camera_facedetection_key",
                mResources.getString(R.string.pref_camera_facedetection_default));
        mRedEyeReductionValue = mPreference.getString("pref_camera_redeyedetection_key",
                mResources.getString(R.string.pref_camera_redeye_reduction_default));
        mFlashValue = mPreference.getString("pref_camera_flashmode_key", mResources
                .getString(R.string.pref_camera_flashmode_default));

        mSceneValue = mPreference.getString("pref_camera_scenemode_key", mScenceDefaultVaule);
        mIsoValue = mPreference.getString("pref_camera_iso_key", mResources
                .getString(R.string.pref_camera_iso_default));
        mWhiteBalance = mPreference.getString("pref_camera_whitebalance_key", mResources
                .getString(R.string.pref_camera_whitebalance_default));
        mContrastValue = mPreference.getString("pref_camera_contrast_key", mContrast_default);
        mExposureValue = mPreference.getString("pref_camera_exposure_key", mResources
                .getString(R.string.pref_exposure_default));
        mBrightnessValue =
                mPreference.getString("pref_camera_brightness_key", mBrightness_default);
        mSaturationValue =
                mPreference.getString("pref_camera_saturation_key", mSaturation_default);
    }

    /**
     * Maps a stored shoot mode name to the index used by setParametersByShootmode; any name not
     * listed gives 0, the same as single.
     */
    private int translateShootValueToIndex(String value) {
        int index = 0;
        if (value.equals("single")) {
            index = 0;
        } else if (value.equals("hdr")) {
            index = 4;
        } else if (value.equals("burst")) {
            index = 3;
        } else if (value.equals("panorama")) {
            index = 1;
        } else if (value.equals("beauty")) {
            index = 6;
        } else if (value.equals("group")) {
            index = 2;
        } else if (value.equals("smile")) {
            index = 5;
        } else if (value.equals("action")) {
            index = 7;
        } else if (value.equals("zsl")) {
            index = 8;
        } else if (value.equals("lowlight")) {
            index = 9;
        }
        return index;
    }

    /**
     * Switches the default scene to "off" when the device lists it. Otherwise the current default
     * stays, and nothing here switches it back to auto.
     */
    public void setScenceDefaultValue(Parameters parameters) {
        List<String> value = parameters.getSupportedSceneModes();
        if (value != null && value.indexOf("off") != -1)
            mScenceDefaultVaule = "off";
    }

    public String getScenceDefaultValue() {
        return mScenceDefaultVaule;
    }

    public void initImagejustMentValue() {
        mContrast_default = getImagejustDefaultValue(Util.getSupportedContrastDegrees(),
                R.string.pref_camera_contrast_default);
        mBrightness_default = getImagejustDefaultValue(Util.getSupportedBrightnessDegrees(),
                R.string.pref_camera_brightness_default);
        mSaturation_default = getImagejustDefaultValue(Util.getSupportedSaturationDegrees(),
                R.string.pref_camera_saturation_default);
    }

    /**
     * Centers the resource offset on the middle of the supported degrees: with five degrees and a
     * resource value of 0, the result is (5 - 1) / 2 + 0 = "2". The resource string must parse as
     * an integer, or Integer.parseInt throws NumberFormatException.
     */
    private String getImagejustDefaultValue(List<String> supportedList, int stringId) {
        String s = null;
        if (supportedList == null) {
            // if not supported, do not calculate default value
            return s;
        }
        int defaultvalue = Integer.parseInt(mResources.getString(stringId));
        s = String.valueOf(((supportedList.size() - 1) / 2) + defaultvalue);
        return s;
    }

    /**
     * A true isGooglePanorama flag in the separate preference file forces single shot once. The
     * flag is cleared with a synchronous commit, and the stored shoot mode is reset to its
     * resource default with an asynchronous apply. Without the flag, the given value is returned
     * unchanged.
     */
    private String fromGooglePanoramaResetParameter(String shootModeValue) {
        SharedPreferences fromGooglePanoramaSpf = mContext.getSharedPreferences(
                "googlePanoramaPreference", Context.MODE_WORLD_WRITEABLE);
        if (fromGooglePanoramaSpf.getBoolean("isGooglePanorama", false)) {
            shootModeValue = "single";
            Editor sEditor = fromGooglePanoramaSpf.edit();
            sEditor.putBoolean("isGooglePanorama", false);
            sEditor.commit();
            Editor editor = mPreference.edit();
            editor.putString("pref_camera_shootmode_key",
                    mResources.getString(R.string.pref_camera_shootmode_default));
            editor.apply();
        }
        return shootModeValue;
    }

    public String getContrastDefaultValue() {
        return mContrast_default;
    }

    public String getBrightnessDefaultValue() {
        return mBrightness_default;
    }

    public String getSaturationDefaultValue() {
        return mSaturation_default;
    }
}
