/*
 * Shows a panorama image as an OpenGL wall in a full-screen Activity. onCreate reads the image
 * path, angle of view and optional focal length from the launch URI's query, falling back to the
 * default image when the path is blank or parsing fails, then builds PanoramaData and hands its
 * world to the GL view. A progress dialog covers loading. For images of four or more textures, a
 * background thread polls isOnRendered until it turns false. It then posts a message so the
 * main-thread handler dismisses the dialog, shows the review buttons and toggles them two seconds
 * later. A split button switches flat and curved modes, and pausing finishes the Activity.
 */
package com.prirevik.hwcamera.panoramaviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.hwcamera.R;
import com.android.hwcamera.hwui.Review;
import com.android.hwcamera.hwui.RotateProgress;

import java.io.IOException;

/**
 * Activity that shows a panorama image in an OpenGL view.
 */
@SuppressWarnings("unused")
public class PanoramaViewer extends Activity {

	PanoramaData panoramaData;
	/**
	 * Message codes handled by messageHandlerCircle.
	 */
	private static final int PROGRESSBAR_VISIBLE_MSG = 0;
	private static final int PROGRESSBAR_INVISIBLE_MSG = 1;
	private static final int REVIEW_DELAY_MSG = 14;
	private static final int REVIEW_SWITCH_MSG = 16;
	private RelativeLayout mainLayout;
	private RelativeLayout defImgLayout;
	private ImageView modeSwitchBtn;
	private ImageView defImgBtn;
	// The layout for the progress spinner
	private View progressSpinner;
	private RotateProgress mRotateProgress;
	private Review mReview;
	/**
	 * Position of the last touch on the mode button, read by the click listener to tell which half
	 * was tapped.
	 */
	float xClick;
	float yClick;

	int logid = 0;

	MyGLSurfaceView glview = null;
	MyGLSurfaceView glviewDef = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * True while the flat view is shown; starts false, matching setFlatMode(false) in
	 * setPanoramaData.
	 */
	private boolean modeFlat = false;
	ImageInfo imageInfo = new ImageInfo();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, which runs later in this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final Uri uri = getIntent().getData();
		// The "uri" extra is separate from the intent data and is only handed to Review.
		final Parcelable pathparece = getIntent().getParcelableExtra("uri");
		Uri pathUri = (Uri) pathparece;
		if (uri != null) {
			Log.d("INTENT_TEST", "Receiver launched.:" + uri.toString());
			try {
					imageInfo.fileName = uri.getQueryParameter("imgPath");
				// A missing or blank path selects the default image; a present path needs a
				// parsable FOV.
				if (imageInfo.fileName == null || imageInfo.fileName.trim().equals("")) {
					imageInfo.isDefaultImage = true;
					imageInfo.isWallpaper = false;
				}
				else {
					// A missing or non-numeric FOV throws here and lands in the catch below, which
					// falls back to the default image.
					imageInfo.angleOfView = Float.parseFloat(uri.getQueryParameter("FOV"));
					// The camera sends no focal length; the FOV it sends stands without one.
					String focalLength = uri.getQueryParameter("FL");
					if (focalLength != null) {
						imageInfo.setFocalLength(Float.parseFloat(focalLength));
					}
					imageInfo.isDefaultImage = false;
					imageInfo.isWallpaper = false;
				}
			} catch (final Exception e) {
				imageInfo.isDefaultImage = true;
				imageInfo.isWallpaper = false;
				e.printStackTrace();
			}
		} else {
			imageInfo.isDefaultImage = true;
			imageInfo.isWallpaper = false;
		}

		Log.d("PanoramaActivity", "image Path :" + imageInfo.fileName + "\nAngle Of View :"
		        + imageInfo.angleOfView + "\nFocal Length :" + imageInfo.focalLength);

