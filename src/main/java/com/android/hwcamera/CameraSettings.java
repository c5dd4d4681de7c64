package com.android.hwcamera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads camera_preferences.xml into a PreferenceGroup holding only what the opened camera
 * supports, and keeps the settings that are not shown in it (camera id, sizes, first start).
 */
public class CameraSettings {
    private static final String TAG = "CameraSettings";
    public static final String KEY_VERSION = "pref_version_key";
    public static final String KEY_LOCAL_VERSION = "pref_local_version_key";
    public static final String KEY_CAMERA_ID = "pref_camera_id_key";
    public static final String KEY_PICTURE_SIZE = "pref_camera_picturesize_key";
    public static final String KEY_PICTURE_WIDESCREEN_SIZE = "pref_camera_picture_widescreen_key";
    public static final String KEY_SAVE_LOCATION = "pref_camera_save_location_key";
    public static final String KEY_FIRST_TIME = "pref_first_time_key";
    public static final int CURRENT_VERSION = 1;
    public static final int CURRENT_LOCAL_VERSION = 1;

    private final Context mContext;
    private final Parameters mParameters;

    public CameraSettings(Activity activity, Parameters parameters, int cameraId,
            CameraInfo[] cameraInfo) {
        mContext = activity;
        mParameters = parameters;
    }

    public PreferenceGroup getPreferenceGroup(int preferenceRes) {
        PreferenceGroup group = new PreferenceGroup();
        XmlResourceParser parser = mContext.getResources().getXml(preferenceRes);
        AttributeSet attrs = Xml.asAttributeSet(parser);
        try {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) continue;
                if ("ListPreference".equals(parser.getName())) {
                    group.addChild(new ListPreference(mContext, attrs));
                } else if ("IconListPreference".equals(parser.getName())) {
                    group.addChild(new IconListPreference(mContext, attrs));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("bad " + mContext.getResources().getResourceName(preferenceRes), e);
        } finally {
            parser.close();
        }
        initPreference(group);
        return group;
    }

