package com.android.hwcamera;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import com.android.hwcamera.hwui.FlashImageView;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Camera extends ActivityBase implements FocusManager.Listener, View.OnClickListener,
		ShutterButton.OnShutterButtonListener, View.OnTouchListener, AutoFocusListener.OnAutoFocusListener,
		android.hardware.Camera.PreviewCallback, Switcher.OnSwitchListener, LocationManager.Listener,
		ShutterButton.OnShutterButtonLongPressListener, SurfaceHolder.Callback, HWExtCameraHandler.Listener,
		FlashImageView.OnFlashModeChangeListener {

	private HwCamera mCameraDevice;
	private ContentResolver mContentResolver;
	private String mCropValue;
	private android.hardware.Camera.Parameters mParameters;
	private ComboPreferences mPreferences;
	private boolean mRecordLocation;
	private Uri mSaveUri;
	private SurfaceView mSurfaceView;
	private int mShootingMode = 0;
	private ParametersManager mParametersManager = null;
	private FocusManager mFocusManager = null;
	private boolean mHdrSaveOrgPic = false;
	private final Handler mHandler = new MainHandler();
	private int mReviewTime = 0;
	private String mContrast_key = null;
	private String mBrightness_key = null;
	private String mSaturation_key = null;
	private String mISO_key = null;
	private boolean mRestartPreviewNeed = false;
	private boolean mPreviewOnPara = false;

	private static boolean isSupported(String value, List<String> supported) {
		// A null supported list means the feature is not supported.
		return supported == null ? false : supported.indexOf(value) >= 0;
	}

	private Handler mOpenCameraHandler;

	private void updateCameraParametersInitialize() {
		// Use the maximum supported preview frame rate, or 0 when auto frame rate is configured.
		if (mParameters != null) {
			List<Integer> frameRates = mParameters.getSupportedPreviewFrameRates();
			if (frameRates != null) {
				// frameRates must not be empty, or Collections.max throws.
				Integer max = Collections.max(frameRates);
				// Zero means auto frame rate. It is chosen only when the config flag is set and 0
				// is among the supported rates. For example, {0, 15, 30} gives 0 with the flag and
				// 30 without it.
				if (Util.getConfigValue(getContentResolver(), "hw_auto_framerate", 0)
						&& Collections.min(frameRates) == 0) {
					max = 0;
				}
				mParameters.setPreviewFrameRate(max);
			}
		}
	}

	private int mZoomValue; // The current zoom value.

	private void updateCameraParametersZoom() {
		// Set zoom.
		if (mParameters != null && mParameters.isZoomSupported()) {
			mParameters.setZoom(mZoomValue);
		}
	}

	private boolean mAeLockSupported;
	private boolean mAwbLockSupported;
	private boolean mFocusAreaSupported;
	private boolean mMeteringAreaSupported;

	private void updateCameraParametersFocus() {

		if (mParameters == null && mCameraDevice != null) {
			mParameters = mCameraDevice.getParameters();
			Log.e("Camera", "updateCameraParametersFocus is null!, get new mParameters = " + mParameters);
		}

		if (mAeLockSupported) {
			mParameters.setAutoExposureLock(mFocusManager.getAeAwbLock());
		}
		if (mAwbLockSupported) {
			mParameters.setAutoWhiteBalanceLock(mFocusManager.getAeAwbLock());
		}
		String meteringmode = mParameters.get("touch-af-aec");
		if (meteringmode != null && meteringmode.equalsIgnoreCase("touch-off")) {
			mParameters.set("touch-af-aec", "touch-on");
		}
		if (mMeteringAreaSupported) {
			mParameters.setMeteringAreas(mFocusManager.getMeteringAreas());
		}
		if (mFocusAreaSupported) {
			mParameters.setFocusAreas(mFocusManager.getFocusAreas());
		} else {
			float[] Coordinate = new float[2];
			mFocusManager.transformCoordinate(Coordinate, mSurfaceView, mParameters.getPreviewSize());
			Util.setTouchPosition((int) Coordinate[0], (int) Coordinate[1]);
		}
		String sceneDefault = "auto";
		if (mParametersManager != null) {
			sceneDefault = mParametersManager.getScenceDefaultValue();
		}
		// Only the default scene follows the focus manager and the auto-focus preference; other
		// scenes keep their cached per-scene focus mode.
		if (sceneDefault.equals(mSceneMode)) {
			// Use the focus manager's own mode when auto focus is on, otherwise force auto focus.
			if (mParametersManager.getAutoFocusValue().equals("on")) {
				mFocusManager.overrideFocusMode(null);
			} else {
				mFocusManager.overrideFocusMode("auto");
			}

			Log.i("Camera", "updateCameraParametersFocus focus Mode : " + mFocusManager.getFocusMode());
			mParameters.setFocusMode(mFocusManager.getFocusMode());
		} else {
			// The first time a non-default scene is seen, the focus mode the device chose for it
			// is cached. Later passes can then restore that mode after a touch or long press has
			// forced auto.
			if (!mSenceToFocusMode.containsKey(mSceneMode)) {
				Log.i("Camera", "PUT " + mSceneMode + " : focusmode = " + mParameters.getFocusMode());
				mSenceToFocusMode.put(mSceneMode, mParameters.getFocusMode());
			}
			if (mFocusManager.getFocusAreas() != null || mFocusManager.isLongPress()) {
				mFocusManager.overrideFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
				mParameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
			} else {
				Log.i("Camera", "GET " + mSceneMode + " : focusmode = " + mSenceToFocusMode.get(mSceneMode));
				mFocusManager.overrideFocusMode(mSenceToFocusMode.get(mSceneMode));
				mParameters.setFocusMode(mSenceToFocusMode.get(mSceneMode));
			}
		}
	}

	private String mSceneMode;
	private Map<String, String> mSenceToFocusMode = new HashMap<String, String>();

	private boolean mIsSupporetedWideScreen = false;
	private boolean mFirstEnter = true;

	private void updateCameraParametersPreference() {
		// Wide-screen support and the defaults are read from the first parameters only, and never
		// refreshed afterwards.
		if (mFirstEnter) {
			mIsSupporetedWideScreen = CameraSettings.isSupportWideScreen(this, mParameters);
			mParametersManager.setScenceDefaultValue(mParameters);
			mParametersManager.initImagejustMentValue();
			mFirstEnter = false;
		}

		mParametersManager.setConflitParameters(mParameters);
		mShootingMode = mParametersManager.getShootingmodeIndex();
		// These preference strings must be numeric, or parseInt throws and the remaining
		// parameters are not applied.
		mReviewTime = Integer.parseInt(mParametersManager.getReviewValue());
		mTimerValue = Integer.parseInt(mParametersManager.getTimerValue());
		// Message 36 is sent only after the review and timer values have been updated.
		mHandler.sendEmptyMessage(36);

		String faceDetectName = mParametersManager.getFaceDecetionValue();
		if (faceDetectName.equals("off")) {
			stopFaceDetection();
		} else {
			startFaceDetection(true);
		}

		// Shooting modes 1, 7 and 2 take the picture size from the parameters manager; all other
		// modes use the stored preference for the current screen shape.
		if (!(mShootingMode == 1 || mShootingMode == 7 || mShootingMode == 2)) {
			if (isOnWidescreen()) {
				setPictureSizeByKey("pref_camera_picture_widescreen_key");
			} else {
				setPictureSizeByKey("pref_camera_picturesize_key");
			}
		} else {
			if (!isOnWidescreen()) {
				mPreviewOnPara = false;
			}
			String picsize = mParametersManager.getPictureSizevalueValue();
			if (picsize != null) {
				List<android.hardware.Camera.Size> supported = mParameters.getSupportedPictureSizes();
				CameraSettings.setCameraPictureSize(picsize, supported, mParameters);
			}
		}

		setPreviewFrameAspectRatio();

		mSceneMode = mParametersManager.getSceneValue();

		// mPreviewOnPara is one-shot: in mode 1 it adopts the device's scene once, then it is
		// cleared.
		if (mShootingMode == 1 && mPreviewOnPara) {
			if (!mSceneMode.equals(mParameters.getSceneMode())) {
				mSceneMode = mParameters.getSceneMode();
			}
			mPreviewOnPara = false;
		}
		if (mParameters == null && mCameraDevice != null) {
			mParameters = mCameraDevice.getParameters();
			Log.e("Camera", "updateCameraParametersPreference is null!, get new mParameters=" + mParameters);
		}

		if (isSupported(mSceneMode, mParameters.getSupportedSceneModes())) {
			// After a scene change the parameters are pushed and read back. The later steps then
			// build on the values the device reports under the new scene rather than the stale
			// copy.
			if (!mParameters.getSceneMode().equals(mSceneMode)) {
				mParameters.setSceneMode(mSceneMode);
				mCameraDevice.setParameters(mParameters);
				mParameters = mCameraDevice.getParameters();
				Log.i("Camera", "updateCameraParametersPreference reget Parameters" + "as,as set scene mode= " + mParameters);
			}
		} else {
			// An unsupported scene falls back to the device's current scene, then to the manager's
			// default if the device reports none.
			mSceneMode = mParameters.getSceneMode();
			if (mSceneMode == null) {
				mSceneMode = mParametersManager.getScenceDefaultValue();
			}
		}

		// Set JPEG quality.
		String jpegQuality = mPreferences.getString("pref_camera_jpegquality_key",
				getString(R.string.pref_camera_jpegquality_default));

		android.hardware.Camera.Size pic_size = mParameters.getPictureSize();

		// Quality "100" is applied only below 3200 pixels wide. For example, at 4000x3000 with
		// "100" the device's current quality is kept.
		if (!"100".equals(jpegQuality) || (pic_size.width < 3200)) {
			mParameters.setJpegQuality(JpegEncodingQualityMappings.getQualityNumber(jpegQuality));
		}

		String hwIsoVlue = mParametersManager.getIsoValue();
		if (mISO_key == null) {
			// The vendor key is looked up once and cached. A null or empty key means the value is
			// never written.
			mISO_key = Util.getKey("KEY_HUAWEI_ISO");
		}
		if (mISO_key != null && !"".equals(mISO_key)) {
			mParameters.set(mISO_key, hwIsoVlue);
		}

		String strcontrastValue = mParametersManager.getContrastValue();
		if (strcontrastValue != null) {
			// Stored values are step indices. With index 2, step 10 and minimum 0 the device gets
			// 20. Brightness and saturation below use the same formula.
			int contrastValue = Integer.parseInt(strcontrastValue) * Util.getContrastStep() + Util.getMinContrast();
			if (mContrast_key == null) {
				mContrast_key = Util.getKey("KEY_HUAWEI_CONTRAST");
			}
			if (mContrast_key != null && !"".equals(mContrast_key)) {
				mParameters.set(mContrast_key, contrastValue);
			}
			Log.i("Camera", "contrastValue = " + contrastValue);
		}

		String a_m = mPreferences.getString("pref_camera_antibanding_key",
			getString(R.string.pref_camera_antibanding_default));

		if (isSupported(a_m, mParameters.getSupportedAntibanding())) {
			mParameters.setAntibanding(a_m);
		}

		String strbrightnessvalue = mParametersManager.getBrightnessValue();
		if (strbrightnessvalue != null) {
			int brightnessvalue = Integer.parseInt(strbrightnessvalue) * Util.getBrightnessStep()
					+ Util.getMinBrightness();
			if (mBrightness_key == null) {
				mBrightness_key = Util.getKey("KEY_HUAWEI_BRIGHTNESS");
			}
			if (mBrightness_key != null && !"".equals(mBrightness_key)) {
				mParameters.set(mBrightness_key, String.valueOf(brightnessvalue));
			}
			Log.i("Camera", "brightnessValue = " + brightnessvalue);
		}

		String strsaturationValue = mParametersManager.getSaturationValue();
		if (strsaturationValue != null) {
			int SaturationValue = Integer.parseInt(strsaturationValue) * Util.getSaturationStep()
					+ Util.getMinSaturation();
			if (mSaturation_key == null) {
				mSaturation_key = Util.getKey("KEY_HUAWEI_SATURATION");
			}
			if (mSaturation_key != null && !"".equals(mSaturation_key)) {
				mParameters.set(mSaturation_key, String.valueOf(SaturationValue));
			}
			Log.i("Camera", "saturationValue = " + SaturationValue);
		}

		String coloreffect = mParametersManager.getColorEffectValue();
		if (isSupported(coloreffect, mParameters.getSupportedColorEffects())) {
			mParameters.setColorEffect(coloreffect);
		}

		String strdistortion = mParametersManager.getDistortionValue();
		Util.setDistortionValue(strdistortion);

		// Set GPS location.
		if (mRecordLocation) {
			mParameters.setGpsLatitude(0);
			mParameters.setGpsLongitude(0);
			mParameters.setGpsAltitude(0);
			mParameters.setGpsTimestamp(0);
		}

		// Set picture format
		String pictureformatvalue = getString(R.string.pref_camera_picture_format_default);
		mParameters.set("picture-format", pictureformatvalue);
		// Flash and white balance come from preferences only in the default scene, so other scenes
		// keep the values the device set for them.
		if (mParametersManager.getScenceDefaultValue().equals(mSceneMode)) {
			String strflashMode = mParametersManager.getFlashValue();
			List<String> supportedFlashModes = mParameters.getSupportedFlashModes();

			if (isSupported(strflashMode, supportedFlashModes)) {
				mParameters.setFlashMode(strflashMode);
			} else if (mParameters.getFlashMode() == null) {
				getString(R.string.pref_camera_flashmode_no_flash);
			}

			String whiteBalance = mParametersManager.getWhiteBalanceValue();
			if (isSupported(whiteBalance, mParameters.getSupportedWhiteBalance())) {
				mParameters.setWhiteBalance(whiteBalance);
			} else if (mParameters.getWhiteBalance() == null) {
			}
		}

		String reeyereduction = mParametersManager.getRedEyeReductionValue();

		if (Util.getRedEyeReductionSupported()) {
			Util.setRedEyeReduction(reeyereduction.equals("on"));
		}

		// Runs after mSceneMode is settled, because the focus choice depends on it.
		updateCameraParametersFocus();

		// Get exposure compensation
		int max_exposure_compensation = mParameters.getMaxExposureCompensation();
		int min_exposure_compensation = mParameters.getMinExposureCompensation();
		float exposure_compensation_step = mParameters.getExposureCompensationStep();

		int exposure;
		String strexposurevalue = mParametersManager.getExposureValue();
		exposure = Integer.parseInt(strexposurevalue);

		if ((exposure >= min_exposure_compensation) && (exposure <= max_exposure_compensation)) {
			// The value is converted to steps and truncated toward zero. With exposure 1 and step
			// 0.5 this gives 2; with step 0.333 it gives 3.
			int value = (int) (exposure / exposure_compensation_step);
			// Set exposure compensation
			mParameters.setExposureCompensation(value);
		} else {
			Log.e("Camera", "invalid exposure range: " + exposure);
		}

		String hdr_mode = mPreferences.getString("pref_camera_hdr_save_mode",
			getString(R.string.pref_camera_hdr_save_default));
		mHdrSaveOrgPic = hdr_mode.equals("on");

		Util.setHdrSaveMode(mHdrSaveOrgPic, mParameters);
		// HDR is enabled only in shooting mode 4 and explicitly turned off in every other mode.
		if (mShootingMode == 4) {
			Util.setHdrMode("on", mParameters);
		} else {
			Util.setHdrMode("off", mParameters);
		}

		if (Util.isBuildVersionAboveICS()) {
			String hwrecordingHint = mParameters.get("recording-hint");
			// Still capture needs the hint off; it is written only when it is not already "false".
			if (!"false".equals(hwrecordingHint)) {
				mParameters.setRecordingHint(false);
			}
		}

		/** set sound when capture*/
		if (android.os.SystemProperties.get("ro.camera.shuttersound", "0").equals("1")) {
			String silentOption = mPreferences.getString("pref_camera_shutter_sound_key", "on");
			Log.i("Camera", "silent Option:" + silentOption);

			Util.setSilentOption(mCameraDevice.getAndroidCamera(), silentOption.equalsIgnoreCase("off"));
		}
	}

	private boolean isOnWidescreen() {
		String widescreenstate;
		if (mIsSupporetedWideScreen) {
			widescreenstate = mPreferences.getString("pref_camera_widescreen_key",
				getString(R.string.pref_camera_widescreen_default));
		} else {
			widescreenstate = "off";
		}
		// Wide screen is reported only when the device supports it and the preference is "on".
		boolean bwidescreenisState = widescreenstate.equals("on");
		return bwidescreenisState;
	}

	private void setPictureSizeByKey(String key) {
		if (mPreferences == null) {
			Log.e("Camera", "setPictureSizeByKey: mPreferences == null");
			return;
		}

		// With no stored size, a default for that key is chosen and stored instead.
		String picsize = mPreferences.getString(key, null);
		if (picsize == null) {
			if (key == "pref_camera_picture_widescreen_key") {
				CameraSettings.initialCameraWideScreenPictureSize(this, mParameters, mPreferences);
			} else {
				CameraSettings.initialCameraPictureSize(this, mParameters, mPreferences);
			}

		} else {
			if (mParameters == null) {
				Log.e("Camera", "setPictureSizeByKey: mParameters == null");
				return;
			}
			List<android.hardware.Camera.Size> supported = mParameters.getSupportedPictureSizes();
			CameraSettings.setCameraPictureSize(picsize, supported, mParameters);
		}

	}

	private void setPreviewFrameAspectRatio() {
		if (mParameters == null) {
			Log.e("Camera", "setPreviewFrameAspectRatio: mParameters == null");
			return;
		}

		android.hardware.Camera.Size asize = mParameters.getPictureSize();
		if (asize == null) {
			Log.e("Camera", "setPreviewFrameAspectRatio: size == null");
			return;
		}

		// The picture size goes to the UI handler before the preview size is worked out, so the
		// frame can take the new shape even if no preview size matches.
		Message msg = Message.obtain();
		msg.obj = asize;
		msg.what = 32;
		mHandler.sendMessage(msg);
		List<android.hardware.Camera.Size> sizes = mParameters.getSupportedPreviewSizes();

		// For example, a 4000x3000 picture gives 1.333, and a preview of that shape is searched
		// for.
		double aspectRatio = (double) asize.width / (double) asize.height;
		android.hardware.Camera.Size preSize = getOptimalPreviewSize(sizes, aspectRatio);
		// With no matching preview size, the current size and mRestartPreviewNeed are both left
		// unchanged.
		if (preSize == null) {
			return;
		}
		android.hardware.Camera.Size size = mParameters.getPreviewSize();
		// A new preview size first has message 39 blank the preview with black; an unchanged size
		// means no preview restart is needed.
		if (!size.equals(preSize)) {
			Message colorMsg = Message.obtain();
			colorMsg.what = 39;
			colorMsg.obj = Color.BLACK;
			mHandler.sendMessage(colorMsg);
			mParameters.setPreviewSize(preSize.width, preSize.height);
		} else {
			mRestartPreviewNeed = false;
			Log.i("Camera", "in setPreviewFrameAspectRatio,mRestartPreviewNeed = " + mRestartPreviewNeed);
		}
	}

	private int mUpdateSet;

	public void setCameraParameters(int updateSet) {
		if (mCameraDevice == null) {
			Log.d("Camera", "TODO: avoid NullPointerException from doFaceFocus");
			return;
		}
		mParameters = mCameraDevice.getParameters();
		Log.i("Camera", "setCameraParameters begine, get parameter=" + mParameters);
		// The bits are independent and run in a fixed order: 1 frame rate, 2 zoom, 4 preferences,
		// 8 focus. Bit 4 already ends with a focus update, so 4|8 runs the focus step twice.
		// Everything edits the copy fetched above and goes to the device in a single setParameters
		// at the end.
		if ((updateSet & 1) != 0) {
			updateCameraParametersInitialize();
		}
		if ((updateSet & 2) != 0) {
			updateCameraParametersZoom();
		}
		if ((updateSet & 4) != 0) {
			updateCameraParametersPreference();
		}
		if ((updateSet & 8) != 0) {
			updateCameraParametersFocus();
		}

		mCameraDevice.setParameters(mParameters);
		Log.i("Camera", "setCameraParameters end");
	}

	// If the Camera is idle, update the parameters immediately, otherwise
	// accumulate them in mUpdateSet and update later.
	private void setCameraParametersWhenIdle(int additionalUpdateSet) {
		// Requests are OR-ed together so updates that arrive while the camera is busy are merged,
		// not lost. With no camera device the pending set is dropped instead of kept.
		mUpdateSet |= additionalUpdateSet;
		if (mCameraDevice == null) {
			mUpdateSet = 0;
		} else if (isCameraIdle()) {
			setCameraParameters(mUpdateSet);
			mUpdateSet = 0;
		} else {
			// Only one retry message 15 is queued at a time; its arg1 starts at 0. It fires after
			// 1000 ms, and the merged mUpdateSet stays pending until then.
			if (!mOpenCameraHandler.hasMessages(15)) {
				Message msgautofoucs = Message.obtain();
				msgautofoucs.arg1 = 0; // reset check times
				msgautofoucs.what = 15;
				mOpenCameraHandler.sendMessageDelayed(msgautofoucs, 1000); // check again in 1000 ms
			}
		}
	}

	private Thumbnail mThumbnail;

	private void viewLastImage() {
		if (mThumbnail != null) {
			Log.i("Camera", "[Flow] viewLastImage");

			if (Util.isUriValid(mThumbnail.getUri(), mContentResolver)) {
				Intent intent;

				final String reviewAction = "com.cooliris.media.action.REVIEW";
				String intentStr = reviewAction;
				if (Util.isBuildVersionAboveICS()) {
					intentStr = "com.android.camera.action.REVIEW";
				}
				// If the review action has no handler, a plain ACTION_VIEW is tried. The reset tag
				// is written even when both attempts fail.
				intent = new Intent(intentStr, mThumbnail.getUri());
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					try {
						Intent intent2 = new Intent(Intent.ACTION_VIEW, mThumbnail.getUri());
						startActivity(intent2);
					} catch (ActivityNotFoundException e1) {
						Log.e("Camera", "review image fail", e1);
					}
				}
				ResetPreference.writePreferredTag(mPreferences, "pref_camera_reset_tag",
					"noreset");
			} else {
				Log.e("Camera", "Can't view last image.");
			}
		}
	}

	// Maps a screen point to preview-size coordinates.
	void transformCoordinate(float[] Coordinate, int[] SurfaceViewLocation) {
		float x, y;

		// For example, a surface at (0, 100) shown at 1080x1920 with a 640x480 preview maps a
		// touch at (540, 1060) to (320, 240).
		x = Coordinate[0] - SurfaceViewLocation[0];
		y = Coordinate[1] - SurfaceViewLocation[1];

		int SurfaceViewWidth = mSurfaceView.getWidth();
		int SurfaceViewHeight = mSurfaceView.getHeight();
		android.hardware.Camera.Size size = mParameters.getPreviewSize();
		Coordinate[0] = size.width * x / SurfaceViewWidth;
		Coordinate[1] = size.height * y / SurfaceViewHeight;
	}

	private int mCameraState = 0;

	private boolean isCameraIdle() {
		// Idle means state 1, or a finished focus pass in any state.
		return mCameraState == 1 || mFocusManager.isFocusCompleted();
	}

	// Whether the activity was started to capture an image for the caller.
	private boolean isImageCaptureIntent() {
		String action = getIntent().getAction();
		return (MediaStore.ACTION_IMAGE_CAPTURE.equals(action));
	}

	private void setupCaptureParams() {
		Bundle myExtras = getIntent().getExtras();
		if (myExtras != null) {
			// Without extras, mSaveUri and mCropValue keep their previous values; a missing extra
			// gives null.
			mSaveUri = myExtras.getParcelable(MediaStore.EXTRA_OUTPUT);
			mCropValue = myExtras.getString("crop");
		}
	}

	private int mTimerValue = 0;
}
