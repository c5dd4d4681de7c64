package com.android.hwcamera;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.android.hwcamera.hwui.FaceInfo;
import com.android.hwcamera.hwui.FaceView;
import com.android.hwcamera.hwui.FlashImageView;
import com.android.hwcamera.hwui.PanoramaBar;
import com.android.hwcamera.hwui.SuperPanel;

public class Camera extends ActivityBase implements View.OnClickListener,
        ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback,
        Switcher.OnSwitchListener, LocationManager.Listener,
        FocusManager.Listener, View.OnTouchListener,
        ShutterButton.OnShutterButtonLongPressListener, HWExtCameraHandler.Listener,
        AutoFocusListener.OnAutoFocusListener,FlashImageView.OnFlashModeChangeListener,
        android.hardware.Camera.PreviewCallback{

    private int mShootingMode = 0;
    private int mCameraState = 0;

    private long mRawPictureCallbackTime;
    private long mShutterCallbackTime;
    private long mPostViewPictureCallbackTime;
    private long mJpegPictureCallbackTime;
    public long mJpegCallbackFinishTime;
    public long mShutterToPictureDisplayedTime;
    public long mPictureDisplayedToJpegCallbackTime;
    private long mCaptureStartTime;
    public long mShutterLag;
    private long mShutterupTime;

    private byte[] mJpegImageData;
    private int mPicNum = 0;
    private ImageSaver mImageSaver;

    private FaceView mFaceView;

    private Parameters mParameters;

    private HWExtCameraHandler mHWExtCameraHandler = null;
    private boolean isSavePic = false;

    private Thumbnail mThumbnail;

    private boolean mPausing; // onPause跟onResume配对，当mPausing =
                              // false，表明更接近onResume状态；mPausing =
                              // true，表明更接近onPause状态。
    private boolean mIsActivityExit = false;

    private HwCamera mCameraDevice;
    private int mCameraId;

    private Handler mOpenCameraHandler;
    private boolean mIsImageCaptureIntent;
    private NotificationManager mNM;

    private SuperPanel mSuperPanel;
    private int mOrientationCompensation = 0;
    private PreviewFrameLayout mPreviewFrameLayout;
    private SurfaceView mSurfaceView;

    private FocusManager mFocusManager = null;
    private CameraAutoFocusController mAFController = null;
    private final Handler mHandler = new MainHandler();

    private int mMaxBurstPicNumber = Config.BURST_MAX_NUMBER;
    private DecodeThumbnailThread mBurstThread = null;
    private boolean mLocationState = false;
    private boolean mQuickCapture;
    private ProgressDialog mProgressDialog = null;
    private int mReviewTime = 0;
    private boolean mIsSmileCaptureState = false;
    private boolean mHdrDone = false;

    /**
     * Created in a field initializer with no Looper argument, so messages run on the thread that
     * constructed the activity.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 8:
                if (mImageSaver != null) {
                    mImageSaver.updateThumbnail((Thumbnail) msg.obj);
                }
                break;
            case 2:
                initializeFirstTime();
                break;
            case 5:
                // mIsActivityExit chooses which storage check runs, and it is cleared after one
                // use.
                if (!mIsActivityExit) {
                    checkStorage();
                } else {
                    checkCurrentStorage();
                }
                mIsActivityExit = false;
                break;
            case 15:
                enableShutterButton(true, false);
                break;

            case 18:
                displayReview();
                break;
            case 14:
                hideReview(msg);
                break;
            case 27:
                // msg.obj must be a non-null Boolean; unboxing null would throw.
                boolean bFocused = (Boolean) msg.obj;
                mFocusManager.onAutoFocus(bFocused);
                // With continuous AF, G-sensor detection restarts; otherwise AF is marked
                // finished.
                if (mFocusManager.isCAFSupported()) {
                    mAFController.startGSensorDetection();
                } else {
                    mAFController.setAfFinishState();
                }
                break;
            case 6:
                makeRotateToastifNeeded((String) msg.obj, msg.arg1, mOrientationCompensation);
                break;
            case 7:
                mFocusManager.resetTouchFocus();
                mFocusManager.clearFocusUI();
                break;
            case 24:
                checkCurrentStorage();
                // Modes 1, 7 and 2 leave at this point, so the shutter, thumbnail and control bar
                // are not re-enabled here.
                if (mShootingMode == 1) {
                    if (!mPausing) {
                        startPanoramaViewer();
                    }
                    break;
                } else if (mShootingMode == 7) {
                    mHandler.sendEmptyMessageDelayed(37, 500);
                    break;
                } else if (mShootingMode == 2) {
                    mHandler.sendEmptyMessageDelayed(30, 500);
                    break;
                } else if (mShootingMode == 3
                        && mProgressDialog != null) {
                    mProgressDialog.cancel();
                    mProgressDialog = null;
                }
                enableSwitcherThumbnail(true);
                enableShutterButton(true, true);
                // The control bar returns only when there is no review time and smile capture is
                // not active.
                if ((mReviewTime == 0) & !mIsSmileCaptureState) {
                    setControlbarAndPanel(View.VISIBLE);
                }
                break;
            case 4:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case 28:
                startFaceDetectionUI();
                break;
            case 29:
                stopFaceDetectionUI();
                break;
            case 22:
                findViewById(R.id.face_view).setVisibility(View.GONE);
                displayBlinkIcon(false);
                clearFaceRectangles();
                break;
            case 11:
                mFaceView.setFaces((FaceInfo[])msg.obj);
                mFaceView.invalidate();
                displayBlinkIcon(mHWExtCameraHandler.getBlinkState());
                break;
            case 12:
                clearFaceRectangles();
                displayBlinkIcon(false);
                break;

            case 9:
                updateDelayTakePictureTime();
                break;
            case 19:
                hideGrid();
                showPostCaptureAlert();
                break;
            case 20:
                // Modes 4 and 9 use the default dialog theme; all other modes use
                // R.style.progress_dialog.
                if (4 == mShootingMode || 9 == mShootingMode) {
                    mProgressDialog = new ProgressDialog(Camera.this);
                } else {
                    mProgressDialog = new ProgressDialog(Camera.this,R.style.progress_dialog);
                }
                // Consuming every key, including Back, together with setCancelable(false), means
                // the user cannot dismiss this dialog. Only message 21, or message 24 in mode 3,
                // cancels it.
                mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        return true;
                    }
                });
                mProgressDialog.setCancelable(false);
                mProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                mProgressDialog.show();
                // Called after show() so that the custom layout replaces the one ProgressDialog
                // builds when first shown.
                mProgressDialog.setContentView(R.layout.progress_dialog);
                break;
            case 21:
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                    mProgressDialog = null;
                }
                break;
            case 23:
                // Keeps the user from leaving while burst pictures are still being saved
                if (mShootingMode == 3 && mPicNum > 0 && !mPausing) {
                    mProgressDialog = new ProgressDialog(Camera.this);
                    mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                            return true;
                        }
                    });
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    mProgressDialog.show();
                    mProgressDialog.setContentView(R.layout.progress_dialog);
                }
                break;
            case 30:
                switchToOtherMode(2);
                break;
            case 16:
                switchReview();
                break;
            case 13:
                // Both the burst thread and a decoded bitmap are required before the UI is
                // updated.
                if (mBurstThread != null && msg.obj != null) {
                    mBurstThread.updateBGAndThumbnailUI((Bitmap) msg.obj);
                } else {
                    Log.e("Camera", "Decode completed but bitmap is null");
                }
                break;
            case 32:
                Size size = (Size)msg.obj;
                // The ratio is height over width; for example, 1280x720 gives 0.5625.
                mPreviewFrameLayout.setAspectRatio((double) size.height / size.width);
                break;
            case 38:
            case 40:
                mThumbnail = null;
                updateThumbnailButton();
                break;
            case 33:
                mFocusManager.onPreviewStopped();
                break;
            case 34:
                switchCameraUI();
                break;
            case 39:
                // A null colour falls back to 0, which is fully transparent.
                if (msg.obj == null) {
                    mSurfaceView.setBackgroundColor(0);
                } else {
                    mSurfaceView.setBackgroundColor((Integer) msg.obj);
                }
                break;
            case 36:
                setTimerpromptIcon();
                break;
            case 37:
                switchToOtherMode(4);
                break;
            case 44:
                // Drops any queued 44 so that only one poll is pending. It then re-polls every
                // 1000 ms until mCameraState is 1 and no save is in progress.
                if (mHandler.hasMessages(44)) {
                    mHandler.removeMessages(44);
                }
                if ((mCameraState != 1) || (isSavePic)) {
                    mHandler.sendEmptyMessageDelayed(44, 1000);
                } else {
                    checkStorage();
                    updateThumbnailButton();
                }
                break;

            default:
                break;
            }
        }
    }

    private final class JpegPictureCallback implements PictureCallback {
        Location mLocation;

        public JpegPictureCallback(Location loc) {
            // The location is attached only when mLocationState is on; otherwise pictures are
            // saved with a null location.
            if (mLocationState)
                mLocation = loc;
            else
                mLocation = null;
        }

        @Override
        public void onPictureTaken(final byte[] jpegData, final android.hardware.Camera camera) {
            // Callbacks that arrive while pausing are dropped, so nothing is counted, saved or
            // restarted.
            if (mPausing) {
                return;
            }
            if (SystemProperties.get("ro.camera.support.led", "0").equals("1")) {
                LedLightManager.ledoff(mNM);
            }

            // In panorama mode (1), JPEGs are handled only while panorama processing is running;
            // in all other modes they are always handled.
            if (PanoramaBar.isOnPanoramazProcessing()
                    || mShootingMode != 1) {
                mJpegPictureCallbackTime = System.currentTimeMillis();
                // A zero postview time means that callback did not fire, so the raw callback time
                // stands in as the display moment for both intervals.
                if (mPostViewPictureCallbackTime != 0) {
                    mShutterToPictureDisplayedTime = mPostViewPictureCallbackTime
                            - mShutterCallbackTime;
                    mPictureDisplayedToJpegCallbackTime = mJpegPictureCallbackTime
                            - mPostViewPictureCallbackTime;
                } else {
                    mShutterToPictureDisplayedTime = mRawPictureCallbackTime - mShutterCallbackTime;
                    mPictureDisplayedToJpegCallbackTime = mJpegPictureCallbackTime
                            - mRawPictureCallbackTime;
                }
                Log.v("Camera", "mPictureDisplayedToJpegCallbackTime = "
                        + mPictureDisplayedToJpegCallbackTime + "ms");
                if (mShutterupTime != 0) {
                    Log.i("Camera", "[Flow] onPictureTaken Snapshot to Snapshot dt = "
                            + (mJpegPictureCallbackTime - mShutterupTime) + " ms");
                }

                mPicNum++;
                // Modes 3, 1, 2, 7 and 4 do not restart preview per picture; every other mode
                // restarts it here.
                if ((mShootingMode != 3) && (mShootingMode != 1)
                        && (mShootingMode != 2) && (mShootingMode != 7)
                        && (mShootingMode != 4)) {
                    if (!mIsImageCaptureIntent) {
                        // Restart preview about 300 ms after the image appeared. For example, a
                        // 120 ms gap gives a 180 ms wait, and a 350 ms gap gives -50.
                        long delayTime = 300 - mPictureDisplayedToJpegCallbackTime;
                        Log.i("Camera", "want startPreview, delay time=" + delayTime);
                        // Camera 0 always restarts preview at once. Camera 1 waits only when the
                        // delay is non-negative. Any other id always goes through message 3, and
                        // Handler treats a negative delay as zero.
                        if (mCameraId != 0 && (mCameraId != 1 || delayTime >= 0)) {
                            mOpenCameraHandler.sendEmptyMessageDelayed(3,
                                    delayTime);
                        } else {
                            restartPreview();
                        }
                    }
                }
                if (isBasedBurstShootMode(mShootingMode)) {
                    // mPicNum counts every processed JPEG. Reaching mMaxBurstPicNumber ends the
                    // burst. Mode 3 restarts preview here because the per-picture restart above
                    // skips it.
                    if (mPicNum >= mMaxBurstPicNumber) {
                        stopBurst();
                        if (mShootingMode == 2) {
                            mSuperPanel.setFlyable(true);
                            Log.v("Camera", "start Rewind activity");
                        } else if (mShootingMode == 7) {
                            mSuperPanel.setFlyable(true);
                            Log.v("Camera", "start _ACTION activity");
                        } else if (mShootingMode == 3) {
                            restartPreview();
                        }

                    } else {
                        // The LED was switched off on entry, so it is turned back on for the next
                        // burst frame.
                        if (SystemProperties.get("ro.camera.support.led", "0").equals("1")) {
                            LedLightManager.ledOn(mNM);
                        }
                    }
                }

                if (mShootingMode == 9) {
                    mHandler.sendEmptyMessage(21);
                }
                if (!mIsImageCaptureIntent) {
                    // HDR frames go to hdrProcessing. Only the other modes refill a null
                    // mParameters from the device before the picture size is read.
                    if (mShootingMode == 4) {
                        hdrProcessing(jpegData, mLocation);
                    }
                    else if (mParameters == null) {
                        Log.e("Camera", "on PictureTaken, mParameters is null !!");
                        mParameters = mCameraDevice.getParameters();

                    }
                    Size s = mParameters.getPictureSize();
                    if (mImageSaver != null)
                    {
                        Log.i("Camera", "[Flow] addImage() mPicNum = " + mPicNum + " jpegData=" + jpegData);
                        mImageSaver.addImage(jpegData, mLocation, s.width);
                        mBurstThread.addDecodeThumbnail(jpegData, s.width);
                    }

                } else {
                    // For a capture intent the JPEG is kept for the caller. Quick capture attaches
                    // it at once; otherwise message 19 shows the post-capture alert.
                    mJpegImageData = jpegData;
                    if (!mQuickCapture) {
                        mHandler.sendEmptyMessage(19);
                    } else {
                        doAttach();
                    }
                }

                if (mReviewTime > 0 && !mIsImageCaptureIntent) {
                    boolean jpegcallback = false;
                    // In HDR mode the review is shown only once mHdrDone is set; every other mode
                    // shows it on each JPEG. mHdrDone is cleared whenever a review is taken.
                    if (mShootingMode == 4) {
                        if (mHdrDone == true) {
                            jpegcallback = true;
                        }
                    }
                    if (mShootingMode != 4) {
                        jpegcallback = true;
                    }
                    if (jpegcallback == true) {
                        mHdrDone = false;
                        if (jpegData != null) {
                            decordPictureForReview(jpegData);
                            mHandler.sendEmptyMessage(18);
                        }
                    }
                }
                // A pending message 3 means preview restart is still queued. Only when nothing is
                // queued is the callback cost measured and the start time cleared to 0.
                if (!mOpenCameraHandler.hasMessages(3)) {
                    long jpegCallbackFinishTime = System
                            .currentTimeMillis();
                    mJpegCallbackFinishTime = jpegCallbackFinishTime
                            - mJpegPictureCallbackTime;
                    Log.v("Camera", "mJpegCallbackFinishTime = " + mJpegCallbackFinishTime + "ms");
                    mJpegPictureCallbackTime = 0;
                }
            }
        }
    }

    private final class RawPictureCallback implements PictureCallback {
        @Override
        public void onPictureTaken(byte[] rawData, android.hardware.Camera camera) {
            // This stamp replaces the postview time in the JPEG interval maths when no postview
            // callback arrives.
            mRawPictureCallbackTime = System.currentTimeMillis();
            Log.v("Camera", "mShutterToRawCallbackTime = "
                    + (mRawPictureCallbackTime - mShutterCallbackTime) + "ms");
            if (mShutterupTime != 0) {
                Log.i("Camera", "<PROFILE> Snapshot to Thumb Latency = "
                        + (mRawPictureCallbackTime - mShutterupTime) + " ms");
            }
        }

    }

    private final class PostViewPictureCallback implements PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
            mPostViewPictureCallbackTime = System.currentTimeMillis();
            Log.v("Camera", "mShutterToPostViewCallbackTime = "
                    + (mPostViewPictureCallbackTime - mShutterCallbackTime) + "ms");
        }

    }

    private final class ShutterCallback implements android.hardware.Camera.ShutterCallback {
        @Override
        public void onShutter() {
            mShutterCallbackTime = System.currentTimeMillis();
            // Shutter lag runs from mCaptureStartTime to this callback. ShutterCallback also
            // stamps the time the later intervals start from.
            mShutterLag = mShutterCallbackTime - mCaptureStartTime;
            Log.i("Camera", "[Flow] onShutter mShutterLag = " + mShutterLag + "ms");
            // Message 7 resets touch focus and clears the focus UI once the shutter has fired.
            mHandler.sendEmptyMessage(7);
            if (mShootingMode == 4) {
                showProgress();
            }
        }
    }

}
