package com.android.hwcamera;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import com.android.hwcamera.hwui.FlashImageView;
import com.android.hwcamera.hwui.GPSDailog;
import com.android.hwcamera.hwui.PanoramaBar;
import com.android.hwcamera.hwui.RotateDailog;
import com.android.hwcamera.hwui.SuperPanel;

/**
 * The Camera activity which can preview and take pictures.
 */
public class Camera extends ActivityBase implements View.OnClickListener, ShutterButton.OnShutterButtonListener,
        SurfaceHolder.Callback, Switcher.OnSwitchListener, LocationManager.Listener, FocusManager.Listener,
        View.OnTouchListener, ShutterButton.OnShutterButtonLongPressListener, HWExtCameraHandler.Listener,
        AutoFocusListener.OnAutoFocusListener, FlashImageView.OnFlashModeChangeListener,
        android.hardware.Camera.PreviewCallback {

    private static final String TAG = "Camera";

    private int mShootingMode = 0;
    private int mCameraState = 0;

    private LocationManager mLocationManager = null;

    private ParametersManager mParametersManager = null;
    private FocusManager mFocusManager = null;

    private final Handler mHandler = new MainHandler();

    private boolean mIsInvokeBarFirstInflate = true;
    private int mCurrentState = 1;

    private ContentResolver mContentResolver;

    private SharedPreferences mEulaPreference;

    private GPSDailog mGPSDailog = null;

    private boolean mFirstTimeInitialized;

    private HwCamera mCameraDevice;

    private boolean mIsSmileCaptureState = false;

    private void showPostCaptureAlert() {
        if (mIsImageCaptureIntent) { // invoke by system
            // The flag turns false on first use. hidePostCaptureAlert hides the rotate control
            // only after this alert has been shown at least once.
            if (mIsInvokeBarFirstInflate) {
                mIsInvokeBarFirstInflate = false;
            }
            LayoutInflater inflater = getLayoutInflater();
            ViewGroup root = (ViewGroup) findViewById(R.id.camera_root);

            // Each call inflates the bar again and attaches it to the camera root.
            View invokeBar_land = inflater.inflate(R.layout.camera_invoke_after_capture, root);
            invokeBar_land.findViewById(R.id.btn_ok).setOnClickListener(this);
            invokeBar_land.findViewById(R.id.btn_retake).setOnClickListener(this);
            invokeBar_land.findViewById(R.id.btn_cancel).setOnClickListener(this);
            findViewById(R.id.camera_invoke_after_capture_port_control_rotate).setVisibility(View.VISIBLE);

            setCameraUIButCameraRoot(View.GONE);
            // mCurrentState stays 6 until hidePostCaptureAlert sets it back to 1.
            mCurrentState = 6;
            setOrientationInvokeAfterCaptureEx(mOrientationCompensation);
        }
    }

    private void hidePostCaptureAlert() {
        mCurrentState = 1;
        setCameraUIButCameraRoot(View.VISIBLE);
        setControlbarAndPanel(View.VISIBLE);
        enableShutterButton(true, false);
        if (!mIsInvokeBarFirstInflate) {
            findViewById(R.id.camera_invoke_after_capture_port_control_rotate).setVisibility(View.GONE);
        }

    }

    private boolean mRestartPreviewNeed = false;

    // The orientation compensation for rotated views and dialogs.
    private int mOrientationCompensation = 0;

    private int mTimerValue = 0;

    private boolean mIsImageCaptureIntent;
    private boolean mIsInternalStorageExist = true;

    private ComboPreferences mPreferences;

    private SuperPanel mSuperPanel;
    private RotateImageView mSwitchCameraImage;

    private ImageCapture mImageCapture = null;
    private DecodeThumbnailThread mBurstThread = null;

    private ImageSaver mImageSaver;
    private android.hardware.Camera.Parameters mParameters;

    private boolean mPausing;

    private int mCameraId;

    private CameraAutoFocusController mAFController = null;

    //Timing measurement for auto focus and JPEG callback.
    private long mFocusStartTime;
    private long mJpegPictureCallbackTime;


    //mContrast_key,mBrightness_key and mSaturation_key to store the para's name;
    private String mContrast_key = null;
    private String mBrightness_key = null;
    private String mSaturation_key = null;
    private Handler mOpenCameraHandler;

    private RotateDailog mDailogBoxView;
    private PreferenceGroup mPreferenceGroup;
    float[] mZoomRatios;
    private int mZoomValue; // The current zoom value.

    private final class AutoFocusCallback implements android.hardware.Camera.AutoFocusCallback {

        @Override
        public void onAutoFocus(boolean focused, android.hardware.Camera camera) {
            if (!mPausing) {
                // Skipped while pausing. The elapsed time is measured from mFocusStartTime, which
                // doStartAutoFocus sets just before calling autoFocus.
                mAutoFocusTime = System.currentTimeMillis() - mFocusStartTime;
                Log.i(TAG, "[Flow] AutoFocusCallback, AutoFocusTime=" + mAutoFocusTime);
                Message msg = Message.obtain();
                msg.what = 27;
                // The focus result travels to the main handler as a boxed Boolean in obj.
                msg.obj = focused;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Chooses the storage location for saved images.
     */
    private void saveLocationInit() {
        Storage.saveLocationInit(this);
        mIsInternalStorageExist = Storage.isInternalStorageExist();
        // With no internal storage, the saved preference is overwritten with "memorycard" so it
        // matches the external location.
        if (!mIsInternalStorageExist) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("pref_camera_save_location_key", "memorycard");
            editor.apply();
            Storage.switchToExternalSdCard();
        } else {
            String locationSetting = mPreferences.getString("pref_camera_save_location_key",
                    getString(R.string.pref_camera_save_location_default));
            // Any value other than "phone" selects the external card.
            if (locationSetting.equals("phone")) {
                Storage.switchToInternalSdCard();
            } else {
                Storage.switchToExternalSdCard();
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Menu items are shown only while the camera is idle.
            menu.getItem(i).setVisible(isCameraIdle());
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning false keeps the options menu from being shown.
        if (mIsImageCaptureIntent) {
            // No options menu for attach mode.
            return false;
        } else {
            addBaseMenuItems(menu);
        }
        return true;
    }

    private void addBaseMenuItems(final Menu menu) {
        MenuHelper.addSwitchModeMenuItem(menu, 2, new Runnable() {
            @Override
            public void run() {
                switchToOtherMode(2);
            }
        });
    }

    private boolean switchToOtherMode(int mode) {
        if (isFinishing()) {
            return false;
        }

        // Pending image saves and burst thumbnails finish before the mode changes.
        if (mImageSaver != null) {
            mImageSaver.waitDone();
        }
        if (mBurstThread != null) {
            mBurstThread.waitDone();
        }
        MenuHelper.gotoMode(mode, Camera.this);
        mHandler.removeMessages(2);

        // Modes 2 and 4 keep this activity alive. The menu item added in addBaseMenuItems uses
        // mode 2, so the activity is not finished.
        if (mode != 2 && mode != 4) {
            this.finish();
        }
        return true;
    }

    private void switchCameraId(int cameraId) {
        Log.i(TAG, "[Flow] switchCameraId() cameraId=" + cameraId + " mFirstTimeInitialized="
                + mFirstTimeInitialized);
        // A camera switch is ignored while pausing or while the camera is not idle.
        if (mPausing || !isCameraIdle())
            return;

        mCameraId = cameraId;

        CameraSettings.writePreferredCameraId(mPreferences, cameraId);

        // Drops any queued message 3 before message 14 is queued below.
        mOpenCameraHandler.removeMessages(3);
        if (mShootingMode == 1 && mCameraId == 1) {
            findViewById(R.id.panoramalayout).setVisibility(View.GONE);
            PanoramaBar.setPanoramaState(0);
        }
        mJpegPictureCallbackTime = 0;
        mZoomValue = 0;

        enableCameraControl(false, true);
        mPreferences.setLocalId(this, mCameraId);
        CameraSettings.upgradeLocalPreferences(mPreferences.getLocal());
        // This runs after the local preferences were switched to the new camera id. When system
        // GPS is off, the location preference is forced to "off".
        if (!mLocationManager.getGpsState(mContentResolver)) {
            RecordLocationPreference.setLocationPreference(mPreferences, "pref_camera_gps_key",
                    "off");
        }
        // The camera device itself is switched by the open-camera handler.
        mOpenCameraHandler.sendEmptyMessage(14);
    }

    public void doSwitchCamera() {
        mAFController.pause();
        stopPreview();
        closeCamera();
        // When message 6 is queued, the device is reopened but preview is not restarted and zoom
        // is not reinitialized. Both branches still post message 34.
        if (mOpenCameraHandler.hasMessages(6)) {
            Log.i(TAG, "doSwitchCamera don't open new device as quiting msg is queue!!");
            try {
                openCameraDevice();
            } catch (Exception e) {
                Log.e(TAG, "Open Camera failed when switch camera!!");
            }
            Log.i(TAG, "[Flow] Camera switched !");
            mHandler.sendEmptyMessage(34);
        } else {
            restartPreview();
            initializeZoom();
            // The controller was paused above, so it stays paused for the front camera.
            if (!isFrontCamera())
                mAFController.resume();
            Log.i(TAG, "[Flow] Camera switched !");
            mHandler.sendEmptyMessage(34);
        }

    }

    public void doCancelPanorama() {
        Util.cancelPanorama();
        mCameraState = 1;
        mHandler.sendEmptyMessage(15);
    }

    public void doCapture() {
        if (!mPausing) {
            mImageCapture.capture();
        }
    }

    public void doSetCameraParameters(int updateSet, int arg2) {
        if (2 == updateSet) {
            if (!canSetZoom()) {
                return;
            }
            // mZoomValue must stay a valid index into mZoomRatios. The toast text is the ratio
            // plus "X", so a ratio of 1.5f shows "1.5X".
            mZoomValue = getNextZoomValue(mZoomValue, arg2 == 1);
            Message toastmsg = Message.obtain();
            toastmsg.arg1 = 0;
            String zoomRatios = Float.toString(mZoomRatios[mZoomValue]) + "X";
            toastmsg.obj = zoomRatios;
            toastmsg.what = 6;
            mHandler.sendMessage(toastmsg);
        }
        // Every update set, zoom included, ends with the idle-time parameter write.
        setCameraParametersWhenIdle(updateSet);
    }

    public void doStartAutoFocus(Object object) {
        try {
            Log.i(TAG, "start auto focus");
            // The state and start time are set before autoFocus is called. If the call throws, the
            // exception is only logged and mCameraState stays 2.
            mCameraState = 2;
            mFocusStartTime = System.currentTimeMillis();
            mCameraDevice.autoFocus((AutoFocusCallback) object);
        } catch (RuntimeException ex) {
            Log.e(TAG, "autoFocus failed");
        }
    }

    private void switchCameraUI() {
        boolean recordLocation = RecordLocationPreference.getLocationPreference(mPreferences,
                "pref_camera_gps_key");
        mLocationManager.recordLocation(recordLocation);
        enableCameraControl(true, true);
        if (mFirstTimeInitialized)
            initializeHeadUpDisplay();
        flashModeUpdate();
        if (mPreferenceGroup.findPreference("pref_camera_shootmode_key") != null) {
            updateShootMode(null);
        }
        if (mCameraId == 0) {
            mSwitchCameraImage.setImageResource(R.drawable.ic_btn_switch_camera_back);
        } else {
            mSwitchCameraImage.setImageResource(R.drawable.ic_btn_switch_camera_front);
        }
        checkCurrentStorage();
    }

    private void updateShootMode(String shootmode) {
        // An image capture intent always uses the default shoot mode and ignores the argument.
        if (mIsImageCaptureIntent) {
            shootmode = getString(R.string.pref_camera_shootmode_default);
        } else if (shootmode == null) {
            shootmode = mPreferences.getString("pref_camera_shootmode_key",
                    getString(R.string.pref_camera_shootmode_default));
        }
        Log.i(TAG, "[Flow] updateShootMode shootmode = " + shootmode);
        if (shootmode != null) {
            String shootingMode = shootmode;
            // Group and action are sent to the open-camera handler as "burst". mShootingMode below
            // is still chosen from the unmapped shootmode, so group gives 2 and action gives 7.
            if (shootmode.equals("group") || shootmode.equals("action"))
                shootingMode = "burst";
            Message msg = Message.obtain();
            msg.obj = shootingMode;
            msg.what = 10;
            mOpenCameraHandler.sendMessage(msg);
            if (PanoramaBar.isOnPanoramazPreview()) {
                findViewById(R.id.panoramalayout).setVisibility(View.GONE);
                PanoramaBar.setPanoramaState(0);
            }
            // This must run before mShootingMode is reassigned below. It turns smile detection off
            // only when leaving mode 5 for a different mode.
            if (mShootingMode == 5 && !shootmode.equals("smile")) {
                Util.setSmileDetection(false);
            }
            enableShutterButton(false, false);
            findViewById(R.id.camera_state_smile).setVisibility(View.GONE);
            if (shootmode.equals("single")) {
                mShootingMode = 0;
            } else if (shootmode.equals("hdr")) {
                mShootingMode = 4;
            } else if (shootmode.equals("group")) {
                mShootingMode = 2;
            } else if (shootmode.equals("panorama")) {
                PanoramaBar.setPanoramaState(2);
                mShootingMode = 1;
                initPanorama();
            } else if (shootmode.equals("burst")) {
                mShootingMode = 3;
            } else if (shootmode.equals("smile")) {
                mShootingMode = 5;
                msg = Message.obtain();
                msg.arg1 = 1;
                msg.what = 11;
                mOpenCameraHandler.sendMessage(msg);
            } else if (shootmode.equals("beauty")) {
                mShootingMode = 6;
            } else if (shootmode.equals("zsl")) {
                mShootingMode = 8;
            } else if (shootmode.equals("lowlight")) {
                mShootingMode = 9;
            } else if (shootmode.equals("action")) {
                mShootingMode = 7;
            }

            // Any shootmode string not matched above leaves mShootingMode unchanged, but the panel
            // and flash state are still refreshed.
            mSuperPanel.setFirstLevelMenuEnableByShoot(shootmode);
            mSuperPanel.menuItemIconRefresh(shootmode, "pref_camera_shootmode_key", R.id.fourthPanelItem);
            setFlashModeEnable();
        }
    }

    public void doUpdateShootingMode(String shootMode) {
        Util.setShootingMode(shootMode);
        if (mCameraDevice != null) {
            // This activity is the preview callback and receives the next frame once after the
            // mode change.
            mCameraDevice.setOneShotPreviewCallback(this);
        }
        mHandler.sendEmptyMessage(15);
    }

    public void resetParametersCompensation() {
        if (mParametersManager != null) {
            String contrastStr = mParametersManager.getContrastDefaultValue();
            int contrastValue;

            if (contrastStr != null) {
                // The stored default is a step index, scaled as index * step + minimum. With index
                // "2", step 10 and minimum 0, the result is 20. Integer.parseInt throws
                // NumberFormatException on a non-numeric default.
                contrastValue = Integer.parseInt(contrastStr) * Util.getContrastStep() + Util.getMinContrast();
                // This local shadows the field of the same name, and the field is not written
                // here.
                String mContrast_key = Util.getKey("KEY_HUAWEI_CONTRAST");
                // A null or empty key skips that parameter. Contrast is set with the int overload,
                // while brightness and saturation are set as strings.
                if (null != mContrast_key && !"".equals(mContrast_key))
                    mParameters.set(mContrast_key, contrastValue);
            }

            String brightnessStr = mParametersManager.getBrightnessDefaultValue();
            int brightnessValue;

            if (brightnessStr != null) {

                brightnessValue = Integer.parseInt(brightnessStr) * Util.getBrightnessStep()
                        + Util.getMinBrightness();
                String mBrightness_key = Util.getKey("KEY_HUAWEI_BRIGHTNESS");
                if (null != mBrightness_key && !"".equals(mBrightness_key))
                    mParameters.set(mBrightness_key, String.valueOf(brightnessValue));
            }

            String saturationStr = mParametersManager.getSaturationDefaultValue();
            int saturationValue;

            if (saturationStr != null) {
                saturationValue = Integer.parseInt(saturationStr) * Util.getSaturationStep()
                        + Util.getMinSaturation();
                String mSaturation_key = Util.getKey("KEY_HUAWEI_SATURATION");
                if (null != mSaturation_key && !"".equals(mSaturation_key))
                    mParameters.set(mSaturation_key, String.valueOf(saturationValue));
            }
            // The parameters are pushed once, after all three values have been set. When
            // mParametersManager is null, nothing is written.
            mCameraDevice.setParameters(mParameters);
        }
    }


    /**
     * Switches to video mode when the camera is idle and no mode switch is
     * already in progress.
     */
    private boolean switchToVideoMode() {
        if (isFinishing())
            return false;
        // Switching is refused unless the camera is idle and mCurrentState is neither 4 nor 5.
        if ((!(isCameraIdle())) || mCurrentState == 4
                || mCurrentState == 5) {
            return false;
        }
        Log.i(TAG, "[Flow] SwitchToVideoMode");
        mOpenCameraHandler.sendEmptyMessage(20);
        MenuHelper.gotoVideoMode(Camera.this);
        mHandler.removeMessages(2);
        Camera.this.finish();
        // System.gc runs after finish is requested.
        System.gc();
        return true;
    }

    private boolean goToPanoromaMode() {
        if (isFinishing())
            return false;
        if (isCameraIdle()) {
            // switchToOtherMode(3) already finishes the activity for mode 3.
            switchToOtherMode(3);
            mHandler.removeMessages(2);
            this.finish();
            return true;
        } else
            return false;
    }

    @Override
    public boolean onSwitchChanged(Switcher source, boolean onOff) {
        // The reset and mode tags are written before the switch is tried, even when
        // switchToVideoMode returns false.
        if (onOff == false) {
            ResetPreference.writePreferredTag(mPreferences, "pref_camera_reset_tag", "noreset");
            ResetPreference.writePreferredTag(mPreferences, "pref_camera_tag", "videotag");
            return switchToVideoMode();
        }
        return true;
    }

    /**
     * The flash mode may only change while the camera is idle.
     */
    @Override
    public boolean onFlashModeChange() {
        if (isFinishing()) {
            return false;
        }
        return isCameraIdle() ? true : false;
    }

    /**
     * Called upon preferences have been modified or added.
     */
    private void onSharedPreferenceChanged() {
        if (mPausing)
            return;
        boolean recordLocation = RecordLocationPreference.getLocationPreference(mPreferences,
                "pref_camera_gps_key");
        mLocationManager.recordLocation(recordLocation);
        int cameraIdInPreference = CameraSettings.readPreferredCameraId(mPreferences);
        // A changed camera id goes through switchCameraId. Otherwise the open-camera handler gets
        // message 15 with arg1 4.
        if (mCameraId != cameraIdInPreference)
            switchCameraId(cameraIdInPreference);
        else {
            Message msg = Message.obtain();
            msg.arg1 = 4;
            msg.what = 15;
            mOpenCameraHandler.sendMessage(msg);
        }
    }

    /**
     * Called every user interact
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // During smile capture, user interaction does not extend the screen-on period.
        if (!mIsSmileCaptureState)
            keepScreenOnAwhile();
    }

    private void resetScreenOn() {
        // Removing message 4 cancels any timed keep-screen-on period still pending.
        mHandler.removeMessages(4);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void keepScreenOn() {
        mHandler.removeMessages(4);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void keepScreenOnAwhile() {
        mHandler.removeMessages(4);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The delay is 2 * 60 * 1000 = 120000 ms, or two minutes. Pending message 4 is removed
        // first, so only one timed message is ever queued.
        mHandler.sendEmptyMessageDelayed(4, 2 * 60 * 1000);
    }

    private void restorePreferences() {
        if (mPausing)
            return;
        Runnable onlyResetRunnable = new Runnable() {
            @Override
            public void run() {
                // Set before the preferences are restored.
                mRestartPreviewNeed = true;
                Log.i(TAG, "In restore, mRestartPreviewNeed = " + mRestartPreviewNeed);
                CameraSettings.restorePreferences(Camera.this, mPreferences, mParameters);
                restoreParameterToDefault();
                updateSuperPanel();
                // Reset zoom value index.
                if (mParameters.isZoomSupported()) {
                    mZoomValue = 0;
                    setCameraParametersWhenIdle(2);
                }
                onSharedPreferenceChanged();
            }
        };

        // The super panel starts closing before the confirmation dialog is created.
        if (mSuperPanel != null) {
            mSuperPanel.onPanelStartClose();
        }
        mDailogBoxView = new RotateDailog(this, getString(R.string.confirm_restore_title),
                getString(R.string.confirm_restore_message), onlyResetRunnable);
        View rootView = findViewById(R.id.camera_root);
        mDailogBoxView.setParentView(rootView);
        mDailogBoxView.createPopupWindowEx();
        mDailogBoxView.setOrientationEx(mOrientationCompensation);
    }

    private void updateSuperPanel() {
        if (mSuperPanel != null) {
            if (mCameraId == 0) {
                mSuperPanel.onChangeToBackCamera(true);
            } else {
                mSuperPanel.onChangeToFrontCamera(true);
            }
        }
    }

    private void restoreParameterToDefault() {
        mPreferenceGroup.reloadValue();
        // The timer is reset here directly rather than through the preference group.
        mTimerValue = 0;
        flashModeUpdate();
        setCameraSwitcherIcon();
        initGridLines(true);
        updateShootMode(null);
        checkStorage();
        Message msg = Message.obtain();
        msg.arg1 = 0;
        // arg1 0 is sent with message 11, while updateShootMode sends arg1 1 for smile.
        msg.what = 11;
        mOpenCameraHandler.sendMessage(msg);
    }

    private void showConfirmGpsDialog() {
        mGPSDailog.setKey("pref_camera_gps_key");
        mGPSDailog.setSuperPanel(mSuperPanel);
        ViewGroup parent = (ViewGroup) findViewById(R.id.camera_root);
        mGPSDailog.creatGpsDialogBox(parent);
        mGPSDailog.getDialogBoxView().setOrientationEx(mOrientationCompensation);

    }

    private void showEulaDialog() {
        mGPSDailog.setSuperPanel(mSuperPanel);
        ViewGroup parent = (ViewGroup) findViewById(R.id.camera_root);
        Runnable mNextStepPostRunnable = new Runnable() {
            @Override
            public void run() {
                // The first-time flag is cleared before the GPS choice is made.
                CameraSettings.writeFirstTime(mEulaPreference, false);
                boolean state = mLocationManager.getGpsState(mContentResolver);
                if (!state) {
                    showConfirmGpsDialog();
                } else {
                    RecordLocationPreference.setLocationPreference(mPreferences,
                            "pref_camera_gps_key", "on");
                    // System GPS is already on, so the preference is turned on without asking.
                    mSuperPanel.setGPSstatus(true);
                    onSharedPreferenceChanged();
                }
            }
        };
        mGPSDailog.creatFirstTimeDialogBox(parent, mNextStepPostRunnable, "pref_camera_gps_key");
        mGPSDailog.getDialogBoxView().setOrientationEx(mOrientationCompensation);

    }

    private void setAutoFocus(String str) {
        // The "on"/"off" string drives the controller only when continuous autofocus is not
        // supported. Otherwise it is ignored.
        if (!mFocusManager.isCAFSupported()) {
            if ("on".equals(str)) {
                mAFController.resume();
            } else {
                mAFController.pause();
            }
        }
    }

    private void setFlashSwitchIconVisibility(int vis) {
        View switchicon = findViewById(R.id.camera_flash_switchcamera);
        // The view may be absent from the current layout, so null is skipped.
        if (switchicon != null)
            switchicon.setVisibility(vis);
    }

    private void setPromptIconVisibility(int vis) {
        View PromptIcon = findViewById(R.id.camera_state_timer_smile_stabile);
        if (PromptIcon != null)
            PromptIcon.setVisibility(vis);
    }

    private void setControlBarVisibility(int vis) {
        View controlBar = findViewById(R.id.control_bar);
        if (controlBar != null)
            controlBar.setVisibility(vis);
    }

}
