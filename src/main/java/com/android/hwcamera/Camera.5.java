package com.android.hwcamera;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import com.android.hwcamera.hwui.FaceView;
import com.android.hwcamera.hwui.FlashImageView;
import com.android.hwcamera.hwui.GPSDailog;
import com.android.hwcamera.hwui.PanoramaBar;
import com.android.hwcamera.hwui.Review;
import com.android.hwcamera.hwui.RotateDailog;
import com.android.hwcamera.hwui.RotateToast;
import com.android.hwcamera.hwui.SuperPanel;

import java.io.File;

public class Camera extends ActivityBase implements View.OnClickListener,
        ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback,
        Switcher.OnSwitchListener, LocationManager.Listener,
        FocusManager.Listener, View.OnTouchListener,
        ShutterButton.OnShutterButtonLongPressListener, HWExtCameraHandler.Listener,
        AutoFocusListener.OnAutoFocusListener,FlashImageView.OnFlashModeChangeListener,
        android.hardware.Camera.PreviewCallback {
    private Bitmap mBitmap;
    private HwCamera mCameraDevice;
    private int mCameraId;
    private RotateDailog mDailogBoxView;
    private FaceView mFaceView;
    private boolean mFirstTimeInitialized;
    private ToneGenerator mFocusToneGenerator;
    private ImageSaver mImageSaver;
    private boolean mIsImageCaptureIntent;
    private byte[] mJpegImageData;
    private long mJpegPictureCallbackTime;
    private NotificationManager mNM;
    private Handler mOpenCameraHandler;
    private MyOrientationEventListener mOrientationListener;
    private android.hardware.Camera.Parameters mParameters;
    private boolean mPausing;
    private int mPicturesRemaining;
    private ComboPreferences mPreferences;
    private RotateToast mRotateToast;
    private SuperPanel mSuperPanel;
    private SurfaceView mSurfaceView;
    private Thumbnail mThumbnail;
    private int mZoomValue;
    private int mCameraState = 0;
    private SurfaceHolder mSurfaceHolder = null;
    private int mCurrentState = 1;
    private ImageCapture mImageCapture = null;
    private LocationManager mLocationManager = null;
    private final Handler mHandler = new MainHandler();
    private int mDelayTimeRemaining = 0;
    private boolean isCounterDowning = false;
    private int mTimerValue = 0;
    private boolean mIsBursting = false;
    private DecodeThumbnailThread mBurstThread = null;
    private GPSDailog mGPSDailog = null;
    private ProgressDialog mProgressDialog = null;
    private boolean mShowProcess = true;
    private Review mReview = null;
    public boolean mOpenCameraFail = false;
    private boolean mCameraDisabled = false;
    private boolean mIsInternalStorageExist = true;
    private Object[] prepareQuitCameraLock = new Object[0];
    private boolean mIsAutoFocus = false;

        /**
         * Number of pictures one shot in the current shooting mode writes. Storage counts as
         * enough only when mPicturesRemaining reaches this, e.g. 3 in mode 1 and
         * Config.BURST_MAX_NUMBER in mode 3. Modes not listed need 1.
         */
        private int getRequestRemaining(){
        int requestRemain = 1;
        switch (mShootingMode) {
        case 0:
        case 8:  requestRemain = 1; break;
        case 1: requestRemain = 3; break;
        case 2:  requestRemain = Config.REWIND_PIC_NUM; break;
        case 3: requestRemain = Config.BURST_MAX_NUMBER;break;
        case 4:  requestRemain = 2; break;
        case 9:  requestRemain = 1; break;
        default: requestRemain = 1; break;
        }
        return requestRemain;
    }
    private int mShootingMode = 0;
    private boolean mIsActivityExit = false;
    private int mOrientationCompensation = 0;
    /**
     * When the SD card is preferred and already in use, this returns without touching the stored
     * hint. When internal storage is preferred and already in use, the stored hint is cleared to
     * null, so a later switch toasts again.
     */
    private void updateStorageHintEx(boolean isPriorSaveInSDCard){
        String strongeHint = null;
        if(isPriorSaveInSDCard){
            if (Storage.isSaveToSDCard()) {
                return;
            } else {
                strongeHint = getString(R.string.store_sdcard);
                Storage.switchToExternalSdCard();
            }
        }else{
            if (Storage.isSaveToSDCard()) {
                strongeHint = getString(R.string.store_internal_local);
                Storage.switchToInternalSdCard();
            }
        }
        if(strongeHint != null && !strongeHint.equals(Storage.getmStrongeHint())){
            makeRotateToastifNeeded(strongeHint, 0, mOrientationCompensation);
        }
        Storage.setmStrongeHint(strongeHint);
    }
    private void updateStorageHint(boolean isSaveToSDCard,long storageAvailableSpace) {
        if(isSaveToSDCard){
            updateSDCardStorageHint(storageAvailableSpace);
        }else{
            updatePhoneStorageHint(storageAvailableSpace);
        }
    }
    private void updateSDCardStorageHint(long SDCardAvailableSpace){
        String strongeHint = null;
        boolean isChangeStorage = false;
        // Without internal storage there is nothing to fall back to. The available-space value is
        // read as a status: -1 and -2 each pick their own hint, and any other value means the card
        // is too full.
        if(!mIsInternalStorageExist){//no internal storage to fall back to
            if(SDCardAvailableSpace == -1L){
                strongeHint = getString(R.string.no_storage);
            }else if(SDCardAvailableSpace == -2L){
                strongeHint = getString(R.string.access_sd_fail);
            }else{
                strongeHint = getString(R.string.not_enough_space);
            }
            if(!strongeHint.equals(Storage.getmStrongeHint())){
                makeRotateToastifNeeded(strongeHint, 0, mOrientationCompensation);
            }
            Storage.setmStrongeHint(strongeHint);
            updatePicturesRemaining();
        }else{//switch to internal storage if it has enough room
            long InternalStorageSpace = Storage.getPhoneAvailableSpace();
            int internalPicturesRemaining = 0;
            // 20971520 bytes is 20 × 1048576, i.e. 20 MiB. Internal space at or below that counts
            // as zero pictures, so the fallback is refused for any shooting mode.
            if(InternalStorageSpace > 20971520L){
                internalPicturesRemaining = checkRemaining(InternalStorageSpace);
            }
            int requestRemain = getRequestRemaining();
            if(SDCardAvailableSpace == -1L){
                if(internalPicturesRemaining >= requestRemain){
                    isChangeStorage = true;
                    strongeHint = getString(R.string.no_sdcard_store_internal_local);
                }
                else{
                    strongeHint = getString(R.string.low_internal_no_sdcard_local);
                }
            }else if(SDCardAvailableSpace == -2L){
                if(internalPicturesRemaining >= requestRemain){
                    isChangeStorage = true;
                    strongeHint = getString(R.string.abnormal_sdcard_store_internal_local);
                }else{
                    strongeHint = getString(R.string.abnormal_sdcard_low_internal_local);
                 }
            }else{
                 if(internalPicturesRemaining >= requestRemain){
                     isChangeStorage = true;
                     strongeHint = getString(R.string.low_sdcard_store_internal_local);
                 }else{
                     strongeHint = getString(R.string.low_internal_low_sdcard_local);
                  }
            }
            // The toast is shown only when the hint differs from the last stored one, so repeated
            // checks under the same condition stay silent. The hint is stored even when no toast
            // is shown.
            if(strongeHint != null && !strongeHint.equals(Storage.getmStrongeHint())){
                makeRotateToastifNeeded(strongeHint, 0, mOrientationCompensation);
            }
            Storage.setmStrongeHint(strongeHint);
            // mPicturesRemaining takes the internal count before updatePicturesRemaining runs. The
            // fallback happens only when internal storage can hold a whole shot for this mode.
            if(isChangeStorage){
                Storage.switchToInternalSdCard();
                mPicturesRemaining = internalPicturesRemaining;
            }
            updatePicturesRemaining();
        }
    }
    /**
     * Internal storage is short, so the SD card is tried instead. The card becomes the target only
     * when it is present, readable and fits getRequestRemaining() pictures. A card at or below 20
     * MiB counts as zero pictures.
     */
    private void updatePhoneStorageHint(long phoneAvailableSpace){
        String strongeHint = null;
        boolean isChangeStorage = false;
        long SDCardStorageSpace = Storage.getSDCardAvailableSpace();
        int SDCardPicturesRemaining = 0;
        if(SDCardStorageSpace > 20971520L){
            SDCardPicturesRemaining = checkRemaining(SDCardStorageSpace);
        }
        int requestRemain = getRequestRemaining();
        if(SDCardStorageSpace == -1L){
            strongeHint = getString(R.string.low_internal_no_sdcard_local);
        }else if(SDCardStorageSpace == -2L){
            strongeHint = getString(R.string.abnormal_sdcard_low_internal_local);
        }else{//sd card is available, change to it if it has enough room
            if(SDCardPicturesRemaining >= requestRemain){
                isChangeStorage = true;
                strongeHint = getString(R.string.low_internal_store_sdcard_local);
            }else{
                strongeHint = getString(R.string.low_internal_low_sdcard_local);
            }
        }
        if(strongeHint != null && !strongeHint.equals(Storage.getmStrongeHint())){
            makeRotateToastifNeeded(strongeHint, 0, mOrientationCompensation);
        }
        Storage.setmStrongeHint(strongeHint);
        if(isChangeStorage){
            Storage.switchToExternalSdCard();
            mPicturesRemaining = SDCardPicturesRemaining;
        }
        updatePicturesRemaining();
    }
    private void makeRotateToastifNeeded(CharSequence text,
            int duration, int orientation) {
        // A single toast is reused, so a new hint replaces the one on screen rather than queueing
        // behind it.
        if (mRotateToast == null) {
            mRotateToast = RotateToast.makeRotateText(this, text, duration);
        } else {
            mRotateToast.setText(text);
            mRotateToast.setDuration(duration);
        }
        mRotateToast.setOrientationEx(orientation);
        mRotateToast.show();
    }

    private void installIntentFilter() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media mount and eject broadcasts carry file: URIs. Without this scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("file");
        registerReceiver(mReceiver, intentFilter);
        mDidRegister = true;
    }
    private boolean mDidRegister = false;
    private SoundPlayer mTimerPlayer;
    private void initializeSoundPlayer() {
        boolean enforceAudible = true;
        // The shutter and timer sounds are forced only when the property is set to a value other
        // than "0"; a missing property counts as "0".
        if (SystemProperties.get("ro.camera.sound.forced", "0").equals("0")) {
            enforceAudible = false;
        }
        mTimerPlayer = new SoundPlayer
                (getResources().openRawResourceFd(R.raw.timer), enforceAudible);
        mFocusManager.initializeSoundPlayer(this, enforceAudible);
    }

    private void releaseSoundPlayer(){
        if (mTimerPlayer != null) {
            mTimerPlayer.release();
            mTimerPlayer = null;
        }
     }

     private void initializeScreenBrightness() {
        // Override the brightness settings if it is set to automatic
        // in the system settings.
        Window win = getWindow();
        int mode;
        mode = Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

        // Only automatic mode is overridden, with a fixed window brightness of 0.7. A brightness
        // the user set by hand is left as it is.
        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            float fakeBrightness = 0.7f;
            WindowManager.LayoutParams winParams = win.getAttributes();
            winParams.screenBrightness = fakeBrightness;
            win.setAttributes(winParams);
        }
    }

    @Override
    protected void doOnResume() {
        if (mOpenCameraFail || mCameraDisabled) return;
        if (Util.isTabletUI()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // stop FM when camera is opened
        if (Util.getConfigValue(getContentResolver(),
                "config_camera_stopFM", 1)) {
            Util.stopFMRadioPlay(this);
        }

        Log.i("Camera", "[Flow] doOnResume mSurfaceHolder=" + mSurfaceHolder + " mFirstTimeInitialized=" + mFirstTimeInitialized);
        if (mSurfaceView != null) {
            mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (mCameraId != CameraSettings.readPreferredCameraId(mPreferences)) {
            CameraSettings.writePreferredCameraId(mPreferences, mCameraId);
        }
        mPausing = false;
        mJpegPictureCallbackTime = 0;
        mZoomValue = 0;

        // Reset the image capture instance
        mImageCapture = new ImageCapture();

        // Open the camera if the preview is stopped and wait for it.
        if (mCameraState == 0) {
            ((CameraAppImpl) getApplication()).setCameraActivityInfo(this);
            mOpenCameraHandler = ((CameraAppImpl) getApplication()).getOpenCameraHandler();
            mOpenCameraHandler.sendEmptyMessage(3);
            // Blocks until the open-camera handler has opened the camera and started the preview.
            // Opening can fail or be disabled, so both flags are checked again before any
            // initialization touches the device.
            waitPreviewOpened();
            if (mOpenCameraFail || mCameraDisabled) {
                return;
            }
        }
        if (mSurfaceHolder != null) {
            // If first time initialization is not finished, put it in the
            // message queue; otherwise do the second time initialization.
            if (!mFirstTimeInitialized) {
                mHandler.sendEmptyMessage(2);
            } else {
                initializeSecondTime();
            }
        }
        keepScreenOnAwhile();
        if(!mFocusManager.isCAFSupported() && mPreferences.getString("pref_camera_auto_focusmode_key", getString(R.string.pref_camera_autofocus_default)).equals("on") && !isFrontCamera()){
            mAFController.resume();
        }
        if (mShootingMode == 1) {
            if (Util.isPanoramaSupportedByPrirevik()) {
                initPanorama();
                findViewById(R.id.shutter_button).setVisibility(View.VISIBLE);
            } else {
                // If this device cannot use panorama mode, it hands off to mode 3 and closes this
                // activity.
                MenuHelper.gotoMode(3,this);
                finish();
            }
        }

        if (!mIsImageCaptureIntent) {
            ResetPreference.writePreferredTag(mPreferences,
                    "pref_camera_reset_tag", "reset");
        }
        mGPSDailog.initGpsAnimation(findViewById(R.id.gps_signal));
        int delayCheckStorageTime = 1000;
        // The storage check (message 5) runs one second after resume; onPause removes it if it is
        // still pending.
        mHandler.sendEmptyMessageDelayed(5,
                delayCheckStorageTime);
        Log.i("Camera","[Flow] onResume end!");

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        if (Util.isTabletUI()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The orientation is requested before super.onPause. If no camera activity is registered
        // with the application, nothing below is cleaned up.
        super.onPause();
        if(((CameraAppImpl)getApplication()).isCameraActivityInfoNull()){
            Log.e("Camera", "Donot do anything in onPause!");
            return;
        }
        Log.i("Camera","[Flow] onPause begin");
        if (mSurfaceView != null) {
            mSurfaceView.setBackgroundColor(Color.BLACK);
        }
        mShowProcess = false;
        setCameraUIVisibility(View.VISIBLE);
        if (mIsBursting) {
            mHandler.removeMessages(23);
            mSuperPanel.setFlyable(true);
            if (mShootingMode == 2) {
                mHandler.removeMessages(30);
            } else if (mShootingMode == 7) {
                mHandler.removeMessages(37);
            }
        }
        if (PanoramaBar.isOnPanoramazPreview()) {
            PanoramaBar.setPanoramaState(0);
        } else if (PanoramaBar.isOnPanoramaCapture()) {
            cancelPanorama(true);
        } else if (PanoramaBar.isOnPanoramazProcessing()) {
            cancelPanorama(false);
        }
        // mPausing is set before the release (message 6) is sent, so work still running sees that
        // the activity is pausing.
        mPausing = true;
        if(mFaceView!=null){
            mFaceView.clear();
        }
        if(!mCameraDisabled && !mOpenCameraFail){
            mOpenCameraHandler.sendEmptyMessage(6);
        }
        resetScreenOn();
        if (mGPSDailog != null) {
            mGPSDailog.dismissDialogBox();
        }
        if (mDailogBoxView != null) {
            mDailogBoxView.dismissPoupWindowEx();
        }

        if (isCounterDowning) {
            mHandler.removeMessages(9);
            findViewById(R.id.counter_down_time).setVisibility(View.GONE);
            // The self-timer is reset to its full value, so the countdown restarts from the start
            // on the next shot.
            mDelayTimeRemaining = mTimerValue;
            isCounterDowning = false;
        }

        if(mSuperPanel != null){
            mSuperPanel.collapseAllPanelsControls();
        }

        if (mFirstTimeInitialized) {
            mOrientationListener.disable();
            enableShutterButton(true, true);
            if (!mIsImageCaptureIntent) {
                enableSwitcherThumbnail(true);
                // Only a thumbnail not already loaded from a file is written, so it can be shown
                // again after the next resume.
                if (mThumbnail != null && !mThumbnail.fromFile()) {
                    mThumbnail.saveTo(new File(getFilesDir(), "last_image_thumb"));
                    Log.i("Camera", "[Flow] last image thumb saved!");
                }
            }
        }
        // mDidRegister ensures the receiver is unregistered only once and only if it was
        // registered.
        if (mDidRegister) {
            unregisterReceiver(mReceiver);
            mDidRegister = false;
        }
        if (mFocusToneGenerator != null) {
            mFocusToneGenerator.release();
            mFocusToneGenerator = null;
        }

        mFocusManager.releaseSoundPlayer();
        releaseSoundPlayer();

        // Any overlay for the current capture state is closed: state 6 is the post-capture alert,
        // 3 is the review screen, and 4 or 5 is the gallery view.
        if (mCurrentState == 6) {
            hidePostCaptureAlert();
        } else if (mReview != null && mCurrentState == 3) {
            hideReviewUI();
            mBitmap = null;
        } else if (mCurrentState == 4 || mCurrentState == 5) {
            galleryExClose();
        }

        if (mRotateToast != null) {
             mRotateToast.cancel();
             mRotateToast = null;
        }
        mImageCapture = null;
        mJpegImageData = null;
        // This drops a still-queued open request, so the camera is not opened again after this
        // pause.
        mOpenCameraHandler.removeMessages(3);
        mHandler.removeMessages(2);
        if (mHandler.hasMessages(5)) {
            mHandler.removeMessages(5);
        }
        if (mProgressDialog != null) {
            mHandler.removeMessages(20);
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
        if (mLocationManager != null) {
            mLocationManager.recordLocation(false);
        }
        stopSmileCapture();

        mAFController.pause();

        // Wait until the camera handler has released the camera.
        try {
            // The release runs on the open-camera handler, so this blocks until it reports back
            // through this lock. It waits while the camera is still open or the release request
            // (message 6) is still queued. An interrupt is swallowed, and closeCamera then runs
            // anyway.
            synchronized (prepareQuitCameraLock) {
                if (mCameraState != 0
                        || mOpenCameraHandler.hasMessages(6)) {
                    Log.i("Camera", "[Flow] onPause, wait to release camera!");
                    prepareQuitCameraLock.wait();
                }
            }

        } catch (InterruptedException e) {
        }
        closeCamera();
        if (mBurstThread != null) {
            mBurstThread.finish();
          mBurstThread = null;
        }
        if (mImageSaver != null) {
            mImageSaver.finish();
            mImageSaver = null;
        }
        if (SystemProperties.get("ro.camera.support.led", "0").equals("1")) {
            LedLightManager.ledoff(mNM);
        }
        Log.i("Camera","[Flow] onPause end");
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: {
                // crop result
                Intent intent = new Intent();
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        intent.putExtras(extras);
                    }
                }
                // The result is returned and the activity finished before the temporary crop file
                // is deleted.
                setResultEx(resultCode, intent);
                finish();

                File path = getFileStreamPath("crop-temp");
                path.delete();

                break;
            }
            case 13:
            {
                mIsActivityExit = true;
                break;
            }
            case 14:{
                mIsActivityExit = true;
                // Results 6 (for request 14) and 5 (for request 15) are passed on to the main
                // handler as messages 40 and 38.
                if(6 == resultCode){
                    mHandler.sendEmptyMessage(40);
                }
                break;
            }
            case 15:{
                mIsActivityExit = true;
                if(5 == resultCode){
                    mHandler.sendEmptyMessage(38);
                }
                break;
            }
            default:
                break;
        }
    }

    private boolean canTakePicture() {
        return isCameraIdle() && isStorageSpaceEnough();
    }
    private boolean isStorageSpaceEnough(){
        // Storage is rechecked only when the count is short. The second comparison sees any switch
        // of target or new count that checkCurrentStorage made.
        if(mPicturesRemaining < getRequestRemaining()){
            checkCurrentStorage();
        }
        boolean result = true;
        if(mPicturesRemaining < getRequestRemaining()){
            Log.i("Camera", "space is low include sd card and phone ");
            result = false;
        }
        return result;
    }
    protected HwCamera getCamera(){
        return mCameraDevice;
    }
    @Override
    public void autoFocus() {
        Log.i("Camera", "[Flow] Send msg to start autoFocus");
        // This flag makes cancelAutoFocus send a cancel (message 16) only after a focus request
        // (message 17) was sent. Repeated cancels are therefore dropped. Both messages run on the
        // open-camera handler, not the UI thread.
        mIsAutoFocus = true;
        Message msg = Message.obtain();
        msg.obj = mAutoFocusCallback;
        msg.what = 17;
        mOpenCameraHandler.sendMessage(msg);
    }
    @Override
    public void cancelAutoFocus(int setState) {
        if (mIsAutoFocus) {
            mIsAutoFocus = false;
            Log.i("Camera", "[Flow] Send msg to cancel autoFocus");
            Message msg = Message.obtain();
            msg.arg1 = setState;
            msg.what = 16;
            mOpenCameraHandler.sendMessage(msg);
        }
    }
    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();

    private FocusManager mFocusManager = null;
    private CameraAutoFocusController mAFController = null;
    private void clearFaceRectangles(){
        if(mFaceView != null){
            mFaceView.clear();
            mFaceView.invalidate();
        }
    }

    // Maps a face rectangle {x, y, width, height} in preview coordinates to
    // {left, top, right, bottom} in surface view coordinates.
    void transformFaceCoordinate(int[] FaceCoordinate) {
        // The right and bottom edges are taken before any element is overwritten, because the
        // array is changed in place.
        int x = FaceCoordinate[0];
        int y = FaceCoordinate[1];
        int x1 = FaceCoordinate[0] + FaceCoordinate[2];
        int y1 = FaceCoordinate[1] + FaceCoordinate[3];
        int SurfaceViewWidth = mSurfaceView.getWidth();
        int SurfaceViewHeight = mSurfaceView.getHeight();
        android.hardware.Camera.Size s = mParameters.getPreviewSize();
        // Each product is formed before the division so precision is not lost, and the result is
        // truncated. Example: with a 640x480 preview and a 1280x960 view, {100,50,200,100} becomes
        // {200,100,600,300}.
        FaceCoordinate[0] = SurfaceViewWidth * x / s.width;
        FaceCoordinate[1] = SurfaceViewHeight * y / s.height;
        FaceCoordinate[2] = SurfaceViewWidth * x1 / s.width;
        FaceCoordinate[3] = SurfaceViewHeight * y1 / s.height;
    }
}
