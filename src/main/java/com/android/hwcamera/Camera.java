package com.android.hwcamera;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import com.android.hwcamera.hwui.FaceView;
import com.android.hwcamera.hwui.FlashImageView;
import com.android.hwcamera.hwui.GPSDailog;
import com.android.hwcamera.hwui.GalleryEx;
import com.android.hwcamera.hwui.GridLines;
import com.android.hwcamera.hwui.PanoramaBar;
import com.android.hwcamera.hwui.Review;
import com.android.hwcamera.hwui.RotateDailog;
import com.android.hwcamera.hwui.RotateLayout;
import com.android.hwcamera.hwui.RotateLinearLayout;
import com.android.hwcamera.hwui.RotateToast;
import com.android.hwcamera.hwui.SuperPanel;
import java.util.HashMap;
import java.util.Map;

/**
 * Still-capture activity that is its own listener for surface, shutter, focus, zoom, location and
 * preview callbacks, so all of them act on this one object's state.
 */
public class Camera extends ActivityBase implements
        View.OnClickListener,
        ShutterButton.OnShutterButtonListener,
        SurfaceHolder.Callback,
        Switcher.OnSwitchListener,
        LocationManager.Listener,
        FocusManager.Listener,
        View.OnTouchListener,
        ShutterButton.OnShutterButtonLongPressListener,
        HWExtCameraHandler.Listener,
        AutoFocusListener.OnAutoFocusListener,
        FlashImageView.OnFlashModeChangeListener, android.hardware.Camera.PreviewCallback {

    private static final String TAG = "Camera";
    private static final String FLOW = "[Flow] ";
    public static final String PREFS = "CameraPrefs";

    public static final int ACTION_RESULT_CODE = 14;
    public static final int PANORAMA_RESULT_CODE = 13;

    public static final int ACTION_SAVED = 6;
    public static final int REWIND_RESULT_CODE = 15;
    public static final int REWIND_SAVED = 5;

    // Handler message codes
    private static final int CROP_MSG = 1;
    /**
     * Codes received by mHandler must be unique among themselves. REVIEW_HIDE_MSG,
     * CLEAR_FACE_INDICATOR, AUTO_FOCUS_CALLBACK, SWITCH_CAMERA_UI and SET_TIMER_PROMPT, declared
     * further down, draw from the same numbering.
     */
    private static final int FIRST_TIME_INIT = 2;
    private static final int CLEAR_SCREEN_DELAY = 4;
    private static final int CHECK_STORAGE = 5;
    private static final int MAKE_TOAST_HINT = 6;
    private static final int RESET_FOCUS_UI = 7;
    private static final int UPDATE_THUMBNAIL = 8;
    private static final int DISPLAY_FACE = 11;
    private static final int HIDE_FACE = 12;
    private static final int DECODE_NEW_PICTURE_COMPLETED = 13;
    private static final int ENABLE_SHUTTERBUTTON_MSG = 15;
    private static final int REVIEW_SWITCH_MSG = 16;
    private static final int REVIEW_DISPLAY_MSG = 18;
    private static final int SHOW_POST_CAPTURE = 19;
    private static final int PROGRESS_SHOW = 20;
    private static final int PROGRESS_HIDEN = 21;
    private static final int BEGIN_SAVE_ALL_IMAGES = 23;
    private static final int SAVE_ALL_IMAG_TO_FILE_COMPLETED = 24;
    private static final int START_FACE_DETECTION_UI = 28;
    private static final int STOP_FACE_DETECTION_UI = 29;
    private static final int START_REWIND_ACTIVITY = 30;
    private static final int PREVIEWFRAME_LAYOUT = 32;
    private static final int NOTIFY_PREVIEW_STOPED = 33;
    private static final int START_ACTION_ACTIVITY = 37;
    private static final int UPDATE_REWIND_THUMBNAIL = 38;
    private static final int SURFACE_VIEW_BACKGROUND_CHANGED = 39;
    private static final int UPDATE_ACTION_THUMBNAIL = 40;
    private static final int CHECK_STORAGE_SDMOUNTED = 44;
    private static final int CHECK_STORAGE_SDMOUNTED_DELAY = 1000;

    private static final int SWITCH_CAMERA_UI = 34;
    private static final int SET_TIMER_PROMPT = 36;

    /**
     * Holds the OR of the UPDATE_PARAM_* flags.
     */
    private int mUpdateSet;
    /**
     * Bit flags ORed into mUpdateSet. 1, 2, 4 and 8 each own one bit, so ZOOM|FOCUS is 10. A new
     * flag needs the next free power of two.
     */
    private static final int UPDATE_PARAM_INITIALIZE = 1;
    private static final int UPDATE_PARAM_ZOOM = 2;
    private static final int UPDATE_PARAM_PREFERENCE = 4;
    private static final int UPDATE_PARAM_FOCUS = 8;
    /**
     * -1 has every bit set, so it matches any flag, including ones added later.
     */
    private static final int UPDATE_PARAM_ALL = -1;
    private static final int UPDATE_DELAY_TAKEPICTURE_TIME=9;

    private static final int REVIEW_HIDE_MSG = 14;

    private static final int CLEAR_FACE_INDICATOR = 22;
    private static final int AUTO_FOCUS_CALLBACK = 27;

    private static final int POSTCAPTUREALERT = 6;
    private static final int EFFECT = 4;
    private static final int DISTORTION = 5;
    private static final int HDR_SECOND_PIC = 2;

    private static final int SCREEN_DELAY = 120000;
    private static final int RESET_FOCUS_AREA_DELAY = 500;
    private static final int THUMB_SAMPLE_RATE = 16;
    private static final int LARGEST_PREVIEW_SIZE = 65536;
    private static final int OPTIMAL_PAD_PREVIEW_SIZE = 1000;
    private static final int OPTIMAL_PHONE_PREVIEW_SIZE = 700;
    private static final float DEFAULT_CAMERA_BRIGHTNESS = 0.7F;
    private static final float FINE_PIC_SIZE_RATE = 0.47F;
    private static final float NORMAL_PIC_SIZE_RATE = 0.38F;

    private static final boolean SWITCH_CAMERA_FLAG = true;
    private static final boolean SWITCH_VIDEO_FLAG = false;

    private static final String EXTRA_QUICK_CAPTURE = "android.intent.extra.quickCapture";

    private static final String sTempCropFilename = "crop-temp";

    private static final String ACTION_URI_STRING = "content://com.prirevik.prototype.strobe.StrobeViewerActivity/data";
    public static final String LOAD_EXTRA = "load";

    public static boolean mMediaServerDied = false;
    private boolean mPausing;
    private boolean mFirstTimeInitialized;

    private HWExtCameraHandler mHWExtCameraHandler = null;

    private static final int ZOOM_STOPPED = 0;
    private static final int ZOOM_START = 1;
    private static final int ZOOM_IN = 1;
    private static final int ZOOM_OUT = 2;

    private ContentProviderClient mMediaProviderClient;

    private boolean mIsActivityExit = false;
    private boolean mFlashSupported = true;

    /**
     * Stays ORIENTATION_UNKNOWN until the first orientation event arrives.
     */
    private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private int mOrientationCompensation = 0;
    private ComboPreferences mPreferences;
    private PreferenceGroup mPreferenceGroup;
    private SharedPreferences mEulaPreference;

    private static final String KEY_PICTURE_FORMAT = "picture-format";

    public long mPictureDisplayedToJpegCallbackTime;

    private long mJpegPictureCallbackTime;
    public long mJpegCallbackFinishTime;
    public long mAutoFocusTime;
    public long mShutterLag;
    public long mShutterToPictureDisplayedTime;

    private long mCaptureStartTime;
    private long mShutterCallbackTime;
    private long mPostViewPictureCallbackTime;
    private long mRawPictureCallbackTime;
    private long mShutterupTime;

    private int mZoomValue; // The current zoom value.
    private int mTargetZoomValue;
    float[] mZoomRatios;
    private android.hardware.Camera.Parameters mParameters;

    private RotateImageView mSwitchCameraImage;
    private Switcher mSwitcher;
    private ShutterButton mShutterButton;

	private int mPicturesRemaining;

    private long mFocusStartTime;

    private static final String SYSTEM_PROPERTY_SUPPORT_LED = "ro.camera.support.led";

    private Thumbnail mThumbnail;

    private RotateImageView mThumbnailView;

    private CameraAutoFocusController mAFController = null;

    private static final int SMILE_AUTO_CAPTURE_THRESHOLD = 50;
    private static final int SMILE_LEVEL1_THRESHOLD = 20;
    private static final int SMILE_LEVEL2_THRESHOLD = 40;
    private static final int SMILE_CAPTURE_TIMES_THRESHOLD = 2;
    private static final long SMILE_CAP_INTERVAL = 2000;

    private long mLastSmileCapTime = 0;
    private boolean mDidRegister = false;

    private SuperPanel mSuperPanel;
    private SuperPanelListener mSuperPanelListener;
    private GalleryEx mGalleryExView;
    private boolean mIsGalleryExViewAdd = false;
    private RotateLayout mFocusIndicator;
    private FaceView mFaceView;
    private FlashImageView mFlashImageView;

    private LocationManager mLocationManager = null;
    private boolean mRecordLocation;

    private ToneGenerator mFocusToneGenerator;
    private ParametersManager mParametersManager = null;

    // initial values before set parameters
    private android.hardware.Camera.Parameters mInitialParams;

    private class PanoramaBarListener implements PanoramaBar.Listeners {
        @Override
        public void onPanroamaStop(boolean bshut) {
            Camera.this.stopPanorama(bshut);
        }
    }

    /**
     * Records when the shutter fired and the lag since the capture started.
     */
    private final class ShutterCallback
    implements android.hardware.Camera.ShutterCallback {
        @Override
        public void onShutter() {
            mShutterCallbackTime = System.currentTimeMillis();
            // Lag from capture start to the shutter callback. Both are wall-clock times, so a
            // clock change in between skews the result, and an mCaptureStartTime of 0 yields the
            // full epoch time.
            mShutterLag = mShutterCallbackTime - mCaptureStartTime;
            Log.i(TAG, FLOW + "onShutter mShutterLag = " + mShutterLag + "ms");
            // The focus UI is reset through mHandler rather than from inside the driver callback.
            mHandler.sendEmptyMessage(RESET_FOCUS_UI);

             if (mShootingMode == 4) {
        	// show progress
        	Camera.this.showProgress();
            }

        }
    }

    /**
     * Only logs timing; the post-view data is not used.
     */
    private final class PostViewPictureCallback implements
            android.hardware.Camera.PictureCallback {

        @Override
        public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
            mPostViewPictureCallbackTime = System.currentTimeMillis();
            Log.v(TAG, "mShutterToPostViewCallbackTime = "
                    + (mPostViewPictureCallbackTime - mShutterCallbackTime)
                    + "ms");
        }
    }

    /**
     * Only logs timing; the raw data is not used.
     */
    private final class RawPictureCallback implements
            android.hardware.Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] rawData, android.hardware.Camera camera) {
            mRawPictureCallbackTime = System.currentTimeMillis();
            Log.v(TAG, "mShutterToRawCallbackTime = "
                    + (mRawPictureCallbackTime - mShutterCallbackTime) + "ms");
            // 0 means no shutter-up time was recorded, so the latency line is skipped.
            if (mShutterupTime != 0) {
                Log.i(TAG,
                        "<PROFILE> Snapshot to Thumb Latency = "
                                + (mRawPictureCallbackTime - mShutterupTime) + " ms");
            }
        }
    }

    /**
     * Forwards the autofocus result to the handler as AUTO_FOCUS_CALLBACK.
     */
    private final class AutoFocusCallback implements
            android.hardware.Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean focused, android.hardware.Camera camera) {
            // Results that arrive after pause are dropped, so nothing is posted to the handler
            // while paused.
            if (mPausing)
                return;

            // Measured from mFocusStartTime, which has to be set when the focus request is made.
            mAutoFocusTime = System.currentTimeMillis() - mFocusStartTime;
            Log.i(TAG, FLOW + "AutoFocusCallback, AutoFocusTime="
                    + mAutoFocusTime);

            Message msg = Message.obtain();
            msg.what = AUTO_FOCUS_CALLBACK;
            // focused is boxed to a Boolean; the AUTO_FOCUS_CALLBACK handler has to unbox it.
            msg.obj = focused;
            mHandler.sendMessage(msg);
        }
    }

    private final class ZoomListener implements android.hardware.Camera.OnZoomChangeListener {
        @Override
        public void onZoomChange(int value, boolean stopped, android.hardware.Camera camera) {
            Log.v(TAG, "ZoomListener onZoomChange: value=" + value + ". stopped=" + stopped);
		    // Every step, including intermediate ones, is copied into mZoomValue and mParameters,
		    // so later parameter writes don't snap the zoom back to an older value.
		    mZoomValue = value;
		    mParameters.setZoom(value);
		    // Stop reports that arrive while the state is already ZOOM_STOPPED change nothing
		    // beyond the two assignments above.
		    if (stopped && mZoomState != ZOOM_STOPPED) {
                // The driver reports a stop at the value it reached. If the target moved in the
                // meantime, a new smooth zoom starts toward it, so the state returns to
                // ZOOM_STOPPED only once the reached value equals mTargetZoomValue.
                if (value != mTargetZoomValue) {
                    mCameraDevice.startSmoothZoom(mTargetZoomValue);
                    mZoomState = ZOOM_START;
                } else {
                    mZoomState = ZOOM_STOPPED;
                }

            }
        }
    }

    private final class ErrorCallback implements android.hardware.Camera.ErrorCallback {
        @Override
        public void onError(int error, android.hardware.Camera camera) {
            // Only the unknown and server-died errors are acted on; any other code is ignored.
            switch (error) {
                case android.hardware.Camera.CAMERA_ERROR_UNKNOWN:
                    Log.d(TAG, "Camera Driver Error");
                    showCameraStoppedAndFinish();
                    break;
                case android.hardware.Camera.CAMERA_ERROR_SERVER_DIED:
                    // Set before finishing. Being static, it outlives this activity instance and
                    // stays true until something clears it.
                    mMediaServerDied = true;
                    showCameraStoppedAndFinish();
                    Log.v(TAG, "media server died");
                    break;
            }
        }
    }

	private String mCropValue;
    /**
     * Read once when the class loads. The property defaults to false when absent, and a later
     * change is not seen until the process restarts.
     */
    public static final boolean HAS_HDR_FEATURE = SystemProperties.getBoolean("ro.config.hw_camera_hdr", false);

    private ContentResolver mContentResolver;

    private boolean mQuickCapture;

    private boolean mIsImageCaptureIntent;
    private Uri mSaveUri;

    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder = null;
    private PreviewFrameLayout mPreviewFrameLayout;
    private int mDisplayRotation;
    private int mDisplayOrientation;

    private int mZoomState = ZOOM_STOPPED;

    private int mNumberOfCameras;
    private int mCameraId;
	private Handler mOpenCameraHandler;
    /**
     * Starts with the preview stopped until it is first started.
     */
    private int mCameraState = PREVIEW_STOPPED;
    private static final int PREVIEW_STOPPED = 0;
    private static final int IDLE = 1;
    private static final int FOCUSING = 2;
    private static final int SNAPSHOT_IN_PROGRESS = 3;
    private static final int REVIEW_IN_PROGRESS = 3;
    private int mCurrentState = IDLE;
	private HwCamera mCameraDevice;

    private View mControlBar;
    private Animation mControlBarAnim;
    private View mGalleryExHorScroll;
    private String mGalleryExKEY;
    private LinearLayout mGalleryExLinearLayout;
    private RotateLinearLayout mGalleryExRoot;
    private Animation mGalleryExitAnim;
    private PanoramaBar mPanoramaBar;
    private PanoramaBarListener mPanoramaBarListener;

    private RotateDailog mDailogBoxView;
    public boolean mOpenCameraFail = false;
    private boolean mCameraDisabled = false;

    private NotificationManager mNM;
	private RotateToast mRotateToast;

    private MyOrientationEventListener mOrientationListener;
    private SoundPlayer mTimerPlayer;
    private String mSceneMode;

    private int mShootingMode = 0;
    private int mPicNum = 0;
    private ImageSaver mImageSaver;
    private ImageCapture mImageCapture = null;

    /**
     * These are created once per activity and reused for every capture, focus and zoom request.
     */
    private final ShutterCallback mShutterCallback = new ShutterCallback();
    private final PostViewPictureCallback mPostViewPictureCallback = new PostViewPictureCallback();
    private final RawPictureCallback mRawPictureCallback = new RawPictureCallback();
    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    private final ZoomListener mZoomListener = new ZoomListener();
    private final ErrorCallback mErrorCallback = new ErrorCallback();

    private boolean mHdrSaveOrgPic = false;
    private final Handler mHandler = new MainHandler();

    private DecodeThumbnailThread mBurstThread=null;
    private Animation mThumnailAnimation = null;

	private Bitmap mBitmap;
    private byte[] mJpegImageData;

    private boolean mIsSupporetedWideScreen=false;
   	private int mControlBarHeight=0;

	private int mDelayTimeRemaining=0;
    private boolean isCounterDowning = false;
    private boolean mIsInvokeBarFirstInflate = true;
    private int mTimerValue = 0;
    private boolean mCancelTimer = false;
    private boolean mIsBursting = false;
    private int mMaxBurstPicNumber = Config.BURST_MAX_NUMBER;

    /**
     * Replays a shutter click, so a snap started from here passes through the same checks as a
     * tap.
     */
    private Runnable mDoSnapRunnable = new Runnable() {
        @Override
        public void run() {
            onShutterButtonClick(mShutterButton);
        }
    };

    private GPSDailog mGPSDailog = null;
    private boolean mGpsSignalState = false;
    private boolean mLocationState = false;
    private ProgressDialog mProgressDialog = null;
    private boolean mShowProcess = true;
    private int mReviewTime = 0;
    private Review mReview = null;
    private int mReviewOrientation = 270;
    private boolean mIsSmileCaptureState = false;
    private boolean mHdrDone = false;
    private int mSmileRepeateCount = 0;
    private AutoFocusListener mAutoFocusListener = null;
    private String mContrast_key = null;
    private String mBrightness_key = null;
    private String mSaturation_key = null;
    private String mISO_key = null;
    private boolean mFirstEnter = true;
    private PictureRemaining.Key mPictureRemainingKey = null;
    private PictureRemaining mPictureRemaining = null;

   	 private boolean mIsInternalStorageExist = true;
    private boolean mRestartPreviewNeed = false;
    private boolean mPreviewOnPara = false;
    private Map<String, String> mSenceToFocusMode = new HashMap<>();

   	private boolean mAwbLockSupported;
    private boolean mAeLockSupported;
    private boolean mFocusAreaSupported;
    private boolean mMeteringAreaSupported;
    private FocusManager mFocusManager = null;

	private boolean isSavePic = false;

    private boolean mSnapshotOnIdle = false;

    /**
     * Follows card removal and insertion, so the save target and the remaining-picture count track
     * the card.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_EJECT)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                // Eject and unmount only matter when pictures go to the card. Any running capture
                // is stopped and the count is zeroed before storage is switched, so no shot is
                // counted against a card that is gone.
                if (Storage.isSaveToSDCard()) {
                    stopCaptureIfNeed();
                    mPicturesRemaining = 0;
                    // Falls back to internal storage only when it exists; otherwise the count
                    // stays 0.
                    if (mIsInternalStorageExist) {
                        Storage.switchToInternalSdCard();
                    }
                    updateSDCardStorageHint(-1L);
                    // An image-capture intent shows no thumbnail button, so it is not refreshed.
                    if (!mIsImageCaptureIntent) {
                        updateThumbnailButton();
                    }
                }
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                // Without internal storage there is nowhere else to save, so the count is taken
                // straight from the card. This happens only when the card has more than 20 MB free
                // (20 × 1024 × 1024 = 20971520 bytes); below that, the old count stays.
                if (!mIsInternalStorageExist) {
                    long sdAvailableSpace = Storage.getSDCardAvailableSpace();
                    // more than 20 MB free
                    if (sdAvailableSpace > 20971520L) {
                        mPicturesRemaining = checkRemaining(sdAvailableSpace);
                        updatePicturesRemaining();
                    }
                } else {
                    // With internal storage present, the storage check is left to the handler
                    // message instead of being done inside onReceive.
                    mHandler.sendEmptyMessage(CHECK_STORAGE_SDMOUNTED);
                }
            }
        }
    };

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == mControlBarAnim) {
                // The control bar is hidden only if the state is 4 or 5 when its animation ends;
                // in other states it keeps its visibility.
                if (mCurrentState == 4 || mCurrentState == 5) {
                    mControlBar.setVisibility(View.GONE);
                }
            } else if (animation == mGalleryExitAnim) {
                galleryExClose();
            } else if (animation == mThumnailAnimation) {
                mThumbnailView.setPressed(false);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationStart(Animation animation) {}
    };

    /**
     * Zero-length arrays serve only as monitors for synchronized blocks; any object would do. The
     * package-private ones can also be locked by other classes in this package.
     */
    Object[] openCameraLock = new Object[0];
    private Object[] prepareQuitCameraLock = new Object[0];
    private boolean mIsAutoFocus = false;
    Object[] mCloseCameraLock = new Object[0];
    Object[] mStartPreviewLock = new Object[0];
    Object[] mStopPreviewLock = new Object[0];

    private void hideGrid() {
        // The grid is touched only when the preference is "on". When it is unset or "off", the
        // view is left as it is, which keeps hideGrid and showGrid symmetric.
        if (mPreferences.getString("pref_camera_grid_key", "off").equals("on")) {
            ((GridLines) findViewById(R.id.gridLines)).setVisibility(View.GONE);
        }
    }

    private void showGrid() {
        // Same rule as hideGrid: with the preference unset or "off", visibility is not changed.
        if (mPreferences.getString("pref_camera_grid_key", "off").equals("on")) {
            ((GridLines) findViewById(R.id.gridLines)).setVisibility(View.VISIBLE);
        }
    }

/**
 * Hands the thumbnail to mHandler as UPDATE_THUMBNAIL, so the thumbnail view is updated by the
 * handler and not on the caller's thread.
 */
private void requestUpdateThumbnail(Thumbnail thumbnail) {
        Message msg = Message.obtain();
        msg.what = UPDATE_THUMBNAIL;
        msg.obj = thumbnail;
        mHandler.sendMessage(msg);
}

}