    private void initPreference(PreferenceGroup group) {
        filterUnsupportedOptions(group, "pref_camera_flashmode_key", mParameters.getSupportedFlashModes());
        filterUnsupportedOptions(group, "pref_camera_whitebalance_key", mParameters.getSupportedWhiteBalance());
        filterUnsupportedOptions(group, "pref_camera_scenemode_key", mParameters.getSupportedSceneModes());
        filterUnsupportedOptions(group, "pref_camera_coloreffect_key", mParameters.getSupportedColorEffects());
        filterUnsupportedOptions(group, "pref_camera_antibanding_key", mParameters.getSupportedAntibanding());
        filterUnsupportedOptions(group, "pref_camera_auto_focusmode_key",
                mParameters.getSupportedFocusModes() != null
                        && mParameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_AUTO)
                        ? Arrays.asList("on", "off") : null);
        filterUnsupportedOptions(group, KEY_PICTURE_SIZE, sizeListToStringList(mParameters.getSupportedPictureSizes()));
        filterUnsupportedOptions(group, KEY_PICTURE_WIDESCREEN_SIZE, sizeListToStringList(mParameters.getSupportedPictureSizes()));
        filterUnsupportedOptions(group, "pref_camera_shootmode_key", Util.getSupportedShootModeValues());
        filterUnsupportedOptions(group, "pref_camera_distortion_key", Util.getSupportedDistortionValues());
        filterUnsupportedOptions(group, "pref_camera_contrast_key", Util.getSupportedContrastDegrees());
        filterUnsupportedOptions(group, "pref_camera_brightness_key", Util.getSupportedBrightnessDegrees());
        filterUnsupportedOptions(group, "pref_camera_saturation_key", Util.getSupportedSaturationDegrees());
        removeUnless(group, "pref_camera_iso_key", Util.getKey("KEY_HUAWEI_ISO") != null);
        removeUnless(group, "pref_camera_redeyedetection_key", Util.getRedEyeReductionSupported());
        removeUnless(group, "pref_camera_exposure_key", mParameters.getMaxExposureCompensation() != 0
                || mParameters.getMinExposureCompensation() != 0);
        removeUnless(group, "pref_camera_facedetection_key", Util.hasHwExtCamera());
        removeUnless(group, "pref_camera_hdr_save_mode", Util.hasHwExtCamera());
    }

    /** Drops the entries the device lacks, and the whole setting when fewer than two remain. */
    private static void filterUnsupportedOptions(PreferenceGroup group, String key, List<String> supported) {
        ListPreference pref = group.findPreference(key);
        if (pref == null) return;
        if (supported == null || pref.filterUnsupported(supported).size() <= 1) {
            group.removePreference(pref);
        }
    }

    private static void removeUnless(PreferenceGroup group, String key, boolean supported) {
        ListPreference pref = group.findPreference(key);
        if (pref != null && !supported) group.removePreference(pref);
    }

    private static List<String> sizeListToStringList(List<Size> sizes) {
        if (sizes == null) return null;
        ArrayList<String> list = new ArrayList<String>();
        for (Size size : sizes) {
            list.add(size.width + "x" + size.height);
        }
        return list;
    }

    /** The front camera takes no panorama. */
    public void filterShootModePanoramaOptions(PreferenceGroup group) {
        ListPreference pref = group.findPreference("pref_camera_shootmode_key");
        ArrayList<String> values = new ArrayList<String>();
        for (CharSequence value : pref.getEntryValues()) {
            if (!"panorama".equals(value.toString())) values.add(value.toString());
        }
        pref.filterUnsupported(values);
    }

    public static void upgradeGlobalPreferences(SharedPreferences pref) {
        if (pref.getInt(KEY_VERSION, 0) != CURRENT_VERSION) {
            pref.edit().putInt(KEY_VERSION, CURRENT_VERSION).apply();
        }
    }

    public static void upgradeLocalPreferences(SharedPreferences pref) {
        if (pref.getInt(KEY_LOCAL_VERSION, 0) != CURRENT_LOCAL_VERSION) {
            pref.edit().putInt(KEY_LOCAL_VERSION, CURRENT_LOCAL_VERSION).apply();
        }
    }

    public static int readPreferredCameraId(SharedPreferences pref) {
        return Integer.parseInt(pref.getString(KEY_CAMERA_ID, "0"));
    }

    public static void writePreferredCameraId(SharedPreferences pref, int cameraId) {
        pref.edit().putString(KEY_CAMERA_ID, Integer.toString(cameraId)).apply();
    }

    public static void writPreferredSaveLocation(SharedPreferences pref, String location) {
        pref.edit().putString(KEY_SAVE_LOCATION, location).apply();
    }

    public static boolean getFirstTime(SharedPreferences pref) {
        return pref.getBoolean(KEY_FIRST_TIME, true);
    }

    public static void writeFirstTime(SharedPreferences pref, boolean firstTime) {
        pref.edit().putBoolean(KEY_FIRST_TIME, firstTime).apply();
    }

    public static String getDefaultVideoQuality(int cameraId) {
        return cameraId == CameraHolder.instance().getFrontCameraId() ? "640x480" : "1280x720";
    }

    /** Clears every camera's settings and the global ones, keeping the chosen camera. */
    public static void restorePreferences(Context context, ComboPreferences preferences,
            Parameters parameters) {
        int currentCameraId = readPreferredCameraId(preferences);
        for (int i = 0; i < CameraHolder.instance().getNumberOfCameras(); i++) {
            preferences.setLocalId(context, i);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.apply();
        }
        preferences.setLocalId(context, currentCameraId);
        upgradeGlobalPreferences(preferences.getGlobal());
        upgradeLocalPreferences(preferences.getLocal());
        writePreferredCameraId(preferences, currentCameraId);
        initialCameraPictureSize(context, parameters, preferences);
    }

    public static boolean isSupportWideScreen(Context context, Parameters parameters) {
        List<String> supported = sizeListToStringList(parameters.getSupportedPictureSizes());
        if (supported == null) return false;
        for (String size : context.getResources().getStringArray(
                R.array.pref_camera_picturesize_widescreen_entryvalues)) {
            if (supported.contains(size)) return true;
        }
        return false;
    }

    public static void initialCameraPictureSize(Context context, Parameters parameters,
            ComboPreferences preferences) {
        initialSize(context, parameters, preferences, R.array.pref_camera_picturesize_entryvalues,
                KEY_PICTURE_SIZE);
    }

    public static void initialCameraWideScreenPictureSize(Context context, Parameters parameters,
            ComboPreferences preferences) {
        initialSize(context, parameters, preferences,
                R.array.pref_camera_picturesize_widescreen_entryvalues, KEY_PICTURE_WIDESCREEN_SIZE);
    }

    /** Stores and sets the largest listed size that the device supports. */
    private static void initialSize(Context context, Parameters parameters,
            SharedPreferences preferences, int arrayId, String key) {
        List<Size> supported = parameters.getSupportedPictureSizes();
        if (supported == null) return;
        for (String candidate : context.getResources().getStringArray(arrayId)) {
            if (setCameraPictureSize(candidate, supported, parameters)) {
                preferences.edit().putString(key, candidate).apply();
                return;
            }
        }
    }

    public static boolean setCameraPictureSize(String candidate, List<Size> supported,
            Parameters parameters) {
        int index = candidate.indexOf('x');
        if (index == -1 || supported == null) return false;
        int width = Integer.parseInt(candidate.substring(0, index));
        int height = Integer.parseInt(candidate.substring(index + 1));
        for (Size size : supported) {
            if (size.width == width && size.height == height) {
                parameters.setPictureSize(width, height);
                return true;
            }
        }
        Log.w(TAG, "picture size " + candidate + " is not supported");
        return false;
    }
}
