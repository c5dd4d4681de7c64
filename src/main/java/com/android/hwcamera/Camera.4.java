package com.android.hwcamera;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.android.hwcamera.hwui.FlashImageView;
import com.android.hwcamera.hwui.GPSDailog;
import com.android.hwcamera.hwui.GalleryEx;
import com.android.hwcamera.hwui.GridLines;
import com.android.hwcamera.hwui.PanoramaBar;
import com.android.hwcamera.hwui.Review;
import com.android.hwcamera.hwui.RotateDailog;
import com.android.hwcamera.hwui.RotateLinearLayout;
import com.android.hwcamera.hwui.RotateTextView;
import com.android.hwcamera.hwui.SuperPanel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Camera extends ActivityBase implements View.OnClickListener, ShutterButton.OnShutterButtonListener,
        SurfaceHolder.Callback, Switcher.OnSwitchListener, LocationManager.Listener, FocusManager.Listener,
        View.OnTouchListener, ShutterButton.OnShutterButtonLongPressListener, HWExtCameraHandler.Listener,
        AutoFocusListener.OnAutoFocusListener, FlashImageView.OnFlashModeChangeListener,
        android.hardware.Camera.PreviewCallback {

    private ContentResolver mContentResolver;

    private String mCropValue;

    private boolean mIsImageCaptureIntent;
    private Uri mSaveUri;
    private Animation mGalleryExitAnim;

    private View mGalleryExHorScroll;

    private RotateLinearLayout mGalleryExRoot;

    private byte[] mJpegImageData;

    private Switcher mSwitcher;

    private PictureRemaining.Key mPictureRemainingKey = null;

    private PictureRemaining mPictureRemaining = null;

    private void galleryExEnd() {
        // Return current show status.
        mCurrentState = 1;

        // When the scroll view exists the bars are not restored here, only the exit animation is
        // started. The else branch restores them immediately.
        if (mGalleryExHorScroll != null) {
            // Use camera exit animation.
            mGalleryExitAnim = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.galleryex_exit);
            mGalleryExitAnim.setAnimationListener(animationListener);
            mGalleryExHorScroll.startAnimation(mGalleryExitAnim);
        } else {
            // Return former visibility of Bars.
            setFlashSwitchIconVisibility(View.VISIBLE);
            setPromptIconVisibility(View.VISIBLE);
            setControlBarVisibility(View.VISIBLE);
            setSuperPanelVisibility(View.VISIBLE);
        }
    }

    private void galleryExClose() {
        // Return current show status.
        mCurrentState = 1;
        // Unlike galleryExEnd, closing hides the root at once with no animation and always
        // restores the bars.
        if (mGalleryExRoot != null) {
            mGalleryExRoot.setVisibility(View.GONE);
        }
        // Return former visibility of Bars.
        setFlashSwitchIconVisibility(View.VISIBLE);
        setPromptIconVisibility(View.VISIBLE);
        setControlBarVisibility(View.VISIBLE);
        setSuperPanelVisibility(View.VISIBLE);
    }

    /**
     * Only used for panorama.
     */
    private void startPanorama() {
        Log.i("Camera", "startPanorama");
        // Panorama state 1 is set before the shot starts. doSnap runs only when the extension
        // handler exists.
        PanoramaBar.setPanoramaState(1);
        mShutterButton.setImageResource(R.drawable.btn_ic_video_record_stop);
        showOnlyShutterButton();
        enableShutterButton(false, true);
        if (mHWExtCameraHandler != null) {
            doSnap();
        }
    }

    private void initPanorama() {
        if (mPanoramaBarListener == null) {
            mPanoramaBarListener = new PanoramaBarListener();
        }
        mPanoramaBar = (PanoramaBar) findViewById(R.id.Panorama);
        mPanoramaBar.registerListeners(mPanoramaBarListener);
        mPanoramaBar.setVisibility(View.VISIBLE);

        findViewById(R.id.panoramalayout).setVisibility(View.VISIBLE);

        PanoramaBar.setPanoramaState(2);
    }

    private void stopPanorama(boolean bShot) {
        Log.i("Camera", "stopPanorama bShot=" + bShot + " mCameraStatus=" + mCameraState);
        Message msg = Message.obtain();
        if (bShot) {
            // arg1 tells the handler whether the captured panorama is kept (1) or not (0).
            msg.arg1 = 1;
        } else {
            msg.arg1 = 0;
        }
        msg.what = 21;
        mOpenCameraHandler.sendMessage(msg);
        PanoramaBar.setPanoramaState(3);
        showJointUi();
    }

    private void showJointUi() {
        mShutterButton.setImageResource(R.drawable.btn_ic_camera_shutter);
        mShutterButton.setVisibility(View.INVISIBLE);
        clearPanoramaMessage();
        if (mPanoramaBar != null) {
            mPanoramaBar.setVisibility(View.INVISIBLE);
        }
        mHandler.sendEmptyMessage(20);
    }

    private void cancelPanorama(boolean bCancel) {
        clearPanoramaMessage();
        if (bCancel) {
            mOpenCameraHandler.sendEmptyMessage(19);
        }
        mShutterButton.setImageResource(R.drawable.btn_ic_camera_shutter);
        enableShutterButton(false, true);
        // Close must come before init, because closePanorama clears the bar and listener and
        // initPanorama then rebuilds both.
        closePanorama();
        initPanorama();
    }

    private void closePanorama() {
        PanoramaBar.setPanoramaState(2);
        mPanoramaBar.restoreUi();
        // The listener is nulled so initPanorama creates a fresh one.
        mPanoramaBarListener = null;

        mPanoramaBar = null;
        showNormalUi();
        mShutterButton.setVisibility(View.VISIBLE);
        findViewById(R.id.panoramalayout).setVisibility(View.GONE);
    }

    private void showNormalUi() {
        setCameraUIVisibility(View.VISIBLE);
        setControlBarVisibility(View.VISIBLE);
       
        findViewById(R.id.lastpicture_switcher).setVisibility(View.VISIBLE);
    }

    private class PanoramaBarListener implements PanoramaBar.Listeners {
        public void onPanroamaStop(boolean bshut) {
             
            stopPanorama(bshut);
        }
    }

    private void setTimerpromptIcon() {
        View promptTimer = findViewById(R.id.camera_state_self_timer);
        // The self-timer prompt is visible exactly when a timer value is set.
        if (mTimerValue == 0) {
            promptTimer.setVisibility(View.GONE);
        } else {
            promptTimer.setVisibility(View.VISIBLE);
        }
    }

    private void initGridLines(boolean enable) {
        if (mPreferences == null) {
            Log.e("Camera", "initGridLines, but mPreferences is null!!");
            return;
        }
        GridLines mGridLinesView = (GridLines) findViewById(R.id.gridLines);
        String gridLinesState = mPreferences.getString("pref_camera_grid_key",
                getString(R.string.pref_camera_grid_default));
        mGridLinesView.setAnimationState(true);
        // Grid lines show only when the preference is "on" and the caller enables them. Every
        // other case hides them.
        if (gridLinesState.equals("on")) {
            if (enable) {
                mGridLinesView.setVisibility(View.VISIBLE);
            } else {
                mGridLinesView.setVisibility(View.GONE);
            }
        } else {
            mGridLinesView.setVisibility(View.GONE);
        }
    }

    private void superPanelInit() {
        mSuperPanel = (SuperPanel) findViewById(com.android.hwcamera.R.id.topPanel);
        // Listeners and preferences are attached before updateSuperPanel and the settings-menu
        // setup, which follow.
        mSuperPanel.registerListeners(mSuperPanelListener);
        mSuperPanel.setComboPreferences(mPreferences);
        mSuperPanel.setPreferenceGroupEx(mPreferenceGroup);
        mSuperPanel.setCameraCaptureIntent(mIsImageCaptureIntent);
        mSuperPanel.setIsInternalStorageExist(mIsInternalStorageExist);

        updateSuperPanel();

        RotateLinearLayout popSettings = (RotateLinearLayout) findViewById(R.id.linearLayouttest);
        mSuperPanel.initSettingmenu(popSettings);
        mSuperPanel.setCurrentState(false);
        mSuperPanel.initImageSubPanel();
    }

    public void setOrientationInvokeAfterCaptureEx(int orientation) {
        RotateLinearLayout rotateLineayout = (RotateLinearLayout) findViewById(R.id.camera_invoke_after_capture_port_control_rotate);
        if (rotateLineayout != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();

            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;
            switch (orientation) {
            // At 0 degrees the bar spans the screen width. At 270 it spans the screen height with
            // a fixed size of 94. 90 and 180 leave the layout unchanged.
            case 0: {
                rotateLineayout.setNewWithHeight(width, RotateLinearLayout.LayoutParams.WRAP_CONTENT);
                rotateLineayout.setOrientation(0);
                break;
            }
            case 90: {
                break;
            }
            case 180: {
                break;
            }
            case 270: {
                rotateLineayout.setNewWithHeight(height, 94);
                rotateLineayout.setOrientation(3);
                break;
            }
            default:
                break;
            }
        }

    }

    private void setOrientationIndicator(int degree) {

        // Thumbnail and switch icons are rotated only outside an image-capture intent. The
        // remaining views follow only at multiples of 90 degrees.
        if (!mIsImageCaptureIntent) {
            ((RotateImageView) findViewById(R.id.review_thumbnail)).setDegree(degree);
            ((RotateImageView) findViewById(R.id.camera_switch_icon)).setDegree(degree);
            ((RotateImageView) findViewById(R.id.video_switch_icon)).setDegree(degree);
        }

        if (degree % 90 == 0) {
            ((RotateImageView) findViewById(R.id.camera_flash_image)).setDegree(degree);
            ((RotateImageView) findViewById(R.id.camera_switch_image)).setDegree(degree);
            ((RotateImageView) findViewById(R.id.camera_state_self_timer)).setDegree(degree);
            ((RotateImageView) findViewById(R.id.camera_state_smile)).setDegree(degree);
            ((RotateImageView) findViewById(R.id.camera_state_blink)).setDegree(degree);
            ((RotateTextView) findViewById(R.id.camera_state_remain_text)).setDegree(degree);
            ((RotateTextView) findViewById(R.id.counter_down_time)).setDegree(degree);

            if (mSuperPanel != null) {
                mSuperPanel.setOrientationEx(degree);
            }

            RotateLinearLayout rotateShutter = (RotateLinearLayout) findViewById(R.id.shutter_rotatelayout);

            if (rotateShutter != null) {
                rotateShutter.setDegree(degree);
            }

            if (mReview != null) {
                mReview.setOrientationEx(degree);
            }

            if (mDailogBoxView != null) {
                mDailogBoxView.setOrientationEx(degree);
            }
            if (mGalleryExView != null) {
                mGalleryExView.setOrientationEx(degree);
            }

            if (mGPSDailog.getDialogBoxView() != null) {
                mGPSDailog.getDialogBoxView().setOrientationEx(degree);
            }

        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("Camera", "[Flow] onStart");

        // The switcher is set to its on position on each start, except for capture intents.
        if (!mIsImageCaptureIntent) {
            mSwitcher.setSwitch(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("Camera", "[Flow] onStop");
        // The client is nulled after release so a later onStop does not release it twice.
        if (mMediaProviderClient != null) {
            mMediaProviderClient.release();
            mMediaProviderClient = null;
        }
    }

    /***
     * Check current storage and update the status.
     */
    private void checkCurrentStorage() {
        long storageAvailableSpace = 0;
        boolean isCurrentSaveToSDCard = Storage.isSaveToSDCard();

        // With no internal storage the SD card is used whatever Storage reports, matching the
        // location that checkStorage forces.
        if (!mIsInternalStorageExist) {
            isCurrentSaveToSDCard = true;
        }

        if (isCurrentSaveToSDCard) {
            storageAvailableSpace = Storage.getSDCardAvailableSpace();
        } else {
            storageAvailableSpace = Storage.getPhoneAvailableSpace();
        }
        // keep 20 MB in reserve
        if (storageAvailableSpace > 20971520L) {
            Log.i("Camera", "checkStorage()(M) :" + storageAvailableSpace / 1024 / 1024);
            // 20971520 is 20 * 1024 * 1024 bytes. At or below this reserve the count is set to
            // zero without consulting the picture size, which triggers the storage hint below.
            mPicturesRemaining = checkRemaining(storageAvailableSpace);
            updatePicturesRemaining();
        } else {
            mPicturesRemaining = 0;
        }

        if (mPicturesRemaining < getRequestRemaining()) {
            updateStorageHint(isCurrentSaveToSDCard, storageAvailableSpace);
        }
    }

    /**
     * Check storage space from phone or sd card.
     */
    private void checkStorage() {
        // Without internal storage the save location is forced to the memory card and written
        // back, so the preference read below can only pick the SD card path.
        if (!mIsInternalStorageExist) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("pref_camera_save_location_key", "memorycard");
            editor.apply();
        }

        String prefer = mPreferences.getString("pref_camera_save_location_key",
               getString(R.string.pref_camera_save_location_default));
        boolean isPriorSaveToSDCard;
        long storageAvailableSpace = 0;
        // Only the exact value "phone" selects internal storage; any other stored value, including
        // the default, is treated as the memory card.
        if (prefer.equals("phone")) {
            isPriorSaveToSDCard = false;
            storageAvailableSpace = Storage.getPhoneAvailableSpace();
        } else {
            isPriorSaveToSDCard = true;
            storageAvailableSpace = Storage.getSDCardAvailableSpace();
        }
        if (storageAvailableSpace > 20971520L) {
            Log.i("Camera", "checkStorage()(M) :" + storageAvailableSpace / 1024 / 1024);
            mPicturesRemaining = checkRemaining(storageAvailableSpace);
            updatePicturesRemaining();
        } else {
            mPicturesRemaining = 0;
        }

        if (mPicturesRemaining < getRequestRemaining()) {
            updateStorageHint(isPriorSaveToSDCard, storageAvailableSpace);
        } else {
            updateStorageHintEx(isPriorSaveToSDCard);
        }

        if (!mIsImageCaptureIntent) {
            updateThumbnailButton();
        }
    }

    private int checkRemaining(long avaialbe) {
        // The picture-size key is refreshed first so the lookup below uses the current size
        // setting rather than the previous one.
        updatePicSizePrefKey();
        int onepicsize = mPictureRemaining.getPictureSize(mPictureRemainingKey);
        Log.i("Camera", "checkStorage()(M) :" + avaialbe / 1024 / 1024 + "current picsize is "
             + onepicsize);

        // Worked example: with 100 MiB free and a 2 MiB picture size this gives (104857600 -
        // 20971520) / 2097152 = 40. The 20 MiB reserve is never counted, and the int cast drops
        // any partial picture.
        return  (int) ((avaialbe - 20971520L) / onepicsize);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.review_thumbnail:
            // The thumbnail opens the last image only outside states 4 and 5 and while the camera
            // is idle.
            if (mCurrentState != 4 &&
                mCurrentState != 5 && isCameraIdle()) {
                viewLastImage();
            }
            break;
        case R.id.btn_ok:
            doAttach();
            break;
        case R.id.btn_retake:
            // Retake restores the grid and hides the post-capture alert before restarting the
            // preview.
            showGrid();
            hidePostCaptureAlert();
            restartPreview();
            break;
        case R.id.btn_cancel:
            doCancel();
            break;
        default:
            break;
        }

    }

    private void doAttach() {
        // Nothing is returned to the caller while the activity is pausing.
        if (mPausing) {
            return;
        }

        byte[] data = mJpegImageData;

        if (mCropValue == null) {
            // First handle the no crop case -- just return the value. If the
            // caller specifies a "save uri" then write the data to its
            // stream. Otherwise, pass back a scaled down version of the bitmap
            // directly in the extras.
            if (mSaveUri != null) {
                OutputStream outputStream = null;
                try {
                    // Result and finish follow only a successful write. On IOException no result
                    // is set and the activity stays open.
                    outputStream = mContentResolver.openOutputStream(mSaveUri);
                    outputStream.write(data);
                    outputStream.close();

                    setResultEx(RESULT_OK);
                    finish();
                } catch (IOException ex) {
                    // ignore exception
                } finally {
                    Util.closeSilently(outputStream);
                }
            } else {
                // The bitmap is rotated by the angle read from the JPEG's EXIF data, and it is
                // returned inline under the "data" extra.
                int orientation = Exif.getOrientation(data);
                Bitmap bitmap = Util.makeBitmap(data, 50 * 1024);
                bitmap = Util.rotate(bitmap, orientation);
                setResultEx(RESULT_OK,
                        new Intent("inline-data").putExtra("data", bitmap));
                finish();
            }
        } else {
            // Save the image to a temp file and invoke the cropper
            Uri tempUri = null;
            FileOutputStream tempStream = null;
            try {
                File path = getFileStreamPath("crop-temp");
                // The stale temp file is removed before rewriting. Mode 0 is Context.MODE_PRIVATE,
                // so the file is private to this app.
                path.delete();
                tempStream = openFileOutput("crop-temp", 0);
                tempStream.write(data);
                tempStream.close();
                tempUri = Uri.fromFile(path);
            } catch (FileNotFoundException ex) {
                // Either failure cancels the request and finishes instead of starting the cropper
                // without an image.
                setResultEx(RESULT_CANCELED);
                finish();
                return;
            } catch (IOException ex) {
                setResultEx(RESULT_CANCELED);
                finish();
                return;
            } finally {
                Util.closeSilently(tempStream);
            }

            Bundle newExtras = new Bundle();
            if (mCropValue.equals("circle")) {
                newExtras.putString("circleCrop", "true");
            }
            // The cropper writes to the caller's save URI when one was given; otherwise it is
            // asked to return the data itself.
            if (mSaveUri != null) {
                newExtras.putParcelable(MediaStore.EXTRA_OUTPUT, mSaveUri);
            } else {
                newExtras.putBoolean("return-data", true);
            }

            Intent cropIntent = new Intent("com.android.hwcamera.action.CROP");

            cropIntent.setData(tempUri);
            cropIntent.putExtras(newExtras);

            // Request code 1 identifies the crop result.
            startActivityForResult(cropIntent, 1);
        }
    }

    private void doCancel() {
        setResultEx(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onShutterButtonFocus(ShutterButton button, boolean pressed) {
        Log.i("Camera", "[Flow] onShutterButtonFocus mCameraState = " + mCameraState + " pressed=" + pressed);
        if (pressed) {
            if (needShutterButtonFocus(pressed)) {
                mFocusManager.enableFocusSound();
                mFocusManager.onShutterDown();
            }
        } else {
            // Release always reaches the focus manager, even when the press did not start a focus.
            mFocusManager.onShutterUp();
        }
    }

    /**
     * Whether pressing the shutter button should start a focus: the camera must be
     * running and not snapping, auto focus must not already be handled by the focus
     * mode, and the shooting mode, panel, timer and storage must allow a capture.
     */
    private boolean needShutterButtonFocus(boolean pressed) {
        // At the call site above pressed is true, so canTakePicture is always consulted there.
        return !mPausing && mCameraState != 3
                && ("auto".equals(mSceneMode)
                        ? !mPreferences.getString("pref_camera_auto_focusmode_key",
                                getString(R.string.pref_camera_autofocus_default)).equals("on")
                        : !mFocusManager.getFocusMode().equals("continuous-picture"))
                && mShootingMode != 1 && mShootingMode != 2 && mShootingMode != 5 && mShootingMode != 6
                && (mSuperPanel == null || !mSuperPanel.isOpen())
                && (!pressed || canTakePicture())
                && mTimerValue == 0;
    }

    @Override
    public void onShutterButtonClick(ShutterButton button) {
        // The release time is recorded before any early return, so it is updated even for clicks
        // that are then ignored.
        mShutterupTime = System.currentTimeMillis();
        // When collapsePanelsControls returns true the click is consumed and no capture starts.
        if (mPausing || mSuperPanel.collapsePanelsControls()) {
            return;
        }
        // Modes 3 and 1 skip this deferral and fall through to the checks below.
        if (mCameraState == 3 && mShootingMode != 3 && mShootingMode != 1) {
            // a snapshot is in progress, take the next one when idle
            mSnapshotOnIdle = true;
            return;
        }
        if (mCurrentState == 4 || mCurrentState == 5) {
            return;
        }
        Log.i("Camera", "[Flow] onShutterButtonClick mCameraState = " + mCameraState);
        // Any deferred snapshot is dropped once a click is handled directly.
        mSnapshotOnIdle = false;
        switch (button.getId()) {
        case R.id.shutter_button:
            if (!isStorageSpaceEnough()) {
                break;
            }
            // smile capture: first press starts waiting for a smile, second press stops it
            if (mShootingMode == 5 && !mIsSmileCaptureState) {
                mIsSmileCaptureState = true;
                showBarAndShutterButton();
                keepScreenOn();
                mShutterButton.setImageResource(R.drawable.btn_ic_video_record_stop);
                break;
            }
            if (mShootingMode == 5 && mIsSmileCaptureState) {
                stopSmileCapture();
                break;
            }
            // In mode 1 the click only drives the panorama bar: it starts from preview, or stops
            // an ongoing capture keeping the shot. It never reaches doSnap here.
            if (mShootingMode == 1) {
                if (mPanoramaBar.getPanoramaControlAble()) {
                    if (PanoramaBar.isOnPanoramazPreview()) {
                        startPanorama();
                        break;
                    }
                    if (PanoramaBar.isOnPanoramaCapture()) {
                        stopPanorama(true);
                    }
                }
                break;
            }
            // self timer: start the count down instead of snapping now
            if (mTimerValue != 0 && (mShootingMode == 6 || mShootingMode == 0 || mShootingMode == 9)) {
                mDelayTimeRemaining = mTimerValue;
                mHandler.sendEmptyMessage(9);
                break;
            }
            mTimerValue = 0;
            if (isBasedBurstShootMode(mShootingMode)) {
                int maxPicture = Config.BURST_MAX_NUMBER;
                // Modes 2 and 7 cap the burst at their own picture count, stop the panel from
                // flying and mark preferences as "noreset". Other burst modes use
                // BURST_MAX_NUMBER.
                if (mShootingMode == 2) {
                    mSuperPanel.setFlyable(false);
                    maxPicture = Config.REWIND_PIC_NUM;
                    ResetPreference.writePreferredTag(mPreferences, "pref_camera_reset_tag", "noreset");
                } else if (mShootingMode == 7) {
                    mSuperPanel.setFlyable(false);
                    maxPicture = Config.ACTION_PIC_NUM;
                    ResetPreference.writePreferredTag(mPreferences, "pref_camera_reset_tag", "noreset");
                }
                startBurst(maxPicture);
                break;
            }
            // The panel is faded only when it is closed and not animating, so an open or moving
            // panel keeps its state.
            if (!mSuperPanel.isOpen() && !mSuperPanel.isOnAnimating()) {
                Util.fadeOut(mSuperPanel);
            }
            Util.fadeOut(findViewById(R.id.camera_flash_switchcamera));
            doSnap();
            break;
        default:
            break;
        }
    }

    @Override
    public void onShutterButtonLongPressed() {
        if (mPausing || mCameraState == 3 || mCameraDevice == null
                || (mSuperPanel != null && mSuperPanel.collapsePanelsControls())) {
            return;
        }
        Log.v("Camera", "[Flow] onShutterButtonLongPressed");
        // Long press never applies to modes 1 and 5, and never while a self timer is set.
        if (isStorageSpaceEnough() && mShootingMode != 1 && mShootingMode != 5 && mTimerValue == 0) {
            mFocusManager.shutterLongPressed();
        }
    }

    private HWExtCameraHandler mHWExtCameraHandler = null;

    private int mCameraState = 0;

    private int mCurrentState = 1;

    private boolean mSnapshotOnIdle = false;

    private FocusManager mFocusManager = null;

    private final Handler mHandler = new MainHandler();

    private int mShootingMode = 0;

    private HwCamera mCameraDevice;

    private boolean mIsSmileCaptureState = false;

    private int mDelayTimeRemaining = 0;

    private ShutterButton mShutterButton;

    private SuperPanelListener mSuperPanelListener;

    private SuperPanel mSuperPanel;

    private long mShutterupTime;

    private int mPicturesRemaining;

    private String mSceneMode;

    private PanoramaBarListener mPanoramaBarListener;

    private PanoramaBar mPanoramaBar;

    private GalleryEx mGalleryExView;

    private ComboPreferences mPreferences;

    private int mTimerValue = 0;

    private PreferenceGroup mPreferenceGroup;

    private RotateDailog mDailogBoxView;

    private GPSDailog mGPSDailog = null;

    private boolean mPausing;

    private Review mReview = null;

    private ContentProviderClient mMediaProviderClient;

    private Handler mOpenCameraHandler;

    private boolean mIsInternalStorageExist = true;

}
