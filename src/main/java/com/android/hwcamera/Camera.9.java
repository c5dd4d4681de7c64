package com.android.hwcamera;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.hwcamera.hwui.FaceInfo;
import com.android.hwcamera.hwui.FaceView;
import com.android.hwcamera.hwui.FlashImageView;
import com.android.hwcamera.hwui.GPSDailog;
import com.android.hwcamera.hwui.GridLines;
import com.android.hwcamera.hwui.PanoramaBar;
import com.android.hwcamera.hwui.SuperPanel;
import java.util.ArrayList;
import java.util.List;

public class Camera extends ActivityBase implements
        View.OnClickListener, ShutterButton.OnShutterButtonListener,
        SurfaceHolder.Callback,
        Switcher.OnSwitchListener,
        LocationManager.Listener,
        FocusManager.Listener,
        View.OnTouchListener, ShutterButton.OnShutterButtonLongPressListener, HWExtCameraHandler.Listener,
        AutoFocusListener.OnAutoFocusListener,
        FlashImageView.OnFlashModeChangeListener, android.hardware.Camera.PreviewCallback {

    private HwCamera mCameraDevice;
    private int mCameraId;
    private android.hardware.Camera.Parameters mParameters;
    private android.hardware.Camera.Parameters mInitialParams;
    private PreferenceGroup mPreferenceGroup;
    private int mShootingMode = 0;
    private HWExtCameraHandler mHWExtCameraHandler = null;
    private boolean mFlashSupported = true;
    private int mCameraState = 0;
    private int mCurrentState = 1;
    private boolean mFocusAreaSupported;
    private boolean mMeteringAreaSupported;
    private boolean mAeLockSupported;
    private boolean mAwbLockSupported;
    private long mLastSmileCapTime = 0;
    private ContentResolver mContentResolver;
    private LocationManager mLocationManager = null;
    private ParametersManager mParametersManager = null;
    private FocusManager mFocusManager = null;
    private SuperPanel mSuperPanel;
    private final Handler mHandler = new MainHandler();

    // timer counter down
    private int mDelayTimeRemaining = 0;
    private boolean isCounterDowning = false;
    private int mTimerValue = 0;
    private boolean mCancelTimer = false;

    // smile capture
    private boolean mIsSmileCaptureState = false;
    private int mSmileRepeateCount = 0;
    private FaceView mFaceView;

    // GPS
    private GPSDailog mGPSDailog = null;
    private boolean mGpsSignalState = false;

    // panorama
    private boolean mPausing;
    private boolean mShowProcess = true;
    private PanoramaBar mPanoramaBar;

    // For set parameter not take effect which is critical
    private boolean mRestartPreviewNeed = false;
    private boolean mPreviewOnPara = false;

    // For showing count down settings
    private SoundPlayer mTimerPlayer;
    private NotificationManager mNM;

    private int mPicturesRemaining;
    private SharedPreferences mEulaPreference;

    private Handler mOpenCameraHandler;

    private ComboPreferences mPreferences;

    private void setSuperPanelVisibility(int visibility) {
        if(mSuperPanel != null) {
            mSuperPanel.setHandleVisiable(visibility);
        }
    }

    protected void onRestorePreferencesClicked() {
        if (mPausing) return;
    }

    public void updatePicturesRemaining() {
        TextView remainPicText = (TextView) findViewById(R.id.camera_state_remain_text);
        if(remainPicText != null) {
            // Negative counts show as 0. Counts above 99 hide the text, so 100 is not shown at
            // all.
            if(mPicturesRemaining < 0)
                mPicturesRemaining = 0;
            if(mPicturesRemaining > 99) {
                remainPicText.setVisibility(View.GONE);
            } else {
                remainPicText.setText(Integer.toString(mPicturesRemaining));
                remainPicText.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Runs once per second while a self-timer counts down. mDelayTimeRemaining is in milliseconds,
     * and each tick takes 1000 off it. With mTimerValue 3000 the view shows 3, 2 and 1, and then
     * the tick at 0 takes the picture.
     */
    private void updateDelayTakePictureTime() {
        TextView mCounterDownView = (TextView) findViewById(R.id.counter_down_time);
        if (mDelayTimeRemaining > 0) {
            // The LED is switched off and then on again with the whole seconds left, so it shows
            // the new count (3500 ms gives 3).
            if("1".equals(SystemProperties.get("ro.camera.support.led", "0"))){
                LedLightManager.ledoff(mNM);
                LedLightManager.ledOn(mNM, mDelayTimeRemaining/1000);
            }
            // Only the first tick hides the camera UI, because only then does the remaining time
            // still equal the full timer value.
            if (mDelayTimeRemaining == mTimerValue) {
                setCameraUIVisibility(View.GONE);
            }
            isCounterDowning = true;
            mTimerPlayer.play();
            mCounterDownView.setVisibility(View.VISIBLE);
            mCounterDownView.setText(String.valueOf(mDelayTimeRemaining / 1000));
            Animation selftTimer = AnimationUtils
                    .loadAnimation(getApplicationContext(),R.anim.count_down_timer_text);
            mCounterDownView.startAnimation(selftTimer);
            // Messages with what 9 call back into this method a second later, which makes the next
            // tick.
            mDelayTimeRemaining -= 1000;

            // timer refresh message
            mHandler.sendEmptyMessageDelayed(9, 1000);
        } else {
            mCounterDownView.setVisibility(View.GONE);

            findViewById(R.id.camera_root).setVisibility(View.VISIBLE);
            findViewById(R.id.camera_state_timer_smile_stabile)
                    .setVisibility(View.VISIBLE);
            // Drops any tick still queued so a late one cannot restart the countdown.
            mHandler.removeMessages(9);

            // Reset here so the next timer run starts from the full value again.
            mDelayTimeRemaining = mTimerValue;
            isCounterDowning = false;
            // A cancel only takes effect at the final tick: the controls come back and no picture
            // is taken.
            if (mCancelTimer) {
                mCancelTimer = false;
                setControlbarAndPanel(View.VISIBLE);
            } else {
               doTakePicture();
            }
        }
    }

    /**
     * take the picture .
     */
    private void doTakePicture() {
        // Switcher and shutter are disabled before the snap so a second press cannot start another
        // capture.
        enableSwitcherThumbnail(false);
        enableShutterButton(false, true);
        // With autofocus off, any touch focus is cleared and the shutter-down focus step still
        // runs before the capture.
        if ("off".equals(mParametersManager.getAutoFocusValue())) {
            mFocusManager.resetTouchFocus();
            mFocusManager.onShutterDown();
        }
        doSnap();
    }

 
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("Camera", "[Flow] onDestroy");


    }

    @Override
    public void hideFace() {
        // Message 24 is pushed back by 500 ms on every call, so a burst of calls leads to a single
        // delayed message after the last one.
        mHandler.sendEmptyMessage(12);
        if (mOpenCameraHandler.hasMessages(24)) {
            mOpenCameraHandler.removeMessages(24);
        }
        mOpenCameraHandler.sendEmptyMessageDelayed(24, 500);
    }

    @Override
    public void displayFace(FaceInfo[] facesList) {
        Message msg = Message.obtain();
        msg.obj = facesList;
        msg.what = 11;
        mHandler.sendMessage(msg);
    }

    @Override
    public void doFaceFocus(FaceInfo previousFocusFaceInfo, FaceInfo focusFaceInfo) {
        if(isFrontCamera()) {
            return;
        }
        String focusMode = mFocusManager.getFocusMode();
        if (!"continuous-picture".equals(focusMode)
                && !"auto".equals(focusMode)) {
            return;
        }
        mFaceView = (FaceView) findViewById(R.id.face_view);
        // Focus is only sent when isNeedFocus says the face calls for it. Dropping the pending
        // message 24 keeps the scheduled hideFace work from running while the new focus request is
        // out.
        if (mFaceView.isNeedFocus(previousFocusFaceInfo, focusFaceInfo)) {
            if (mOpenCameraHandler.hasMessages(24)) {
                mOpenCameraHandler.removeMessages(24);
            }
            previousFocusFaceInfo.clone(focusFaceInfo);
            // On newer builds the face rect becomes one focus area with weight 1, handled through
            // message 18. On older builds it is turned into view coordinates and handleFocus is
            // called twice, with 0 and then 1.
            if (Util.isBuildVersionAboveICS()) {
                List<android.hardware.Camera.Area> faceArea = new ArrayList<android.hardware.Camera.Area>();
                faceArea.add(new android.hardware.Camera.Area(focusFaceInfo.rect, 1));
                Message msg = Message.obtain();
                msg.obj = faceArea;
                msg.what = 18;
                mOpenCameraHandler.sendMessage(msg);
            } else {
                Rect rect = mFaceView.transformFaceCoordinate(focusFaceInfo);
                mFocusManager.handleFocus(rect.centerX(), rect.centerY(), 0, false);
                mFocusManager.handleFocus(rect.centerX(), rect.centerY(), 1, false);
            }
        }
        if (mFocusManager.isFocusStateCAFFace()) {
            mHWExtCameraHandler.setFocusState();
        } else {
            mHWExtCameraHandler.clearFocusState();
        }
    }

    @Override
    public void smileCapture(int smileScore) {
        if (!mIsSmileCaptureState) {
            mSmileRepeateCount = 0;
            return;
        }
        // A capture needs three scores of 50 or more in a row, since the count goes 0, 1, 2 before
        // the snap branch is reached. It also needs 2000 ms since the last smile capture. During
        // that pause the count stays at 2, so the first qualifying frame after it fires. Any lower
        // score resets the count.
        if (smileScore >= 50) {
            setSmileIcon(R.drawable.ic_stat_smile_level_3);
            if (mSmileRepeateCount < 2) {
                mSmileRepeateCount++;
            } else if (System.currentTimeMillis() - mLastSmileCapTime >= 2000) {
                mLastSmileCapTime = System.currentTimeMillis();
                mSmileRepeateCount = 0;
                doSnap();
            }
        } else if (smileScore >= 40) {
            setSmileIcon(R.drawable.ic_stat_smile_level_2);
            mSmileRepeateCount = 0;
        } else if (smileScore >= 20) {
            setSmileIcon(R.drawable.ic_stat_smile_level_1);
            mSmileRepeateCount = 0;
        } else {
            mSmileRepeateCount = 0;
            findViewById(R.id.camera_state_smile).setVisibility(View.GONE);
        }
    }

    @Override
    public void showProgress() {
        // The progress message is only sent in shooting modes 4 and 9, and only while mShowProcess
        // is set.
        if (mShowProcess && (mShootingMode == 4 ||
                mShootingMode == 9)) {
            mHandler.sendEmptyMessage(20);
        }
    }

    @Override
    public void panoramaTracker(Message msg) {
        Bundle data = (Bundle) msg.obj;
        int x, y;
        x = data.getInt("offx");
        y = data.getInt("offy");
        // Offsets are used only while a panorama capture is running. Non-tablet layouts swap x and
        // y before placing the bar.
        if (PanoramaBar.isOnPanoramaCapture()) {
            if (Util.isTabletUI()) {
                mPanoramaBar.setPosition(x, y);
            } else {
                mPanoramaBar.setPosition(y, x);
            }
        } else {
            Log.v("Camera", "panoramaTracker get x,y in worng status!");
        }
    }

    @Override
    public void panoramaDirection(Message msg) {
        Bundle data = (Bundle) msg.obj;
        String dir = data.getString("direction");
        Log.i("Camera", "panoramaa direction decedied! direction=" + dir);
        // "Left" moves the bar to edge 1 and "Right" to edge 0. Any other direction string is
        // ignored.
        if (dir.equals("Left")) {
            mPanoramaBar.movePanoramaToEdge(1);
        } else if (dir.equals("Right")) {
            mPanoramaBar.movePanoramaToEdge(0);
        }
    }

    @Override
    public void panormaIntermediateCaptureStart() {
        enableShutterButton(false, false);
        // The shutter stays disabled, and message 15 follows 300 ms later.
        mHandler.sendEmptyMessageDelayed(15, 300);
        mPanoramaBar.notifyBeforeCaputre();
    }

    private void setSmileIcon(int drawableId) {
        RotateImageView smileImageView = (RotateImageView) findViewById(R.id.camera_state_smile);
        smileImageView.setVisibility(View.VISIBLE);
        smileImageView.setImageResource(drawableId);
    }

    @Override
    public boolean canDoFocus() {
        // Focus is refused while the super panel is open, and in the listed camera and UI states.
        return ((null == mSuperPanel || !(mSuperPanel.isOpen()))
                && mCurrentState != 3
                && mCurrentState != 6
                && mCameraState != 3 && mCameraState != 0);
    }

    @Override
    public boolean isNeedFocus() {
        return !isFrontCamera() && canDoFocus();
    }

    private boolean isFrontCamera() {
        // Any camera id other than the value of CAMERA_FACING_BACK counts as the front camera.
        return mCameraId != android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK ;
    }
    private void clearPanoramaMessage() {
        mHWExtCameraHandler.clearPanoramaMessage();
    }


    private void switchPreviewSize() {
        if (mFaceView != null) {
            android.hardware.Camera.Size preSize = mParameters.getPreviewSize();
            int width;
            int height;
            if (preSize != null) {
                width = preSize.width;
                height = preSize.height;
            } else {
                Resources res = getResources();
                DisplayMetrics dispMetrics = res.getDisplayMetrics();
                int screenHeight = dispMetrics.heightPixels;
                int screenWidth = dispMetrics.widthPixels;
                if (mParametersManager.getWideScreenValue().equals("on")) {
                    width = screenWidth;
                    height = screenHeight;
                } else {
                    width = screenHeight * 4 / 3;
                    height = screenHeight;
                }
            }
            Log.i("Camera", "switchPreviewSize, size = (" + width + "*" + height + ")");
            // notify view
            mFaceView.setScale(width, height);
        }
    }
    @Override
    public void showGpsOnScreenIndicator(boolean hasSignal) {
        ImageView gpsSingnal = (ImageView) findViewById(R.id.gps_signal);
        mGpsSignalState = hasSignal;
        if (hasSignal) {
            mGPSDailog.hideGpsAnimation();
            findViewById(R.id.gps_nosignal).setVisibility(View.GONE);
            gpsSingnal.setVisibility(View.GONE);
            findViewById(R.id.gps_signal_true).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.gps_nosignal).setVisibility(View.VISIBLE);
            gpsSingnal.setVisibility(View.VISIBLE);
            findViewById(R.id.gps_signal_true).setVisibility(View.GONE);
            mGPSDailog.showGpsAnimation();
        }
    }

    @Override
    public void hideGpsOnScreenIndicator() {
        mGpsSignalState = false;
        findViewById(R.id.gps_nosignal).setVisibility(View.GONE);
        findViewById(R.id.gps_signal).setVisibility(View.GONE);
        findViewById(R.id.gps_signal_true).setVisibility(View.GONE);
        mGPSDailog.hideGpsAnimation();
    }

    private void initializeCapabilities() {
        mInitialParams = mCameraDevice.getParameters();
        mFocusManager.initializeParameters(mInitialParams);
        // Before ICS every area and lock feature counts as unsupported, and mFlashSupported keeps
        // its earlier value.
        if (!Util.isBuildVersionAboveICS()) {
            mFocusAreaSupported = false;
            mMeteringAreaSupported = false;
            mAeLockSupported = false;
            mAwbLockSupported = false;
        } else {
            // Focus areas need both a non-zero area count and support for the "auto" focus mode.
            mFocusAreaSupported = (mInitialParams.getMaxNumFocusAreas() > 0
                    && isSupported("auto",
                    mInitialParams.getSupportedFocusModes()));
            mMeteringAreaSupported = (mInitialParams
                    .getMaxNumMeteringAreas() > 0);
            mAeLockSupported = mInitialParams.isAutoExposureLockSupported();
            mAwbLockSupported = mInitialParams
                    .isAutoWhiteBalanceLockSupported();
            if (mCameraDevice.getParameters().getSupportedFlashModes() == null) {
                mFlashSupported = false;
            } else {
                mFlashSupported = true;
            }
        }

    }

    @Override
    public void setFocusParameters() {
        setCameraParameters(8);
    }

    private boolean isClickBackInGooglePanorama(boolean backButtonIsClickInGooglePanorama) {
        SharedPreferences googlePanoramaSpf =
                this.getSharedPreferences("googlePanoramaPreference",
                        Context.MODE_WORLD_WRITEABLE);
        // One-shot flag: if it is set, it is cleared and true is returned. Otherwise the argument
        // comes back unchanged.
        if (googlePanoramaSpf.getBoolean("backButtonIsClickInGooglePanorama",
                false)) {
            backButtonIsClickInGooglePanorama = true;
            SharedPreferences.Editor prefEditor = googlePanoramaSpf.edit();
            prefEditor.putBoolean("backButtonIsClickInGooglePanorama", false);
            prefEditor.commit();
        }
        return backButtonIsClickInGooglePanorama;
    }

    private void needToGotoGooglePanorama() {
        SharedPreferences googlePanoramaSpf =
                this.getSharedPreferences("googlePanoramaPreference",
                        Context.MODE_WORLD_WRITEABLE);
        // The flag is cleared before switching to mode 3 and finishing, so the jump happens only
        // once per set flag.
        if (googlePanoramaSpf.getBoolean("leaveGooglePanoramaByUnknow", false)) {
            SharedPreferences.Editor prefEditor = googlePanoramaSpf.edit();
            prefEditor.putBoolean("leaveGooglePanoramaByUnknow", false);
            prefEditor.commit();
            MenuHelper.gotoMode(3, Camera.this);
            finish();
        }
    }


    @Override
    public void onPreviewFrame(byte[] frame, android.hardware.Camera camera) {
        // The frame bytes are not used. Each frame only posts message 39 to the main handler.
        mHandler.sendEmptyMessage(39);
    }

    private class SuperPanelListener implements SuperPanel.Listeners {
        @Override
        public void onSharedPreferencesChanged(String key, String value) {
            if (key == null) {
                Log.e("Camera", "onSharedPreferencesChanged err,KEY is null!!");
                return;
            }
            // The save location is written to the global preferences, and storage is switched and
            // checked. The method returns before the shared editor, so the later per-key handling
            // does not run.
            if (key.equals("pref_camera_save_location_key")) {
                CameraSettings.writPreferredSaveLocation(mPreferences.getGlobal(), value);
                if(value.equals("phone")) {
                    Storage.switchToInternalSdCard();
                } else {
                    Storage.switchToExternalSdCard();
                }
                checkStorage();
                return;
            } else if (key.equals("pref_camera_gps_key")
                    && value.equals("on")) {
                if ("1".equals(SystemProperties.get("ro.camera.show.eula", "0"))) {
                    boolean isFirstTime = CameraSettings
                            .getFirstTime(mEulaPreference);
                    if (isFirstTime) {
                        showEulaDialog();
                        return;
                    } else {
                        boolean mGpsStatus = mLocationManager.getGpsState(mContentResolver);
                        if (!mGpsStatus) {
                            showConfirmGpsDialog();
                            return;
                        }
                    }
                } else {
                    boolean mGpsStatus = mLocationManager.getGpsState(mContentResolver);
                    if (!mGpsStatus) {
                        showConfirmGpsDialog();
                        return;
                    }
                }
            }
            SharedPreferences.Editor editor = mPreferences.edit();
            if (key.equals("pref_camera_exposure_key")) {
                // Exposure is stored as index times step, cast to int and so truncated toward
                // zero. Index 3 with a step of 0.5 stores 1.
                int exposureNum = Integer.parseInt(value);
                value = String.valueOf((int) (exposureNum * Util.getExposureCompensationStep()));
            } else if (key.equals("pref_camera_coloreffect_key")) {
                // Color effect and distortion rule each other out. Leaving "none" for one resets
                // the other to "none" in the same edit.
                if (mParametersManager.getColorEffectValue()
                        .equals("none")
                        && !value.equals("none")) {
                    editor.putString(
                            "pref_camera_distortion_key",
                            "none");
                }
                if (mPreferenceGroup.findPreference("pref_camera_distortion_key") == null) {
                    // Panel item 1 is enabled only when the effect is "none" and the scene mode
                    // equals its default.
                    mSuperPanel.setPanelItemEnable(
                            1,
                            (value.equals("none") && mPreferences
                                    .getString(
                                            "pref_camera_scenemode_key",
                                            mParametersManager
                                                    .getScenceDefaultValue())
                                    .equals(mParametersManager
                                            .getScenceDefaultValue())));
                }
            } else if (key.equals("pref_camera_distortion_key")) {
                if (mParametersManager.getDistortionValue()
                        .equals("none")
                        && !value.equals("none")) {
                    editor.putString("pref_camera_coloreffect_key",
                            "none");
                }
            }
            // apply() writes in the background. Code below reads the new value from mPreferences,
            // not from disk.
            editor.putString(key, value);
            editor.apply();
            // Any shoot mode change marks the preview for restart. Panorama also sets
            // mPreviewOnPara.
            if (key.equals("pref_camera_shootmode_key")) {
                if (value.equals("panorama")) {
                    mPreviewOnPara = true;
                }
                mRestartPreviewNeed = true;

                mSuperPanel.closeSubPanelOnly();
                mSuperPanel.menuItemIconRefresh(value,
                        "pref_camera_shootmode_key",
                        R.id.fourthPanelItem);
                // When isPanoramaSupportedByPrirevik() is false, panorama goes to a separate mode,
                // and updateShootMode and onSharedPreferenceChanged are skipped.
                if (value.equals("panorama") && !Util.isPanoramaSupportedByPrirevik()) {
                    mSuperPanel.setOpen(false, false);
                    Camera.this.goToPanoromaMode();
                    return;
                }
                updateShootMode(value);
            }
            if (key.equals("pref_camera_picturesize_key")) {
                checkCurrentStorage();
            } else if (key.equals("pref_camera_picture_widescreen_key")) {
                checkCurrentStorage();
            } else if (key.equals("pref_camera_grid_key")) {
                GridLines mGridLinesView = (GridLines) findViewById(R.id.gridLines);
                if (value.equals("on")) {
                    mGridLinesView.setVisibility(View.VISIBLE);
                } else {
                    mGridLinesView.setVisibility(View.GONE);
                }
                // Grid and widescreen changes return early and skip onSharedPreferenceChanged.
                // Widescreen only flags a preview restart.
                return;
            } else if (key.equals("pref_camera_coloreffect_key")
                    || key.equals("pref_camera_distortion_key")) {
                checkCurrentStorage();
                setFlashModeEnable();
            } else if (key.equals("pref_camera_auto_focusmode_key")) {
                setAutoFocus(value);
            } else if (key.equals("pref_camera_whitebalance_key")) {
                if (mPreferenceGroup.findPreference("pref_camera_distortion_key") == null) {
                    mSuperPanel.menuItemIconRefresh(value, key,
                            R.id.secondPanelItem);
                }
            } else if (key.equals("pref_camera_jpegquality_key")) {
                checkCurrentStorage();
            } else if ("pref_camera_scenemode_key".equals(key)) {
                setFlashModeEnable();
            } else if ("pref_camera_widescreen_key".equals(key)) {
                mRestartPreviewNeed = true;
                Log.i("Camera", "In sharepreference, mRestartPreviewNeed = " + mRestartPreviewNeed);
                return;
            }
            onSharedPreferenceChanged();
        }

        @Override
        public void onRestorePreferencesClicked() {
            Camera.this.restorePreferences();
        }

        @Override
        public void gallerExEntry(String strKEY) {
            Camera.this.galleryExStart(strKEY);
        }

        @Override
        public void onPanelStateChange(boolean isOpen) {
            if (isOpen) {
                setFlashSwitchIconVisibility(View.GONE);
                setPromptIconVisibility(View.GONE);
            } else {
                // On close, states 4 and 5 re-init the gallery view instead of bringing the flash
                // and prompt icons back.
                if (mCurrentState == 4
                        || mCurrentState == 5) {
                    Camera.this.galleryExInit();
                } else {
                    setFlashSwitchIconVisibility(View.VISIBLE);
                    setPromptIconVisibility(View.VISIBLE);

                }
            }
        }

        @Override
        public void onSubPanelClosed() {
            findViewById(R.id.panoramalayout).setVisibility(View.GONE);
            if (PanoramaBar.isOnPanoramazPreview()) {
                Camera.this.initPanorama();
            }
        }

    }

}
