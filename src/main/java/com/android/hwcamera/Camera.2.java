package com.android.hwcamera;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;
import com.android.hwcamera.hwui.FaceView;
import com.android.hwcamera.hwui.FlashImageView;
import com.android.hwcamera.hwui.PanoramaBar;
import com.android.hwcamera.hwui.Review;
import com.android.hwcamera.hwui.RotateLayout;
import com.android.hwcamera.hwui.SuperPanel;

import java.io.File;
import java.util.List;

public class Camera extends ActivityBase implements FocusManager.Listener,
        ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback,
        Switcher.OnSwitchListener, View.OnClickListener, View.OnTouchListener,
        ShutterButton.OnShutterButtonLongPressListener,
        FlashImageView.OnFlashModeChangeListener,
        AutoFocusListener.OnAutoFocusListener,
        HWExtCameraHandler.Listener,
        LocationManager.Listener, android.hardware.Camera.PreviewCallback {

    private Review mReview = null;
    private int mReviewOrientation = 270;

    private Handler mOpenCameraHandler;
    private boolean mPausing;
    private boolean mFirstTimeInitialized;
    private boolean mIsImageCaptureIntent;

    private ContentProviderClient mMediaProviderClient;
    private ContentResolver mContentResolver;
    private int mCameraState = 0;
    private int mCurrentState = 1;
    private int mShootingMode = 0;
    private int mCameraId;
    private int mDisplayOrientation;
    private int mPicturesRemaining;

    private android.hardware.Camera.Parameters mParameters;
    private PreferenceGroup mPreferenceGroup;

    private HwCamera mCameraDevice;
    private SurfaceView mSurfaceView;
    private RotateImageView mThumbnailView;
    private RotateImageView mSwitchCameraImage;
    private Thumbnail mThumbnail;
    private PreviewFrameLayout mPreviewFrameLayout;
    private RotateLayout mFocusIndicator;
    private ShutterButton mShutterButton;
    private FaceView mFaceView;
    private FlashImageView mFlashImageView;
    private Switcher mSwitcher;

    private ComboPreferences mPreferences;
    private ImageSaver mImageSaver;
    private FocusManager mFocusManager = null;
    private CameraAutoFocusController mAFController = null;
    private HWExtCameraHandler mHWExtCameraHandler = null;
    private LocationManager mLocationManager = null;
    private ParametersManager mParametersManager = null;
    private Bitmap mBitmap;
    private SuperPanel mSuperPanel;
    private MyOrientationEventListener mOrientationListener;
    private final ZoomListener mZoomListener = new ZoomListener();
    private final Handler mHandler = new MainHandler();

    private boolean isCounterDowning = false;
    private boolean mIsBursting = false;
    private int mMaxBurstPicNumber = Config.BURST_MAX_NUMBER;
    private DecodeThumbnailThread mBurstThread = null;
    private PictureRemaining.Key mPictureRemainingKey = null;

    private boolean mFocusAreaSupported;

    private void startPanoramaViewer() {
        if (null == mThumbnail) {
            Log.e("Camera", "can't startPanoramaViewer as mPausing=" + mPausing
                    + " mThumbnail=" + mThumbnail);
            // When there is no thumbnail to view, the panorama is reset in place and the camera is
            // reopened instead of leaving the activity.
            mHandler.sendEmptyMessage(21);
            closePanorama();
            initPanorama();
            mOpenCameraHandler.sendEmptyMessage(3);
            return;
        } else {
            Uri uri = mThumbnail.getUri();
            String dispName = null;
            Cursor cursor = mContentResolver.query(uri, new String[] {"_display_name"}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    dispName = cursor.getString(0);
                }
                cursor.close();
            }
            // The "noreset" tag is written before leaving for the viewer.
            ResetPreference.writePreferredTag(mPreferences, "pref_camera_reset_tag", "noreset");

            String extra = null;
            // The field of view is computed for four photos and always appended as "&FOV=…", since
            // extra is never null at this point.
            float fov = calculateHorizontalFieldOfView(4, mParameters);
            extra = "FOV=" + Float.toString(fov);
            Uri mUri = Uri
                    .parse("content://com.prirevik.csps.PanoramaWall"
                    + "/data?imgPath=" + Storage.getCameraPath() + "/" + dispName
                    + (extra == null ? "" : "&" + extra));

            Intent intent = new Intent("android.intent.gallery3dreview.action.VIEW", mUri);
            intent.putExtra("uri", uri);
            Log.i("Camera", "[Flow] start PanoramaViewer acitivy");
            // Request code 13 identifies this viewer in the result callback.
            startActivityForResult(intent, 13);
            mHandler.sendEmptyMessage(21);
            closePanorama();
            return;
        }

    }

    private void displayBlinkIcon(boolean blinkState) {
        if (blinkState)
            findViewById(R.id.camera_state_blink).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.camera_state_blink).setVisibility(View.GONE);
    }

    private void keepMediaProviderInstance() {
        // The client is acquired only once, so repeated resumes reuse it.
        if (mMediaProviderClient == null) {
            mMediaProviderClient = getContentResolver()
                    .acquireContentProviderClient("media");
        }
    }

    private void initializeFirstTime() {
        Log.i("Camera", "[Flow] initializeFirstTime  mFirstTimeInitialized=" + mFirstTimeInitialized);

        // After the first successful run, later calls return at once. initializeSecondTime covers
        // later resumes.
        if (mFirstTimeInitialized)
            return;

        mOrientationListener = new MyOrientationEventListener(Camera.this);
        mOrientationListener.enable();

        keepMediaProviderInstance();
        mContentResolver = getContentResolver();

        if (!mIsImageCaptureIntent) {
            findViewById(R.id.camera_switch).setOnClickListener(this);
            initThumbnailButton();
        }

        mShutterButton = (ShutterButton) findViewById(R.id.shutter_button);
        mShutterButton.setOnShutterButtonListener(this);
        mShutterButton.setOnShutterButtonLongPressListener(this);
        mShutterButton.setVisibility(View.VISIBLE);
        mFocusIndicator = (RotateLayout) findViewById(R.id.focus_indicator_rotate_layout);

        android.hardware.Camera.CameraInfo[] info = CameraHolder.instance().getCameraInfo();
        // The mirror flag is true only for a front-facing camera, which makes focus coordinates
        // flip to match the preview.
        boolean mirror = (info[mCameraId].facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        mFocusManager.initialize(mFocusIndicator, mSurfaceView, mFaceView, this, mirror, mDisplayOrientation);

        mImageSaver = new ImageSaver();

        mBurstThread = new DecodeThumbnailThread();

        initializeScreenBrightness();
        installIntentFilter();

        initializeSoundPlayer();

        ViewGroup cameraRootView = (ViewGroup) findViewById(R.id.review_root);
        mReview = new Review(this, cameraRootView, mHandler);
        mReview.setComboPreference(mPreferences);

        mOpenCameraHandler.sendEmptyMessage(5);

        initCameraSwitcher();
        initializeHeadUpDisplay();

        // The flag is set before the idle handler is added, so onTouch starts accepting events
        // from this point.
        mFirstTimeInitialized = true;
        addIdleHandler();

        // When location is disabled on the device, the GPS preference is forced off before it is
        // read. Recording therefore never starts from a stale "on".
        if (!mLocationManager.getGpsState(mContentResolver)) {
            RecordLocationPreference.setLocationPreference(mPreferences,
                    "pref_camera_gps_key", "off");
        }
        boolean recordLocation = RecordLocationPreference.getLocationPreference(mPreferences,
                "pref_camera_gps_key");
        mLocationManager.recordLocation(recordLocation);

    }

    private void addIdleHandler() {
        MessageQueue queue = Looper.myQueue();
        queue.addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                Storage.ensureOSXCompatible();
                // Returning false removes this idle handler after its first run, so the check
                // happens once, the first time the main queue goes idle.
                return false;
            }
        });
    }

    private void makeFirstZoomHintToast(int orientationCompensation) {
        if (((CameraAppImpl) getApplication()).isTimeToZoomHint()) {
            ((CameraAppImpl) getApplication()).resetMakeZoomHint(false);
            String infoString = getString(R.string.zoom_hint_toast);
            makeRotateToastifNeeded(infoString, Toast.LENGTH_SHORT,
                    orientationCompensation);
        }
    }

    private void initThumbnailButton() {
        Log.i("Camera", "[Flow] initThumbnailButton");
        mThumbnail = Thumbnail
                .loadFrom(new File(getFilesDir(), "last_image_thumb"));
        updateThumbnailButton();
    }

    private void updateThumbnailButton() {
        // The old bitmap is cleared first, so a stale image never stays visible while the new one
        // loads.
        mThumbnailView.setBitmap(null);
        // A thumbnail whose URI is still valid is shown directly. When mPicturesRemaining is
        // negative, the cached thumbnail is used without starting a background load.
        if ((mThumbnail != null && Util.isUriValid(mThumbnail.getUri(),
                mContentResolver)) || mPicturesRemaining < 0) {
            if (mThumbnail != null) {
                mThumbnailView.setBitmap(mThumbnail.getBitmap());
            }
        } else {
            // Load the latest thumbnail in the background; keep any bitmap set meanwhile
            Thumbnail.ThumbnailThread mThumbnailThread = new Thumbnail.ThumbnailThread(
                    mContentResolver, true, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // If a thumbnail was shown before the background load finished, the
                            // shown one wins and the loaded result is dropped.
                            if (mThumbnailView.getDrawable() != null) {
                                return;
                            }
                            mThumbnail = (Thumbnail) msg.obj;

                            if (mThumbnail != null) {
                                mThumbnailView.setBitmap(mThumbnail.getBitmap());
                            }
                        }
                    });
            mThumbnailThread.start();
        }
    }

    private void initializeSecondTime() {

        Log.i("Camera", "initializeSecondTime");

        mOrientationListener.enable();

        // The saver and the burst thread are recreated only when they are missing, so existing
        // ones are kept.
        if (mImageSaver == null) {
            mImageSaver = new ImageSaver();
        }

        if (null == mBurstThread) {
            mBurstThread = new DecodeThumbnailThread();
        }

        updateSuperPanel();
        installIntentFilter();

        initializeSoundPlayer();
        mOpenCameraHandler.sendEmptyMessage(5);
        keepMediaProviderInstance();

        if (!mIsImageCaptureIntent)
            updateThumbnailButton();
        if (mPreferenceGroup.findPreference("pref_camera_shootmode_key") != null) {
            updateShootMode(null);
        }
        if (!mLocationManager.getGpsState(mContentResolver)) {
            RecordLocationPreference.setLocationPreference(mPreferences,
                    "pref_camera_gps_key", "off");
        }
        boolean recordLocation = RecordLocationPreference.getLocationPreference(mPreferences,
                "pref_camera_gps_key");
        mLocationManager.recordLocation(recordLocation);
        initGridLines(true);

    }

    public void initializeZoom() {
        // The zoom listener is attached only when zoom is supported and the device is open.
        if (!mParameters.isZoomSupported() || (null == mCameraDevice)) {
            return;
        }
        mCameraDevice.setZoomChangeListener(mZoomListener);
    }

    private float[] getZoomRatios() {
        // Callers must handle null, which is returned when zoom is unsupported.
        if (!mParameters.isZoomSupported()) {
            return null;
        }
        List<Integer> ratios = mParameters.getZoomRatios();
        float result[];
        result = new float[ratios.size()];
        for (int i = 0, n = result.length; i < n; i++)
            result[i] = ratios.get(i) / (float) 100;
        return result;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A child view gets the event first. Controls are collapsed only when no view consumed it.
        boolean collapse = super.dispatchTouchEvent(ev);
        if (!collapse) {
            collapse = collapseCameraControls(ev);
        }
        return collapse;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are left unhandled while pausing, before the device is open or first-time setup
        // has run, or while mCameraState is 3.
        if (mPausing || mCameraDevice == null || !mFirstTimeInitialized
                || mCameraState == 3) {
            return false;
        }

        Log.i("Camera", "MotionEvent is " + event.toString());

        // A touch that closes a panel is consumed here, so it does not also trigger focus.
        if (collapseCameraControls(event)) {
            return true;
        }

        // In these modes the touch is consumed without focusing.
        if (isFrontCamera() || isCounterDowning || mIsBursting
                || PanoramaBar.isOnPanoramaCapture() || mCurrentState == 6) {
            return true;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        if (Util.isTouchFocusAreaValid(event)) {
            // Tapping a detected face focuses on that face, and only on ACTION_UP.
            if (mHWExtCameraHandler.isPointOnFace(mFaceView, x, y)
                    && event.getAction() == MotionEvent.ACTION_UP) {
                mHandler.sendEmptyMessage(7);
                mFocusManager.setFocusStateCAFFace();
                mHWExtCameraHandler.doFaceFocus();
                return true;
            }
            mHWExtCameraHandler.clearFocusState();

            if (Util.isBuildVersionAboveICS()) {
                // Returning false lets the touch fall through when the device cannot take focus
                // areas.
                if (!mFocusAreaSupported) {
                    return false;
                }
                // When mCameraState is 0, the event is consumed without focusing.
                if (mCameraState != 0) {
                    return mFocusManager.onTouch(event);
                }
            } else {
                return mFocusManager.handleFocus(x, y, event.getAction(), true);
            }
        }

        return true;
    }

    private boolean collapseCameraControls(MotionEvent ev) {
        // During a burst every event is swallowed, so no control can change mid-capture.
        if (mIsBursting) {
            return true;
        }
        boolean collapse = true;

        if (mCurrentState == 3) {

            if (MotionEvent.ACTION_UP == ev.getAction()) {
                mHandler.sendEmptyMessage(16);
            }

        } else if (mCurrentState == 4 || mCurrentState == 5) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                galleryExEnd();
            }
        } else {
            // Each ACTION_UP closes one layer: first the pop window, then the sub panel, then the
            // panel. The tap is consumed while any of them was open.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (mSuperPanel != null) {
                    if (mSuperPanel.isPopWindowShowing()) {
                        mSuperPanel.closePopWindowOnly();
                        return collapse;
                    } else if (mSuperPanel.isSuperMenuOpened()) {
                        mSuperPanel.closeSubPanelOnly();
                        return collapse;
                    } else if (mSuperPanel.isOpen()) {
                        mSuperPanel.setOpen(false, true);
                        return collapse;
                    }
                }
                collapse = false;
            } else {
                // For non-UP events, the whole gesture is reported as consumed while any panel is
                // open, so it does not reach focus handling.
                collapse = false;
                if (mSuperPanel != null) {
                    collapse = (mSuperPanel.isPopWindowShowing()
                            || mSuperPanel.isSuperMenuOpened() || mSuperPanel.isOpen());
                }
            }
        }
        return collapse;
    }

    private void stopCaptureIfNeed() {

        if (mShootingMode == 1) {
            if (PanoramaBar.isOnPanoramaCapture()) {
                // A capture still in progress is cancelled with true, and one that is already
                // processing with false.
                cancelPanorama(true);
            } else if (PanoramaBar.isOnPanoramazProcessing()) {
                cancelPanorama(false);
            }
        } else if (mShootingMode == 3) {
            if (mIsBursting) {
                mHandler.removeMessages(23);
                mSuperPanel.setFlyable(true);
            }
        } else if (mShootingMode == 2) {
            if (mIsBursting) {
                mHandler.removeMessages(23);
                mSuperPanel.setFlyable(true);
                mHandler.removeMessages(30);
            }
        } else if (mShootingMode == 5) {
            stopSmileCapture();
        }
        if (mCurrentState == 3) {

            // Removing the message before sending it leaves exactly one message 14 pending.
            mHandler.removeMessages(14);
            mHandler.sendEmptyMessage(14);
            mHandler.removeMessages(16);
        }

    }

    public void startFaceDetectionUI() {
        mFaceView = (FaceView) findViewById(R.id.face_view);

        mFaceView.clear();
        mFaceView.setVisibility(View.VISIBLE);
        mFaceView.setDisplayOrientation(mDisplayOrientation);
        android.hardware.Camera.CameraInfo[] info = CameraHolder.instance().getCameraInfo();
        mFaceView.setMirror(info[mCameraId].facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        mFaceView.resume();

        switchPreviewSize();
    }

    public void startFaceDetection(boolean isOpenSmile) {
        // getFaceDecetionValue must not return null. Smile detection is turned on only when it is
        // requested.
        if (!mParametersManager.getFaceDecetionValue().equals("off")) {
            mHandler.sendEmptyMessage(28);
            Util.startFaceDetection();
            Util.setBlinkDetection(true);
            if (isOpenSmile)
                Util.setSmileDetection(true);
        }
    }

    public void stopFaceDetectionUI() {
        if (mFaceView != null) {
            mHWExtCameraHandler.resetFaceCount();
            mFaceView.clear();
            mFaceView.setVisibility(View.GONE);
        }
    }

    public void stopFaceDetection() {
        Util.setBlinkDetection(false);
        Util.stopFaceDetection();
        mHandler.sendEmptyMessage(29);
    }

    public void doSetFaceOrientation(int orientation) {
        // The face orientation is passed on only when mCameraState is 1.
        if (mCameraState == 1) {
            Util.setFaceOrientation(orientation);
        }
    }

    public void startContiniousAutoFocus() {
        if (mFocusManager.isCAFSupported()) {
            // With the override cleared, the focus mode reverts to the configured one before it is
            // written to the device.
            mFocusManager.overrideFocusMode(null);
            mParameters.setFocusMode(mFocusManager.getFocusMode());
            Log.i("Camera", "focus Mode : " + mFocusManager.getFocusMode());
            mCameraDevice.setParameters(mParameters);

        } else {
            mAFController.resume();
        }
    }

    public void setFaceArea(List<android.hardware.Camera.Area> areas) {
        // The focus areas are stored even when no device is open and are applied with the next
        // setParameters.
        mParameters.setFocusAreas(areas);
        if (mCameraDevice != null)
            mCameraDevice.setParameters(mParameters);
    }

    private void enableCameraControl(boolean enable, boolean needAlpha) {
        enableShutterButton(enable, needAlpha);
        enableSwitcherThumbnail(enable);
        if (mSuperPanel != null) {
            mSuperPanel.setFlyable(enable);
        }
        if (null != mSwitchCameraImage) {
            mSwitchCameraImage.setEnabled(enable);
        }
        if (null != mFlashImageView) {
            mFlashImageView.enableFilter(enable);
            mFlashImageView.setEnableEx(enable);
        }

        if (null != mFocusManager) {
            mFocusManager.setTouchFocusEnable(enable);
        }
        initGridLines(enable);
    }

    private void enableShutterButton(boolean enable, boolean needAlpha) {
        // Nothing happens when the button is already in the requested state. Disabling without
        // needAlpha leaves the current color filter untouched.
        if (mShutterButton != null && mShutterButton.isEnabled() != enable) {
            mShutterButton.setEnabled(enable);
            if (enable) {
                mShutterButton.clearColorFilter();
            } else if (needAlpha) {
                int disable_Color = getResources().getColor(R.color.icon_disabled_color);
                mShutterButton.setColorFilter(disable_Color);
            }
        }
    }

    private void enableSwitcherThumbnail(boolean enable) {
        // This does not apply to image-capture intents, because they have no switcher or thumbnail
        // here.
        if (!mIsImageCaptureIntent && mSwitcher != null && mSwitcher.isEnabled() != enable) {
            mSwitcher.setEnabled(enable);
            mThumbnailView.setEnabled(enable);
            ((ImageView) findViewById(R.id.video_switch_icon)).setEnabled(enable);
            int disable_Color = getResources().getColor(R.color.icon_disabled_color);
            if (enable) {
                mSwitcher.clearColorFilter();
                ((ImageView) findViewById(R.id.video_switch_icon)).clearColorFilter();
            } else {
                mSwitcher.setColorFilter(disable_Color);
                ((ImageView) findViewById(R.id.video_switch_icon)).setColorFilter(disable_Color);
            }
        }
    }

    private void startBurst(int maxPicNumber) {
        Log.v("Camera", "startBurst() maxPicNumber=" + maxPicNumber);

        // The flag is set and controls are disabled before doSnap, so touches and the shutter are
        // blocked from the first shot.
        mIsBursting = true;
        mMaxBurstPicNumber = maxPicNumber;
        setControlbarAndPanel(View.GONE);
        enableSwitcherThumbnail(false);
        enableShutterButton(false, true);
        doSnap();
    }

    private void stopBurst() {
        Log.v("Camera", "stopBurst()");
        mIsBursting = false;
        mSuperPanel.setFlyable(true);
        Util.cancelTakePictureEx();
        // The state returns to 1 only after the extended capture has been cancelled.
        mCameraState = 1;
        System.gc();
        Message msg = Message.obtain();
        msg.what = 23;
        // Message 23 is put at the front of the queue so it runs before anything already queued
        // behind the burst.
        mHandler.sendMessageAtFrontOfQueue(msg);
    }

    // Total horizontal field of view of a panorama made of numPhotos overlapping shots
    private float calculateHorizontalFieldOfView(
            int numPhotos, android.hardware.Camera.Parameters parameters) {
        float HFOV;
        float overlap = 0.55f;
        float horViewAngel = 0f;
        if ((parameters.getHorizontalViewAngle() <= 0)
                || (parameters.getHorizontalViewAngle() >= 180)) {
            if (horViewAngel < 0f)
                horViewAngel = 50f;
        } else {
            // Only an angle strictly between 0 and 180 is read from the parameters.
            horViewAngel = parameters.getHorizontalViewAngle();
        }
        // Each photo after the first adds 55% of the view angle, because 45% of every shot
        // overlaps its neighbour. With a 60° angle and 4 photos: 0.55 * 60 * 3 + 60 = 159°.
        HFOV = overlap * horViewAngel * (numPhotos - 1) + horViewAngel;
        return HFOV;
    }

    private void updatePicSizePrefKey() {
        String picutureSize;
        // Widescreen pictures read their size from a separate preference key. The size may be null
        // when it has not been set.
        if (isOnWidescreen()) {
            picutureSize = mPreferences.getString("pref_camera_picture_widescreen_key", null);
        } else {
            picutureSize = mPreferences.getString("pref_camera_picturesize_key", null);
        }
        String picQuality = mPreferences.getString("pref_camera_jpegquality_key",
                getString(R.string.pref_camera_jpegquality_default));
        String colorEfect = mPreferences.getString("pref_camera_coloreffect_key",
                getString(R.string.pref_camera_coloreffect_default));
        mPictureRemainingKey = new PictureRemaining.Key(picutureSize, picQuality, colorEfect);
    }

    private void decordPictureForReview(byte[] jpegData) {
        android.hardware.Camera.Size size = mParameters.getPictureSize();
        // This is the number of picture pixels per preview-frame pixel, rounded up. For example,
        // 3264 / 720 = 4.53, which rounds up to 5.
        int ratio = (int) Math.ceil((double) (size.width) / mPreviewFrameLayout.getWidth());
        // An odd ratio is lowered by one, so 5 becomes 4. A ratio of 1 becomes 0, and
        // BitmapFactory treats any sample size of 1 or less as no subsampling.
        int sampleSize = (ratio % 2 == 0) ? ratio : ratio - 1;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        mBitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        // The EXIF orientation is offset by mReviewOrientation, which defaults to 270, so the
        // bitmap lines up with the review screen.
        mBitmap = Util.rotate(mBitmap, -mReviewOrientation + Exif.getOrientation(jpegData));
    }

}
