/*
 * Runs a still-camera screen. Device work is sent as numbered requests to a separate open-camera
 * handler taken from the application object, while MainHandler applies UI changes on the main
 * looper. Lifecycle methods post requests and then block on the lock objects until device-side
 * methods such as startPreview, stopPreview and prepareQuitCamera notify them. A capture starts
 * from the shutter button, keys, the self timer or smile scores and goes through FocusManager.
 * capture() posts a request, and doCapture runs ImageCapture.capture, whose JpegPictureCallback
 * hands each JPEG to the ImageSaver and DecodeThumbnailThread workers; these report back through
 * MainHandler. mCameraState, mCurrentState, mShootingMode and mParameters are read and rewritten
 * by almost every path, and parameter changes are grouped as bit flags for setCameraParameters.
 */
package com.android.hwcamera;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.location.Location;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.hwcamera.hwui.FaceInfo;
import com.android.hwcamera.hwui.FaceView;
import com.android.hwcamera.hwui.FlashImageView;
import com.android.hwcamera.hwui.GPSDailog;
import com.android.hwcamera.hwui.GalleryEx;
import com.android.hwcamera.hwui.GridLines;
import com.android.hwcamera.hwui.MenuCommon;
import com.android.hwcamera.hwui.PanoramaBar;
import com.android.hwcamera.hwui.Review;
import com.android.hwcamera.hwui.RotateDailog;
import com.android.hwcamera.hwui.RotateLayout;
import com.android.hwcamera.hwui.RotateLinearLayout;
import com.android.hwcamera.hwui.RotateTextView;
import com.android.hwcamera.hwui.RotateToast;
import com.android.hwcamera.hwui.SuperPanel;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The activity registers itself as the listener for the shutter, surface, switcher, location,
 * focus, extension-handler, auto-focus, flash and preview-frame callbacks, so each interface
 * method below is reached from one of those sources and not called directly by this class.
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

    /**
     * onActivityResult switches on the literal request codes 13, 14 and 15 and result codes 5 and
     * 6, which equal these constants; startPanoramaViewer passes 13 as a literal.
     */
    public static final int ACTION_RESULT_CODE = 14;
    public static final int PANORAMA_RESULT_CODE = 13;

    public static final int ACTION_SAVED = 6;
    public static final int REWIND_RESULT_CODE = 15;
    public static final int REWIND_SAVED = 5;

    // Handler message codes
    private static final int CROP_MSG = 1;
    /**
     * Codes for mHandler only. The open-camera handler receives its own literal numbers, and the
     * two sets may share values because each handler dispatches its own queue.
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
    /**
     * Posted from the media-mounted broadcast and re-posted by its own case in MainHandler until
     * the camera is IDLE and no image is being written.
     */
    private static final int CHECK_STORAGE_SDMOUNTED = 44;
    /**
     * A delay in milliseconds, not a message code; it spaces the CHECK_STORAGE_SDMOUNTED polls one
     * second apart.
     */
    private static final int CHECK_STORAGE_SDMOUNTED_DELAY = 1000;

    private static final int SWITCH_CAMERA_UI = 34;
    private static final int SET_TIMER_PROMPT = 36;

    /**
     * Pending UPDATE_PARAM bits that setCameraParametersWhenIdle could not apply because the
     * camera was busy; they are ORed in and cleared once pushed or when there is no device.
     */
    private int mUpdateSet;
    /**
     * setCameraParameters tests these bits with the literals 1, 2, 4 and 8 and runs the matching
     * steps in that order: initialize, zoom, preference, focus.
     */
    private static final int UPDATE_PARAM_INITIALIZE = 1;
    private static final int UPDATE_PARAM_ZOOM = 2;
    private static final int UPDATE_PARAM_PREFERENCE = 4;
    private static final int UPDATE_PARAM_FOCUS = 8;
    /**
     * -1 has every bit set, so startPreview's setCameraParameters(-1) runs all four update steps
     * in one call.
     */
    private static final int UPDATE_PARAM_ALL = -1;
    /**
     * Despite its place among the parameter flags, this is a MainHandler message code that drives
     * the self-timer countdown tick.
     */
    private static final int UPDATE_DELAY_TAKEPICTURE_TIME=9;

    /**
     * Posted to hide the taken-picture display; hideReview treats a non-null msg.obj as a request
     * to refresh the thumbnail.
     */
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
    /**
     * getOptimalPreviewSize uses the same numbers as literals: a height bound of 700 on displays
     * whose short side is under 1000 pixels, else 1000, with 65536 as the bound for the fallback
     * passes.
     */
    private static final int LARGEST_PREVIEW_SIZE = 65536;
    private static final int OPTIMAL_PAD_PREVIEW_SIZE = 1000;
    private static final int OPTIMAL_PHONE_PREVIEW_SIZE = 700;
    /**
     * initializeScreenBrightness writes the same 0.7 as a literal, and only when the system
     * brightness mode is automatic.
     */
    private static final float DEFAULT_CAMERA_BRIGHTNESS = 0.7F;
    private static final float FINE_PIC_SIZE_RATE = 0.47F;
    private static final float NORMAL_PIC_SIZE_RATE = 0.38F;

    private static final boolean SWITCH_CAMERA_FLAG = true;
    private static final boolean SWITCH_VIDEO_FLAG = false;

    /**
     * Read once in onCreate; when true, a capture-intent JPEG is attached and returned at once by
     * doAttach instead of showing the OK, retake and cancel buttons.
     */
    private static final String EXTRA_QUICK_CAPTURE = "android.intent.extra.quickCapture";

    /**
     * doAttach and onActivityResult name the same private file with the literal "crop-temp": it is
     * written before the crop activity starts and deleted when its result returns.
     */
    private static final String sTempCropFilename = "crop-temp";

    private static final String ACTION_URI_STRING = "content://com.prirevik.prototype.strobe.StrobeViewerActivity/data";
    public static final String LOAD_EXTRA = "load";

    /**
     * Static, so it belongs to the class rather than one activity instance; ErrorCallback sets it
     * when the media server dies.
     */
    public static boolean mMediaServerDied = false;
    /**
     * True from onPause until doOnResume; camera callbacks and many UI paths return early while it
     * is set so nothing acts on a closing device.
     */
    private boolean mPausing;
    /**
     * Set at the end of initializeFirstTime; afterwards resume and surfaceChanged run
     * initializeSecondTime instead.
     */
    private boolean mFirstTimeInitialized;

    private HWExtCameraHandler mHWExtCameraHandler = null;

    /**
     * mZoomState uses these; ZOOM_START and ZOOM_IN share the value 1.
     */
    private static final int ZOOM_STOPPED = 0;
    private static final int ZOOM_START = 1;
    private static final int ZOOM_IN = 1;
    private static final int ZOOM_OUT = 2;

    /**
     * Acquired once by keepMediaProviderInstance and released in onStop, so the media provider
     * stays held while the activity is visible.
     */
    private ContentProviderClient mMediaProviderClient;

    /**
     * Set when a panorama, action or group viewer returns; the next CHECK_STORAGE then checks the
     * current storage instead of re-applying the preferred location, and clears the flag.
     */
    private boolean mIsActivityExit = false;
    private boolean mFlashSupported = true;

    /**
     * Last rounded device orientation in degrees; it stays ORIENTATION_UNKNOWN until the first
     * sensor event and is used for picture rotation and the taken-picture display.
     */
    private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Device orientation plus display rotation; widgets, toasts and dialogs are turned by this
     * value, and it is also sent to the open-camera handler when the camera is idle.
     */
    private int mOrientationCompensation = 0;
    private ComboPreferences mPreferences;
    private PreferenceGroup mPreferenceGroup;
    private SharedPreferences mEulaPreference;

    private static final String KEY_PICTURE_FORMAT = "picture-format";

    public long mPictureDisplayedToJpegCallbackTime;

    /**
     * These timestamps, in milliseconds, are written by the shutter, raw, postview and JPEG
     * callbacks and only feed the timing log lines and the public latency fields.
     */
    private long mJpegPictureCallbackTime;
    public long mJpegCallbackFinishTime;
    public long mAutoFocusTime;
    public long mShutterLag;
    public long mShutterToPictureDisplayedTime;

    private long mCaptureStartTime;
    private long mShutterCallbackTime;
    private long mPostViewPictureCallbackTime;
    private long mRawPictureCallbackTime;
    /**
     * Set on every shutter click; a value of 0 means no click has happened since onCreate, and the
     * latency logs are skipped then.
     */
    private long mShutterupTime;

    private int mZoomValue; // The current zoom value.
    /**
     * The zoom index ZoomListener keeps driving toward when the driver reports a stop short of it.
     */
    private int mTargetZoomValue;
    /**
     * Zoom ratios divided by 100, e.g. driver values 100, 150, 200 become 1.0, 1.5, 2.0; null when
     * zoom is unsupported, which makes canSetZoom false.
     */
    float[] mZoomRatios;
    /**
     * Working copy of the driver parameters; setCameraParameters re-reads it from the device
     * before each update, so edits not yet pushed are replaced.
     */
    private android.hardware.Camera.Parameters mParameters;

    private RotateImageView mSwitchCameraImage;
    private Switcher mSwitcher;
    private ShutterButton mShutterButton;

	/**
	 * Pictures that fit after a 20 MB reserve, per checkRemaining; compared against
	 * getRequestRemaining before any capture and shown by updatePicturesRemaining.
	 */
	private int mPicturesRemaining;

    private long mFocusStartTime;

    private static final String SYSTEM_PROPERTY_SUPPORT_LED = "ro.camera.support.led";

    private Thumbnail mThumbnail;

    private RotateImageView mThumbnailView;

    private CameraAutoFocusController mAFController = null;

    /**
     * smileCapture uses the same values as literals: 50 for a capture-level score, 40 and 20 for
     * the icon levels, 2 as the repeat count and 2000 ms between smile shots.
     */
    private static final int SMILE_AUTO_CAPTURE_THRESHOLD = 50;
    private static final int SMILE_LEVEL1_THRESHOLD = 20;
    private static final int SMILE_LEVEL2_THRESHOLD = 40;
    private static final int SMILE_CAPTURE_TIMES_THRESHOLD = 2;
    private static final long SMILE_CAP_INTERVAL = 2000;

    /**
     * Time of the last smile-triggered shot, so two smile captures are at least 2000 ms apart.
     */
    private long mLastSmileCapTime = 0;
    /**
     * Guards unregisterReceiver in onPause so the receiver is only unregistered after
     * installIntentFilter registered it.
     */
    private boolean mDidRegister = false;

    private SuperPanel mSuperPanel;
    private SuperPanelListener mSuperPanelListener;
    private GalleryEx mGalleryExView;
    /**
     * The gallery strip is inflated only on first use; later openings just make mGalleryExRoot
     * visible again.
     */
    private boolean mIsGalleryExViewAdd = false;
    private RotateLayout mFocusIndicator;
    private FaceView mFaceView;
    private FlashImageView mFlashImageView;

    private LocationManager mLocationManager = null;
    private boolean mRecordLocation;

    /**
     * Released and nulled in onPause when present.
     */
    private ToneGenerator mFocusToneGenerator;
    private ParametersManager mParametersManager = null;

    // initial values before set parameters
    private android.hardware.Camera.Parameters mInitialParams;

    /**
     * Forwards the panorama bar's stop request to stopPanorama with the same flag.
     */
    private class PanoramaBarListener implements PanoramaBar.Listeners {
        @Override
        public void onPanroamaStop(boolean bshut) {
            Camera.this.stopPanorama(bshut);
        }
    }

    /**
     * Measures shutter lag from mCaptureStartTime, which ImageCapture.capture sets just before
     * takePicture.
     */
    private final class ShutterCallback
    implements android.hardware.Camera.ShutterCallback {
        @Override
        public void onShutter() {
            mShutterCallbackTime = System.currentTimeMillis();
            mShutterLag = mShutterCallbackTime - mCaptureStartTime;
            Log.i(TAG, FLOW + "onShutter mShutterLag = " + mShutterLag + "ms");
            // The focus UI reset is posted rather than run here, so it happens on the main looper.
            mHandler.sendEmptyMessage(RESET_FOCUS_UI);

             // Mode 4 is the "hdr" shoot mode in updateShootMode; its processing delay is covered
             // by the progress dialog, which showProgress only posts while mShowProcess is true.
             if (mShootingMode == 4) {
        	// show progress
        	Camera.this.showProgress();
            }

        }
    }

    /**
     * Only timestamps the postview callback; JpegPictureCallback uses this time, when non-zero, to
     * split shutter-to-display and display-to-JPEG intervals.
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
     * Timestamps the raw callback; JpegPictureCallback uses it when no postview time was recorded.
     */
    private final class RawPictureCallback implements
            android.hardware.Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] rawData, android.hardware.Camera camera) {
            mRawPictureCallbackTime = System.currentTimeMillis();
            Log.v(TAG, "mShutterToRawCallbackTime = "
                    + (mRawPictureCallbackTime - mShutterCallbackTime) + "ms");
            if (mShutterupTime != 0) {
                Log.i(TAG,
                        "<PROFILE> Snapshot to Thumb Latency = "
                                + (mRawPictureCallbackTime - mShutterupTime) + " ms");
            }
        }
    }

    /**
     * Focus results are not handled here: the boolean is posted as AUTO_FOCUS_CALLBACK so
     * FocusManager and the auto-focus controller update on the main looper.
     */
    private final class AutoFocusCallback implements
            android.hardware.Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean focused, android.hardware.Camera camera) {
            // Results arriving after onPause are dropped so a closed device's focus cannot change
            // the UI.
            if (mPausing)
                return;

            // mFocusStartTime is set by doStartAutoFocus just before the driver call.
            mAutoFocusTime = System.currentTimeMillis() - mFocusStartTime;
            Log.i(TAG, FLOW + "AutoFocusCallback, AutoFocusTime="
                    + mAutoFocusTime);

            Message msg = Message.obtain();
            msg.what = AUTO_FOCUS_CALLBACK;
            msg.obj = focused;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Keeps mZoomValue and mParameters in step with the driver's smooth zoom.
     */
    private final class ZoomListener implements android.hardware.Camera.OnZoomChangeListener {
        @Override
        public void onZoomChange(int value, boolean stopped, android.hardware.Camera camera) {
            Log.v(TAG, "ZoomListener onZoomChange: value=" + value + ". stopped=" + stopped);
		    mZoomValue = value;
		    mParameters.setZoom(value);
		    // When the driver stops short of the target, e.g. target 10 and stop at 7, smooth zoom
		    // is restarted toward 10 and the state stays ZOOM_START; reaching the target sets
		    // ZOOM_STOPPED.
		    if (stopped && mZoomState != ZOOM_STOPPED) {
                if (value != mTargetZoomValue) {
                    mCameraDevice.startSmoothZoom(mTargetZoomValue);
                    mZoomState = ZOOM_START;
                } else {
                    mZoomState = ZOOM_STOPPED;
                }

            }
        }
    }

    /**
     * Both handled errors end the activity with the camera-stopped dialog; any other error code is
     * ignored.
     */
    private final class ErrorCallback implements android.hardware.Camera.ErrorCallback {
        @Override
        public void onError(int error, android.hardware.Camera camera) {
            switch (error) {
                case android.hardware.Camera.CAMERA_ERROR_UNKNOWN:
                    Log.d(TAG, "Camera Driver Error");
                    showCameraStoppedAndFinish();
                    break;
                case android.hardware.Camera.CAMERA_ERROR_SERVER_DIED:
                    mMediaServerDied = true;
                    showCameraStoppedAndFinish();
                    Log.v(TAG, "media server died");
                    break;
            }
        }
    }

	/**
	 * Value of the "crop" extra of a capture intent; null means the picture is returned without
	 * cropping, and "circle" also asks for a circular crop.
	 */
	private String mCropValue;
    /**
     * Read once from a system property when the class loads; false when the property is absent.
     */
    public static final boolean HAS_HDR_FEATURE = SystemProperties.getBoolean("ro.config.hw_camera_hdr", false);

    private ContentResolver mContentResolver;

    private boolean mQuickCapture;

    /**
     * True when the activity was started with ACTION_IMAGE_CAPTURE; many setups then use the
     * attach layout, which has no switcher, thumbnail or mode menus.
     */
    private boolean mIsImageCaptureIntent;
    /**
     * EXTRA_OUTPUT of a capture intent; when set, doAttach writes the JPEG or crop result there
     * instead of returning a bitmap.
     */
    private Uri mSaveUri;

    private SurfaceView mSurfaceView;
    /**
     * Set in surfaceChanged and cleared at the end of surfaceDestroyed; doOnResume only starts
     * initialization when it is non-null.
     */
    private SurfaceHolder mSurfaceHolder = null;
    private PreviewFrameLayout mPreviewFrameLayout;
    /**
     * Display rotation seen by the last setDisplayOrientation; surfaceChanged compares it with the
     * current rotation to ask for a reorientation.
     */
    private int mDisplayRotation;
    private int mDisplayOrientation;

    private int mZoomState = ZOOM_STOPPED;

    private int mNumberOfCameras;
    private int mCameraId;
	/**
	 * Handler supplied by the application object; device work is requested with numbered messages
	 * whose meanings are set by that handler.
	 */
	private Handler mOpenCameraHandler;
    /**
     * Device state using the constants below; the moves to IDLE and PREVIEW_STOPPED happen inside
     * the start and stop lock blocks so threads waiting on those locks can test it.
     */
    private int mCameraState = PREVIEW_STOPPED;
    private static final int PREVIEW_STOPPED = 0;
    private static final int IDLE = 1;
    private static final int FOCUSING = 2;
    private static final int SNAPSHOT_IN_PROGRESS = 3;
    private static final int REVIEW_IN_PROGRESS = 3;
    /**
     * UI state apart from the device state: 1 normal, 3 taken picture shown, 4 and 5 gallery strip
     * open (5 for the distortion key), 6 capture-intent buttons shown.
     */
    private int mCurrentState = IDLE;

    /**
     * The bottom bar; its dismiss animation hides it for good only if the gallery strip state is
     * still active when the animation ends.
     */
    private View mControlBar;
    private Animation mControlBarAnim;
    private View mGalleryExHorScroll;
    private String mGalleryExKEY;
    private LinearLayout mGalleryExLinearLayout;
    private RotateLinearLayout mGalleryExRoot;
    private Animation mGalleryExitAnim;
    private PanoramaBar mPanoramaBar;
    private PanoramaBarListener mPanoramaBarListener;

    /**
     * The restore-defaults confirmation dialog created by restorePreferences; onPause dismisses it
     * and orientation changes rotate it.
     */
    private RotateDailog mDailogBoxView;
    /**
     * Set by openCameraDevice on a hardware failure; waitPreviewOpened then shows an error and
     * finishes, and doOnResume and surfaceChanged return early.
     */
    public boolean mOpenCameraFail = false;
    /**
     * Set when opening is refused by the disabled-camera exception; handled like mOpenCameraFail
     * with a different message.
     */
    private boolean mCameraDisabled = false;

    /**
     * Only obtained when the LED system property is "1"; every LedLightManager call is behind the
     * same property check.
     */
    private NotificationManager mNM;
	/**
	 * One toast object is reused for every hint, so a new text replaces the one on screen.
	 */
	private RotateToast mRotateToast;

    private MyOrientationEventListener mOrientationListener;
    /**
     * Plays the countdown tick; recreated by initializeSoundPlayer and released in onPause.
     */
    private SoundPlayer mTimerPlayer;
    /**
     * Scene mode last applied; updateCameraParametersFocus and the flash step compare it with the
     * default scene value.
     */
    private String mSceneMode;

    /**
     * Shoot mode index as set by updateShootMode: single 0, panorama 1, group 2, burst 3, hdr 4,
     * smile 5, beauty 6, action 7, zsl 8, lowlight 9.
     */
    private int mShootingMode = 0;
    /**
     * JPEG callbacks received since the last resetSavedPictureCnt; bursts stop when it reaches
     * mMaxBurstPicNumber and hdr treats 2 as the second picture.
     */
    private int mPicNum = 0;
    /**
     * Worker thread that writes JPEGs; created in initialization and finished, after draining, in
     * onPause.
     */
    private ImageSaver mImageSaver;
    /**
     * Recreated in doOnResume and nulled in onPause; doCapture only uses it while not pausing.
     */
    private ImageCapture mImageCapture = null;

    /**
     * Created once and reused for every capture, so the timing fields they write are shared
     * between shots.
     */
    private final ShutterCallback mShutterCallback = new ShutterCallback();
    private final PostViewPictureCallback mPostViewPictureCallback = new PostViewPictureCallback();
    private final RawPictureCallback mRawPictureCallback = new RawPictureCallback();
    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    private final ZoomListener mZoomListener = new ZoomListener();
    private final ErrorCallback mErrorCallback = new ErrorCallback();

    /**
     * From the hdr save-mode preference; when true an hdr shot yields two saved pictures, the
     * original and the processed one.
     */
    private boolean mHdrSaveOrgPic = false;
    private final Handler mHandler = new MainHandler();

    /**
     * Decodes a small bitmap for every saved JPEG, not only for bursts, to animate the thumbnail
     * button.
     */
    private DecodeThumbnailThread mBurstThread=null;
    private Animation mThumnailAnimation = null;

	/**
	 * Decoded, rotated bitmap for the taken-picture display; cleared when the display is hidden or
	 * on pause.
	 */
	private Bitmap mBitmap;
    /**
     * JPEG kept for a capture intent until doAttach returns it; cleared at each capture start and
     * on pause.
     */
    private byte[] mJpegImageData;

    /**
     * Decided once, on the first preference update after launch; isOnWidescreen reports off when
     * this is false.
     */
    private boolean mIsSupporetedWideScreen=false;
   	private int mControlBarHeight=0;

	/**
	 * Countdown remaining in milliseconds; each tick subtracts 1000 and displays the value divided
	 * by 1000.
	 */
	private int mDelayTimeRemaining=0;
    /**
     * True while the self-timer countdown is running; touch focus, zoom and back handling check
     * it.
     */
    private boolean isCounterDowning = false;
    private boolean mIsInvokeBarFirstInflate = true;
    /**
     * Self-timer length in milliseconds parsed from the preferences; 0 means no timer.
     */
    private int mTimerValue = 0;
    /**
     * Set by the back key during a countdown; the next tick then ends the countdown without taking
     * a picture.
     */
    private boolean mCancelTimer = false;
    /**
     * True from startBurst until stopBurst or onPause handling; while set, all touches are
     * swallowed by collapseCameraControls.
     */
    private boolean mIsBursting = false;
    private int mMaxBurstPicNumber = Config.BURST_MAX_NUMBER;

    /**
     * Runs the same path as a shutter press.
     */
    private Runnable mDoSnapRunnable = new Runnable() {
        @Override
        public void run() {
            onShutterButtonClick(mShutterButton);
        }
    };

    private GPSDailog mGPSDailog = null;
    /**
     * Set from the location listener's signal callbacks; capture attaches GPS data to the
     * parameters only while it is true.
     */
    private boolean mGpsSignalState = false;
    /**
     * Set by ImageCapture.capture before it creates the JpegPictureCallback, whose constructor
     * reads it to decide whether to keep the location.
     */
    private boolean mLocationState = false;
    private ProgressDialog mProgressDialog = null;
    /**
     * Cleared in onPause and set again at each hdr or lowlight capture, so a shutter callback
     * arriving while pausing does not open a progress dialog.
     */
    private boolean mShowProcess = true;
    /**
     * Seconds or other units from the preference are not converted here; any value above 0 enables
     * showing the taken picture after each shot.
     */
    private int mReviewTime = 0;
    private Review mReview = null;
    /**
     * Device orientation recorded at capture time; decordPictureForReview rotates the bitmap by
     * its EXIF orientation minus this value. 270 is kept until an orientation is known.
     */
    private int mReviewOrientation = 270;
    private boolean mIsSmileCaptureState = false;
    /**
     * Set by hdrProcessing when the last hdr picture arrives; the JPEG callback then shows the
     * picture and clears it.
     */
    private boolean mHdrDone = false;
    /**
     * Consecutive capture-level smile scores; any lower score resets it to 0.
     */
    private int mSmileRepeateCount = 0;
    private AutoFocusListener mAutoFocusListener = null;
    /**
     * These parameter key names are looked up once through Util.getKey and cached for later
     * preference updates.
     */
    private String mContrast_key = null;
    private String mBrightness_key = null;
    private String mSaturation_key = null;
    private String mISO_key = null;
    /**
     * True until the first updateCameraParametersPreference, which computes widescreen support and
     * initial defaults once.
     */
    private boolean mFirstEnter = true;
    /**
     * Key of size, quality and color effect used to look up the stored size of one picture for the
     * remaining-count estimate.
     */
    private PictureRemaining.Key mPictureRemainingKey = null;
    private PictureRemaining mPictureRemaining = null;

   	 /**
   	  * Read from Storage in saveLocationInit; when false, the SD card is the only place to save
   	  * and storage hints never fall back to the phone.
   	  */
   	 private boolean mIsInternalStorageExist = true;
    /**
     * Set when a shoot-mode, widescreen or restore change needs a new preview; startPreview stops
     * the old preview first and clears it, and setPreviewFrameAspectRatio clears it when the
     * preview size did not change.
     */
    private boolean mRestartPreviewNeed = false;
    /**
     * Set when panorama is chosen; the next preference update then adopts the driver's scene mode
     * once and clears it.
     */
    private boolean mPreviewOnPara = false;
    /**
     * Remembers, per non-default scene mode, the focus mode the driver reported the first time
     * that scene was applied, so it can be restored when no touch focus is active.
     */
    private Map<String, String> mSenceToFocusMode = new HashMap<>();

   	/**
   	 * Capabilities read by initializeCapabilities for each opened device; all false before ICS.
   	 */
   	private boolean mAwbLockSupported;
    private boolean mAeLockSupported;
    private boolean mFocusAreaSupported;
    private boolean mMeteringAreaSupported;
    private FocusManager mFocusManager = null;

	/**
	 * Written by the ImageSaver thread while a picture is being stored; the SD-mounted storage
	 * check is postponed while it is true.
	 */
	private boolean isSavePic = false;

    /**
     * Set when the shutter is pressed during a snapshot in a mode other than burst or panorama;
     * the next click clears it.
     */
    private boolean mSnapshotOnIdle = false;

    /**
     * Media broadcasts arrive here after installIntentFilter; unmounting while saving to SD stops
     * captures, zeroes the remaining count and falls back to the phone when one exists.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only eject, unmount and mount are acted on; the other registered media actions fall
            // through without effect.
            if (action.equals(Intent.ACTION_MEDIA_EJECT)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                if (Storage.isSaveToSDCard()) {
                    stopCaptureIfNeed();
                    mPicturesRemaining = 0;
                    if (mIsInternalStorageExist) {
                        Storage.switchToInternalSdCard();
                    }
                    // -1 selects the no-SD-card hint texts in updateSDCardStorageHint, which may
                    // also switch saving to the phone.
                    updateSDCardStorageHint(-1L);
                    if (!mIsImageCaptureIntent) {
                        updateThumbnailButton();
                    }
                }
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                // Without phone storage a newly mounted card is counted at once if it has more
                // than 20 MB free; otherwise the check waits until the camera is idle.
                if (!mIsInternalStorageExist) {
                    long sdAvailableSpace = Storage.getSDCardAvailableSpace();
                    // more than 20 MB free
                    if (sdAvailableSpace > 20971520L) {
                        mPicturesRemaining = checkRemaining(sdAvailableSpace);
                        updatePicturesRemaining();
                    }
                } else {
                    mHandler.sendEmptyMessage(CHECK_STORAGE_SDMOUNTED);
                }
            }
        }
    };

    /**
     * One listener serves three animations and tells them apart by identity.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == mControlBarAnim) {
                // The control bar is hidden only if the gallery strip states 4 or 5 are still
                // active when the dismiss animation ends, so a quick close does not hide it.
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
     * Zero-length arrays used only as monitors: each pairs a wait in one thread with notifyAll
     * after the matching device step in another.
     */
    Object[] openCameraLock = new Object[0];
    /**
     * onPause waits here until prepareQuitCamera notifies.
     */
    private Object[] prepareQuitCameraLock = new Object[0];
    /**
     * Set by autoFocus and cleared by cancelAutoFocus, so a cancel request is only posted after a
     * start request.
     */
    private boolean mIsAutoFocus = false;
    Object[] mCloseCameraLock = new Object[0];
    /**
     * waitPreviewOpened waits here; startPreview notifies after the preview starts or opening
     * fails.
     */
    Object[] mStartPreviewLock = new Object[0];
    /**
     * surfaceDestroyed waits here; stopPreview notifies after the preview stops.
     */
    Object[] mStopPreviewLock = new Object[0];

    /**
     * Only changes the view when the grid preference is on, so an off grid stays hidden.
     */
    private void hideGrid() {
        if (mPreferences.getString("pref_camera_grid_key", "off").equals("on")) {
            ((GridLines) findViewById(R.id.gridLines)).setVisibility(View.GONE);
        }
    }

    private void showGrid() {
        if (mPreferences.getString("pref_camera_grid_key", "off").equals("on")) {
            ((GridLines) findViewById(R.id.gridLines)).setVisibility(View.VISIBLE);
        }
    }

/**
 * Called from the ImageSaver thread; posting the thumbnail lets ImageSaver.updateThumbnail touch
 * the views on the main looper.
 */
private void requestUpdateThumbnail(Thumbnail thumbnail) {
        Message msg = Message.obtain();
        msg.what = UPDATE_THUMBNAIL;
        msg.obj = thumbnail;
        mHandler.sendMessage(msg);
}


    /**
     * Runs from SAVE_ALL_IMAG_TO_FILE_COMPLETED in panorama mode. Without a saved thumbnail the
     * panorama UI is reset and request 3 is posted again; otherwise the stitched image is opened
     * in a viewer with request code 13.
     */
    private void startPanoramaViewer() {
        if (null == mThumbnail) {
            Log.e("Camera", "can't startPanoramaViewer as mPausing=" + mPausing
                    + " mThumbnail=" + mThumbnail);
            mHandler.sendEmptyMessage(PROGRESS_HIDEN);
            closePanorama();
            initPanorama();
            mOpenCameraHandler.sendEmptyMessage(3);
            return;
        } else {
            Uri uri = mThumbnail.getUri();
            String dispName = null;
            // Only the display name column of the last saved image is read to build the image path
            // passed to the viewer.
            Cursor cursor = mContentResolver.query(uri, new String[] {"_display_name"}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    dispName = cursor.getString(0);
                }
                cursor.close();
            }
            // Writing "noreset" keeps resetMenuPreference from resetting the menus when the camera
            // starts again after the viewer.
            ResetPreference.writePreferredTag(mPreferences, "pref_camera_reset_tag", "noreset");

            String extra = null;
            // Field of view for 4 shots: with a 60 degree lens 0.55 × 60 × 3 + 60 = 159 degrees.
            float fov = calculateHorizontalFieldOfView(4, mParameters);
            extra = "FOV=" + Float.toString(fov);
            Uri mUri = Uri
                    .parse("content://com.prirevik.csps.PanoramaWall"
                    + "/data?imgPath=" + Storage.getCameraPath() + "/" + dispName
                    + (extra == null ? "" : "&" + extra));

            Intent intent = new Intent("android.intent.gallery3dreview.action.VIEW", mUri);
            intent.putExtra("uri", uri);
            Log.i("Camera", "[Flow] start PanoramaViewer acitivy");
            // Request code 13 only sets mIsActivityExit in onActivityResult.
            startActivityForResult(intent, 13);
            mHandler.sendEmptyMessage(PROGRESS_HIDEN);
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

    /**
     * The client is acquired once and kept until onStop releases it.
     */
    private void keepMediaProviderInstance() {
        if (mMediaProviderClient == null) {
            mMediaProviderClient = getContentResolver()
                    .acquireContentProviderClient("media");
        }
    }

    /**
     * Runs once, from FIRST_TIME_INIT, after the surface exists and the preview runs.
     * mContentResolver is set before initThumbnailButton, which queries it, and the head-up
     * display is built last because it needs the preference group and the views found above.
     */
    private void initializeFirstTime() {
        Log.i("Camera", "[Flow] initializeFirstTime  mFirstTimeInitialized=" + mFirstTimeInitialized);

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
        // A front camera mirrors its preview, so the focus and face overlays are told to flip.
        boolean mirror = (info[mCameraId].facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        mFocusManager.initialize(mFocusIndicator, mSurfaceView, mFaceView, this, mirror, mDisplayOrientation);

        // The saver and decoder threads start running in their constructors.
        mImageSaver = new ImageSaver();

        mBurstThread = new DecodeThumbnailThread();

        initializeScreenBrightness();
        installIntentFilter();

        initializeSoundPlayer();

        ViewGroup cameraRootView = (ViewGroup) findViewById(R.id.review_root);
        mReview = new Review(this, cameraRootView, mHandler);
        mReview.setComboPreference(mPreferences);

        // The same request 5 is posted from initializeSecondTime on later resumes.
        mOpenCameraHandler.sendEmptyMessage(5);

        initCameraSwitcher();
        initializeHeadUpDisplay();

        // Set before the idle handler and GPS steps, so a second FIRST_TIME_INIT returns at once.
        mFirstTimeInitialized = true;
        addIdleHandler();

        // The GPS preference is forced off when system location is off, and location recording
        // then follows the preference.
        if (!mLocationManager.getGpsState(mContentResolver)) {
            RecordLocationPreference.setLocationPreference(mPreferences,
                    "pref_camera_gps_key", "off");
        }
        boolean recordLocation = RecordLocationPreference.getLocationPreference(mPreferences,
                "pref_camera_gps_key");
        mLocationManager.recordLocation(recordLocation);

    }

    /**
     * The idle handler returns false, so Storage.ensureOSXCompatible runs once, the first time the
     * main queue goes idle.
     */
    private void addIdleHandler() {
        MessageQueue queue = Looper.myQueue();
        queue.addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                Storage.ensureOSXCompatible();
                return false;
            }
        });
    }

    /**
     * The application-level flag makes the zoom hint appear once; a back-key exit sets it again
     * with resetMakeZoomHint(true).
     */
    private void makeFirstZoomHintToast(int orientationCompensation) {
        if (((CameraAppImpl) getApplication()).isTimeToZoomHint()) {
            ((CameraAppImpl) getApplication()).resetMakeZoomHint(false);
            String infoString = getString(R.string.zoom_hint_toast);
            makeRotateToastifNeeded(infoString, Toast.LENGTH_SHORT,
                    orientationCompensation);
        }
    }

    /**
     * Loads the thumbnail that onPause saved to the private "last_image_thumb" file.
     */
    private void initThumbnailButton() {
        Log.i("Camera", "[Flow] initThumbnailButton");
        mThumbnail = Thumbnail
                .loadFrom(new File(getFilesDir(), "last_image_thumb"));
        updateThumbnailButton();
    }

    /**
     * Shows the cached thumbnail when its URI still resolves, or when mPicturesRemaining is
     * negative; otherwise the newest image is loaded on a background thread.
     */
    private void updateThumbnailButton() {
        mThumbnailView.setBitmap(null);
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

    /**
     * Resume-time counterpart of initializeFirstTime: recreates the worker threads onPause
     * finished, registers the receiver again, reloads sounds and reapplies shoot mode, GPS and
     * grid.
     */
    private void initializeSecondTime() {

        Log.i("Camera", "initializeSecondTime");

        mOrientationListener.enable();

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

    /**
     * The zoom listener is only attached when the device is open and reports zoom support.
     */
    public void initializeZoom() {
        if (!mParameters.isZoomSupported() || (null == mCameraDevice)) {
            return;
        }
        mCameraDevice.setZoomChangeListener(mZoomListener);
    }

    /**
     * Converts the driver's percent ratios to multipliers, e.g. 150 becomes 1.5; returns null when
     * zoom is unsupported.
     */
    private float[] getZoomRatios() {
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


    /**
     * Touches no view consumed go to collapseCameraControls, so taps on empty areas close panels,
     * the gallery strip or the taken picture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean collapse = super.dispatchTouchEvent(ev);
        if (!collapse) {
            collapse = collapseCameraControls(ev);
        }
        return collapse;
    }

    /**
     * Returning false before the first initialization or while a snapshot runs lets the surface
     * ignore the touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mPausing || mCameraDevice == null || !mFirstTimeInitialized
                || mCameraState == 3) {
            return false;
        }

        Log.i("Camera", "MotionEvent is " + event.toString());

        if (collapseCameraControls(event)) {
            return true;
        }

        // In these states the touch is consumed without focusing: front camera, countdown, burst,
        // panorama capture, or the capture-intent buttons (state 6).
        if (isFrontCamera() || isCounterDowning || mIsBursting
                || PanoramaBar.isOnPanoramaCapture() || mCurrentState == 6) {
            return true;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        if (Util.isTouchFocusAreaValid(event)) {
            // Lifting a finger on a detected face switches to face focus instead of area focus.
            if (mHWExtCameraHandler.isPointOnFace(mFaceView, x, y)
                    && event.getAction() == MotionEvent.ACTION_UP) {
                mHandler.sendEmptyMessage(RESET_FOCUS_UI);
                mFocusManager.setFocusStateCAFFace();
                mHWExtCameraHandler.doFaceFocus();
                return true;
            }
            mHWExtCameraHandler.clearFocusState();

            // On ICS and later FocusManager takes the raw event, but only with focus-area support
            // and a running preview; older builds get coordinates and the action through
            // handleFocus.
            if (Util.isBuildVersionAboveICS()) {
                if (!mFocusAreaSupported) {
                    return false;
                }
                if (mCameraState != 0) {
                    return mFocusManager.onTouch(event);
                }
            } else {
                return mFocusManager.handleFocus(x, y, event.getAction(), true);
            }
        }

        return true;
    }

    /**
     * Returns true when the event was used to close something. UP events close one layer at a
     * time, innermost first; other events only report whether a layer is open so DOWN and MOVE do
     * not reach the surface.
     */
    private boolean collapseCameraControls(MotionEvent ev) {
        if (mIsBursting) {
            return true;
        }
        boolean collapse = true;

        // State 3 is the taken-picture display; a finger lift toggles it through
        // REVIEW_SWITCH_MSG.
        if (mCurrentState == 3) {

            if (MotionEvent.ACTION_UP == ev.getAction()) {
                mHandler.sendEmptyMessage(REVIEW_SWITCH_MSG);
            }

        } else if (mCurrentState == 4 || mCurrentState == 5) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                galleryExEnd();
            }
        } else {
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
                collapse = false;
                if (mSuperPanel != null) {
                    collapse = (mSuperPanel.isPopWindowShowing()
                            || mSuperPanel.isSuperMenuOpened() || mSuperPanel.isOpen());
                }
            }
        }
        return collapse;
    }

    /**
     * Cancels whatever the current shoot mode is doing; called when the SD card is ejected or
     * unmounted.
     */
    private void stopCaptureIfNeed() {

        if (mShootingMode == 1) {
            // A running panorama capture is cancelled with request 19, while one still processing
            // is only reset locally.
            if (PanoramaBar.isOnPanoramaCapture()) {
                cancelPanorama(true);
            } else if (PanoramaBar.isOnPanoramazProcessing()) {
                cancelPanorama(false);
            }
        } else if (mShootingMode == 3) {
            // For burst and group, dropping the pending BEGIN_SAVE_ALL_IMAGES keeps its progress
            // dialog from opening.
            if (mIsBursting) {
                mHandler.removeMessages(BEGIN_SAVE_ALL_IMAGES);
                mSuperPanel.setFlyable(true);
            }
        } else if (mShootingMode == 2) {
            if (mIsBursting) {
                mHandler.removeMessages(BEGIN_SAVE_ALL_IMAGES);
                mSuperPanel.setFlyable(true);
                mHandler.removeMessages(START_REWIND_ACTIVITY);
            }
        } else if (mShootingMode == 5) {
            stopSmileCapture();
        }
        if (mCurrentState == 3) {

            // Removing the message before sending it leaves exactly one REVIEW_HIDE_MSG pending.
            mHandler.removeMessages(REVIEW_HIDE_MSG);
            mHandler.sendEmptyMessage(REVIEW_HIDE_MSG);
            mHandler.removeMessages(REVIEW_SWITCH_MSG);
        }

    }

    /**
     * Runs on the main looper through START_FACE_DETECTION_UI; the view is looked up each time and
     * is mirrored for a front camera.
     */
    public void startFaceDetectionUI() {
        mFaceView = (FaceView) findViewById(R.id.face_view);

        mFaceView.clear();
        mFaceView.setVisibility(View.VISIBLE);
        mFaceView.setDisplayOrientation(mDisplayOrientation);
        android.hardware.Camera.CameraInfo[] info = CameraHolder.instance().getCameraInfo();
        mFaceView.setMirror(info[mCameraId].facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        mFaceView.resume();

        // Scales face rectangles to the current preview size.
        switchPreviewSize();
    }

    /**
     * Does nothing when the face detection preference is off; the UI part is posted to mHandler so
     * it runs on the main looper whichever thread calls this.
     */
    public void startFaceDetection(boolean isOpenSmile) {
        if (!mParametersManager.getFaceDecetionValue().equals("off")) {
            mHandler.sendEmptyMessage(START_FACE_DETECTION_UI);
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

    /**
     * Blink detection is turned off before face detection stops; the UI is cleared through
     * STOP_FACE_DETECTION_UI.
     */
    public void stopFaceDetection() {
        Util.setBlinkDetection(false);
        Util.stopFaceDetection();
        mHandler.sendEmptyMessage(STOP_FACE_DETECTION_UI);
    }

    /**
     * The face orientation is only sent while the camera is IDLE.
     */
    public void doSetFaceOrientation(int orientation) {
        if (mCameraState == 1) {
            Util.setFaceOrientation(orientation);
        }
    }

    /**
     * With driver continuous focus the override is cleared so FocusManager's mode is pushed;
     * otherwise the software auto-focus controller resumes.
     */
    public void startContiniousAutoFocus() {
        if (mFocusManager.isCAFSupported()) {
            mFocusManager.overrideFocusMode(null);
            mParameters.setFocusMode(mFocusManager.getFocusMode());
            Log.i("Camera", "focus Mode : " + mFocusManager.getFocusMode());
            mCameraDevice.setParameters(mParameters);

        } else {
            mAFController.resume();
        }
    }

    /**
     * mParameters is always updated, but the areas are pushed only when a device is open.
     */
    public void setFaceArea(List<android.hardware.Camera.Area> areas) {
        mParameters.setFocusAreas(areas);
        if (mCameraDevice != null)
            mCameraDevice.setParameters(mParameters);
    }

    /**
     * Toggles every camera control together; grid lines follow the same flag.
     */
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

    /**
     * No-op when the button is already in the requested state, so the grey filter changes only on
     * transitions; needAlpha false disables without greying.
     */
    private void enableShutterButton(boolean enable, boolean needAlpha) {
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

    /**
     * Skipped for capture intents, whose layout has no switcher; the switcher's enabled state
     * decides for all three views.
     */
    private void enableSwitcherThumbnail(boolean enable) {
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

    /**
     * mMaxBurstPicNumber is set before doSnap because ImageCapture.capture passes it to the driver
     * and to the saver count.
     */
    private void startBurst(int maxPicNumber) {
        Log.v("Camera", "startBurst() maxPicNumber=" + maxPicNumber);

        mIsBursting = true;
        mMaxBurstPicNumber = maxPicNumber;
        setControlbarAndPanel(View.GONE);
        enableSwitcherThumbnail(false);
        enableShutterButton(false, true);
        doSnap();
    }

    /**
     * Returns the device to IDLE at once; the pictures already received are still saved by
     * ImageSaver.
     */
    private void stopBurst() {
        Log.v("Camera", "stopBurst()");
        mIsBursting = false;
        mSuperPanel.setFlyable(true);
        Util.cancelTakePictureEx();
        mCameraState = 1;
        System.gc();
        Message msg = Message.obtain();
        msg.what = BEGIN_SAVE_ALL_IMAGES;
        // BEGIN_SAVE_ALL_IMAGES is put at the front of the queue so it runs before anything already
        // queued behind the burst.
        mHandler.sendMessageAtFrontOfQueue(msg);
    }

    // Total horizontal field of view of a panorama made of numPhotos overlapping shots
    private float calculateHorizontalFieldOfView(
            int numPhotos, android.hardware.Camera.Parameters parameters) {
        // Each extra photo adds 55% of the lens angle; an angle outside 0 to 180 is replaced by
        // 50, e.g. 4 photos at 50 degrees give 0.55 × 50 × 3 + 50 = 132.5.
        float HFOV;
        float overlap = 0.55f;
        float horViewAngel = 0f;
        if ((parameters.getHorizontalViewAngle() <= 0)
                || (parameters.getHorizontalViewAngle() >= 180)) {
            horViewAngel = 50f;
        } else {
            horViewAngel = parameters.getHorizontalViewAngle();
        }
        HFOV = overlap * horViewAngel * (numPhotos - 1) + horViewAngel;
        return HFOV;
    }

    /**
     * Builds the key whose stored per-picture byte size checkRemaining divides by; the size part
     * may be null when no size preference exists yet.
     */
    private void updatePicSizePrefKey() {
        String picutureSize;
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

    /**
     * Picks the sample size from picture width over preview width and rounds odd ratios down: 3264
     * over 720 is 4.53, ceil 5, sample 4; a ratio of 1 becomes 0, which BitmapFactory treats as 1.
     */
    private void decordPictureForReview(byte[] jpegData) {
        android.hardware.Camera.Size size = mParameters.getPictureSize();
        int ratio = (int) Math.ceil((double) (size.width) / mPreviewFrameLayout.getWidth());
        int sampleSize = (ratio % 2 == 0) ? ratio : ratio - 1;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        mBitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        // The rotation combines the JPEG's EXIF orientation with the device orientation recorded
        // at capture.
        mBitmap = Util.rotate(mBitmap, -mReviewOrientation + Exif.getOrientation(jpegData));
    }


	/**
	 * Runs only once parameters exist. When HDR finishes it sets mHdrDone, posts PROGRESS_HIDEN
	 * locally and 3 to the open-camera handler, then restarts face detection. The
	 * ParametersManager value, when present, overrides the stored face detection preference.
	 */
	private void hdrProcessing(byte[] jpegData, Location location) {
		if (mParameters != null) {
			boolean hdrDone;
			// The JPEG callback increments mPicNum before calling this, so with the original kept
			// the first picture sees 1 and the second 2.
			if (mHdrSaveOrgPic) {
				// With the original kept, HDR is done on the second picture or when no data came
				hdrDone = (mPicNum == 2 || jpegData == null);
			} else {
				hdrDone = true;
			}
			if (hdrDone) {
				mHdrDone = true;
				mHandler.sendEmptyMessage(PROGRESS_HIDEN);
				mOpenCameraHandler.sendEmptyMessage(3);
				String faceDetectMode = mPreferences.getString("pref_camera_facedetection_key", "on");
				if (mParametersManager != null) {
					faceDetectMode = mParametersManager.getFaceDecetionValue();
				}
				if (faceDetectMode.equals("on")) {
					startFaceDetection(true);
				}
			}
		}
	}

	/**
	 * Refuses during a snapshot, without a device, or while request 7 is still queued, so repeated
	 * calls post at most one; returns whether a request was posted.
	 */
	@Override
	public boolean capture() {
		if (mCameraState != 3 && mCameraDevice != null && !mOpenCameraHandler.hasMessages(7)) {
			Log.i("Camera", "[Flow] Capture(),send capture picture msg");
			mOpenCameraHandler.sendEmptyMessage(7);
			return true;
		}
		return false;
	}

	/**
	 * Modes that take a series of pictures: burst 3, group 2 and action 7.
	 */
	private boolean isBasedBurstShootMode(int mode) {
		return (mode == 3 || mode == 2 || mode == 7);
	}

	/**
	 * Opens at most once under openCameraLock. A failure sets a flag and returns without
	 * notifying; success registers the device with Util, reads capabilities and wakes threads
	 * waiting on openCameraLock.
	 */
	public void openCameraDevice() {
		synchronized (openCameraLock) {
			if (mCameraDevice == null) {
				try {
					mCameraDevice = Util.openCamera(this, mCameraId);
				} catch (CameraHardwareException e) {
					mOpenCameraFail = true;
					Log.e("Camera", "camera hardware open failed!");
					return;
				} catch (CameraDisabledException e) {
					mCameraDisabled = true;
					Log.e("Camera", "camera hardware disabled!");
					return;
				}
				Log.i("Camera", "[Flow] Camera opened! mCameraDevice=" + mCameraDevice);
				Util.setCameraDevice(mCameraDevice);
				Util.setHWExtCameraHandler(mHWExtCameraHandler);
				initializeCapabilities();
				openCameraLock.notifyAll();
			}
			return;
		}
	}

	/**
	 * Stops focus, any burst, the shoot mode and the preview, then notifies prepareQuitCameraLock
	 * even without a device so onPause's wait ends.
	 */
	public void prepareQuitCamera() {
		if (mCameraDevice != null) {
			if (mFocusManager.isFocusing()) {
				cancelSensorAutoFocus(false);
			}
			if (mIsBursting) {
				mIsBursting = false;
				Util.cancelTakePictureEx();
			}
			Util.clearShootMode();
			stopPreview();
		}
		synchronized (prepareQuitCameraLock) {
			prepareQuitCameraLock.notifyAll();
		}
	}

	/**
	 * After cancelling, the focus bit (8) re-pushes the focus parameters; with setState the state
	 * goes back to IDLE.
	 */
	public void cancelSensorAutoFocus(boolean setState) {
		mCameraDevice.cancelAutoFocus();
		setCameraParameters(8);
		if (setState) {
			mCameraState = 1;
		}
		Log.i("Camera", "[Flow] cancelSensorAutoFocus");
	}

	/**
	 * Step size comes from a system config value, default 1, and the result is clamped: with max
	 * 30 and step 5, 28 zooming in gives 30, and 2 zooming out gives 0.
	 */
	private int getNextZoomValue(int zoomValue, boolean zoomOut) {
		int maxZoom = mParameters.getMaxZoom();
		int zoomStep = Util.getHWConfigValue(getContentResolver(), "hw_zoom_step", 1);
		Log.i("Camera", "zoomSteps = " + zoomStep);
		int newZoom = zoomValue + ((zoomOut ? -1 : 1) * zoomStep);
		if (newZoom < 0) {
			newZoom = 0;
		} else if (newZoom > maxZoom) {
			newZoom = maxZoom;
		}
		return newZoom;
	}

	/**
	 * The camera id, FocusManager and extension handler exist before the first request is posted
	 * to the open-camera handler; the method ends in waitPreviewOpened, which blocks the main
	 * thread until the preview is IDLE or opening failed.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		Log.i("Camera", "[Flow] onCreate begine");
		super.onCreate(icicle);

		mPreferences = new ComboPreferences(this);
		CameraSettings.upgradeGlobalPreferences(mPreferences.getGlobal());

		mCameraId = CameraSettings.readPreferredCameraId(mPreferences);

		mFocusManager = new FocusManager(getString(R.string.pref_camera_focusmode_default));
		mHWExtCameraHandler = new HWExtCameraHandler(this);

		((CameraAppImpl) getApplication()).setCameraActivityInfo(this);
		mOpenCameraHandler = ((CameraAppImpl) getApplication()).getOpenCameraHandler();
		Log.i("Camera", "[Flow] onCreate send open camera msg");

		mOpenCameraHandler.sendEmptyMessage(1);
        		
		setContentView(R.layout.camera);

		// The EULA preferences are only opened when the system property asks for the first-run
		// dialog.
		if (SystemProperties.get("ro.camera.show.eula", "0").equals("1")) {
			mEulaPreference = getSharedPreferences("pref_eula", MODE_PRIVATE);
		}

		if (SystemProperties.get("ro.camera.support.led", "0").equals("1")) {
			mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}

		// Log when the apk was built, taken from the time of classes.dex
		 try {
            // Any failure reading the package file is ignored; this only feeds a log line.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            String s = SimpleDateFormat.getInstance().format(new Date(time));
            zf.close();
            Log.i("Camera", "This HwCamera.apk was built at: " + s);
        } catch(Exception e) {
        }

		mIsImageCaptureIntent = isImageCaptureIntent();
		mParametersManager = new ParametersManager(this, mPreferences);
		mParametersManager.setImageCaptureIntent(mIsImageCaptureIntent);
		mPreviewFrameLayout = (PreviewFrameLayout) findViewById(R.id.frame_layout);
		
		DisplayMetrics mDisplayMetrics = this.getResources().getDisplayMetrics();
		// On density 1.0 screens the preview frame is no longer centered in its parent.
		if (mDisplayMetrics.density == 1.0) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPreviewFrameLayout
					.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			mPreviewFrameLayout.setLayoutParams(params);
		}

		mThumnailAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.thumbnail_actived);
		mThumnailAnimation.setAnimationListener(animationListener);

		mQuickCapture = getIntent().getBooleanExtra(EXTRA_QUICK_CAPTURE, false);
		mNumberOfCameras = CameraHolder.instance().getNumberOfCameras();
		// A stored id beyond the device count, e.g. 1 on a one-camera device, falls back to 0 and
		// is saved.
		if (mCameraId > (mNumberOfCameras - 1)) {
			mCameraId = 0;
			mPreferences.setLocalId(this, mCameraId);
			CameraSettings.writePreferredCameraId(mPreferences, mCameraId);
		} else {
			mPreferences.setLocalId(this, mCameraId);
		}
		// Capture intents keep the user's menu preferences.
		if (!mIsImageCaptureIntent) {
			resetMenuPreference();
		}
		CameraSettings.upgradeLocalPreferences(mPreferences.getLocal());
		mPictureRemaining = new PictureRemaining(this);

		mSurfaceView = (SurfaceView) findViewById(R.id.camera_preview);

		mSurfaceView.setOnTouchListener(this);
		SurfaceHolder holder = mSurfaceView.getHolder();
		holder.addCallback(this);
		// Push buffers is the surface type used for camera preview on older platform versions.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Request 3 is posted only after the surface callback is registered.
		mOpenCameraHandler.sendEmptyMessage(3);

		mShutterupTime = 0;

		// The save URI and crop value are read before the attach layout is inflated.
		if (mIsImageCaptureIntent) {
			setupCaptureParams();
		}

		LayoutInflater inflater = getLayoutInflater();
		ViewGroup rootView = (ViewGroup) findViewById(R.id.camera_root);

		// The attach layout has no switcher or thumbnail, which is why later code guards those
		// views with mIsImageCaptureIntent.
		if (mIsImageCaptureIntent) {
			inflater.inflate(R.layout.attach_camera_control, rootView);
		} else {

			inflater.inflate(R.layout.camera_control, rootView);
			RotateImageView imageView;
			imageView = (RotateImageView) findViewById(R.id.camera_switch_icon);
			imageView.setImageResource(R.drawable.btn_ic_mode_switch_camera_focused);

			mSwitcher = (Switcher) findViewById(R.id.camera_switch);
			mSwitcher.setOnSwitchListener(this);
			mSwitcher.addTouchView(findViewById(R.id.camera_switch_set));

			mThumbnailView = (RotateImageView) findViewById(R.id.review_thumbnail);
			mThumbnailView.enableFilter(false);
			mThumbnailView.setVisibility(View.VISIBLE);
			mThumbnailView.setOnClickListener(this);
		}

		mControlBar = findViewById(R.id.control_bar);
		mControlBarAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.controlbar_dismiss);
		mControlBarAnim.setAnimationListener(animationListener);

		mSuperPanelListener = new SuperPanelListener();

		saveLocationInit();

		IntentFilter batteryStatusFilter = new IntentFilter();
		batteryStatusFilter.addAction(Intent.ACTION_SCREEN_OFF);
		batteryStatusFilter.addAction(Intent.ACTION_SCREEN_ON);

		mLocationManager = new LocationManager(this, this);

		mGPSDailog = new GPSDailog(this, mPreferences);

		// The controller and FocusManager talk through AutoFocusListener in both directions, and
		// the activity listens to it as well.
		mAFController = new CameraAutoFocusController(this);
		mAutoFocusListener = new AutoFocusListener(mFocusManager, mAFController);
		mAutoFocusListener.setListener(this);
		mAFController.setListener(mAutoFocusListener);

		waitPreviewOpened();
		Log.i("Camera", "[Flow] onCreate end!");
	}

	/**
	 * Testing the state inside the lock means a notify sent before this thread arrives is not
	 * missed; after waking, a failure flag shows the matching error and finishes.
	 */
	private void waitPreviewOpened() {
		try {
			synchronized (mStartPreviewLock) {
				if (!(mCameraState == 1 || mOpenCameraFail || mCameraDisabled)) {
					Log.i("Camera", "[Flow] onCreate waite preview started!");
					mStartPreviewLock.wait();
				}
				if (mOpenCameraFail) {
					Util.showErrorAndFinish(Camera.this, R.string.cannot_connect_camera);
					return;
				} else if (mCameraDisabled) {
					Util.showErrorAndFinish(Camera.this, R.string.camera_disabled);
					return;
				}
			}
		} catch (InterruptedException ex) {

		}

	}

	/**
	 * With the "cameratag" tag the menus reset only if the reset tag is "reset" and the back key
	 * wrote press_back_menu "0"; any other tag, e.g. "videotag" from the video switch, always
	 * resets and rewrites the tag.
	 */
	private void resetMenuPreference() {
		String tag = mPreferences.getString("pref_camera_tag", "cameratag");
		boolean needReset;
		if (tag.equals("cameratag")) {
			needReset = mPreferences.getString("pref_camera_reset_tag", "reset")
					.equals("reset");

			if (needReset) {
				needReset = mPreferences.getString("press_back_menu", "1")
						.equals("0");
			}
		} else {
			ResetPreference.writePreferredTag(mPreferences, "pref_camera_tag",
					"cameratag");
			needReset = true;
		}
		// A second stored flag can also force the reset; after a reset press_back_menu is set back
		// to "1".
		if (isClickBackInGooglePanorama(needReset)) {
			ResetPreference resetPreference = new ResetPreference(this);
			resetPreference.resetCameraPreference();
			ResetPreference.writePreferredTag(mPreferences, "press_back_menu",
					"1");
		}
	}

	/**
	 * When the preferred id is 1, panorama options are removed from the shoot mode list.
	 */
	private void loadCameraPreferences() {
		CameraSettings settings = new CameraSettings(this, mInitialParams, mCameraId,
				CameraHolder.instance().getCameraInfo());
		mPreferenceGroup = settings.getPreferenceGroup(R.xml.camera_preferences);

		if (mPreferenceGroup.findPreference("pref_camera_shootmode_key") != null) {
			if (CameraSettings.readPreferredCameraId(mPreferences) == 1) {
				settings.filterShootModePanoramaOptions(mPreferenceGroup);
			}
		}
	}

	/**
	 * The preference group is loaded first because the flash view, super panel and shoot mode
	 * setup read it.
	 */
	private void initializeHeadUpDisplay() {
		Log.i("Camera", "initializeHeadUpDisplay");

		loadCameraPreferences();

		mZoomRatios = getZoomRatios();
		flashModeInit();
		superPanelInit();
		initGridLines(true);

		if (mPreferenceGroup.findPreference("pref_camera_shootmode_key") != null) {
			updateShootMode(null);
		}
		// This may be 0 before layout; surfaceCreated computes mControlBarHeight again from the
		// control bar switcher.
		mControlBarHeight = findViewById(R.id.shutter_rotatelayout).getHeight();
	}

	/**
	 * Returns the UI to state 1.
	 */
	private void hideReviewUI() {
		ImageView mReviewImg = ((ImageView) findViewById(R.id.review_image));
		mReviewImg.setVisibility(View.GONE);
		mReview.dismissReview();
		mCurrentState = 1;
	}

	/**
	 * Pending hide and switch messages are removed so a toggle is not undone by a queued one.
	 */
	private void switchReview() {
		mHandler.removeMessages(REVIEW_HIDE_MSG);
		mHandler.removeMessages(REVIEW_SWITCH_MSG);
		mReview.switchVisible();
	}

	/**
	 * Without a decoded bitmap only the control bar and panel are restored.
	 */
	private void displayReview() {
		if (mBitmap != null) {
			mCurrentState = 3;
			ImageView mReviewImg = ((ImageView) findViewById(R.id.review_image));
			mReviewImg.setVisibility(View.VISIBLE);
			mReviewImg.setImageBitmap(mBitmap);
			setCameraUIVisibility(View.GONE);
			if (mThumbnail != null) {
				mReview.setIntervalReviewDisplay(mReviewTime, mThumbnail.getUri());
			} else {
				mReview.setIntervalReviewDisplay(mReviewTime, null);
			}
		} else {
			setControlbarAndPanel(View.VISIBLE);
		}
	}

	/**
	 * A non-null msg.obj also refreshes the thumbnail button, outside capture intents.
	 */
	private void hideReview(Message msg) {
		hideReviewUI();
		mBitmap = null;
		setCameraUIVisibility(View.VISIBLE);
		if (msg.obj != null && !mIsImageCaptureIntent) {
			updateThumbnailButton();
		}
	}

	/**
	 * Flash preferences are loaded only when the device reports flash modes; the default scene
	 * value is always passed on.
	 */
	private void flashModeInit() {
		RotateImageView flashModeRotateImage = (RotateImageView) findViewById(R.id.camera_flash_image);
		mFlashImageView = new FlashImageView(this, flashModeRotateImage, true);
		mFlashImageView.registerListeners(mSuperPanelListener);
		mFlashImageView.setFlashMocdChangeListener(this);
		if (mFlashSupported) {
			mFlashImageView.setComboPreferences(mPreferences);
			mFlashImageView.init(mCameraId);
		}
		if (mParametersManager != null) {
			String scenceValue = mParametersManager.getScenceDefaultValue();
			mFlashImageView.setScenceDefaultValue(scenceValue);
		}
	}

	private void flashModeUpdate() {
		if (!mFlashSupported) {
			findViewById(R.id.camera_flash_image).setVisibility(View.GONE);
		} else {
			mFlashImageView.setComboPreferences(mPreferences);
			mFlashImageView.init(mCameraId);
		}
	}

	/**
	 * Applies only to a camera whose id differs from CAMERA_FACING_FRONT and has flash; capture
	 * intents judge with the default shoot mode.
	 */
	private void setFlashModeEnable() {
		if (mFlashSupported && mCameraId != CameraInfo.CAMERA_FACING_FRONT) {
			String shootModeValue = getString(R.string.pref_camera_shootmode_default);
			if (!mIsImageCaptureIntent) {
				shootModeValue = mPreferences.getString("pref_camera_shootmode_key",
						getString(R.string.pref_camera_shootmode_default));
			}

			if (mFlashImageView.getFlashEnable(mPreferences, shootModeValue)) {
				mFlashImageView.setEnableEx(true);
			} else {
				mFlashImageView.setEnableEx(false);
			}
		}
	}

	/**
	 * Hidden with fewer than two cameras; a click moves to the next id modulo the count, e.g. 1 to
	 * 0 with two cameras, but only while IDLE.
	 */
	private void initCameraSwitcher() {
		mSwitchCameraImage = (RotateImageView) findViewById(R.id.camera_switch_image);
		if (mNumberOfCameras < 2) {
			mSwitchCameraImage.setVisibility(View.GONE);
		} else {
			mSwitchCameraImage.setVisibility(View.VISIBLE);
		}
		setCameraSwitcherIcon();
		mSwitchCameraImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Camera.this.mCameraState == 1) {
						Camera.this.switchCameraId((Camera.this.mCameraId + 1)
								% Camera.this.mNumberOfCameras);
				}
			}
		});
	}

	/**
	 * The back icon shows when the stored id equals the default id resource; any other id shows
	 * the front icon.
	 */
	private void setCameraSwitcherIcon() {
		int resId;
		String cameraId = mPreferences.getString("pref_camera_id_key",
				getString(R.string.pref_camera_id_default));
		if (cameraId.equals(getString(R.string.pref_camera_id_default))) {
			resId = R.drawable.ic_btn_switch_camera_back;
		} else {
			resId = R.drawable.ic_btn_switch_camera_front;
		}
		mSwitchCameraImage.setImageResource(resId);
	}

	/**
	 * Sets state 5 for the distortion key and 4 otherwise, then closes the panel; the strip itself
	 * is built by galleryExInit when the panel reports closed.
	 */
	private void galleryExStart(String strKEY) {
		mGalleryExKEY = strKEY;
		if (strKEY.equals("pref_camera_distortion_key")) {
			mCurrentState = 5;
		} else {
			mCurrentState = 4;
		}
		if (mSuperPanel != null) {
			mSuperPanel.onPanelStartClose();
		}
		if (mSuperPanel.isOpen()) {
			mSuperPanel.setOpen(false, true);
		}
		if (mControlBar != null) {
			mControlBar.startAnimation(mControlBarAnim);
		}
	}

	/**
	 * Hides the panel handle, inflates the strip once, then reloads its items for the given key
	 * and slides it in.
	 */
	private void galleryExInit() {

		setSuperPanelVisibility(View.GONE);

		if (!mIsGalleryExViewAdd) {
			mIsGalleryExViewAdd = true;
			LayoutInflater inflater = getLayoutInflater();
			ViewGroup rootView = (ViewGroup) findViewById(R.id.camera_root);
			mGalleryExView = new GalleryEx(this, inflater, rootView, R.layout.galleryex);
			mGalleryExView.registerListeners(mSuperPanelListener);
			mGalleryExRoot = mGalleryExView.getRotateLinearLayout();
			mGalleryExHorScroll = mGalleryExView.getHorizontalScrollView();
			mGalleryExLinearLayout = mGalleryExView.getLinearLayout();
		} else {
			mGalleryExRoot.setVisibility(View.VISIBLE);
		}

		mGalleryExView.setPreferenceGroup(mPreferenceGroup);
		mGalleryExView.setComboPreferences(mPreferences);
		mGalleryExView.init(mGalleryExKEY);
		mGalleryExView.setOrientationEx(mOrientation);

		Animation animationIn;
		animationIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.galleryex_enter);
		mGalleryExLinearLayout.startAnimation(animationIn);
	}


    /**
     * With a strip, the exit animation's end runs galleryExClose; without one the bars are
     * restored at once.
     */
    private void galleryExEnd() {
        // Return current show status.
        mCurrentState = 1;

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
        // Panorama state 1 with only a disabled shutter; ImageCapture posts
        // ENABLE_SHUTTERBUTTON_MSG after starting the panorama.
        Log.i("Camera", "startPanorama");
        PanoramaBar.setPanoramaState(1);
        mShutterButton.setImageResource(R.drawable.btn_ic_video_record_stop);
        showOnlyShutterButton();
        enableShutterButton(false, true);
        if (mHWExtCameraHandler != null) {
            doSnap();
        }
    }

    /**
     * Keeps an existing listener, finds the bar again and sets panorama state 2.
     */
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

    /**
     * The flag is sent as arg1, 1 or 0, with request 21, and panorama state 3 begins while the
     * joint progress UI shows.
     */
    private void stopPanorama(boolean bShot) {
        Log.i("Camera", "stopPanorama bShot=" + bShot + " mCameraStatus=" + mCameraState);
        Message msg = Message.obtain();
        if (bShot) {
            msg.arg1 = 1;
        } else {
            msg.arg1 = 0;
        }
        msg.what = 21;
        mOpenCameraHandler.sendMessage(msg);
        PanoramaBar.setPanoramaState(3);
        showJointUi();
    }

    /**
     * Hides the shutter and bar and shows the progress dialog while stitching runs.
     */
    private void showJointUi() {
        mShutterButton.setImageResource(R.drawable.btn_ic_camera_shutter);
        mShutterButton.setVisibility(View.INVISIBLE);
        clearPanoramaMessage();
        if (mPanoramaBar != null) {
            mPanoramaBar.setVisibility(View.INVISIBLE);
        }
        mHandler.sendEmptyMessage(PROGRESS_SHOW);
    }

    /**
     * Request 19 is sent only when a capture is running; in all cases the bar is rebuilt and the
     * shutter stays disabled and grey.
     */
    private void cancelPanorama(boolean bCancel) {
        clearPanoramaMessage();
        if (bCancel) {
            mOpenCameraHandler.sendEmptyMessage(19);
        }
        mShutterButton.setImageResource(R.drawable.btn_ic_camera_shutter);
        enableShutterButton(false, true);
        closePanorama();
        initPanorama();
    }

    /**
     * Drops the bar and listener references; initPanorama finds the bar again when needed.
     */
    private void closePanorama() {
        PanoramaBar.setPanoramaState(2);
        mPanoramaBar.restoreUi();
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

    /**
     * Run on the main looper through SET_TIMER_PROMPT after the timer value is reread.
     */
    private void setTimerpromptIcon() {
        View promptTimer = findViewById(R.id.camera_state_self_timer);
        if (mTimerValue == 0) {
            promptTimer.setVisibility(View.GONE);
        } else {
            promptTimer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With enable false the grid is hidden even when its preference is on.
     */
    private void initGridLines(boolean enable) {
        if (mPreferences == null) {
            Log.e("Camera", "initGridLines, but mPreferences is null!!");
            return;
        }
        GridLines mGridLinesView = (GridLines) findViewById(R.id.gridLines);
        String gridLinesState = mPreferences.getString("pref_camera_grid_key",
                getString(R.string.pref_camera_grid_default));
        mGridLinesView.setAnimationState(true);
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

    /**
     * updateSuperPanel runs before the settings menu is built so the panel reflects front or back
     * camera.
     */
    private void superPanelInit() {
        mSuperPanel = (SuperPanel) findViewById(com.android.hwcamera.R.id.topPanel);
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

    /**
     * Only 0 and 270 reshape the buttons: 0 uses the screen width, 270 uses the screen height with
     * a 94 pixel thickness and vertical layout; 90 and 180 leave it unchanged.
     */
    public void setOrientationInvokeAfterCaptureEx(int orientation) {
        RotateLinearLayout rotateLineayout = (RotateLinearLayout) findViewById(R.id.camera_invoke_after_capture_port_control_rotate);
        if (rotateLineayout != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();

            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;
            switch (orientation) {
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

    /**
     * The thumbnail and switch icons turn at any degree; the other widgets and dialogs only when
     * the degree is a multiple of 90.
     */
    private void setOrientationIndicator(int degree) {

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

    /**
     * Puts the photo/video switcher on the photo side each time the activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i("Camera", "[Flow] onStart");

        if (!mIsImageCaptureIntent) {
            mSwitcher.setSwitch(true);
        }
    }

    /**
     * Releases the media provider client that keepMediaProviderInstance holds.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.i("Camera", "[Flow] onStop");
        if (mMediaProviderClient != null) {
            mMediaProviderClient.release();
            mMediaProviderClient = null;
        }
    }

    /***
     * Check current storage and update the status.
     */
    private void checkCurrentStorage() {
        // Works on the location currently in use, forced to SD without phone storage; below 20 MB
        // the count is 0, and a count short of the shoot mode's needs shows a hint that may switch
        // storage.
        long storageAvailableSpace = 0;
        boolean isCurrentSaveToSDCard = Storage.isSaveToSDCard();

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
        // Unlike checkCurrentStorage this starts from the preferred location, and with enough room
        // updateStorageHintEx may move saving back to it.
        if (!mIsInternalStorageExist) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("pref_camera_save_location_key", "memorycard");
            editor.apply();
        }

        String prefer = mPreferences.getString("pref_camera_save_location_key",
               getString(R.string.pref_camera_save_location_default));
        boolean isPriorSaveToSDCard;
        long storageAvailableSpace = 0;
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

    /**
     * Example: 120 MiB free and 2 MiB per picture give (125829120 − 20971520) / 2097152 = 50;
     * callers only pass amounts above 20 MB.
     */
    private int checkRemaining(long avaialbe) {
        updatePicSizePrefKey();
        int onepicsize = mPictureRemaining.getPictureSize(mPictureRemainingKey);
        Log.i("Camera", "checkStorage()(M) :" + avaialbe / 1024 / 1024 + "current picsize is "
             + onepicsize);

        return  (int) ((avaialbe - 20971520L) / onepicsize);
    }

    /**
     * The thumbnail opens the last image only outside the gallery states and while idle.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.review_thumbnail:
            if (mCurrentState != 4 &&
                mCurrentState != 5 && isCameraIdle()) {
                viewLastImage();
            }
            break;
        case R.id.btn_ok:
            doAttach();
            break;
        // Retake brings back the grid and controls and starts the preview again.
        case R.id.btn_retake:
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
        if (mPausing) {
            return;
        }

        // The JPEG stored by the JPEG callback for capture intents.
        byte[] data = mJpegImageData;

        if (mCropValue == null) {
            // First handle the no crop case -- just return the value. If the
            // caller specifies a "save uri" then write the data to its
            // stream. Otherwise, pass back a scaled down version of the bitmap
            // directly in the extras.
            if (mSaveUri != null) {
                OutputStream outputStream = null;
                try {
                    outputStream = mContentResolver.openOutputStream(mSaveUri);
                    outputStream.write(data);
                    outputStream.close();

                    // The result is only set after the write succeeds; an IOException leaves the
                    // activity open.
                    setResultEx(RESULT_OK);
                    finish();
                } catch (IOException ex) {
                    // ignore exception
                } finally {
                    Util.closeSilently(outputStream);
                }
            } else {
                // The inline bitmap is rotated by its EXIF orientation so the caller receives it
                // upright.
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
                // Any earlier temp file is deleted before writing.
                path.delete();
                tempStream = openFileOutput("crop-temp", 0);
                tempStream.write(data);
                tempStream.close();
                tempUri = Uri.fromFile(path);
            } catch (FileNotFoundException ex) {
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
            if (mSaveUri != null) {
                newExtras.putParcelable(MediaStore.EXTRA_OUTPUT, mSaveUri);
            } else {
                newExtras.putBoolean("return-data", true);
            }

            Intent cropIntent = new Intent("com.android.hwcamera.action.CROP");

            cropIntent.setData(tempUri);
            cropIntent.putExtras(newExtras);

            // Request code 1 returns to onActivityResult, which forwards the crop extras and
            // deletes the temp file.
            startActivityForResult(cropIntent, 1);
        }
    }

    private void doCancel() {
        setResultEx(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * A press starts focus only when needShutterButtonFocus allows it; a release is always
     * forwarded to FocusManager.
     */
    @Override
    public void onShutterButtonFocus(ShutterButton button, boolean pressed) {
        Log.i("Camera", "[Flow] onShutterButtonFocus mCameraState = " + mCameraState + " pressed=" + pressed);
        if (pressed) {
            if (needShutterButtonFocus(pressed)) {
                mFocusManager.enableFocusSound();
                mFocusManager.onShutterDown();
            }
        } else {
            mFocusManager.onShutterUp();
        }
    }

    /**
     * Whether pressing the shutter button should start a focus: the camera must be
     * running and not snapping, auto focus must not already be handled by the focus
     * mode, and the shooting mode, panel, timer and storage must allow a capture.
     */
    private boolean needShutterButtonFocus(boolean pressed) {
        // In the "auto" scene the auto-focus preference decides, otherwise continuous-picture
        // focus skips it; panorama 1, group 2, smile 5 and beauty 6 never focus from the shutter.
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
        // Recorded even when the click is ignored, for the snapshot latency logs.
        mShutterupTime = System.currentTimeMillis();
        // A click that closes an open panel does not take a picture.
        if (mPausing || mSuperPanel.collapsePanelsControls()) {
            return;
        }
        if (mCameraState == 3 && mShootingMode != 3 && mShootingMode != 1) {
            // a snapshot is in progress, take the next one when idle
            mSnapshotOnIdle = true;
            return;
        }
        // Ignored while the gallery strip is open.
        if (mCurrentState == 4 || mCurrentState == 5) {
            return;
        }
        Log.i("Camera", "[Flow] onShutterButtonClick mCameraState = " + mCameraState);
        mSnapshotOnIdle = false;
        switch (button.getId()) {
        case R.id.shutter_button:
            // May switch storage and update the remaining count before deciding.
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
            // Panorama uses the shutter to start and stop, and only when the bar allows control.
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
                // The first tick runs immediately and then re-posts itself every second.
                mDelayTimeRemaining = mTimerValue;
                mHandler.sendEmptyMessage(UPDATE_DELAY_TAKEPICTURE_TIME);
                break;
            }
            // Reached when the timer is 0 or the mode has no timer; the next preference update
            // reads the timer value again.
            mTimerValue = 0;
            // Group and action lock the panel, use their own picture counts and write "noreset" so
            // the menus survive the switch to the result screen.
            if (isBasedBurstShootMode(mShootingMode)) {
                int maxPicture = Config.BURST_MAX_NUMBER;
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
            // Snapping fades the panel and flash/switch icons; SAVE_ALL_IMAG_TO_FILE_COMPLETED
            // fades them back.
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

    /**
     * A long press asks FocusManager to handle it, except in panorama, smile or timer use or when
     * storage is short.
     */
    @Override
    public void onShutterButtonLongPressed() {
        if (mPausing || mCameraState == 3 || mCameraDevice == null
                || (mSuperPanel != null && mSuperPanel.collapsePanelsControls())) {
            return;
        }
        Log.v("Camera", "[Flow] onShutterButtonLongPressed");
        if (isStorageSpaceEnough() && mShootingMode != 1 && mShootingMode != 5 && mTimerValue == 0) {
            mFocusManager.shutterLongPressed();
        }
    }


        /**
         * Pictures one shot needs: panorama 3, group and burst their configured counts, hdr 2, and
         * 1 otherwise, including action.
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
    /**
     * With enough room on the preferred location, saving moves there if it is not already there;
     * the hint is kept in Storage so the same toast is not shown twice in a row.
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
    /**
     * Routes to the SD or phone handler by the location that ran short.
     */
    private void updateStorageHint(boolean isSaveToSDCard,long storageAvailableSpace) {
        if(isSaveToSDCard){
            updateSDCardStorageHint(storageAvailableSpace);
        }else{
            updatePhoneStorageHint(storageAvailableSpace);
        }
    }
    /**
     * -1 and -2 select the no-card and card-failure texts. Without phone storage only a toast is
     * shown; otherwise the phone is used if it fits one shot, e.g. hdr needs 2 and a phone count
     * of 1 keeps the card with the low-both hint.
     */
    private void updateSDCardStorageHint(long SDCardAvailableSpace){
        String strongeHint = null;
        boolean isChangeStorage = false;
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
            if(strongeHint != null && !strongeHint.equals(Storage.getmStrongeHint())){
                makeRotateToastifNeeded(strongeHint, 0, mOrientationCompensation);
            }
            Storage.setmStrongeHint(strongeHint);
            if(isChangeStorage){
                Storage.switchToInternalSdCard();
                mPicturesRemaining = internalPicturesRemaining;
            }
            updatePicturesRemaining();
        }
    }
    /**
     * The card is used when it fits one shot of the current mode; -1 or -2 from the card leave
     * saving on the phone with a warning.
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
    /**
     * Callers pass 0 for the duration, which equals Toast.LENGTH_SHORT; the single toast is reused
     * and rotated each time.
     */
    private void makeRotateToastifNeeded(CharSequence text,
            int duration, int orientation) {
        if (mRotateToast == null) {
            mRotateToast = RotateToast.makeRotateText(this, text, duration);
        } else {
            mRotateToast.setText(text);
            mRotateToast.setDuration(duration);
        }
        mRotateToast.setOrientationEx(orientation);
        mRotateToast.show();
    }

    /**
     * Media broadcasts carry file URIs, so the filter needs the "file" scheme to match them.
     */
    private void installIntentFilter() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addDataScheme("file");
        registerReceiver(mReceiver, intentFilter);
        mDidRegister = true;
    }
    /**
     * Sound is forced when the system property is anything other than "0"; the previous player is
     * released first so repeated resumes do not keep old ones.
     */
    private void initializeSoundPlayer() {
        boolean enforceAudible = true;
        if (SystemProperties.get("ro.camera.sound.forced", "0").equals("0")) {
            enforceAudible = false;
        }
        releaseSoundPlayer();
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

     /**
      * Only in automatic brightness mode is the window set to a fixed 0.7 of full brightness;
      * manual settings are left alone.
      */
     private void initializeScreenBrightness() {
        // Override the brightness settings if it is set to automatic
        // in the system settings.
        Window win = getWindow();
        int mode;
        mode = Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            float fakeBrightness = 0.7f;
            WindowManager.LayoutParams winParams = win.getAttributes();
            winParams.screenBrightness = fakeBrightness;
            win.setAttributes(winParams);
        }
    }

    /**
     * Returns at once after an open failure, since onCreate's waitPreviewOpened is already
     * finishing the activity.
     */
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
            // Stops radio playback when the system config value allows it, default on.
            Util.stopFMRadioPlay(this);
        }

        Log.i("Camera", "[Flow] doOnResume mSurfaceHolder=" + mSurfaceHolder + " mFirstTimeInitialized=" + mFirstTimeInitialized);
        if (mSurfaceView != null) {
            mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Keeps the stored camera id equal to the open one.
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
            // After a pause the preview is stopped, so request 3 is posted and the main thread
            // waits for it like onCreate.
            mOpenCameraHandler = ((CameraAppImpl) getApplication()).getOpenCameraHandler();
            mOpenCameraHandler.sendEmptyMessage(3);
            waitPreviewOpened();
            if (mOpenCameraFail || mCameraDisabled) {
                return;
            }
        }
        // Without a surface holder yet, surfaceChanged does the initialization later.
        if (mSurfaceHolder != null) {
            // If first time initialization is not finished, put it in the
            // message queue; otherwise do the second time initialization.
            if (!mFirstTimeInitialized) {
                mHandler.sendEmptyMessage(FIRST_TIME_INIT);
            } else {
                initializeSecondTime();
            }
        }
        keepScreenOnAwhile();
        // The software auto-focus controller runs only on a back camera without driver continuous
        // focus and with the preference on.
        if(!mFocusManager.isCAFSupported() && mPreferences.getString("pref_camera_auto_focusmode_key", getString(R.string.pref_camera_autofocus_default)).equals("on") && !isFrontCamera()){
            mAFController.resume();
        }
        // When inline panorama is not supported, the separate panorama mode 3 is opened and this
        // activity finishes.
        if (mShootingMode == 1) {
            if (Util.isPanoramaSupportedByPrirevik()) {
                initPanorama();
                findViewById(R.id.shutter_button).setVisibility(View.VISIBLE);
            } else {
                MenuHelper.gotoMode(3,this);
                finish();
            }
        }

        // Marks the menus for reset; viewing the last image, the panorama viewer and group or
        // action bursts overwrite it with "noreset".
        if (!mIsImageCaptureIntent) {
            ResetPreference.writePreferredTag(mPreferences,
                    "pref_camera_reset_tag", "reset");
        }
        mGPSDailog.initGpsAnimation(findViewById(R.id.gps_signal));
        // One second lets the preview settle before the storage check posted below.
        int delayCheckStorageTime = 1000;
        // The storage check (CHECK_STORAGE) runs one second after resume; onPause removes it if it
        // is still pending.
        mHandler.sendEmptyMessageDelayed(CHECK_STORAGE,
                delayCheckStorageTime);
        Log.i("Camera","[Flow] onResume end!");

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The orientation is locked again before the superclass pause.
     */
    @Override
    protected void onPause() {
        if (Util.isTabletUI()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onPause();
        // When the application holds no activity info, the rest of the pause is skipped.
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
        // Pending save and result-screen launches of a running burst are dropped.
        if (mIsBursting) {
            mHandler.removeMessages(BEGIN_SAVE_ALL_IMAGES);
            mSuperPanel.setFlyable(true);
            if (mShootingMode == 2) {
                mHandler.removeMessages(START_REWIND_ACTIVITY);
            } else if (mShootingMode == 7) {
                mHandler.removeMessages(START_ACTION_ACTIVITY);
            }
        }
        if (PanoramaBar.isOnPanoramazPreview()) {
            PanoramaBar.setPanoramaState(0);
        } else if (PanoramaBar.isOnPanoramaCapture()) {
            cancelPanorama(true);
        } else if (PanoramaBar.isOnPanoramazProcessing()) {
            cancelPanorama(false);
        }
        // Set after the panorama cancels so their own checks still ran; from here camera callbacks
        // return early.
        mPausing = true;
        if(mFaceView!=null){
            mFaceView.clear();
        }
        if(!mCameraDisabled && !mOpenCameraFail){
            // Request 6 is posted only when a device could be opened; the wait further down
            // matches it.
            mOpenCameraHandler.sendEmptyMessage(6);
        }
        resetScreenOn();
        if (mGPSDailog != null) {
            mGPSDailog.dismissDialogBox();
        }
        if (mDailogBoxView != null) {
            mDailogBoxView.dismissPoupWindowEx();
        }

        // A running countdown is reset so the next resume starts from the full timer.
        if (isCounterDowning) {
            mHandler.removeMessages(UPDATE_DELAY_TAKEPICTURE_TIME);
            findViewById(R.id.counter_down_time).setVisibility(View.GONE);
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
                // Only a thumbnail from a new capture is saved; one loaded from the file is not
                // written back.
                if (mThumbnail != null && !mThumbnail.fromFile()) {
                    mThumbnail.saveTo(new File(getFilesDir(), "last_image_thumb"));
                    Log.i("Camera", "[Flow] last image thumb saved!");
                }
            }
        }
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

        // Leaves whichever overlay state is active: capture-intent buttons, the taken picture, or
        // the gallery strip.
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
        // Drops a pending request 3 so the preview is not restarted after pausing.
        mOpenCameraHandler.removeMessages(3);
        mHandler.removeMessages(FIRST_TIME_INIT);
        if (mHandler.hasMessages(CHECK_STORAGE)) {
            mHandler.removeMessages(CHECK_STORAGE);
        }
        if (mProgressDialog != null) {
            mHandler.removeMessages(PROGRESS_SHOW);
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
            // Waits only while the preview runs or request 6 is still queued; prepareQuitCamera
            // notifies this lock.
            synchronized (prepareQuitCameraLock) {
                if (mCameraState != 0
                        || mOpenCameraHandler.hasMessages(6)) {
                    Log.i("Camera", "[Flow] onPause, wait to release camera!");
                    prepareQuitCameraLock.wait();
                }
            }

        } catch (InterruptedException e) {
        }
        // The device is released after the handler finished its quit work.
        closeCamera();
        // The decoder drops pending thumbnails, while ImageSaver.finish first waits for every
        // queued JPEG to be written.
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

    /**
     * Code 1 is the crop activity; 13, 14 and 15 only mark that a result screen returned, and 14
     * with result 6 or 15 with result 5 also reload the thumbnail.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The crop extras are copied to the result, the activity finishes and the temp file is
            // deleted.
            case 1: {
                // crop result
                Intent intent = new Intent();
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        intent.putExtras(extras);
                    }
                }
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
                if(6 == resultCode){
                    mHandler.sendEmptyMessage(UPDATE_ACTION_THUMBNAIL);
                }
                break;
            }
            case 15:{
                mIsActivityExit = true;
                if(5 == resultCode){
                    mHandler.sendEmptyMessage(UPDATE_REWIND_THUMBNAIL);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A capture needs an idle camera and room for the current mode's picture count.
     */
    private boolean canTakePicture() {
        return isCameraIdle() && isStorageSpaceEnough();
    }
    /**
     * When short, the storage is checked again first, which may switch location and raise the
     * count, and then compared once more.
     */
    private boolean isStorageSpaceEnough(){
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
    /**
     * Sends request 17 with the shared AutoFocusCallback; the flag lets the next cancelAutoFocus
     * through.
     */
    @Override
    public void autoFocus() {
        Log.i("Camera", "[Flow] Send msg to start autoFocus");
        mIsAutoFocus = true;
        Message msg = Message.obtain();
        msg.obj = mAutoFocusCallback;
        msg.what = 17;
        mOpenCameraHandler.sendMessage(msg);
    }
    /**
     * Only posts a cancel after a start; setState travels as arg1 with request 16.
     */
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
    private void clearFaceRectangles(){
        if(mFaceView != null){
            mFaceView.clear();
            mFaceView.invalidate();
        }
    }

    // Maps a face rectangle {x, y, width, height} in preview coordinates to
    // {left, top, right, bottom} in surface view coordinates.
    void transformFaceCoordinate(int[] FaceCoordinate) {
        // Multiplies before dividing to keep integer precision: preview 640×480 on a 1280×960
        // surface maps {100, 50, 40, 30} to {200, 100, 280, 160}.
        int x = FaceCoordinate[0];
        int y = FaceCoordinate[1];
        int x1 = FaceCoordinate[0] + FaceCoordinate[2];
        int y1 = FaceCoordinate[1] + FaceCoordinate[3];
        int SurfaceViewWidth = mSurfaceView.getWidth();
        int SurfaceViewHeight = mSurfaceView.getHeight();
        android.hardware.Camera.Size s = mParameters.getPreviewSize();
        FaceCoordinate[0] = SurfaceViewWidth * x / s.width;
        FaceCoordinate[1] = SurfaceViewHeight * y / s.height;
        FaceCoordinate[2] = SurfaceViewWidth * x1 / s.width;
        FaceCoordinate[3] = SurfaceViewHeight * y1 / s.height;
    }

    
    /**
     * Closes only the innermost open layer and reports whether one was closed.
     */
    private boolean closeOpenedPanel() {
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

    /**
     * The back key closes one thing at a time; only with nothing open and no capture running does
     * the activity exit, saving the tags that decide the next menu reset.
     */
    @Override
    public void onBackPressed() {
        Log.i("Camera", "[Flow] onBackPressed");
        if (mCurrentState == 4 || mCurrentState== 5) {
            galleryExEnd();
        } else {
            // While busy, back is ignored except during a panorama capture.
            if (!(isCameraIdle() || mCurrentState == 3)) {
                if ((mShootingMode == 1) && PanoramaBar.isOnPanoramaCapture()) {
                } else {
                    return;
                }
            }
            if (mCurrentState == 3) {
                mHandler.removeMessages(REVIEW_HIDE_MSG);
                mHandler.sendEmptyMessage(REVIEW_HIDE_MSG);
                mHandler.removeMessages(REVIEW_SWITCH_MSG);
            } else if (isCounterDowning) {
                // The next countdown tick sees the flag and ends without taking a picture.
                mCancelTimer = true;
                mDelayTimeRemaining = 0;
            } else if (!closeOpenedPanel()) {
                // Panorama preview and processing continue to exit after resetting their state; a
                // running capture is cancelled and the activity stays.
                if (PanoramaBar.isOnPanoramazPreview()) {
                    PanoramaBar.setPanoramaState(0);
                } else if (PanoramaBar.isOnPanoramazProcessing()) {
                    PanoramaBar.setPanoramaState(4);
                } else if (PanoramaBar.isOnPanoramaCapture()) {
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
                        // A group or action burst is stopped first; the shutter stays disabled
                        // while pictures are still being saved.
                        stopBurst();
                        if (mImageSaver.isAllImageSaved()) {
                            enableSwitcherThumbnail(true);
                        } else {
                            enableShutterButton(false, true);
                        }
                    }
                    // press_back_menu "0" with the "reset" tag makes the next onCreate reset the
                    // menu preferences.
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

    /**
     * Zoom changes need saving finished, an idle camera, no countdown, no taken picture shown, no
     * zoom in progress, no panorama capture, a running preview and zoom ratios.
     */
    private boolean canSetZoom() {
        return mImageSaver != null && mImageSaver.isAllImageSaved() && !mPausing && isCameraIdle() && !isCounterDowning
                && mCurrentState != 3 && mZoomState == 0 && !PanoramaBar.isOnPanoramaCapture()
                && mCameraState != 0 && mZoomRatios != null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            // The menu key is consumed without action.
            return true;
        // arg1 2 is the zoom update bit and arg2 is 1 for volume down; doSetCameraParameters reads
        // an arg2 of 1 as zoom out. Nothing is posted while request 15 is still queued.
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            if (!mOpenCameraHandler.hasMessages(15) && canSetZoom()) {
                Message msg = Message.obtain();
                msg.arg1 = 2;
                msg.arg2 = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ? 1 : 2;
                msg.what = 15;
                mOpenCameraHandler.sendMessage(msg);
            }
            return true;
        // Only the first press of the centre key focuses and presses the shutter visually.
        case KeyEvent.KEYCODE_DPAD_CENTER:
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
        // A half-press starts focus once; the matching release is handled in onKeyUp.
        case KeyEvent.KEYCODE_FOCUS:
            if (mFirstTimeInitialized) {
                if (event.getRepeatCount() == 0) {
                    mFocusManager.resetTouchFocus();
                    onShutterButtonFocus(mShutterButton, true);
                }
            }
            return true;
        // Takes a picture on the first key press only, ignoring auto-repeat.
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
                onShutterButtonFocus(mShutterButton, false);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Hides or shows the bar and status icons but leaves the root visible.
     */
    private void setCameraUIButCameraRoot(int visible) {
        findViewById(R.id.control_bar).setVisibility(visible);
        findViewById(R.id.camera_state_timer_smile_stabile).setVisibility(visible);
    }

    /**
     * Popups are dismissed and the panel closed without animation before the visibility changes.
     */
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

    /**
     * Fades rather than toggling visibility.
     */
    private void setControlbarAndPanel(int visiable) {
        if (visiable == View.VISIBLE) {
            Util.fadeIn(mSuperPanel);
            Util.fadeIn(findViewById(R.id.camera_flash_switchcamera));
        } else {
            Util.fadeOut(mSuperPanel);
            Util.fadeOut(findViewById(R.id.camera_flash_switchcamera));
        }
    }

    /**
     * Hides everything, then brings back only the root, bar and shutter.
     */
    private void showOnlyShutterButton() {
        setCameraUIVisibility(View.GONE);
        findViewById(R.id.camera_root).setVisibility(View.VISIBLE);
        findViewById(R.id.control_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.lastpicture_switcher).setVisibility(View.GONE);
        findViewById(R.id.shutter_button).setVisibility(View.VISIBLE);
    }

    /**
     * Smile waiting keeps the thumbnail visible but not clickable and shows the status icons.
     */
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

    /**
     * FocusManager decides how the snap proceeds with the current focus state.
     */
    private void doSnap() {
        Log.v("Camera", "doSnap: mCameraState =" + mCameraState);
        mFocusManager.doSnap();
    }

    /**
     * Does nothing when smile waiting is not active, so it can be called on every pause.
     */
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

    /**
     * The holder is stored even while pausing so a later resume can start the preview.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (holder.getSurface() == null) {
            Log.d("Camera", "holder.getSurface() == null");
            return;
        }
        Log.i("Camera", "[Flow] surfaceChanged holder=" + holder + " w=" + w + " h=" + h + " mCameraDevice="
                + mCameraDevice +" mFirstTimeInitialized="+mFirstTimeInitialized);
        mSurfaceHolder = holder;
        if (mPausing || isFinishing() || mOpenCameraFail || mCameraDisabled) {
            return;
        }

        // A stopped or outdated preview posts request 3, unless one is queued or no device exists.
        if (mCameraState == 0
                || mRestartPreviewNeed) {
            Log.i("Camera", "In surfacechange, mRestartPreviewNeed = " + mRestartPreviewNeed);
            if (!mOpenCameraHandler.hasMessages(3) && (mCameraDevice != null)) {
                mOpenCameraHandler.sendEmptyMessage(3);
            }
        } else {
            // A changed display rotation posts request 9; a surface being created sends its holder
            // with request 8.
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
            mHandler.sendEmptyMessage(FIRST_TIME_INIT);
        } else {
            initializeSecondTime();
            CameraInfo info = CameraHolder.instance().getCameraInfo()[mCameraId];
            boolean mirror = (info.facing == CameraInfo.CAMERA_FACING_FRONT);
            mFocusManager.initialize(mFocusIndicator, mSurfaceView, mFaceView,this, mirror, mDisplayOrientation);
        }

        // The frame margins and valid touch area are recomputed for the new surface size.
        mPreviewFrameLayout.calPreviewFrameMargin();
        Util.calValidTouchFocusArea();
    }

    /**
     * The control bar height goes to MenuCommon; the tablet layout measures the bar's width
     * instead.
     */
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

    /**
     * Posts request 4 and waits until stopPreview notifies, so the preview stops before the
     * surface goes away; the holder is cleared afterwards.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("Camera", "[Flow] surfaceDestroyed holder=" + holder);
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

    /**
     * Detaches callbacks, releases the holder, marks the preview stopped and wakes waiters;
     * exceptions during release are ignored.
     */
    public void closeCamera() {
        if (mCameraDevice != null) {
            try {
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

    /**
     * A hardware exception shows the error dialog and returns false.
     */
    public boolean restartPreview() {
        try {
            startPreview();
        } catch (CameraHardwareException e) {
            showCameraErrorAndFinish();
            return false;
        }
        return true;
    }

    /**
     * A failure closes the device and rethrows as an unchecked exception.
     */
    public void setPreviewDisplay(SurfaceHolder holder) {
        Log.i("Camera", "[Flow] setPreviewDisplay holder="+holder);
        if (mCameraDevice == null) {
            Log.e("Camera", "setPreviewDisplay mCameraDevice is null");
            return;
        }
        try {
            mCameraDevice.setPreviewDisplay(holder);
        } catch (Throwable ex) {
            closeCamera();
            throw new RuntimeException("setPreviewDisplay failed", ex);
        }
    }

    /**
     * The orientation is worked out from the current display rotation and camera id and also sent
     * to the face view.
     */
    public void setDisplayOrientation() {
        mDisplayRotation = Util.getDisplayRotation(this);
        mDisplayOrientation = Util.getDisplayOrientation(mDisplayRotation, mCameraId);
        mCameraDevice.setDisplayOrientation(mDisplayOrientation);
        if (mFaceView != null) {
            mFaceView.setDisplayOrientation(mDisplayOrientation);
        }
    }

    /**
     * Every step runs on the caller's thread; onCreate and doOnResume block in waitPreviewOpened
     * until this reaches IDLE or fails.
     */
    private void startPreview() throws CameraHardwareException {
        if (mPausing || isFinishing()) {
            return;
        }
        openCameraDevice();
        // On open failure the start lock is still notified, so waitPreviewOpened wakes and shows
        // the error.
        if (mOpenCameraFail || mCameraDisabled) {
            synchronized (mStartPreviewLock) {
                mStartPreviewLock.notifyAll();
            }
            return;
        }
        mHandler.sendEmptyMessage(RESET_FOCUS_UI);
        // A pending restart stops the running preview first and clears the flag.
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
        // -1 applies all four parameter steps before the preview starts.
        setCameraParameters(-1);

        // A back camera with driver continuous focus sends cancel with setState 0.
        if (mCameraId == 0 && mFocusManager.isCAFSupported()) {
            cancelAutoFocus(0);
        }

        mCameraDevice.setErrorCallback(mErrorCallback);

        //this method is used for getting the current preview frame
        mCameraDevice.setOneShotPreviewCallback(this);
        // After the first frame, onPreviewFrame posts a colorless SURFACE_VIEW_BACKGROUND_CHANGED,
        // which makes the surface background transparent again.
        try {
            // IDLE is set and waiters woken inside the lock; a start failure closes the device and
            // rethrows.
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
        // The parameters are reread after starting so later steps see the driver's values.
        mParameters = mCameraDevice.getParameters();
        startFaceDetection(false);
        mFocusManager.onPreviewStarted();
        if (mSnapshotOnIdle) {
        }
    }

    /**
     * Cancels focus, stops the preview, marks it stopped and wakes surfaceDestroyed inside the
     * lock; without a device only the state is reset.
     */
    public void stopPreview() {
        if (mCameraDevice != null) {
            mHWExtCameraHandler.removeMessage();
            stopFaceDetection();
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

    /**
     * Among sizes whose height is below pix, picks the height closest to the screen's short side;
     * ties keep the first, e.g. short side 720 with heights 480, 720 and 1080 under 1000 picks
     * 720.
     */
    private Size getPreviewSizeUnderMaxValueWithoutRatio(List<Size> sizes, int pix) {
        if (sizes == null) return null;
        Size optimalSize = null;
        Display display = getWindowManager().getDefaultDisplay();
        int targetHeight = Math.min(display.getHeight(), display.getWidth());
        // A zero short side, e.g. before the display is ready, falls back to the window manager
        // display height.
        if (targetHeight <= 0) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
            targetHeight = display.getHeight();
        }
        Log.i("Camera", "targetHeight = " + targetHeight);
        double minDiff = Double.MAX_VALUE;
        Log.v("Camera", "No preview size match the aspect ratio");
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

    /**
     * Same search but only for sizes within 0.05 of the target ratio: with 4:3 (1.333), 1280×720
     * (1.778) is skipped and 960×720 kept.
     */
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

    /**
     * Tries four passes, each only if the last found nothing: ratio with the small bound, ratio
     * with 65536, any ratio with the small bound, any ratio with 65536.
     */
    private Size getOptimalPreviewSize(List<Size> sizes, double targetRatio) {
        if (sizes == null) return null;
        Size optimalSize = null;
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        int displayHeight = getResources().getDisplayMetrics().heightPixels;
        int minPix = (Math.min(displayWidth, displayHeight) < 1000) ? 700 : 1000;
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


	/**
	 * A null list means nothing is supported.
	 */
	private static boolean isSupported(String value, List<String> supported) {
		return supported == null ? false : supported.indexOf(value) >= 0;
	}

	private void updateCameraParametersInitialize() {
		// Use the maximum supported preview frame rate, or 0 when auto frame rate is configured.
		if (mParameters != null) {
			// Uses the highest rate, or 0 when the auto frame-rate config is set and 0 is
			// supported: [0, 15, 30] gives 0 with the config and 30 without.
			List<Integer> frameRates = mParameters.getSupportedPreviewFrameRates();
			if (frameRates != null) {
				Integer max = Collections.max(frameRates);
				if (Util.getConfigValue(getContentResolver(), "hw_auto_framerate", 0)
						&& Collections.min(frameRates) == 0) {
					max = 0;
				}
				mParameters.setPreviewFrameRate(max);
			}
		}
	}

	private void updateCameraParametersZoom() {
		// Set zoom.
		if (mParameters != null && mParameters.isZoomSupported()) {
			// The stored zoom index is written here; the driver applies it at the next
			// setParameters.
			mParameters.setZoom(mZoomValue);
		}
	}

	/**
	 * Pushes FocusManager's lock, metering, focus areas and focus mode into mParameters; it does
	 * not call setParameters itself.
	 */
	private void updateCameraParametersFocus() {

		// Rereads the parameters when none are held.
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
		// A vendor touch-metering mode found off is turned on.
		String meteringmode = mParameters.get("touch-af-aec");
		if (meteringmode != null && meteringmode.equalsIgnoreCase("touch-off")) {
			mParameters.set("touch-af-aec", "touch-on");
		}
		if (mMeteringAreaSupported) {
			mParameters.setMeteringAreas(mFocusManager.getMeteringAreas());
		}
		// Without focus-area support the touch point is converted to preview coordinates and
		// handed to Util.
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
		if (sceneDefault.equals(mSceneMode)) {
			// Use the focus manager's own mode when auto focus is on, otherwise force auto focus.
			if (mParametersManager.getAutoFocusValue().equals("on")) {
				// With auto focus on the override is cleared so FocusManager's own mode is used,
				// otherwise auto is forced.
				mFocusManager.overrideFocusMode(null);
			} else {
				mFocusManager.overrideFocusMode("auto");
			}

			Log.i("Camera", "updateCameraParametersFocus focus Mode : " + mFocusManager.getFocusMode());
			mParameters.setFocusMode(mFocusManager.getFocusMode());
		} else {
			// The first time a scene is seen, the driver's focus mode is recorded as that scene's
			// mode.
			if (!mSenceToFocusMode.containsKey(mSceneMode)) {
				Log.i("Camera", "PUT " + mSceneMode + " : focusmode = " + mParameters.getFocusMode());
				mSenceToFocusMode.put(mSceneMode, mParameters.getFocusMode());
			}
			// Touch areas or a long press force auto focus; otherwise the recorded mode for the
			// scene is restored.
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

	/**
	 * Applies every preference-driven setting to mParameters in a fixed order; picture size comes
	 * before the preview ratio, the scene mode before focus, flash and white balance.
	 */
	private void updateCameraParametersPreference() {
		// Runs once after launch: widescreen support, the default scene value and image adjustment
		// defaults.
		if (mFirstEnter) {
			mIsSupporetedWideScreen = CameraSettings.isSupportWideScreen(this, mParameters);
			mParametersManager.setScenceDefaultValue(mParameters);
			mParametersManager.initImagejustMentValue();
			mFirstEnter = false;
		}

		// Conflicting preferences are resolved before the mode, timer and other values are read.
		mParametersManager.setConflitParameters(mParameters);
		mShootingMode = mParametersManager.getShootingmodeIndex();
		// Both values are parsed as integers, so the strings must be numeric.
		mReviewTime = Integer.parseInt(mParametersManager.getReviewValue());
		mTimerValue = Integer.parseInt(mParametersManager.getTimerValue());
		// SET_TIMER_PROMPT is sent only after the review and timer values have been updated.
		mHandler.sendEmptyMessage(SET_TIMER_PROMPT);

		String faceDetectName = mParametersManager.getFaceDecetionValue();
		if (faceDetectName.equals("off")) {
			stopFaceDetection();
		} else {
			startFaceDetection(true);
		}

		// Panorama, action and group take their picture size from the parameters manager instead
		// of the user's size keys.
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

		// Runs after the picture size is set so the preview follows its aspect ratio.
		setPreviewFrameAspectRatio();

		mSceneMode = mParametersManager.getSceneValue();

		// The first update after choosing panorama adopts the driver's scene mode once.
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

		// A supported scene is set and pushed at once, and the parameters are reread so the
		// remaining steps start from the driver's state after the scene change.
		if (isSupported(mSceneMode, mParameters.getSupportedSceneModes())) {
			if (!mParameters.getSceneMode().equals(mSceneMode)) {
				mParameters.setSceneMode(mSceneMode);
				mCameraDevice.setParameters(mParameters);
				mParameters = mCameraDevice.getParameters();
				Log.i("Camera", "updateCameraParametersPreference reget Parameters" + "as,as set scene mode= " + mParameters);
			}
		} else {
			// An unsupported scene is replaced by the driver's current scene, or the default if
			// that is null.
			mSceneMode = mParameters.getSceneMode();
			if (mSceneMode == null) {
				mSceneMode = mParametersManager.getScenceDefaultValue();
			}
		}

		// Set JPEG quality.
		String jpegQuality = mPreferences.getString("pref_camera_jpegquality_key",
				getString(R.string.pref_camera_jpegquality_default));

		android.hardware.Camera.Size pic_size = mParameters.getPictureSize();

		// Quality is left to the driver only when it is "100" and the picture is 3200 or more
		// pixels wide: 3264 wide at "100" keeps the driver value, 2592 wide sets it.
		if (!"100".equals(jpegQuality) || (pic_size.width < 3200)) {
			mParameters.setJpegQuality(JpegEncodingQualityMappings.getQualityNumber(jpegQuality));
		}

		// The ISO value is written under a vendor parameter key looked up once.
		String hwIsoVlue = mParametersManager.getIsoValue();
		if (mISO_key == null) {
			mISO_key = Util.getKey("KEY_HUAWEI_ISO");
		}
		if (mISO_key != null && !"".equals(mISO_key)) {
			mParameters.set(mISO_key, hwIsoVlue);
		}

		String strcontrastValue = mParametersManager.getContrastValue();
		if (strcontrastValue != null) {
			// The stored index is scaled and offset, e.g. index 2 with step 10 and minimum 0 gives
			// 20.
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

		// Antibanding is set only to a mode the driver lists.
		if (isSupported(a_m, mParameters.getSupportedAntibanding())) {
			mParameters.setAntibanding(a_m);
		}

		String strbrightnessvalue = mParametersManager.getBrightnessValue();
		if (strbrightnessvalue != null) {
			// Brightness and saturation below use the same index-times-step-plus-minimum scaling.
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
		// Color effect is set only to an effect the driver lists.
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
		// Picture format always comes from the default resource.
		mParameters.set("picture-format", pictureformatvalue);
		// Flash and white balance are applied only in the default scene; other scenes keep the
		// driver's choices.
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

		// Red-eye reduction is sent only when Util reports support.
		if (Util.getRedEyeReductionSupported()) {
			Util.setRedEyeReduction(reeyereduction.equals("on"));
		}

		// Focus runs after the scene mode is final because it compares mSceneMode with the default
		// scene.
		updateCameraParametersFocus();

		// Get exposure compensation
		int max_exposure_compensation = mParameters.getMaxExposureCompensation();
		// The stored value is divided by the step: "2" with a 0.5 step gives compensation 4;
		// values outside the min and max are logged and skipped.
		int min_exposure_compensation = mParameters.getMinExposureCompensation();
		float exposure_compensation_step = mParameters.getExposureCompensationStep();

		int exposure;
		String strexposurevalue = mParametersManager.getExposureValue();
		exposure = Integer.parseInt(strexposurevalue);

		if ((exposure >= min_exposure_compensation) && (exposure <= max_exposure_compensation)) {
			int value = (int) (exposure / exposure_compensation_step);
			// Set exposure compensation
			mParameters.setExposureCompensation(value);
		} else {
			Log.e("Camera", "invalid exposure range: " + exposure);
		}

		String hdr_mode = mPreferences.getString("pref_camera_hdr_save_mode",
			getString(R.string.pref_camera_hdr_save_default));
		// On means hdr saves the original picture as well.
		mHdrSaveOrgPic = hdr_mode.equals("on");

		Util.setHdrSaveMode(mHdrSaveOrgPic, mParameters);
		if (mShootingMode == 4) {
			// hdr processing is on only in shoot mode 4.
			Util.setHdrMode("on", mParameters);
		} else {
			Util.setHdrMode("off", mParameters);
		}

		if (Util.isBuildVersionAboveICS()) {
			// On ICS and later the recording hint is set to false for stills unless already
			// "false".
			String hwrecordingHint = mParameters.get("recording-hint");
			if (!"false".equals(hwrecordingHint)) {
				mParameters.setRecordingHint(false);
			}
		}

		/** set sound when capture*/
		if (android.os.SystemProperties.get("ro.camera.shuttersound", "0").equals("1")) {
			// Only when the system property enables it; the preference value "off" makes the
			// shutter silent.
			String silentOption = mPreferences.getString("pref_camera_shutter_sound_key", "on");
			Log.i("Camera", "silent Option:" + silentOption);

			Util.setSilentOption(mCameraDevice.getAndroidCamera(), silentOption.equalsIgnoreCase("off"));
		}
	}

	/**
	 * Reports off when the device lacks widescreen support, whatever the preference says.
	 */
	private boolean isOnWidescreen() {
		String widescreenstate;
		if (mIsSupporetedWideScreen) {
			widescreenstate = mPreferences.getString("pref_camera_widescreen_key",
				getString(R.string.pref_camera_widescreen_default));
		} else {
			widescreenstate = "off";
		}
		boolean bwidescreenisState = widescreenstate.equals("on");
		return bwidescreenisState;
	}

	/**
	 * Without a stored size CameraSettings picks an initial one; otherwise the stored size is
	 * matched against the supported list.
	 */
	private void setPictureSizeByKey(String key) {
		if (mPreferences == null) {
			Log.e("Camera", "setPictureSizeByKey: mPreferences == null");
			return;
		}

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

	/**
	 * Posts the frame aspect ratio to the layout, then picks the preview size for the picture's
	 * ratio; 3264×2448 gives a target of 1.333.
	 */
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

		Message msg = Message.obtain();
		msg.obj = asize;
		msg.what = PREVIEWFRAME_LAYOUT;
		mHandler.sendMessage(msg);
		List<android.hardware.Camera.Size> sizes = mParameters.getSupportedPreviewSizes();

		double aspectRatio = (double) asize.width / (double) asize.height;
		android.hardware.Camera.Size preSize = getOptimalPreviewSize(sizes, aspectRatio);
		if (preSize == null) {
			return;
		}
		android.hardware.Camera.Size size = mParameters.getPreviewSize();
		// A new preview size first has SURFACE_VIEW_BACKGROUND_CHANGED blank the preview with
		// black; an unchanged size means no preview restart is needed.
		if (!size.equals(preSize)) {
			// Only a changed preview size darkens the surface; the first frame afterward makes it
			// transparent again.
			Message colorMsg = Message.obtain();
			colorMsg.what = SURFACE_VIEW_BACKGROUND_CHANGED;
			colorMsg.obj = Color.BLACK;
			mHandler.sendMessage(colorMsg);
			mParameters.setPreviewSize(preSize.width, preSize.height);
		} else {
			mRestartPreviewNeed = false;
			Log.i("Camera", "in setPreviewFrameAspectRatio,mRestartPreviewNeed = " + mRestartPreviewNeed);
		}
	}

	/**
	 * Starts from the driver's current parameters, so edits to mParameters that were not pushed
	 * are replaced; selected steps run in bit order and one setParameters pushes them, e.g. 8 runs
	 * focus only.
	 */
	public void setCameraParameters(int updateSet) {
		if (mCameraDevice == null) {
			Log.d("Camera", "TODO: avoid NullPointerException from doFaceFocus");
			return;
		}
		mParameters = mCameraDevice.getParameters();
		Log.i("Camera", "setCameraParameters begine, get parameter=" + mParameters);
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
		// Bits accumulate: with no device they are dropped, when idle they are pushed and cleared,
		// when busy request 15 is posted after 1000 ms unless one is queued, and the bits stay
		// pending.
		mUpdateSet |= additionalUpdateSet;
		if (mCameraDevice == null) {
			mUpdateSet = 0;
		} else if (isCameraIdle()) {
			setCameraParameters(mUpdateSet);
			mUpdateSet = 0;
		} else {
			if (!mOpenCameraHandler.hasMessages(15)) {
				Message msgautofoucs = Message.obtain();
				msgautofoucs.arg1 = 0; // reset check times
				msgautofoucs.what = 15;
				mOpenCameraHandler.sendMessageDelayed(msgautofoucs, 1000); // check again in 1000 ms
			}
		}
	}

	/**
	 * Opens the last image when its URI still resolves, choosing the viewer action by build
	 * version and falling back to ACTION_VIEW; "noreset" keeps the menus when the camera returns.
	 */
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
		// Example: a surface at (0, 100) sized 1080×1440 with a 640×480 preview maps the touch
		// (540, 820) to (320, 240).
		float x, y;

		x = Coordinate[0] - SurfaceViewLocation[0];
		y = Coordinate[1] - SurfaceViewLocation[1];

		int SurfaceViewWidth = mSurfaceView.getWidth();
		int SurfaceViewHeight = mSurfaceView.getHeight();
		android.hardware.Camera.Size size = mParameters.getPreviewSize();
		Coordinate[0] = size.width * x / SurfaceViewWidth;
		Coordinate[1] = size.height * y / SurfaceViewHeight;
	}

	/**
	 * Also true while FOCUSING once FocusManager reports focus completed, so a finished focus
	 * allows a capture.
	 */
	private boolean isCameraIdle() {
		return mCameraState == 1 || mFocusManager.isFocusCompleted();
	}

	// Whether the activity was started to capture an image for the caller.
	private boolean isImageCaptureIntent() {
		// The intent action decides; an intent without action is not a capture intent.
		String action = getIntent().getAction();
		return (MediaStore.ACTION_IMAGE_CAPTURE.equals(action));
	}

	/**
	 * Extras are optional; without them the picture is returned inline without cropping.
	 */
	private void setupCaptureParams() {
		Bundle myExtras = getIntent().getExtras();
		if (myExtras != null) {
			mSaveUri = myExtras.getParcelable(MediaStore.EXTRA_OUTPUT);
			mCropValue = myExtras.getString("crop");
		}
	}


    /**
     * Capture intents only: the OK, retake and cancel bar is inflated into the root each time, and
     * the UI enters state 6.
     */
    private void showPostCaptureAlert() {
        if (mIsImageCaptureIntent) { // invoke by system
            // The flag records that the bar was inflated at least once, so hidePostCaptureAlert
            // knows the view exists.
            if (mIsInvokeBarFirstInflate) {
                mIsInvokeBarFirstInflate = false;
            }
            LayoutInflater inflater = getLayoutInflater();
            ViewGroup root = (ViewGroup) findViewById(R.id.camera_root);

            View invokeBar_land = inflater.inflate(R.layout.camera_invoke_after_capture, root);
            invokeBar_land.findViewById(R.id.btn_ok).setOnClickListener(this);
            invokeBar_land.findViewById(R.id.btn_retake).setOnClickListener(this);
            invokeBar_land.findViewById(R.id.btn_cancel).setOnClickListener(this);
            findViewById(R.id.camera_invoke_after_capture_port_control_rotate).setVisibility(View.VISIBLE);

            setCameraUIButCameraRoot(View.GONE);
            mCurrentState = 6;
            setOrientationInvokeAfterCaptureEx(mOrientationCompensation);
        }
    }

    /**
     * Returns to state 1 and enables the shutter without changing its filter.
     */
    private void hidePostCaptureAlert() {
        mCurrentState = 1;
        setCameraUIButCameraRoot(View.VISIBLE);
        setControlbarAndPanel(View.VISIBLE);
        enableShutterButton(true, false);
        if (!mIsInvokeBarFirstInflate) {
            findViewById(R.id.camera_invoke_after_capture_port_control_rotate).setVisibility(View.GONE);
        }

    }

    /**
     * Chooses the storage location for saved images.
     */
    private void saveLocationInit() {
        // Without phone storage, the preference is forced to the memory card and saving goes to
        // SD; otherwise the preference decides.
        Storage.saveLocationInit(this);
        mIsInternalStorageExist = Storage.isInternalStorageExist();
        if (!mIsInternalStorageExist) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("pref_camera_save_location_key", "memorycard");
            editor.apply();
            Storage.switchToExternalSdCard();
        } else {
            String locationSetting = mPreferences.getString("pref_camera_save_location_key",
                    getString(R.string.pref_camera_save_location_default));
            if (locationSetting.equals("phone")) {
                Storage.switchToInternalSdCard();
            } else {
                Storage.switchToExternalSdCard();
            }
        }
    }
    /**
     * Menu items are shown only while the camera is idle.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(isCameraIdle());
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Capture intents get no options menu.
        if (mIsImageCaptureIntent) {
            // No options menu for attach mode.
            return false;
        } else {
            addBaseMenuItems(menu);
        }
        return true;
    }

    /**
     * Adds one item that switches to mode 2.
     */
    private void addBaseMenuItems(final Menu menu) {
        MenuHelper.addSwitchModeMenuItem(menu, 2, new Runnable() {
            @Override
            public void run() {
                switchToOtherMode(2);
            }
        });
    }

    /**
     * Waits until both worker queues are empty, so every JPEG is written before another screen
     * opens; modes 2 and 4 keep this activity.
     */
    private boolean switchToOtherMode(int mode) {
        if (isFinishing()) {
            return false;
        }

        if (mImageSaver != null) {
            mImageSaver.waitDone();
        }
        if (mBurstThread != null) {
            mBurstThread.waitDone();
        }
        MenuHelper.gotoMode(mode, Camera.this);
        mHandler.removeMessages(FIRST_TIME_INIT);

        if (mode != 2 && mode != 4) {
            this.finish();
        }
        return true;
    }

    /**
     * Only while idle and not pausing. The new id is stored, controls are disabled until
     * SWITCH_CAMERA_UI, and request 14 asks the open-camera handler to switch.
     */
    private void switchCameraId(int cameraId) {
        Log.i(TAG, "[Flow] switchCameraId() cameraId=" + cameraId + " mFirstTimeInitialized="
                + mFirstTimeInitialized);
        if (mPausing || !isCameraIdle())
            return;

        mCameraId = cameraId;

        CameraSettings.writePreferredCameraId(mPreferences, cameraId);

        mOpenCameraHandler.removeMessages(3);
        // The front camera (id 1) has no panorama, so its UI is hidden.
        if (mShootingMode == 1 && mCameraId == 1) {
            findViewById(R.id.panoramalayout).setVisibility(View.GONE);
            PanoramaBar.setPanoramaState(0);
        }
        mJpegPictureCallbackTime = 0;
        mZoomValue = 0;

        enableCameraControl(false, true);
        mPreferences.setLocalId(this, mCameraId);
        CameraSettings.upgradeLocalPreferences(mPreferences.getLocal());
        if (!mLocationManager.getGpsState(mContentResolver)) {
            RecordLocationPreference.setLocationPreference(mPreferences, "pref_camera_gps_key",
                    "off");
        }
        // The camera device itself is switched by the open-camera handler.
        mOpenCameraHandler.sendEmptyMessage(14);
    }

    /**
     * Stops and closes the old device. If a quit request 6 is queued, only the device is opened
     * and the preview is not started; otherwise the preview restarts with zoom and back-camera
     * auto focus.
     */
    public void doSwitchCamera() {
        mAFController.pause();
        stopPreview();
        closeCamera();
        if (mOpenCameraHandler.hasMessages(6)) {
            Log.i(TAG, "doSwitchCamera don't open new device as quiting msg is queue!!");
            try {
                openCameraDevice();
            } catch (Exception e) {
                Log.e(TAG, "Open Camera failed when switch camera!!");
            }
            Log.i(TAG, "[Flow] Camera switched !");
            mHandler.sendEmptyMessage(SWITCH_CAMERA_UI);
        } else {
            restartPreview();
            initializeZoom();
            if (!isFrontCamera())
                mAFController.resume();
            Log.i(TAG, "[Flow] Camera switched !");
            mHandler.sendEmptyMessage(SWITCH_CAMERA_UI);
        }

    }

    /**
     * Cancels the panorama in the driver and returns to IDLE with the shutter enabled.
     */
    public void doCancelPanorama() {
        Util.cancelPanorama();
        mCameraState = 1;
        mHandler.sendEmptyMessage(ENABLE_SHUTTERBUTTON_MSG);
    }

    /**
     * mImageCapture is null after onPause, which is why the pause flag is checked first.
     */
    public void doCapture() {
        if (!mPausing) {
            mImageCapture.capture();
        }
    }

    /**
     * updateSet 2 is a zoom request: it is checked again, stepped, and shown as a toast such as
     * "1.5X", with arg1 0 meaning the short duration.
     */
    public void doSetCameraParameters(int updateSet, int arg2) {
        if (2 == updateSet) {
            if (!canSetZoom()) {
                return;
            }
            mZoomValue = getNextZoomValue(mZoomValue, arg2 == 1);
            Message toastmsg = Message.obtain();
            toastmsg.arg1 = 0;
            String zoomRatios = Float.toString(mZoomRatios[mZoomValue]) + "X";
            toastmsg.obj = zoomRatios;
            toastmsg.what = MAKE_TOAST_HINT;
            mHandler.sendMessage(toastmsg);
        }
        setCameraParametersWhenIdle(updateSet);
    }

    /**
     * The state is set to FOCUSING before the driver call; the callback then posts its result to
     * MainHandler.
     */
    public void doStartAutoFocus(Object object) {
        try {
            Log.i(TAG, "start auto focus");
            mCameraState = 2;
            mFocusStartTime = System.currentTimeMillis();
            mCameraDevice.autoFocus((AutoFocusCallback) object);
        } catch (RuntimeException ex) {
            Log.e(TAG, "autoFocus failed");
        }
    }

    /**
     * Runs on the main looper after a camera switch: location, controls, head-up display, flash,
     * shoot mode, switch icon and storage.
     */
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

    /**
     * Sends the shoot mode name to the open-camera handler with request 10, with group and action
     * sent as "burst", then maps the name to mShootingMode; an unknown name leaves the index
     * unchanged.
     */
    private void updateShootMode(String shootmode) {
        if (mIsImageCaptureIntent) {
            shootmode = getString(R.string.pref_camera_shootmode_default);
        } else if (shootmode == null) {
            shootmode = mPreferences.getString("pref_camera_shootmode_key",
                    getString(R.string.pref_camera_shootmode_default));
        }
        Log.i(TAG, "[Flow] updateShootMode shootmode = " + shootmode);
        if (shootmode != null) {
            String shootingMode = shootmode;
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
            // Leaving smile mode turns smile detection off.
            if (mShootingMode == 5 && !shootmode.equals("smile")) {
                Util.setSmileDetection(false);
            }
            // The shutter is disabled without grey until doUpdateShootingMode posts
            // ENABLE_SHUTTERBUTTON_MSG.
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
                // Smile mode sends request 11 with arg1 1; restoreParameterToDefault sends 11 with
                // arg1 0.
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

            mSuperPanel.setFirstLevelMenuEnableByShoot(shootmode);
            mSuperPanel.menuItemIconRefresh(shootmode, "pref_camera_shootmode_key", R.id.fourthPanelItem);
            setFlashModeEnable();
        }
    }

    /**
     * The one-shot callback is re-armed so the surface background resets after the next frame,
     * then the shutter is enabled.
     */
    public void doUpdateShootingMode(String shootMode) {
        Util.setShootingMode(shootMode);
        if (mCameraDevice != null) {
            mCameraDevice.setOneShotPreviewCallback(this);
        }
        mHandler.sendEmptyMessage(ENABLE_SHUTTERBUTTON_MSG);
    }

    /**
     * Resets contrast, brightness and saturation to their defaults with the same scaling as the
     * preference update; local key variables hide the cached fields, so keys are looked up on
     * every call.
     */
    public void resetParametersCompensation() {
        if (mParametersManager != null) {
            String contrastStr = mParametersManager.getContrastDefaultValue();
            int contrastValue;

            if (contrastStr != null) {
                contrastValue = Integer.parseInt(contrastStr) * Util.getContrastStep() + Util.getMinContrast();
                String mContrast_key = Util.getKey("KEY_HUAWEI_CONTRAST");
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
            mCameraDevice.setParameters(mParameters);
        }
    }


    /**
     * Switches to video mode when the camera is idle and no mode switch is
     * already in progress.
     */
    private boolean switchToVideoMode() {
        // Refuses unless idle and outside the gallery states; request 20 is posted before video
        // mode opens and this activity finishes.
        if (isFinishing())
            return false;
        if ((!(isCameraIdle())) || mCurrentState == 4
                || mCurrentState == 5) {
            return false;
        }
        Log.i(TAG, "[Flow] SwitchToVideoMode");
        mOpenCameraHandler.sendEmptyMessage(20);
        MenuHelper.gotoVideoMode(Camera.this);
        mHandler.removeMessages(FIRST_TIME_INIT);
        Camera.this.finish();
        System.gc();
        return true;
    }

    /**
     * Goes to mode 3 only while idle.
     */
    private boolean goToPanoromaMode() {
        if (isFinishing())
            return false;
        if (isCameraIdle()) {
            switchToOtherMode(3);
            mHandler.removeMessages(FIRST_TIME_INIT);
            this.finish();
            return true;
        } else
            return false;
    }

    /**
     * Switching to video writes "videotag", which makes resetMenuPreference reset the menus when
     * the camera next starts.
     */
    @Override
    public boolean onSwitchChanged(Switcher source, boolean onOff) {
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
        // Returns false while finishing, else whether the camera is idle.
        if (isFinishing()) {
            return false;
        }
        return isCameraIdle() ? true : false;
    }

    /**
     * Called upon preferences have been modified or added.
     */
    private void onSharedPreferenceChanged() {
        // Ignored while pausing. A changed camera id switches cameras; otherwise request 15 with
        // arg1 4 applies the preference bit.
        if (mPausing)
            return;
        boolean recordLocation = RecordLocationPreference.getLocationPreference(mPreferences,
                "pref_camera_gps_key");
        mLocationManager.recordLocation(recordLocation);
        int cameraIdInPreference = CameraSettings.readPreferredCameraId(mPreferences);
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
        // Extends the screen-on period, except during smile waiting, which keeps the screen on
        // indefinitely.
        super.onUserInteraction();
        if (!mIsSmileCaptureState)
            keepScreenOnAwhile();
    }

    private void resetScreenOn() {
        // Removing CLEAR_SCREEN_DELAY cancels any timed keep-screen-on period still pending.
        mHandler.removeMessages(CLEAR_SCREEN_DELAY);
        // Also clears the keep-screen-on flag at once.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * No timed clear is queued, so the screen stays on until resetScreenOn or keepScreenOnAwhile.
     */
    private void keepScreenOn() {
        mHandler.removeMessages(CLEAR_SCREEN_DELAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void keepScreenOnAwhile() {
        mHandler.removeMessages(CLEAR_SCREEN_DELAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The delay is 120000 ms, or two minutes. A pending CLEAR_SCREEN_DELAY is removed first,
        // so only one timed message is ever queued.
        mHandler.sendEmptyMessageDelayed(CLEAR_SCREEN_DELAY, SCREEN_DELAY);
    }

    /**
     * Asks for confirmation first; on confirm, preferences and parameters go back to defaults,
     * zoom index 0 is pushed, and the preference change path runs.
     */
    private void restorePreferences() {
        if (mPausing)
            return;
        Runnable onlyResetRunnable = new Runnable() {
            @Override
            public void run() {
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

    /**
     * Tells the panel which camera is in use so it shows that camera's items.
     */
    private void updateSuperPanel() {
        if (mSuperPanel != null) {
            if (mCameraId == 0) {
                mSuperPanel.onChangeToBackCamera(true);
            } else {
                mSuperPanel.onChangeToFrontCamera(true);
            }
        }
    }

    /**
     * Reloads the preference values and resets timer, flash, switch icon, grid, shoot mode and
     * storage; request 11 with arg1 0 goes to the open-camera handler.
     */
    private void restoreParameterToDefault() {
        mPreferenceGroup.reloadValue();
        mTimerValue = 0;
        flashModeUpdate();
        setCameraSwitcherIcon();
        initGridLines(true);
        updateShootMode(null);
        checkStorage();
        Message msg = Message.obtain();
        msg.arg1 = 0;
        msg.what = 11;
        mOpenCameraHandler.sendMessage(msg);
    }

    /**
     * The GPS confirmation dialog is rotated to the current orientation.
     */
    private void showConfirmGpsDialog() {
        mGPSDailog.setKey("pref_camera_gps_key");
        mGPSDailog.setSuperPanel(mSuperPanel);
        ViewGroup parent = (ViewGroup) findViewById(R.id.camera_root);
        mGPSDailog.creatGpsDialogBox(parent);
        mGPSDailog.getDialogBoxView().setOrientationEx(mOrientationCompensation);

    }

    /**
     * When the first-run dialog is accepted, the flag is cleared; GPS then turns on if system
     * location is on, else the GPS confirmation is shown.
     */
    private void showEulaDialog() {
        mGPSDailog.setSuperPanel(mSuperPanel);
        ViewGroup parent = (ViewGroup) findViewById(R.id.camera_root);
        Runnable mNextStepPostRunnable = new Runnable() {
            @Override
            public void run() {
                CameraSettings.writeFirstTime(mEulaPreference, false);
                boolean state = mLocationManager.getGpsState(mContentResolver);
                if (!state) {
                    showConfirmGpsDialog();
                } else {
                    RecordLocationPreference.setLocationPreference(mPreferences,
                            "pref_camera_gps_key", "on");
                    mSuperPanel.setGPSstatus(true);
                    onSharedPreferenceChanged();
                }
            }
        };
        mGPSDailog.creatFirstTimeDialogBox(parent, mNextStepPostRunnable, "pref_camera_gps_key");
        mGPSDailog.getDialogBoxView().setOrientationEx(mOrientationCompensation);

    }

    /**
     * Only matters without driver continuous focus: on resumes the software controller, anything
     * else pauses it.
     */
    private void setAutoFocus(String str) {
        if (!mFocusManager.isCAFSupported()) {
            if ("on".equals(str)) {
                mAFController.resume();
            } else {
                mAFController.pause();
            }
        }
    }

    /**
     * These helpers skip views the current layout does not contain.
     */
    private void setFlashSwitchIconVisibility(int vis) {
        View switchicon = findViewById(R.id.camera_flash_switchcamera);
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


    private void setSuperPanelVisibility(int visibility) {
        if(mSuperPanel != null) {
            mSuperPanel.setHandleVisiable(visibility);
        }
    }

    /**
     * Returns on pause and otherwise does nothing; the panel listener calls restorePreferences
     * directly.
     */
    protected void onRestorePreferencesClicked() {
        if (mPausing) return;
    }

    /**
     * Negative counts show as 0 and counts above 99 hide the text, e.g. 150 is hidden and 42 shows
     * "42".
     */
    public void updatePicturesRemaining() {
        TextView remainPicText = (TextView) findViewById(R.id.camera_state_remain_text);
        if(remainPicText != null) {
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
     * Example with a 3000 ms timer: ticks show 3, 2 and 1 a second apart, and the fourth tick
     * takes the picture or, after a back press, restores the controls.
     */
    private void updateDelayTakePictureTime() {
        TextView mCounterDownView = (TextView) findViewById(R.id.counter_down_time);
        if (mDelayTimeRemaining > 0) {
            if("1".equals(SystemProperties.get("ro.camera.support.led", "0"))){
                LedLightManager.ledoff(mNM);
                LedLightManager.ledOn(mNM, mDelayTimeRemaining/1000);
            }
            // The first tick, while the full timer remains, hides the camera UI.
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
            mDelayTimeRemaining -= 1000;

            // timer refresh message
            mHandler.sendEmptyMessageDelayed(UPDATE_DELAY_TAKEPICTURE_TIME, 1000);
        } else {
            mCounterDownView.setVisibility(View.GONE);

            findViewById(R.id.camera_root).setVisibility(View.VISIBLE);
            findViewById(R.id.camera_state_timer_smile_stabile)
                    .setVisibility(View.VISIBLE);
            mHandler.removeMessages(UPDATE_DELAY_TAKEPICTURE_TIME);

            mDelayTimeRemaining = mTimerValue;
            isCounterDowning = false;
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
        // With auto focus off, touch focus is reset and a shutter-down focus runs before the snap.
        enableSwitcherThumbnail(false);
        enableShutterButton(false, true);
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

    /**
     * Clears faces now and schedules request 24 500 ms later; an earlier pending one is removed,
     * so the delay restarts.
     */
    @Override
    public void hideFace() {
        mHandler.sendEmptyMessage(HIDE_FACE);
        if (mOpenCameraHandler.hasMessages(24)) {
            mOpenCameraHandler.removeMessages(24);
        }
        mOpenCameraHandler.sendEmptyMessageDelayed(24, 500);
    }

    /**
     * Faces are posted so the view is drawn on the main looper.
     */
    @Override
    public void displayFace(FaceInfo[] facesList) {
        Message msg = Message.obtain();
        msg.obj = facesList;
        msg.what = DISPLAY_FACE;
        mHandler.sendMessage(msg);
    }

    /**
     * Only a back camera in continuous-picture or auto focus refocuses on faces.
     */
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
        // A face needing focus cancels the pending request 24 and calls clone on
        // previousFocusFaceInfo with the new face; ICS and later send its area with weight 1 as
        // request 18, older builds run touch focus down and up at its center.
        if (mFaceView.isNeedFocus(previousFocusFaceInfo, focusFaceInfo)) {
            if (mOpenCameraHandler.hasMessages(24)) {
                mOpenCameraHandler.removeMessages(24);
            }
            previousFocusFaceInfo.clone(focusFaceInfo);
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
        // The extension handler's focus state follows FocusManager's face focus state.
        if (mFocusManager.isFocusStateCAFFace()) {
            mHWExtCameraHandler.setFocusState();
        } else {
            mHWExtCameraHandler.clearFocusState();
        }
    }

    /**
     * A shot needs three capture-level scores in a row and 2000 ms since the last smile shot; any
     * lower score resets the count, and below 20 the icon hides.
     */
    @Override
    public void smileCapture(int smileScore) {
        if (!mIsSmileCaptureState) {
            mSmileRepeateCount = 0;
            return;
        }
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

    /**
     * Only hdr and lowlight show progress, and not after onPause cleared mShowProcess.
     */
    @Override
    public void showProgress() {
        if (mShowProcess && (mShootingMode == 4 ||
                mShootingMode == 9)) {
            mHandler.sendEmptyMessage(PROGRESS_SHOW);
        }
    }

    /**
     * The phone layout is locked to portrait in doOnResume, and the x and y offsets are passed
     * swapped there.
     */
    @Override
    public void panoramaTracker(Message msg) {
        Bundle data = (Bundle) msg.obj;
        int x, y;
        x = data.getInt("offx");
        y = data.getInt("offy");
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

    /**
     * "Left" moves the bar to edge 1 and "Right" to edge 0; other values are ignored.
     */
    @Override
    public void panoramaDirection(Message msg) {
        Bundle data = (Bundle) msg.obj;
        String dir = data.getString("direction");
        Log.i("Camera", "panoramaa direction decedied! direction=" + dir);
        if (dir.equals("Left")) {
            mPanoramaBar.movePanoramaToEdge(1);
        } else if (dir.equals("Right")) {
            mPanoramaBar.movePanoramaToEdge(0);
        }
    }

    @Override
    public void panormaIntermediateCaptureStart() {
        enableShutterButton(false, false);
        // The shutter stays disabled, and ENABLE_SHUTTERBUTTON_MSG follows 300 ms later.
        mHandler.sendEmptyMessageDelayed(ENABLE_SHUTTERBUTTON_MSG, 300);
        mPanoramaBar.notifyBeforeCaputre();
    }

    private void setSmileIcon(int drawableId) {
        RotateImageView smileImageView = (RotateImageView) findViewById(R.id.camera_state_smile);
        smileImageView.setVisibility(View.VISIBLE);
        smileImageView.setImageResource(drawableId);
    }

    /**
     * Focus is allowed with the panel closed, no taken picture or capture-intent buttons shown,
     * and a preview that is running and not snapping.
     */
    @Override
    public boolean canDoFocus() {
        return ((null == mSuperPanel || !(mSuperPanel.isOpen()))
                && mCurrentState != 3
                && mCurrentState != 6
                && mCameraState != 3 && mCameraState != 0);
    }

    @Override
    public boolean isNeedFocus() {
        return !isFrontCamera() && canDoFocus();
    }

    /**
     * Any id other than CAMERA_FACING_BACK counts as front.
     */
    private boolean isFrontCamera() {
        return mCameraId != android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK ;
    }
    private void clearPanoramaMessage() {
        mHWExtCameraHandler.clearPanoramaMessage();
    }


    /**
     * Without a preview size the screen size is used for widescreen, otherwise a 4:3 width from
     * the height, e.g. 720 gives 960.
     */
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
    /**
     * With a signal the blinking animation stops and the signal icon shows; without one the
     * no-signal icons and animation show.
     */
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

    /**
     * Run for each opened device. Focus areas need at least one area and the "auto" mode; before
     * ICS all four capabilities are off and the flash flag is not touched.
     */
    private void initializeCapabilities() {
        mInitialParams = mCameraDevice.getParameters();
        mFocusManager.initializeParameters(mInitialParams);
        if (!Util.isBuildVersionAboveICS()) {
            mFocusAreaSupported = false;
            mMeteringAreaSupported = false;
            mAeLockSupported = false;
            mAwbLockSupported = false;
        } else {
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

    /**
     * Pushes only the focus step, bit 8.
     */
    @Override
    public void setFocusParameters() {
        setCameraParameters(8);
    }

    /**
     * Reads and clears a stored flag; when it was set the menu reset is forced.
     */
    private boolean isClickBackInGooglePanorama(boolean backButtonIsClickInGooglePanorama) {
        SharedPreferences googlePanoramaSpf =
                this.getSharedPreferences("googlePanoramaPreference",
                        Context.MODE_WORLD_WRITEABLE);
        if (googlePanoramaSpf.getBoolean("backButtonIsClickInGooglePanorama",
                false)) {
            backButtonIsClickInGooglePanorama = true;
            SharedPreferences.Editor prefEditor = googlePanoramaSpf.edit();
            prefEditor.putBoolean("backButtonIsClickInGooglePanorama", false);
            prefEditor.commit();
        }
        return backButtonIsClickInGooglePanorama;
    }

    /**
     * Reads and clears a stored flag and, when it was set, goes to mode 3 and finishes.
     */
    private void needToGotoGooglePanorama() {
        SharedPreferences googlePanoramaSpf =
                this.getSharedPreferences("googlePanoramaPreference",
                        Context.MODE_WORLD_WRITEABLE);
        if (googlePanoramaSpf.getBoolean("leaveGooglePanoramaByUnknow", false)) {
            SharedPreferences.Editor prefEditor = googlePanoramaSpf.edit();
            prefEditor.putBoolean("leaveGooglePanoramaByUnknow", false);
            prefEditor.commit();
            MenuHelper.gotoMode(3, Camera.this);
            finish();
        }
    }


    /**
     * Registered as a one-shot callback in startPreview and doUpdateShootingMode, so it runs once
     * per registration.
     */
    @Override
    public void onPreviewFrame(byte[] frame, android.hardware.Camera camera) {
        // The frame bytes are not used. Each frame only posts SURFACE_VIEW_BACKGROUND_CHANGED to
        // the main handler.
        mHandler.sendEmptyMessage(SURFACE_VIEW_BACKGROUND_CHANGED);
    }

    /**
     * Receives setting changes from the panel, gallery strip and flash view; the change is stored
     * and then applied.
     */
    private class SuperPanelListener implements SuperPanel.Listeners {
        @Override
        public void onSharedPreferencesChanged(String key, String value) {
            if (key == null) {
                Log.e("Camera", "onSharedPreferencesChanged err,KEY is null!!");
                return;
            }
            // The save location is applied directly and the storage checked; no parameter update
            // follows.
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
            // The exposure index is stored multiplied by the step, e.g. 4 with a 0.5 step becomes
            // "2"; the preference update divides it back.
            if (key.equals("pref_camera_exposure_key")) {
                int exposureNum = Integer.parseInt(value);
                value = String.valueOf((int) (exposureNum * Util.getExposureCompensationStep()));
            } else if (key.equals("pref_camera_coloreffect_key")) {
                // A color effect and a distortion exclude each other: choosing one when the
                // other's current value is "none" writes "none" for the other.
                if (mParametersManager.getColorEffectValue()
                        .equals("none")
                        && !value.equals("none")) {
                    editor.putString(
                            "pref_camera_distortion_key",
                            "none");
                }
                // Without a distortion preference, panel item 1 is enabled only with no color
                // effect and the default scene.
                if (mPreferenceGroup.findPreference("pref_camera_distortion_key") == null) {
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
            editor.putString(key, value);
            editor.apply();
            // A shoot mode change always marks the preview for restart; panorama also makes the
            // next update take the driver's scene mode.
            if (key.equals("pref_camera_shootmode_key")) {
                if (value.equals("panorama")) {
                    mPreviewOnPara = true;
                }
                mRestartPreviewNeed = true;

                mSuperPanel.closeSubPanelOnly();
                // Outside capture intents the shoot mode icon is refreshed before the mode is
                // applied.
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
            // Size, quality and effect change the estimated picture size, so storage is counted
            // again.
            if (key.equals("pref_camera_picturesize_key")) {
                checkCurrentStorage();
            } else if (key.equals("pref_camera_picture_widescreen_key")) {
                checkCurrentStorage();
            } else if (key.equals("pref_camera_grid_key")) {
                // The grid is applied directly and returns without a parameter update.
                GridLines mGridLinesView = (GridLines) findViewById(R.id.gridLines);
                if (value.equals("on")) {
                    mGridLinesView.setVisibility(View.VISIBLE);
                } else {
                    mGridLinesView.setVisibility(View.GONE);
                }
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
                // Widescreen only marks the preview for restart and returns; surfaceChanged or
                // startPreview acts on the flag.
                mRestartPreviewNeed = true;
                Log.i("Camera", "In sharepreference, mRestartPreviewNeed = " + mRestartPreviewNeed);
                return;
            }
            // Every other change ends in onSharedPreferenceChanged, which posts the preference
            // update.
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

        /**
         * Closing the panel while in gallery states 4 or 5 is what builds the gallery strip.
         */
        @Override
        public void onPanelStateChange(boolean isOpen) {
            if (isOpen) {
                setFlashSwitchIconVisibility(View.GONE);
                setPromptIconVisibility(View.GONE);
            } else {
                if (mCurrentState == 4
                        || mCurrentState == 5) {
                    Camera.this.galleryExInit();
                } else {
                    setFlashSwitchIconVisibility(View.VISIBLE);
                    setPromptIconVisibility(View.VISIBLE);

                }
            }
        }

        /**
         * Closing a sub-panel hides the panorama layout and rebuilds it while panorama preview is
         * active.
         */
        @Override
        public void onSubPanelClosed() {
            findViewById(R.id.panoramalayout).setVisibility(View.GONE);
            if (PanoramaBar.isOnPanoramazPreview()) {
                Camera.this.initPanorama();
            }
        }

    }


    // Use the ImageCapture classs to manage capture procedure.
    private class ImageCapture {
        /**
         * Runs from doCapture; a second call during a snapshot is refused.
         */
        private void capture() {
            if (mCameraState == 3) {
                Log.e("Camera", "Don't capture, it's " + "SNAPSHOT_IN_PROGRESS!");
                return;
            }
            mCameraState = 3;
            mJpegImageData = null;
            // Panorama frames get rotation 0; other modes use the device orientation for the
            // current camera.
            if (mShootingMode == 1) {
                mParameters.setRotation(0);
            } else {
                Util.setRotationParameter(mParameters, mCameraId, mOrientation);
            }

            // Get Location information.
            Location loc = mLocationManager.getCurrentLocation();
            // Location is added only with a GPS signal, and mLocationState is set before any
            // JpegPictureCallback is built.
            if (mGpsSignalState) {
                Util.setGpsParameters(mParameters, loc);
                mLocationState = true;
            } else
                mLocationState = false;

            // Face detection stops for the shot; startPreview or hdrProcessing starts it again.
            Util.setBlinkDetection(false);
            Util.stopFaceDetection();
            mHandler.sendEmptyMessage(HIDE_FACE);
            mCaptureStartTime = java.lang.System.currentTimeMillis();
            if (mCaptureStartTime != 0) {
                String timeStamp = DateFormat.format("yyyy:MM:dd kk:mm:ss", mCaptureStartTime).toString();
                Log.i("Camera", "[Flow] Picture capture time : " + timeStamp);
            }
            // Rotation, GPS and other edits must reach the driver before takePicture.
            mCameraDevice.setParameters(mParameters);
            // if need save original picture and processed picture, we need
            // increase picturecount number
            // such as save original and mirror picture at the same time.
            mImageSaver.resetSavedPictureCnt(1);

            // Group and action space shots 250 ms apart, burst 0, and the saver expects the full
            // count.
            if (isBasedBurstShootMode(mShootingMode)) {
                int intervalMS = 0;
                if (mShootingMode == 7 ||
                        mShootingMode == 2) {
                    intervalMS = 250;
                }

                Util.setBurstShootingInterval(intervalMS);
                Util.setBurstTotalCaptures(mMaxBurstPicNumber);
                mImageSaver.resetSavedPictureCnt(mMaxBurstPicNumber);
                mCameraDevice.takePicture(mShutterCallback, null, null, new JpegPictureCallback(loc));
            } else if (mShootingMode == 4) {
                mShowProcess = true;

                // hdr expects one or two saved pictures depending on whether the original is kept.
                mImageSaver.resetSavedPictureCnt((!mHdrSaveOrgPic) ? 1 : 2);
                if (Util.hasHwExtCamera()) {
                    //send ext message for taking picture
                    mCameraDevice.takePicture(null, null, null, new JpegPictureCallback(loc));
                } else {
                    mCameraDevice.takePicture(mShutterCallback, mRawPictureCallback, mPostViewPictureCallback, new JpegPictureCallback(loc));
                }
            } else if (mShootingMode == 9) {
                mShowProcess = true;
                mCameraDevice.takePicture(mShutterCallback, null, null, new JpegPictureCallback(loc));
            } else if (mShootingMode == 1) {
                // The panorama call starts a capture driven by the extension layer with the given
                // width in pixels, and the shutter is enabled again right after.
                int iMiniWidth = Util.transformDPtoPX(PanoramaBar.PANORAMA_MINI_PIC_HEIGHT,
                        Camera.this);
                Util.startPanorama(iMiniWidth,
                        6,
                        0.25F,
                        null,
                        new JpegPictureCallback(loc));
                    mHandler.sendEmptyMessage(ENABLE_SHUTTERBUTTON_MSG);
            } else {
                mCameraDevice.takePicture(mShutterCallback, mRawPictureCallback, mPostViewPictureCallback, new JpegPictureCallback(loc));
            }
            // The LED is cycled for the shot when the property enables it.
            if (SystemProperties.get("ro.camera.support.led", "0").equals(
                    "1")) {
                LedLightManager.ledoff(mNM);
                LedLightManager.ledOn(mNM);
            }
            // can show the latest taken photo
            if (mReviewTime > 0) {
                // The orientation for the taken-picture display is recorded only when that display
                // is enabled.
                if (mOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    mReviewOrientation = mOrientation;
                } else if (Util.isTabletUI()) {
                    mReviewOrientation = 0;
                }
            }
        }
    }

    // Utility classes to manage image saving procedure.
    private static class SaveRequest {
        /**
         * One queued JPEG with the values storeImage needs; data is nulled after saving to drop
         * the bytes.
         */
        byte[] data;
        Location loc;
        int width;
        long dateTaken;
        int previewWidth;
    }

    /**
     * Single worker thread fed by addImage. The head is left in the queue while it is written, so
     * isAllImageSaved stays false until the file exists; mSavedCnt and mNeedSavedCnt decide when
     * SAVE_ALL_IMAG_TO_FILE_COMPLETED is posted.
     */
    private class ImageSaver extends Thread {
        // Queue limit
        private static final int QUEUE_LIMIT = 15;
        private int mSavedCnt = 0;
        // The real need saved picture Cnt
        private int mNeedSavedCnt = 0;

        private ArrayList<SaveRequest> mQueue;
        private boolean mStop;

        public ImageSaver() {
            mQueue = new ArrayList<SaveRequest>();
            start();
        }

        /**
         * Blocks the caller while 15 requests are pending, until the worker removes one and
         * notifies.
         */
        public void addImage(final byte[] data, Location loc, int width) {
            SaveRequest r = new SaveRequest();
            r.data = data;
            // The location is copied, so later updates to the caller's object do not change the
            // saved one.
            r.loc = (loc == null) ? null : new Location(loc);
            r.width = width;
            r.dateTaken = java.lang.System.currentTimeMillis();
            // The preview width is taken now, on the calling thread.
            r.previewWidth = mPreviewFrameLayout.getWidth();
            synchronized (this) {
                while (mQueue.size() >= QUEUE_LIMIT) {
                    try {
                        Log.i("Camera", "ImageSaver warrning! queue "
                                + "is biger than " + QUEUE_LIMIT + "!waiting");
                        wait();
                    } catch (InterruptedException ex) {
                    }
                }
                mQueue.add(r);
                notifyAll(); // Tell saver thread there is new work to do.
            }
        }

        public void run() {
            while (true) {
                SaveRequest r;
                synchronized (this) {
                    // An empty queue wakes waitDone callers; the stop flag is only checked here,
                    // so stopping never drops queued pictures.
                    if (mQueue.isEmpty()) {
                        isSavePic = false;
                        // No saver thread is saving ,notify the waiting thread
                        notifyAll();
                        if (mStop)
                            break;
                        try {
                            wait();
                        } catch (InterruptedException ex) {
                        }
                        continue;
                    }
                    // The head is read but not removed until the write finishes.
                    r = mQueue.get(0);
                }
                long t1 = java.lang.System.currentTimeMillis();
                if (r.data != null) {
                    isSavePic = true;
                    storeImage(r.data, r.loc, r.width, r.dateTaken,
                            r.previewWidth);
                } else {
                    Log.e("Camera", "storeImage but jpeg data is null!");
                }
                long t2 = java.lang.System.currentTimeMillis();
                t2 = t2 - t1;
                Log.i("Camera", "[Flow] StoreImage total time= " + t2);
                // Removal, counting and notify happen under the lock, releasing a producer blocked
                // at the queue limit.
                synchronized (this) {
                    r.data = null;
                    mQueue.remove(0);
                    mSavedCnt++;
                    notifyAll();
                }

                if (mQueue.size() == 0) {
                    isSavePic = false;
                    // Example: hdr keeping the original needs 2, so the first save gives a count
                    // of 1 and no message, the second posts it.
                    if (mSavedCnt >= mNeedSavedCnt) {
                        Log.i("Camera", "[Flow] All Image saved!");
                        // All pictures saved
                        mHandler.sendEmptyMessage(SAVE_ALL_IMAG_TO_FILE_COMPLETED);
                    }
                }
            }
        }

        /**
         * Blocks until every queued picture has been written.
         */
        public void waitDone() {
            synchronized (this) {
                while (!mQueue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        /**
         * Drains, then stops and joins, so every queued picture is saved before the thread ends.
         */
        public void finish() {
            waitDone();

            synchronized (this) {
                mStop = true;
                notifyAll();
            }
            try {
                join();
            } catch (InterruptedException ex) {
            }
        }

        public boolean isAllImageSaved() {
            return mQueue.isEmpty();
        }

        /**
         * Also resets the outer mPicNum, so each capture counts its JPEG callbacks from 0.
         */
        public void resetSavedPictureCnt(int needSaveCnt) {
            mSavedCnt = 0;
            mPicNum = 0;
            mNeedSavedCnt = needSaveCnt;
        }

        /**
         * Runs on the main looper through UPDATE_THUMBNAIL and drops any further queued
         * UPDATE_THUMBNAIL messages.
         */
        public void updateThumbnail(Thumbnail thumbnail) {
            if (thumbnail != null) {
                mHandler.removeMessages(UPDATE_THUMBNAIL);
                mThumbnail = thumbnail;
                mReview.setUri(thumbnail.getUri());
                mThumbnailView.setBitmap(mThumbnail.getBitmap());
            }
        }

        /**
         * Group pictures are named from the saved count in the rewind folder and action pictures
         * get two digits, e.g. count 3 gives "ACTION__03"; only other modes use time-based names
         * in the camera folder and are recorded in media storage.
         */
        private void storeImage(final byte[] data, Location loc, int width,
                long dateTaken, int previewWidth) {
            String title;
            long t1 = System.currentTimeMillis();
            String filePath;
            boolean mIsNeedRecord;

            if (2 == mShootingMode) {
                title = "LTWIMG_" + mSavedCnt;
                filePath = Storage.getRewindPath() + "/";
                mIsNeedRecord = false;
            } else if (7 == mShootingMode) {
                title = String.format("%s_%02d", "ACTION_", mSavedCnt);
                filePath = Storage.getActionPath() + "/";
                mIsNeedRecord = false;
            } else {
                title = Util.createJpegName(dateTaken);
                filePath = Storage.getCameraPath() + "/";
                mIsNeedRecord = true;
            }

            // Reset mPicNum when HDR takepicture end
            if ((4 == mShootingMode) && (2 == mPicNum)){
                mPicNum = 0;
            }
            int orientation = Exif.getOrientation(data);
            Uri uri = Storage.addImage(mContentResolver, filePath, title,
                    dateTaken, loc, orientation, data, mIsNeedRecord);
            long t2 = System.currentTimeMillis();
            // The real JPEG size is stored for the picture-remaining estimate.
            if (data != null && mPictureRemainingKey != null) mPictureRemaining.setSizeOfOnePic(mPictureRemainingKey, data.length);

            t2 = t2 - t1;
            if (uri != null) {
                Util.broadcastNewPicture(Camera.this, uri);
            }
            Log.i("Camera", "[Flow] storeImage, write jpegdata to file time= " + t2);

            // mSavedCnt is raised only after this call, so it equals the needed count minus 1
            // while the last expected picture is stored, e.g. 19 for a 20-shot burst; only that
            // picture builds a thumbnail.
            if (uri != null && mSavedCnt >= mNeedSavedCnt - 1) {
                long t3 = System.currentTimeMillis();
                Thumbnail t = Thumbnail.createThumbnail(data,
                        orientation, 16, uri);
                long t4 = System.currentTimeMillis();
                t4 = t4 - t3;
                Log.i("Camera", "[Flow] storeImage, CreateThumbnail() time =" + t4);
                mThumbnail = t;
                requestUpdateThumbnail(t);
            }
        }
    }

    /**
     * One JPEG waiting to be decoded for the thumbnail animation.
     */
    private static class DecodeBurstRequest {
        byte[] data;
        int width;
        int previewWidth;
    }

    /**
     * Second worker with the same 15-entry bound; it decodes each JPEG to a small rotated bitmap
     * and posts it to the front of the main queue.
     */
    private class DecodeThumbnailThread extends Thread {
        // Queue limit
        private static final int QUEUE_LIMIT = 15;
        private ArrayList<DecodeBurstRequest> mQueue;
        private boolean mStop;

        public DecodeThumbnailThread() {
            mQueue = new ArrayList<DecodeBurstRequest>();
            start();
        }

        public void addDecodeThumbnail(final byte[] data, int width) {
            DecodeBurstRequest r = new DecodeBurstRequest();
            r.data = data;
            r.width = width;
            r.previewWidth = mPreviewFrameLayout.getWidth();
            synchronized (this) {
                while (mQueue.size() >= QUEUE_LIMIT) {
                    try {
                        Log.w("Camera",
                                "Decode Thumbnail queue more than QUEUE_LIMIT: waitting!");
                        wait();
                    } catch (InterruptedException ex) {
                    }
                }
                mQueue.add(r);
                notifyAll();  //Tell DecodeThumbnailThread there is new work to do.
            }
        }

        @Override
        public void run() {
            while (true) {
                DecodeBurstRequest r;
                synchronized (this) {
                    if (mQueue.isEmpty()) {
                        notifyAll();
                        if (mStop)
                            break;
                        try {
                            wait();
                        } catch (InterruptedException ex) {
                        }
                        continue;
                    }
                    r = mQueue.get(0);
                }
                Long t1 = System.currentTimeMillis();
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                // Power-of-two sample size from picture width to preview width, capped at 8
                int reSize = (int) Math.ceil((double) r.width
                        / r.previewWidth);
                // Only 1, 2 or 8 result for widths above the preview: 3264 over 720 rounds up to
                // 5, highestOneBit gives 4, which becomes 8; 2048 over 720 gives 3 and then 2.
                reSize = Integer.highestOneBit(reSize);
                if (reSize > 3) {
                    decodeOptions.inSampleSize = 8;
                } else {
                    decodeOptions.inSampleSize = reSize;
                }
                Bitmap bitmap = null;
                if (r.data != null) {
                    bitmap = BitmapFactory.decodeByteArray(r.data, 0, r.data.length, decodeOptions);
                    if (bitmap != null) {
                        bitmap = Util.rotate(bitmap, Exif.getOrientation(r.data));
                    }
                }
                Long t2 = System.currentTimeMillis();
                t2 = t2 - t1;
                Log.i("Camera", "DecodeThumbnail create bitmap time =" + t2 + " bitmap=" + bitmap);
                if (bitmap != null) {
                    Message msg = Message.obtain();
                    msg.what = DECODE_NEW_PICTURE_COMPLETED;
                    msg.obj = bitmap;
                    // Front of the queue makes the thumbnail appear before other pending UI
                    // messages.
                    mHandler.sendMessageAtFrontOfQueue(msg);
                }
                synchronized (this) {
                    r.data = null;
                    // The emptiness check is needed because finish may clear the queue while a
                    // decode runs outside the lock.
                    if (!mQueue.isEmpty()) {
                        mQueue.remove(0);
                    }
                    notifyAll();
                }
            }
        }

        public void waitDone() {
            synchronized (this) {
                while (!mQueue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        /**
         * Unlike ImageSaver.finish, pending decodes are discarded rather than drained.
         */
        public void finish() {
            synchronized (this) {
                mQueue.clear();
                mStop = true;
                notifyAll();
            }
            try {
                join();
            } catch (InterruptedException ex) {
            }
        }

        /**
         * Runs on the main looper; other pending decode results are dropped, and the animation
         * listener releases the pressed state when it ends.
         */
        public void updateBGAndThumbnailUI(Bitmap bitmap) {
            if (bitmap != null) {
                mHandler.removeMessages(DECODE_NEW_PICTURE_COMPLETED);
                mThumbnailView.setBitmap(bitmap);
                mThumbnailView.setPressed(true);
                mThumbnailView.startAnimation(mThumnailAnimation);
            }
        }
    }

    /**
     * Handle orientation change related operations.
     */
    private class MyOrientationEventListener extends
            OrientationEventListener {

        /**
         * The zoom hint toast is shown at the first known orientation, so it appears already
         * rotated.
         */
        boolean bFirstRun = true;

        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // We keep the last known orientation. So if the user first orient
            // the camera then point the camera to floor or sky, we still have
            // the correct orientation.
            if (orientation == ORIENTATION_UNKNOWN)
                return;
            // The panorama bar gets the raw angle before rounding.
            if (mPanoramaBar != null) {
                mPanoramaBar.setOrientationEx(orientation);
            }
            mOrientation = Util.roundOrientation(orientation);
            // When the screen is unlocked, display rotation may change. Always
            // calculate the up-to-date orientationCompensation.
            int orientationCompensation = mOrientation
                    + Util.getDisplayRotation(Camera.this);
            if (bFirstRun) {
                bFirstRun = false;
                makeFirstZoomHintToast(orientationCompensation);
            }
            // Work happens only when the compensation changed.
            if (mOrientationCompensation != orientationCompensation) {
                mOrientationCompensation = orientationCompensation;
                setOrientationIndicator(mOrientationCompensation);
                if (mIsImageCaptureIntent) {
                    setOrientationInvokeAfterCaptureEx(mOrientationCompensation);
                }
                // When idle, let the open-camera handler judge the definitive focus
                if (mCameraState == 1 && !mOpenCameraHandler.hasMessages(23)) {
                    // While idle and with no request 23 queued, the new compensation is sent as
                    // arg1.
                    Message msg = Message.obtain();
                    msg.what = 23;
                    msg.arg1 = mOrientationCompensation;
                    mOpenCameraHandler.sendMessage(msg);
                }
            }
        }
    }


    /**
     * Created during activity construction, so it runs on the main looper; all view updates
     * requested from camera and worker threads arrive here.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_THUMBNAIL:
                if (mImageSaver != null) {
                    mImageSaver.updateThumbnail((Thumbnail) msg.obj);
                }
                break;
            case FIRST_TIME_INIT:
                initializeFirstTime();
                break;
            // After a result screen returned, storage is checked where saving currently happens
            // instead of the preferred location.
            case CHECK_STORAGE:
                if (!mIsActivityExit) {
                    checkStorage();
                } else {
                    checkCurrentStorage();
                }
                mIsActivityExit = false;
                break;
            case ENABLE_SHUTTERBUTTON_MSG:
                enableShutterButton(true, false);
                break;

            case REVIEW_DISPLAY_MSG:
                displayReview();
                break;
            case REVIEW_HIDE_MSG:
                hideReview(msg);
                break;
            // After a focus result, driver continuous focus starts motion detection and the
            // software controller otherwise records that focus finished.
            case AUTO_FOCUS_CALLBACK:
                boolean bFocused = (Boolean) msg.obj;
                mFocusManager.onAutoFocus(bFocused);
                if (mFocusManager.isCAFSupported()) {
                    mAFController.startGSensorDetection();
                } else {
                    mAFController.setAfFinishState();
                }
                break;
            case MAKE_TOAST_HINT:
                makeRotateToastifNeeded((String) msg.obj, msg.arg1, mOrientationCompensation);
                break;
            case RESET_FOCUS_UI:
                mFocusManager.resetTouchFocus();
                mFocusManager.clearFocusUI();
                break;
            // Panorama opens the viewer, action and group open their result screens 500 ms later,
            // and other modes re-enable the controls; the bars return only when no taken picture
            // is shown and no smile wait runs.
            case SAVE_ALL_IMAG_TO_FILE_COMPLETED:
                checkCurrentStorage();
                if (mShootingMode == 1) {
                    if (!mPausing) {
                        startPanoramaViewer();
                    }
                    break;
                } else if (mShootingMode == 7) {
                    mHandler.sendEmptyMessageDelayed(START_ACTION_ACTIVITY, 500);
                    break;
                } else if (mShootingMode == 2) {
                    mHandler.sendEmptyMessageDelayed(START_REWIND_ACTIVITY, 500);
                    break;
                } else if (mShootingMode == 3
                        && mProgressDialog != null) {
                    mProgressDialog.cancel();
                    mProgressDialog = null;
                }
                enableSwitcherThumbnail(true);
                enableShutterButton(true, true);
                if ((mReviewTime == 0) & !mIsSmileCaptureState) {
                    setControlbarAndPanel(View.VISIBLE);
                }
                break;
            case CLEAR_SCREEN_DELAY:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case START_FACE_DETECTION_UI:
                startFaceDetectionUI();
                break;
            case STOP_FACE_DETECTION_UI:
                stopFaceDetectionUI();
                break;
            case CLEAR_FACE_INDICATOR:
                findViewById(R.id.face_view).setVisibility(View.GONE);
                displayBlinkIcon(false);
                clearFaceRectangles();
                break;
            case DISPLAY_FACE:
                mFaceView.setFaces((FaceInfo[])msg.obj);
                mFaceView.invalidate();
                displayBlinkIcon(mHWExtCameraHandler.getBlinkState());
                break;
            case HIDE_FACE:
                clearFaceRectangles();
                displayBlinkIcon(false);
                break;

            case UPDATE_DELAY_TAKEPICTURE_TIME:
                updateDelayTakePictureTime();
                break;
            case SHOW_POST_CAPTURE:
                hideGrid();
                showPostCaptureAlert();
                break;
            // hdr and lowlight use the default style, other modes a custom one.
            case PROGRESS_SHOW:
                if (4 == mShootingMode || 9 == mShootingMode) {
                    mProgressDialog = new ProgressDialog(Camera.this);
                } else {
                    mProgressDialog = new ProgressDialog(Camera.this,R.style.progress_dialog);
                }
                // Consuming every key, including Back, together with setCancelable(false), means
                // the user cannot dismiss this dialog. Only PROGRESS_HIDEN, or
                // SAVE_ALL_IMAG_TO_FILE_COMPLETED in mode 3, cancels it.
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
                break;
            case PROGRESS_HIDEN:
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                    mProgressDialog = null;
                }
                break;
            case BEGIN_SAVE_ALL_IMAGES:
                // Keeps the user from leaving while burst pictures are still being saved
                if (mShootingMode == 3 && mPicNum > 0 && !mPausing) {
                    // Same unkeyed, non-cancelable dialog as PROGRESS_SHOW;
                    // SAVE_ALL_IMAG_TO_FILE_COMPLETED cancels it in burst mode.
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
            case START_REWIND_ACTIVITY:
                switchToOtherMode(2);
                break;
            case REVIEW_SWITCH_MSG:
                switchReview();
                break;
            case DECODE_NEW_PICTURE_COMPLETED:
                if (mBurstThread != null && msg.obj != null) {
                    mBurstThread.updateBGAndThumbnailUI((Bitmap) msg.obj);
                } else {
                    Log.e("Camera", "Decode completed but bitmap is null");
                }
                break;
            // The frame ratio is height over width, e.g. 2448 over 3264 gives 0.75.
            case PREVIEWFRAME_LAYOUT:
                Size size = (Size)msg.obj;
                mPreviewFrameLayout.setAspectRatio((double) size.height / size.width);
                break;
            // Clearing the thumbnail makes updateThumbnailButton load the newest image in the
            // background.
            case UPDATE_REWIND_THUMBNAIL:
            case UPDATE_ACTION_THUMBNAIL:
                mThumbnail = null;
                updateThumbnailButton();
                break;
            case NOTIFY_PREVIEW_STOPED:
                mFocusManager.onPreviewStopped();
                break;
            case SWITCH_CAMERA_UI:
                switchCameraUI();
                break;
            // A message without color, as posted by onPreviewFrame, sets 0, which is transparent.
            case SURFACE_VIEW_BACKGROUND_CHANGED:
                if (msg.obj == null) {
                    mSurfaceView.setBackgroundColor(0);
                } else {
                    mSurfaceView.setBackgroundColor((Integer) msg.obj);
                }
                break;
            case SET_TIMER_PROMPT:
                setTimerpromptIcon();
                break;
            case START_ACTION_ACTIVITY:
                switchToOtherMode(4);
                break;
            case CHECK_STORAGE_SDMOUNTED:
                // Drops any queued CHECK_STORAGE_SDMOUNTED so that only one poll is pending. It
                // then re-polls every 1000 ms until mCameraState is 1 and no save is in progress.
                if (mHandler.hasMessages(CHECK_STORAGE_SDMOUNTED)) {
                    mHandler.removeMessages(CHECK_STORAGE_SDMOUNTED);
                }
                if ((mCameraState != 1) || (isSavePic)) {
                    mHandler.sendEmptyMessageDelayed(CHECK_STORAGE_SDMOUNTED,
                            CHECK_STORAGE_SDMOUNTED_DELAY);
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

    /**
     * Built per capture; the location is kept only when mLocationState was true at construction.
     */
    private final class JpegPictureCallback implements PictureCallback {
        Location mLocation;

        public JpegPictureCallback(Location loc) {
            if (mLocationState)
                mLocation = loc;
            else
                mLocation = null;
        }

        @Override
        public void onPictureTaken(final byte[] jpegData, final android.hardware.Camera camera) {
            // JPEGs arriving after onPause are dropped, so nothing is saved then.
            if (mPausing) {
                return;
            }
            if (SystemProperties.get("ro.camera.support.led", "0").equals("1")) {
                LedLightManager.ledoff(mNM);
            }

            // In panorama only the processing-stage JPEG is handled; other panorama callbacks are
            // ignored.
            if (PanoramaBar.isOnPanoramazProcessing()
                    || mShootingMode != 1) {
                mJpegPictureCallbackTime = System.currentTimeMillis();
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

                // Counts this JPEG toward burst limits and hdr's second picture.
                mPicNum++;
                // Only single-shot style modes restart the preview here; burst, panorama, group,
                // action and hdr restart it elsewhere.
                if ((mShootingMode != 3) && (mShootingMode != 1)
                        && (mShootingMode != 2) && (mShootingMode != 7)
                        && (mShootingMode != 4)) {
                    if (!mIsImageCaptureIntent) {
                        long delayTime = 300 - mPictureDisplayedToJpegCallbackTime;
                        Log.i("Camera", "want startPreview, delay time=" + delayTime);
                        // Camera 0 restarts at once on this thread; camera 1 waits 300 ms minus
                        // the display-to-JPEG time, e.g. 120 ms gives 180 ms, unless that is
                        // negative, and other ids always post.
                        if (mCameraId != 0 && (mCameraId != 1 || delayTime >= 0)) {
                            mOpenCameraHandler.sendEmptyMessageDelayed(3,
                                    delayTime);
                        } else {
                            restartPreview();
                        }
                    }
                }
                // At the limit the burst stops: plain burst restarts the preview, group and action
                // unlock the panel; below the limit the LED is turned on again for the next shot.
                if (isBasedBurstShootMode(mShootingMode)) {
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
                        if (SystemProperties.get("ro.camera.support.led", "0").equals("1")) {
                            LedLightManager.ledOn(mNM);
                        }
                    }
                }

                if (mShootingMode == 9) {
                    mHandler.sendEmptyMessage(PROGRESS_HIDEN);
                }
                // Outside capture intents every JPEG goes to both the saver and the thumbnail
                // decoder; hdr is processed first.
                if (!mIsImageCaptureIntent) {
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
                    // it at once; otherwise SHOW_POST_CAPTURE shows the post-capture alert.
                    mJpegImageData = jpegData;
                    // With quick capture doAttach runs here, from the callback.
                    if (!mQuickCapture) {
                        mHandler.sendEmptyMessage(SHOW_POST_CAPTURE);
                    } else {
                        doAttach();
                    }
                }

                // With the taken-picture display enabled, hdr shows only after hdrProcessing set
                // mHdrDone, and the flag is cleared when used.
                if (mReviewTime > 0 && !mIsImageCaptureIntent) {
                    boolean jpegcallback = false;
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
                            mHandler.sendEmptyMessage(REVIEW_DISPLAY_MSG);
                        }
                    }
                }
                // When no preview restart is queued, the callback time is logged and reset to 0.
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

}