		try {
			final View view = LayoutInflater.from(this).inflate(R.layout.panorama_viewer_main, null);
			mainLayout = (RelativeLayout) view.findViewById(R.id.reLayout);
			// setLayout shows the progress dialog before the slow texture load below.
			setLayout(view);
			setContentView(mainLayout);

			// Review has to exist before setPanoramaData, whose short-load branch calls
			// showReviewButtons at once.
			mReview = new Review(this, mainLayout, messageHandlerCircle);
			mReview.initReview();
			mReview.setUri(pathUri);
			setPanoramaData(getResources(), imageInfo);

			glview = (MyGLSurfaceView) view.findViewById(R.id.myglview);
			glview.setWorld(panoramaData.world);
			glview.requestFocus();
			glview.setFocusableInTouchMode(true);
			glview.setHandler(messageHandlerCircle);
		} catch (final IOException e) {
			// Only IOException is caught; the Activity closes instead of showing an empty view.
			Log.e("PanoramaActivity", "Could not init textureProvider. Quit!");
			finish();
		}
	}

	void setLayout(View view) {

		modeSwitchBtn = (ImageView) view.findViewById(R.id.modeSwitchBtn);
		modeSwitchBtn.setOnTouchListener(modeSwitchTouchListener);
		modeSwitchBtn.setOnClickListener(modeSwitchClickListener);
		// The mode switch starts hidden.
		modeSwitchBtn.setVisibility(View.GONE);

		// bring up a progress dialog till the image is loaded
		mProgressDialog = new ProgressDialog(this, R.style.progress_dialog);

		// Returning true consumes every key, Back included, so the dialog cannot be dismissed by
		// key while loading.
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});

		mProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		mProgressDialog.show();
		// Set after show(), once the dialog has been created, so this layout replaces its default
		// content.
		mProgressDialog.setContentView(R.layout.progress_dialog);
	}

	void setProgressBarInvisible() {
		// Nulling the dialog makes a second call, from onPause or the handler, do nothing.
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
	}

	void setPanoramaData(Resources resources, ImageInfo imageInfo) throws IOException {
		Log.d("PanoramaActivity", "setPanoramaData inputAngle=" + imageInfo.angleOfView);
		panoramaData = new PanoramaData(resources, imageInfo);
		// Curved mode for later wall builds, in line with modeFlat starting false.
		panoramaData.setFlatMode(false);
		// Gives the texture provider a reference back to this data.
		panoramaData.world.textureProvider.setPanoramaData(panoramaData);
		// This Activity becomes the context from which wall builds read the display size.
		panoramaData.setIntroInfo(this, getResources());
		// Same threshold that sets isOnRendered, so the thread waits only when the flag started
		// true.
		if (panoramaData.bufferCount >= 4) {
			new Thread() {
				@Override
				public void run() {
					// Polls every 100 ms; interrupts are ignored and the loop goes on.
					while (panoramaData.isOnRendered) {
						try {
							sleep(100);
						} catch (final InterruptedException e) {
						}
					}

					// Posted to the handler because the dialog and buttons must be touched on the
					// main thread.
					messageHandlerCircle.sendEmptyMessage(PROGRESSBAR_INVISIBLE_MSG);
				}
			}.start();
		}
		else {
			setProgressBarInvisible();
			mReview.showReviewButtons();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("PanoramaActivity", "onResume");
		if (glview != null) glview.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (glview != null) glview.onPause();
		// Drops a pending dismiss message so the handler does not act after the pause.
		messageHandlerCircle.removeMessages(PROGRESSBAR_INVISIBLE_MSG);
		setProgressBarInvisible();
		// No transition animation on leaving.
		overridePendingTransition(0, 0);
		if (mReview != null) mReview.dismissReview();
		// Each pause ends the viewer; it is not resumed.
		finish();
	}

	/**
	 * Created with the Activity on the main thread, so messages run there; Review and the GL view
	 * also receive this handler.
	 */
	private android.os.Handler messageHandlerCircle = new android.os.Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d("PanoramaActivity", "handleMessage msg" + msg);
			switch (msg.what) {
				case PROGRESSBAR_INVISIBLE_MSG:
					setProgressBarInvisible();
					mReview.showReviewButtons();
					// Schedules the buttons to switch visibility 2000 ms after they appear.
					messageHandlerCircle.sendEmptyMessageDelayed(REVIEW_SWITCH_MSG, 2000);
					break;
				case REVIEW_SWITCH_MSG:
					// Drops any other queued switch so only one toggle runs.
					messageHandlerCircle.removeMessages(REVIEW_SWITCH_MSG);
					mReview.switchVisible();
					break;
				case REVIEW_DELAY_MSG:
					finish();
					break;
			}
		}
	};

	View.OnTouchListener modeSwitchTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			xClick = event.getX();
			yClick = event.getY();

			// Returning false lets the click listener still fire.
			return false;
		}
	};

	View.OnClickListener modeSwitchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The left half stands for flat mode and the right half for curved; a tap on the
			// current mode's half does nothing. Example: width 200 in curved mode, a tap at x 50
			// is not beyond 100, so it switches to flat; a tap at exactly 100 switches in either
			// mode.
			if ((modeFlat && xClick < modeSwitchBtn.getWidth() / 2.0f)
			        || (!modeFlat && xClick > modeSwitchBtn.getWidth() / 2.0f)) {
				// tap on the half of the current mode: nothing to switch
			}
			else {
				if (modeFlat) {
					modeSwitchBtn.setImageResource(R.drawable.button_vr_view);
					panoramaData.setFlatMode(false);
				}
				else {
					modeSwitchBtn.setImageResource(R.drawable.button_flat_view);
					panoramaData.setFlatMode(true);
				}
				// Rebuilds the wall so the new mode shows; modeFlat is flipped only afterwards.
				glview.initWall();
				modeFlat = (modeFlat) ? false : true;
			}
		}
	};

}
