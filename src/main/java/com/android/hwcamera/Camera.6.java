package com.android.hwcamera;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import com.android.hwcamera.hwui.FaceView;
import com.android.hwcamera.hwui.FlashImageView;
import com.android.hwcamera.hwui.MenuCommon;
import com.android.hwcamera.hwui.PanoramaBar;
import com.android.hwcamera.hwui.RotateLayout;
import com.android.hwcamera.hwui.SuperPanel;
import java.util.List;

public class Camera extends ActivityBase implements View.OnClickListener,
        ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback,
        Switcher.OnSwitchListener, LocationManager.Listener,
        FocusManager.Listener, View.OnTouchListener,
        ShutterButton.OnShutterButtonLongPressListener,
        HWExtCameraHandler.Listener, AutoFocusListener.OnAutoFocusListener, FlashImageView.OnFlashModeChangeListener,
        android.hardware.Camera.PreviewCallback {

    private int mShootingMode = 0;

    private HWExtCameraHandler mHWExtCameraHandler = null;
    private int mZoomState = 0;
    private int mOrientationCompensation = 0;

    private int mCameraState = 0;

    private boolean mSnapshotOnIdle = false;
    private boolean mPausing;

    private SurfaceHolder mSurfaceHolder = null;

    private HwCamera mCameraDevice;
    private ComboPreferences mPreferences;

    private int mCurrentState = 1;

    private final ErrorCallback mErrorCallback = new ErrorCallback();

    private PreviewFrameLayout mPreviewFrameLayout;

    private FocusManager mFocusManager = null;

    private PanoramaBar mPanoramaBar;
    private RotateLayout mFocusIndicator;

    private Parameters mParameters;

    private Handler mOpenCameraHandler;

    private final Handler mHandler = new MainHandler();

    private boolean mFirstTimeInitialized;

    private int mCameraId;
    private int mDisplayRotation;
    private int mDisplayOrientation;
    private int mDelayTimeRemaining = 0;
    private boolean isCounterDowning = false;
    private boolean mCancelTimer = false;

    private boolean mIsBursting = false;
    private boolean mIsSmileCaptureState = false;
    public boolean mOpenCameraFail = false;
    private boolean mCameraDisabled = false;
    private ShutterButton mShutterButton;
    private SurfaceView mSurfaceView;
    private int mControlBarHeight = 0;

    private SuperPanel mSuperPanel;
    private FaceView mFaceView;
    private boolean mRestartPreviewNeed = false;
    private ImageSaver mImageSaver;

    /**
     * These zero-length arrays serve only as monitors for wait and notify between the UI and
     * camera threads.
     */
    Object[] mCloseCameraLock = new Object[0];
    Object[] mStartPreviewLock = new Object[0];
    Object[] mStopPreviewLock = new Object[0];
    
    private boolean closeOpenedPanel() {
        // Closes only the innermost open layer: the pop window, then the sub panel, then the panel
        // itself. Returns whether anything was closed.
        boolean needClose = false;
        if (mSuperPanel != null) {
            if (mSuperPanel.isPopWindowShowing()) {
                mSuperPanel.closePopWindowOnly();
                needClose = true;
            } else if (mSuperPanel.isSuperMenuOpened()) {
                mSuperPanel.closeSubPanelOnly();
                needClose = true;
            } else if (mSuperPanel.isOpen()) {
                mSuperPanel.setOpen(false, true);
                needClose = true;
            }
        }
        return needClose;
    }

    @Override
    public void onBackPressed() {
        Log.i("Camera", "[Flow] onBackPressed");
        if (mCurrentState == 4 || mCurrentState== 5) {
            galleryExEnd();
        } else {
            // While the camera is busy, back is ignored unless the shooting mode is 1 and a
            // panorama capture is running.
            if (!(isCameraIdle() || mCurrentState == 3)) {
                if ((mShootingMode == 1) && PanoramaBar.isOnPanoramaCapture()) {
                } else {
                    return;
                }
            }
            if (mCurrentState == 3) {
                // Any pending 14 is removed before one is sent, so repeated back presses queue it
                // only once. Pending 16 is dropped.
                mHandler.removeMessages(14);
                mHandler.sendEmptyMessage(14);
                mHandler.removeMessages(16);
            } else if (isCounterDowning) {
                // The countdown is only flagged for cancel and zeroed. Its own loop is expected to
                // react to the flag.
                mCancelTimer = true;
                mDelayTimeRemaining = 0;
            } else if (!closeOpenedPanel()) {
                if (PanoramaBar.isOnPanoramazPreview()) {
                    PanoramaBar.setPanoramaState(0);
                } else if (PanoramaBar.isOnPanoramazProcessing()) {
                    PanoramaBar.setPanoramaState(4);
                } else if (PanoramaBar.isOnPanoramaCapture()) {
                    // During panorama capture back is always consumed. It cancels only when the
                    // bar allows control.
                    if (mPanoramaBar.getPanoramaControlAble()) {
                        PanoramaBar.setPanoramaState(2);
                        cancelPanorama(true);
                    }
                    return;
                }
                if (mIsSmileCaptureState) {
                    stopSmileCapture();
                } else {
                    if ((mShootingMode == 2 && mIsBursting)
                            || (mShootingMode == 7 && mIsBursting)) {
                        stopBurst();
                        // If burst images are still being saved, the shutter stays disabled
                        // instead of re-enabling the thumbnail.
                        if (mImageSaver.isAllImageSaved()) {
                            enableSwitcherThumbnail(true);
                        } else {
                            enableShutterButton(false, true);
                        }
                    }
                    // The reset tags are written before super.onBackPressed() finishes the
                    // activity.
                    ResetPreference.writePreferredTag(mPreferences,
                            "press_back_menu", "0");
                    ResetPreference.writePreferredTag(mPreferences,
                            "pref_camera_reset_tag",
                            "reset");
                    ((CameraAppImpl) getApplication()).resetMakeZoomHint(true);
                    Storage.setmStrongeHint(null);
                    super.onBackPressed();
                }
            }
        }
    }

    private boolean canSetZoom() {
        // Zoom is allowed only when every image is saved and the activity is not pausing. The
        // camera must be idle and not counting down, and mCurrentState must not be 3. No zoom may
        // be in progress, no panorama capture may run, and the preview must be running.
        return mImageSaver != null && mImageSaver.isAllImageSaved() && !mPausing && isCameraIdle() && !isCounterDowning
                && mCurrentState != 3 && mZoomState == 0 && !PanoramaBar.isOnPanoramaCapture()
                && mCameraState != 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            // The menu key is consumed without action.
            return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            // No new 15 is posted while one is pending, so a held key does not queue repeated zoom
            // steps. arg2 is 1 for volume down and 2 for volume up. The key is always consumed, so
            // the system volume never changes here.
            if (!mOpenCameraHandler.hasMessages(15) && canSetZoom()) {
                Message msg = Message.obtain();
                msg.arg1 = 2;
                msg.arg2 = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ? 1 : 2;
                msg.what = 15;
                mOpenCameraHandler.sendMessage(msg);
            }
            return true;
        case KeyEvent.KEYCODE_DPAD_CENTER:
            // Only the first event of a held key acts; auto-repeats are ignored.
            if (mFirstTimeInitialized && event.getRepeatCount() == 0) {
                mFocusManager.resetTouchFocus();
                onShutterButtonFocus(mShutterButton, true);
                if (mShutterButton.isInTouchMode()) {
                    mShutterButton.requestFocusFromTouch();
                } else {
                    mShutterButton.requestFocus();
                }
                mShutterButton.setPressed(true);
            }
            return true;
        case KeyEvent.KEYCODE_FOCUS:
            if (mFirstTimeInitialized) {
                if (event.getRepeatCount() == 0) {
                    mFocusManager.resetTouchFocus();
                    onShutterButtonFocus(mShutterButton, true);
                }
            }
            return true;
        case KeyEvent.KEYCODE_CAMERA:
            if (mFirstTimeInitialized && event.getRepeatCount() == 0) {
                onShutterButtonClick(mShutterButton);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_FOCUS:
            if (mFirstTimeInitialized) {
                // Releasing the focus key ends the half-press started in onKeyDown.
                onShutterButtonFocus(mShutterButton, false);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void setCameraUIButCameraRoot(int visible) {
        findViewById(R.id.control_bar).setVisibility(visible);
        findViewById(R.id.camera_state_timer_smile_stabile).setVisibility(visible);
    }

    private void setCameraUIVisibility(int visiable) {
        if (null != mSuperPanel) {
            mSuperPanel.dissmissPopWindowNoAni();
            mSuperPanel.setOpen(false, false);
            mSuperPanel.setVisibility(visiable);
        }
        findViewById(R.id.camera_root).setVisibility(visiable);
        findViewById(R.id.camera_flash_switchcamera).setVisibility(visiable);
        findViewById(R.id.camera_state_timer_smile_stabile).setVisibility(visiable);
    }

    private void setControlbarAndPanel(int visiable) {
        if (visiable == View.VISIBLE) {
            Util.fadeIn(mSuperPanel);
            Util.fadeIn(findViewById(R.id.camera_flash_switchcamera));
        } else {
            Util.fadeOut(mSuperPanel);
            Util.fadeOut(findViewById(R.id.camera_flash_switchcamera));
        }
    }

    private void showOnlyShutterButton() {
        setCameraUIVisibility(View.GONE);
        findViewById(R.id.camera_root).setVisibility(View.VISIBLE);
        findViewById(R.id.control_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.lastpicture_switcher).setVisibility(View.GONE);
        findViewById(R.id.shutter_button).setVisibility(View.VISIBLE);
    }

    private void showBarAndShutterButton() {
        showOnlyShutterButton();
        findViewById(R.id.review_thumbnail).setClickable(false);
        findViewById(R.id.lastpicture_switcher).setVisibility(View.VISIBLE);
        findViewById(R.id.camera_switch_set).setVisibility(View.GONE);
        findViewById(R.id.camera_state_timer_smile_stabile).setVisibility(View.VISIBLE);
    }

    private void showThumbAndSwitcher() {
        showNormalUi();
        findViewById(R.id.review_thumbnail).setVisibility(View.VISIBLE);
        findViewById(R.id.camera_switch_set).setVisibility(View.VISIBLE);
    }

    private void doSnap() {
        Log.v("Camera", "doSnap: mCameraState =" + mCameraState);
        mFocusManager.doSnap();
    }

    private void stopSmileCapture() {
        if (mIsSmileCaptureState) {
            mIsSmileCaptureState = false;
            mShutterButton.setImageResource(R.drawable.btn_ic_camera_shutter);
            showThumbAndSwitcher();
            keepScreenOnAwhile();
            findViewById(R.id.camera_state_smile).setVisibility(View.GONE);
            findViewById(R.id.review_thumbnail).setClickable(true);
        }
    }

    private void doFocus(boolean pressed) {
        if (pressed) {
            autoFocus();
        } else {
            cancelAutoFocus(1);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (holder.getSurface() == null) {
            Log.d("Camera", "holder.getSurface() == null");
            return;
        }
        Log.i("Camera", "[Flow] surfaceChanged holder=" + holder + " w=" + w + " h=" + h + " mCameraDevice="
                + mCameraDevice +" mFirstTimeInitialized="+mFirstTimeInitialized);
        // The holder is stored before the pause check, so a later resume can start the preview on
        // it.
        mSurfaceHolder = holder;
        if (mPausing || isFinishing() || mOpenCameraFail || mCameraDisabled) {
            return;
        }

        if (mCameraState == 0
                || mRestartPreviewNeed) {
            Log.i("Camera", "In surfacechange, mRestartPreviewNeed = " + mRestartPreviewNeed);
            // Opening is posted only once and only when a device object exists.
            if (!mOpenCameraHandler.hasMessages(3) && (mCameraDevice != null)) {
                mOpenCameraHandler.sendEmptyMessage(3);
            }
        } else {
            // A rotation change while the preview is running is handled by posting 9.
            if (Util.getDisplayRotation(this) != mDisplayRotation) {
                mOpenCameraHandler.sendEmptyMessage(9);
            }

            if (holder.isCreating()) {
                Message msg = Message.obtain();
                msg.obj = holder;
                msg.what = 8;
                mOpenCameraHandler.sendMessage(msg);
            }
        }

        if (!mFirstTimeInitialized) {
            mHandler.sendEmptyMessage(2);
        } else {
            initializeSecondTime();
            // Front-facing cameras get mirrored focus and face drawing.
            CameraInfo info = CameraHolder.instance().getCameraInfo()[mCameraId];
            boolean mirror = (info.facing == CameraInfo.CAMERA_FACING_FRONT);
            mFocusManager.initialize(mFocusIndicator, mSurfaceView, mFaceView,this, mirror, mDisplayOrientation);
        }

        mPreviewFrameLayout.calPreviewFrameMargin();
        Util.calValidTouchFocusArea();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (Util.isTabletUI()) {
            mControlBarHeight = findViewById(R.id.lastpicture_switcher).getWidth();
        } else {
            mControlBarHeight = findViewById(R.id.lastpicture_switcher).getHeight();
        }
        MenuCommon.setControlBarHeight(mControlBarHeight);
        Log.i("Camera", "[Flow] SurfaceCreated holder=" + holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("Camera", "[Flow] surfaceDestroyed holder=" + holder);
        // Stopping is posted to mOpenCameraHandler, so this thread then blocks until stopPreview()
        // sets mCameraState to 0 and notifies mStopPreviewLock. mSurfaceHolder is cleared only
        // after that, so the preview is stopped before the surface goes away. An interrupted wait
        // is ignored and the holder is still cleared.
        if (mCameraState != 0) {
            mOpenCameraHandler.sendEmptyMessage(4);
        }
        try {
            synchronized (mStopPreviewLock) {
                if (mCameraState != 0) {
                    Log.i("Camera", "[Flow]  surfaceDestroyed, wait stop preview!");
                    mStopPreviewLock.wait();
                }
            }
        } catch (InterruptedException e) {
        }
        mSurfaceHolder = null;
    }

    public void closeCamera() {
        if (mCameraDevice != null) {
            try {
                // Listeners and the error callback are cleared before release, so nothing calls
                // back into a released device. The state is reset and waiters on mCloseCameraLock
                // are woken under the same lock. Any Throwable from release is swallowed.
                synchronized (mCloseCameraLock) {
                    mCameraDevice.setZoomChangeListener(null);
                    mCameraDevice.setErrorCallback(null);
                    CameraHolder.instance().release();
                    mCameraDevice = null;
                    mCameraState = 0;
                    Log.i("Camera", "[Flow] Camera released!");
                    mCloseCameraLock.notifyAll();
                }
            } catch (Throwable ex) {
            }
        }
    }

    public boolean isCameraReleased() {
        return mCameraDevice == null;
    }

    private void showCameraErrorAndFinish() {
        Resources ress = getResources();
        Util.showFatalErrorAndFinish(Camera.this,
                ress.getString(R.string.camera_error_title),
                ress.getString(R.string.cannot_connect_camera));
    }

    private void showCameraStoppedAndFinish() {
        Resources ress = getResources();
        Util.showFatalErrorAndFinish(Camera.this,
                ress.getString(R.string.camera_application_stopped),
                ress.getString(R.string.camera_driver_needs_reset));
    }

    public boolean restartPreview() {
        try {
            startPreview();
        } catch (CameraHardwareException e) {
            showCameraErrorAndFinish();
            return false;
        }
        return true;
    }

    public void setPreviewDisplay(SurfaceHolder holder) {
        Log.i("Camera", "[Flow] setPreviewDisplay holder="+holder);
        if (mCameraDevice == null) {
            Log.e("Camera", "setPreviewDisplay mCameraDevice is null");
            return;
        }
        try {
            mCameraDevice.setPreviewDisplay(holder);
        } catch (Throwable ex) {
            // The device is closed before the exception is rethrown, so a failed setPreviewDisplay
            // never leaves an open camera behind.
            closeCamera();
            throw new RuntimeException("setPreviewDisplay failed", ex);
        }
    }

    public void setDisplayOrientation() {
        mDisplayRotation = Util.getDisplayRotation(this);
        mDisplayOrientation = Util.getDisplayOrientation(mDisplayRotation, mCameraId);
        // mCameraDevice must be non-null here. The FaceView orientation is kept in step with the
        // device.
        mCameraDevice.setDisplayOrientation(mDisplayOrientation);
        if (mFaceView != null) {
            mFaceView.setDisplayOrientation(mDisplayOrientation);
        }
    }

    private void startPreview() throws CameraHardwareException {
        if (mPausing || isFinishing()) {
            return;
        }
        openCameraDevice();
        // Waiters on mStartPreviewLock are woken even when the open failed, so they do not wait
        // for a preview that will never start.
        if (mOpenCameraFail || mCameraDisabled) {
            synchronized (mStartPreviewLock) {
                mStartPreviewLock.notifyAll();
            }
            return;
        }
        mHandler.sendEmptyMessage(7);
        // A running preview is stopped before display and parameters are applied again. The flag
        // is cleared first, so a later call does not stop the preview again.
        if (mRestartPreviewNeed && mCameraState != 0) {
            mRestartPreviewNeed = false;
            Log.i("Camera", "in startPreview to stop preview, mRestartPreviewNeed = " + mRestartPreviewNeed);
            stopPreview();
        }
        setPreviewDisplay(mSurfaceHolder);

        setDisplayOrientation();

        Util.setFaceOrientation(mOrientationCompensation);
        Util.setCameraDisplayOrientation(this, mCameraId, mCameraDevice);

        mFocusManager.setAeAwbLock(false);
        setCameraParameters(-1);

        if (mCameraId == 0 && mFocusManager.isCAFSupported()) {
            cancelAutoFocus(0);
        }

        mCameraDevice.setErrorCallback(mErrorCallback);

        //this method is used for getting the current preview frame
        mCameraDevice.setOneShotPreviewCallback(this);
        // mCameraState = 1 and the notify happen under the same monitor that waiters hold, so a
        // waiter that checks the state under this lock cannot miss the wake-up. On failure the
        // device is closed and the error is rethrown unchecked, which restartPreview() does not
        // catch.
        try {
            synchronized (mStartPreviewLock) {
                mCameraDevice.startPreview();
                Log.i("Camera", "[Flow] Preview started!");
                mCameraState = 1;
                mStartPreviewLock.notifyAll();
            }
        } catch (Throwable ex) {
            closeCamera();
            throw new RuntimeException("startPreview failed", ex);
        }
        mZoomState = 0;
        // Parameters are read back only after the preview starts, so mParameters reflects what the
        // device accepted.
        mParameters = mCameraDevice.getParameters();
        startFaceDetection(false);
        mFocusManager.onPreviewStarted();
        if (mSnapshotOnIdle) {
        }
    }

    public void stopPreview() {
        if (mCameraDevice != null) {
            mHWExtCameraHandler.removeMessage();
            stopFaceDetection();
            // Only a running preview is cancelled and stopped. Face detection, the pending
            // extension messages and mFocusManager are updated in every case.
            if (mCameraState != 0) {
                synchronized (mStopPreviewLock) {
                    mCameraDevice.cancelAutoFocus();
                    mCameraDevice.stopPreview();
                    mCameraState = 0;
                    Log.i("Camera", "[Flow] Preview stopped");
                    mStopPreviewLock.notifyAll();
                }
            }
        } else {
            mCameraState = 0;
            Log.e("Camera", "Fatal error!Stop preview but mCameraDevice is NULL!!!");
        }
        mFocusManager.onPreviewStopped();
    }

    private Size getPreviewSizeUnderMaxValueWithoutRatio(List<Size> sizes, int pix) {
        if (sizes == null) return null;
        Size optimalSize = null;
        Display display = getWindowManager().getDefaultDisplay();
        int targetHeight = Math.min(display.getHeight(), display.getWidth());
        // A non-positive size from the activity's display falls back to the height of the display
        // from the window service.
        if (targetHeight <= 0) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
            targetHeight = display.getHeight();
        }
        Log.i("Camera", "targetHeight = " + targetHeight);
        double minDiff = Double.MAX_VALUE;
        Log.v("Camera", "No preview size match the aspect ratio");
        // Picks the size with height strictly below pix that is closest to the shorter display
        // side. With a 1080x1920 display and pix 1000, heights 720 and 540 qualify, and 720 wins
        // (diff 360 vs 540). On equal diffs the earlier size stays because the comparison is
        // strict.
        for (Size size : sizes) {
            if (size.height < pix) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    private Size getPreviewSizeUnderMaxValueWithRatio(List<Size> sizes, double targetRatio, int pix) {
        if (sizes == null) return null;
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        Display display = getWindowManager().getDefaultDisplay();
        int targetHeight = Math.min(display.getHeight(), display.getWidth());
        if (targetHeight <= 0) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
            targetHeight = display.getHeight();
        }
        Log.i("Camera", "targetHeight = " + targetHeight);
        // A size is kept only if its width/height is within 0.05 of targetRatio. With a 16:9
        // target of 1.778, 1280x720 (1.778) passes and 1440x1080 (1.333) is skipped.
        final double ASPECT_TOLERANCE = 0.05;
        for (Size size : sizes) {
            if (size.height < pix) {
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    private Size getOptimalPreviewSize(List<Size> sizes, double targetRatio) {
        if (sizes == null) return null;
        Size optimalSize = null;
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        int displayHeight = getResources().getDisplayMetrics().heightPixels;
        // The height cap is 700 when the shorter screen side is under 1000, otherwise 1000. For
        // example, 720x1280 gives 700 and 1080x1920 gives 1000.
        int minPix = (Math.min(displayWidth, displayHeight) < 1000) ? 700 : 1000;
        // Each fallback runs only if the previous one found nothing. The order is: matching ratio
        // under the cap, matching ratio under 65536, any ratio under the cap, then any ratio under
        // 65536.
        optimalSize = getPreviewSizeUnderMaxValueWithRatio(sizes, targetRatio, minPix);
        if (optimalSize == null) {
            optimalSize = getPreviewSizeUnderMaxValueWithRatio(sizes, targetRatio, 65536);
        }
        if (optimalSize == null) {
            optimalSize = getPreviewSizeUnderMaxValueWithoutRatio(sizes, minPix);
        }
        if (optimalSize == null) {
            optimalSize = getPreviewSizeUnderMaxValueWithoutRatio(sizes, 65536);
        }
        Log.d("Camera", "optimalSize.width:" + optimalSize.width + " and optimalSize.height:" + optimalSize.height);
        return optimalSize;
    }
}
