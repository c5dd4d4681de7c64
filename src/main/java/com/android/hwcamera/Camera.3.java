package com.android.hwcamera;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.hardware.Camera.CameraInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.android.hwcamera.hwui.FlashImageView;
import com.android.hwcamera.hwui.GPSDailog;
import com.android.hwcamera.hwui.GalleryEx;
import com.android.hwcamera.hwui.Review;
import com.android.hwcamera.hwui.RotateLinearLayout;
import com.android.hwcamera.hwui.SuperPanel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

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
		FlashImageView.OnFlashModeChangeListener,
		android.hardware.Camera.PreviewCallback{
	private int mPicNum = 0;
	private android.hardware.Camera.Parameters mParameters;
	private boolean mHdrSaveOrgPic;
	private HwCamera mCameraDevice;
	private HWExtCameraHandler mHWExtCameraHandler = null;

	private boolean mFlashSupported = true;
	private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	private int mCameraState = 0;

	private int mCurrentState = 1;

	private LocationManager mLocationManager = null;
	private ParametersManager mParametersManager = null;
	private FocusManager mFocusManager = null;
	private CameraAutoFocusController mAFController = null;
	private int mCameraId;
	private int mNumberOfCameras;
	private boolean mHdrDone;
	private Thumbnail mThumbnail;
	private ComboPreferences mPreferences;

	private final Handler mHandler = new MainHandler();
	private boolean mIsBursting = false;
	private boolean mIsImageCaptureIntent;
	private boolean mQuickCapture;
	private long mShutterupTime;
	private PreferenceGroup mPreferenceGroup;
	private Animation mThumnailAnimation = null;
	private Handler mOpenCameraHandler;
	private android.hardware.Camera.Parameters mInitialParams;
	private Bitmap mBitmap;
	private GPSDailog mGPSDailog = null;
	private int mReviewTime = 0;

	private Review mReview = null;
	public boolean mOpenCameraFail = false;
	private boolean mCameraDisabled = false;
	private AutoFocusListener mAutoFocusListener = null;

	private View mControlBar;
	private int mControlBarHeight = 0;
	private Animation mControlBarAnim;

	private RotateImageView mThumbnailView;
	private RotateImageView mSwitchCameraImage;
	private Switcher mSwitcher;

	private PictureRemaining mPictureRemaining = null;

	private PreviewFrameLayout mPreviewFrameLayout;
	private SurfaceView mSurfaceView;
	private NotificationManager mNM;

	/**
	 * Runs only once parameters exist. When HDR finishes it sets mHdrDone, posts message 21
	 * locally and 3 to the open-camera handler, then restarts face detection. The
	 * ParametersManager value, when present, overrides the stored face detection preference.
	 */
	private void hdrProcessing(byte[] jpegData, Location location) {
		if (mParameters != null) {
			boolean hdrDone;
			if (mHdrSaveOrgPic) {
				// With the original kept, HDR is done on the second picture or when no data came
				hdrDone = (mPicNum == 2 || jpegData == null);
			} else {
				// Without keeping the original, the first callback already completes HDR.
				hdrDone = true;
			}
			if (hdrDone) {
				mHdrDone = true;
				mHandler.sendEmptyMessage(21);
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

	@Override
	public boolean capture() {
		// Refuses while the state is 3, with no device, or while a message 7 is still queued, so
		// repeated shutter presses never queue a second capture. Returns true only when the
		// message was sent.
		if (mCameraState != 3 && mCameraDevice != null && !mOpenCameraHandler.hasMessages(7)) {
			Log.i("Camera", "[Flow] Capture(),send capture picture msg");
			mOpenCameraHandler.sendEmptyMessage(7);
			return true;
		}
		return false;
	}

	private boolean isBasedBurstShootMode(int mode) {
		// True only for shoot modes 3, 2 and 7.
		return (mode == 3 || mode == 2 || mode == 7);
	}

	/**
	 * Opens the device at most once, under openCameraLock. On either exception it sets the
	 * matching flag and returns before notifyAll, so only a successful open wakes threads waiting
	 * on openCameraLock.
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
				// Util receives the device and the extension handler before capabilities are read
				// and before any waiter is woken.
				Util.setCameraDevice(mCameraDevice);
				Util.setHWExtCameraHandler(mHWExtCameraHandler);
				initializeCapabilities();
				openCameraLock.notifyAll();
			}
			return;
		}
	}

	/**
	 * Cancels focus and any burst before clearing the shoot mode and stopping preview.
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
		// The notify runs even when no device is open, so a thread waiting on this lock is still
		// released.
		synchronized (prepareQuitCameraLock) {
			prepareQuitCameraLock.notifyAll();
		}
	}

	/**
	 * These empty arrays serve only as monitors for synchronized, wait and notifyAll.
	 */
	Object[] openCameraLock = new Object[] {};
	private Object[] prepareQuitCameraLock = new Object[] {};
	Object[] mStartPreviewLock = new Object[] {};

	/**
	 * mCameraDevice must not be null here. Passing true also returns mCameraState to 1.
	 */
	public void cancelSensorAutoFocus(boolean setState) {
		mCameraDevice.cancelAutoFocus();
		setCameraParameters(8);
		if (setState) {
			mCameraState = 1;
		}
		Log.i("Camera", "[Flow] cancelSensorAutoFocus");
	}

	float[] mZoomRatios;

	/**
	 * The step comes from the hw_zoom_step setting, default 1, and the result is clamped to
	 * 0..maxZoom. With step 5 and max 30, zooming in from 28 gives 30, and zooming out from 2
	 * gives 0.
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

		// Sent before the layout is built, so the camera can open on the other handler meanwhile.
		// onCreate blocks at its end in waitPreviewOpened.
		mOpenCameraHandler.sendEmptyMessage(1);
        		
		setContentView(R.layout.camera);

		if (SystemProperties.get("ro.camera.show.eula", "0").equals("1")) {
			mEulaPreference = getSharedPreferences("pref_eula", MODE_PRIVATE);
		}

		if (SystemProperties.get("ro.camera.support.led", "0").equals("1")) {
			mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}

		// Log when the apk was built, taken from the time of classes.dex
		 try {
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
		if (mDisplayMetrics.density == 1.0) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPreviewFrameLayout
					.getLayoutParams();
			// A value of 0 removes the centering rule, only at density 1.0.
			params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			mPreviewFrameLayout.setLayoutParams(params);
		}

		mThumnailAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.thumbnail_actived);
		mThumnailAnimation.setAnimationListener(animationListener);

		mQuickCapture = getIntent().getBooleanExtra(MediaStore.EXTRA_QUICK_CAPTURE, false);
		mNumberOfCameras = CameraHolder.instance().getNumberOfCameras();
		// A stored id beyond the available cameras falls back to 0 and is written back. For
		// example, id 1 with a single camera becomes 0.
		if (mCameraId > (mNumberOfCameras - 1)) {
			mCameraId = 0;
			mPreferences.setLocalId(this, mCameraId);
			CameraSettings.writePreferredCameraId(mPreferences, mCameraId);
		} else {
			mPreferences.setLocalId(this, mCameraId);
		}
		// An image capture intent never resets the menu preferences.
		if (!mIsImageCaptureIntent) {
			resetMenuPreference();
		}
		CameraSettings.upgradeLocalPreferences(mPreferences.getLocal());
		mPictureRemaining = new PictureRemaining(this);

		mSurfaceView = (SurfaceView) findViewById(R.id.camera_preview);

		mSurfaceView.setOnTouchListener(this);
		SurfaceHolder holder = mSurfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Sent after the surface callback is registered.
		mOpenCameraHandler.sendEmptyMessage(3);

		mShutterupTime = 0;

		// An image capture intent uses the attach layout, which has no switcher or thumbnail.
		// mSwitcher and mThumbnailView stay null in that case.
		if (mIsImageCaptureIntent) {
			setupCaptureParams();
		}

		LayoutInflater inflater = getLayoutInflater();
		ViewGroup rootView = (ViewGroup) findViewById(R.id.camera_root);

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

		mAFController = new CameraAutoFocusController(this);
		mAutoFocusListener = new AutoFocusListener(mFocusManager, mAFController);
		mAutoFocusListener.setListener(this);
		mAFController.setListener(mAutoFocusListener);

		// Must stay last: it can block until preview starts, or finish the activity on open
		// failure.
		waitPreviewOpened();
		Log.i("Camera", "[Flow] onCreate end!");
	}

	/**
	 * Waits only if preview has not reached state 1 and no failure flag is set. Either failure
	 * shows an error and finishes the activity.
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
	 * With the tag already "cameratag", a reset is wanted only when the reset tag is "reset" and
	 * press_back_menu is "0". Any other tag is rewritten and forces a reset.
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
		if (isClickBackInGooglePanorama(needReset)) {
			ResetPreference resetPreference = new ResetPreference(this);
			resetPreference.resetCameraPreference();
			// Set back to "1", so the next launch does not reset again until the value becomes "0"
			// once more.
			ResetPreference.writePreferredTag(mPreferences, "press_back_menu",
					"1");
		}
	}

	private void loadCameraPreferences() {
		CameraSettings settings = new CameraSettings(this, mInitialParams, mCameraId,
				CameraHolder.instance().getCameraInfo());
		mPreferenceGroup = settings.getPreferenceGroup(R.xml.camera_preferences);

		if (mPreferenceGroup.findPreference("pref_camera_shootmode_key") != null) {
			// Reads the stored id, not mCameraId. For id 1, panorama options are removed from the
			// shoot mode list.
			if (CameraSettings.readPreferredCameraId(mPreferences) == 1) {
				settings.filterShootModePanoramaOptions(mPreferenceGroup);
			}
		}
	}

	private SharedPreferences mEulaPreference;

	private void initializeHeadUpDisplay() {
		Log.i("Camera", "initializeHeadUpDisplay");

		// Must run first, since the steps below read mPreferenceGroup.
		loadCameraPreferences();

		mZoomRatios = getZoomRatios();
		flashModeInit();
		superPanelInit();
		initGridLines(true);

		if (mPreferenceGroup.findPreference("pref_camera_shootmode_key") != null) {
			updateShootMode(null);
		}
		mControlBarHeight = findViewById(R.id.shutter_rotatelayout).getHeight();
	}

	private void hideReviewUI() {
		ImageView mReviewImg = ((ImageView) findViewById(R.id.review_image));
		mReviewImg.setVisibility(View.GONE);
		mReview.dismissReview();
		// State 1 marks normal preview with no overlay.
		mCurrentState = 1;
	}

	private void switchReview() {
		// Pending messages 14 and 16 are dropped so they cannot act after the review is toggled.
		mHandler.removeMessages(14);
		mHandler.removeMessages(16);
		mReview.switchVisible();
	}

	private void displayReview() {
		if (mBitmap != null) {
			// State 3 marks the review as shown.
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

	private void hideReview(Message msg) {
		hideReviewUI();
		mBitmap = null;
		setCameraUIVisibility(View.VISIBLE);
		// The thumbnail refreshes only when the message carries an object and this is not an image
		// capture intent.
		if (msg.obj != null && !mIsImageCaptureIntent) {
			updateThumbnailButton();
		}
	}

	private boolean mIsGalleryExViewAdd = false;
	private String mGalleryExKEY;
	private LinearLayout mGalleryExLinearLayout;
	private GalleryEx mGalleryExView;
	private View mGalleryExHorScroll;
	private RotateLinearLayout mGalleryExRoot;
	private FlashImageView mFlashImageView;

	private void flashModeInit() {
		RotateImageView flashModeRotateImage = (RotateImageView) findViewById(R.id.camera_flash_image);
		mFlashImageView = new FlashImageView(this, flashModeRotateImage, true);
		// The listeners are registered even when flash is unsupported; init runs only when it is
		// supported.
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

	private void setFlashModeEnable() {
		// The front camera and unsupported flash are left unchanged. An image capture intent
		// always uses the default shoot mode and ignores the stored one.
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

	private void initCameraSwitcher() {
		mSwitchCameraImage = (RotateImageView) findViewById(R.id.camera_switch_image);
		// Hidden with fewer than two cameras.
		if (mNumberOfCameras < 2) {
			mSwitchCameraImage.setVisibility(View.GONE);
		} else {
			mSwitchCameraImage.setVisibility(View.VISIBLE);
		}
		setCameraSwitcherIcon();
		mSwitchCameraImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches only in state 1. The id wraps, so with two cameras id 1 goes to 0.
				if (Camera.this.mCameraState == 1) {
						Camera.this.switchCameraId((Camera.this.mCameraId + 1)
								% Camera.this.mNumberOfCameras);
				}
			}
		});
	}

	private void setCameraSwitcherIcon() {
		int resId;
		String cameraId = mPreferences.getString("pref_camera_id_key",
				getString(R.string.pref_camera_id_default));
		// The back icon is shown only when the stored id equals the default string.
		if (cameraId.equals(getString(R.string.pref_camera_id_default))) {
			resId = R.drawable.ic_btn_switch_camera_back;
		} else {
			resId = R.drawable.ic_btn_switch_camera_front;
		}
		mSwitchCameraImage.setImageResource(resId);
	}

	private SuperPanel mSuperPanel;
	private SuperPanelListener mSuperPanelListener;

	private void galleryExStart(String strKEY) {
		mGalleryExKEY = strKEY;
		// The distortion key uses state 5; every other key uses 4.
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

	private void galleryExInit() {

		setSuperPanelVisibility(View.GONE);

		// The view is built on the first call only. Later calls just show the existing root, and
		// then re-initialize it with the current key.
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



}
