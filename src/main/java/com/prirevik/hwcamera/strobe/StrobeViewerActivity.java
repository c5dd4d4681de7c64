/*
 * Loads a sequence of image sessions, analyzes a frame range into strobe objects, and shows one
 * source frame as the background with every object laid over it as a faded ImageView. The path
 * runs onCreate, LoadSequenceTask, setState(STATE_ANALYZING), AnalyzeTask, analysisCompleted,
 * setState(STATE_STEP_3), and then LoadStrobeObjectThumbnailTask, which fills the bottom bar with
 * one thumbnail per object. Touching the image or long-pressing a thumbnail moves the background;
 * tapping a thumbnail hides or shows its object. Save posts MSG_RENDER to MyRenderThread,
 * SessionStore.doRender reports back through MyRenderCallback, and doSaveImage writes the JPEG.
 * mStrobeObjects, mStrobeObjectViews and mCurrentBackgroundIndex are shared by all of these steps.
 */
package com.prirevik.hwcamera.strobe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.StateSet;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.hwcamera.R;
import com.android.hwcamera.Storage;
import com.android.hwcamera.hwui.RotateToast;
import com.prirevik.base.Buffer;
import com.prirevik.base.Iterator;
import com.prirevik.base.Size;
import com.prirevik.caps.Session;
import com.prirevik.caps.codec.encoder.BitmapEncoder;
import com.prirevik.caps.codec.encoder.JpegEncoder;
import com.prirevik.caps.filter.Crop;
import com.prirevik.prototype.strobe.widgets.HorizontalScrollView;
import com.prirevik.stream.BufferStream;
import com.prirevik.stream.FileStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * mEncoders is used from the UI thread and from background tasks, and every access after
 * construction holds its own lock; mIsDeletingFiles is guarded by the activity's monitor.
 */
public class StrobeViewerActivity extends Activity {

	private static final String LOG_TAG = "Strobe";

	// tag
	private static final String TAG = "StrobeViewerActivity";

	// state
	private static final int STATE_STEP_3 = 2;
	/**
	 * setState acts only when the new value differs from mState, so entering the current state
	 * again does nothing; the starting value -1 matches none of these states.
	 */
	private static final int STATE_ANALYZING = 4;
	private static final int STATE_LOADING = 5;

	// MSG
	private static final int MSG_RENDER = 0;

	/**
	 * Only sets the encoder map's initial capacity; it does not cap the cache, because
	 * renderSessionToBitmap adds one encoder for each distinct bitmap.
	 */
	private static final int MAX_IMAGE_ENCODERS = 4;

	/**
	 * Layer ids set on each overlay's LayerDrawable so that applyOpacityGradients can find the
	 * frame layer and leave the mask layer untouched.
	 */
	private static final int BG_LAYER_ID = 0;
	private static final int MASK_LAYER_ID = 1;

	// pre load
	public static final String PRELOADED_EXTRA = "preloaded";
	/**
	 * Frame range for analysis; when absent, it runs from frame 0 to the last loaded session.
	 */
	private static final String START_FRAME_EXTRA = "startFrame";
	private static final String END_FRAME_EXTRA = "endFrame";
	/**
	 * The quality extra is a percentage; doSaveImage divides it by 100 for the encoder, so the
	 * default 80 becomes 0.8.
	 */
	private static final String QUALITY_KEY = "quality_key";

	private static final int DEFAULT_JPEG_QUALITY = 80;

	/**
	 * EXIF thumbnail size extras; the default height is three quarters of the default width,
	 * 160*3/4 = 120, which gives a 4:3 thumbnail.
	 */
	private static final String JPEG_THUMBNAIL_WIDTH_KEY = "jpeg_thumbnail_width_key";

	private static final String JPEG_THUMBNAIL_HEIGHT_KEY = "jpeg_thumbnail_height_key";

	private static final int DEFAULT_JPEG_THUMBNAIL_WIDTH = 160;

	// opacity
	private static final float DEFAULT_OPACITY = 1.0f;

	// activity view elements
	private View mProgressSpinner;
	private Button mSaveButton;
	private Button mCancelButton;
	private ImageView mImageView;
	private ViewGroup mFrameLayout;
	private ViewGroup mBottomBarContent;
	private HorizontalScrollView mBottomBarScrollView;

	/**
	 * Alpha values for overlay layers: a frame with opacity 0.5 is drawn at (int)(255*0.5) = 127,
	 * and the mask layer is either hidden (0) or half visible (128).
	 */
	private static final int ALPHA_TRANSPARENT = 0;

	private static final int ALPHA_SEMI_TRANSPARENT = 128;

	private static final int ALPHA_OPAQUE = 255;

	/**
	 * A finger must move at least this many pixels on one axis before ACTION_MOVE selects a new
	 * background; mLastX and mLastY hold the point the next move is measured from.
	 */
	private static final int MOVE_THRESHHOLD = 10;
	private float mLastX = -1;
	private float mLastY = -1;

	// member variables
	private int mState = -1;
	private SessionStore mSessionStore;

	/**
	 * Strobe objects from the latest analysis, in SessionStore order; positions in this list are
	 * the indices used by mCurrentBackgroundIndex, the focus order and the bottom bar children.
	 */
	private final List<SessionStore.StrobeObject> mStrobeObjects = new ArrayList<SessionStore.StrobeObject>(
			10);
	/**
	 * Index into mStrobeObjects, not a source frame index, of the object whose source frame is
	 * shown as the background; every change is also passed to SessionStore.setBackgroundIndex.
	 */
	private int mCurrentBackgroundIndex;
	/**
	 * Rendered background bitmaps keyed by source session index; the keys are weak, so an entry
	 * can disappear, and loadBackgroundImage then renders that frame again.
	 */
	private WeakHashMap<Integer, Bitmap> mWeakBackgroundMap = new WeakHashMap<Integer, Bitmap>(
			10);

	// encoder that encodes into the imageview, one encoder per bitmap
	private HashMap<Bitmap, BitmapEncoder> mEncoders = new HashMap<Bitmap, BitmapEncoder>(
			MAX_IMAGE_ENCODERS);

	/**
	 * Read only when addStrobeObjects builds the overlays: false gives the mask layer alpha 0 and
	 * true gives 128.
	 */
	private boolean mMaskOn = false;

	private int mDisplayWidth = 0;
	private int mDisplayHeight = 0;

	/**
	 * The Handler is created inside run, so getHandler returns null until the thread reaches its
	 * looper.
	 */
	private final MyRenderThread mRenderThread = new MyRenderThread();

	private AnalyzeTask mAnalyzeTask;
	private LoadSequenceTask mLoadSequenceTask;
	private LoadStrobeObjectThumbnailTask mLoadStrobeObjectThumbnailTask;

	// listener
	private final View.OnClickListener mThumbObjectClickListener = new MyThumbObjectClickListener();
	private final View.OnTouchListener mImageViewTouchListener = new MyImageViewTouchListener();
	private final View.OnLongClickListener mThumbObjectLongClickListener = new MyThumbObjectLongClickListener();
	private final MediaScannerConnection.OnScanCompletedListener mMediaScannerListener = new MyMediaScannerListener();
	private final SessionStore.RenderCallback mRenderCallback = new MyRenderCallback();

	/**
	 * Overlay views in the order addStrobeObjects created them, which matches mStrobeObjects;
	 * getNearestIndex indexes this list with values from the focus order.
	 */
	private final List<View> mStrobeObjectViews = new LinkedList<View>();

	private Size mImageSize;
	/**
	 * Permutation of object indices ordered by nearness to the background, filled by focusSort; it
	 * stays null until the first STATE_STEP_3, and the touch listener passes events on while it is
	 * null.
	 */
	private int[] mStrobeObjectFocusOrder;
	private Size mImageViewSize;

	private int mFirstFrame;

	private int mLastFrame;

	/**
	 * Show flags per source image from SessionStore.getShowState, indexed by an object's
	 * getSrcIndex.
	 */
	private boolean[] mwillShown;

	private int mJpegQuality;

	/**
	 * Makes sure onDestroy calls unregisterReceiver only after installIntentFilter has registered
	 * mReceiver.
	 */
	private boolean mDidRegister = false;

	private int mJpegThumbnailWidth;

	private int mJpegThumbnailHeight;

	private RotateToast mRotateToast;

	private final int mActivityOritation = 0;

	private final int mToastDelayTime = 1000;

	/**
	 * Main-thread handler that finishes the activity on any message; analysisCompleted posts one
	 * mToastDelayTime (1000 ms) late so the no-action toast is seen first.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
	};

	
	/**
	 * Set while a background delete of the action folder runs, so a second deleteFolderSilently
	 * call returns at once rather than deleting at the same time.
	 */
	private boolean mIsDeletingFiles = false;

	/**
	 * init must bind the views before LoadSequenceTask's onPreExecute disables them and shows the
	 * spinner; loading then drives analysis through setState.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer);

		mSessionStore = new SessionStore();

		mJpegQuality = getIntent().getIntExtra(QUALITY_KEY,
				DEFAULT_JPEG_QUALITY);
		mJpegThumbnailWidth = getIntent().getIntExtra(
				JPEG_THUMBNAIL_WIDTH_KEY, DEFAULT_JPEG_THUMBNAIL_WIDTH);
		mJpegThumbnailHeight = getIntent().getIntExtra(
				JPEG_THUMBNAIL_HEIGHT_KEY, DEFAULT_JPEG_THUMBNAIL_WIDTH*3/4);
		init();
		installIntentFilter();
		mLoadSequenceTask = new LoadSequenceTask();
		mLoadSequenceTask.execute((Void) null, null);
		mRenderThread.start();
	}
	
	/**
	 * Drops the rotating toast when the activity leaves the foreground; because the field is then
	 * null, makeRotateToastifNeeded builds a fresh toast next time.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if(mRotateToast != null)
		{
			mRotateToast.cancel();
			mRotateToast = null;
		}
	}

	/**
	 * Reads the display size once and passes it to the session store; loadBackgroundImage reads
	 * the display again when it first sets mImageSize.
	 */
	private void init() {
		Display display = getWindowManager()
				.getDefaultDisplay();
		mDisplayWidth = display.getWidth();
		mDisplayHeight = display.getHeight();
		Log.d(TAG, "DEBUG_IMAGE_MARGIN width = " + mDisplayWidth
				+ "height = " + mDisplayHeight
				+ " orientation = "
				+ display.getOrientation());
		mImageViewSize = new Size(mDisplayWidth, mDisplayHeight);
		mSessionStore.setDisplayDims(mImageViewSize);

		// find view items
		mSaveButton = (Button) findViewById(R.id.SaveButton);
		mCancelButton = (Button) findViewById(R.id.CancelButton);
		mImageView = (ImageView) findViewById(R.id.MainImageView);

		// Touches on the background image choose a new background object through
		// MyImageViewTouchListener.
		mImageView.setOnTouchListener(mImageViewTouchListener);

		MyOnClickListener onClickListener = new MyOnClickListener();
		mSaveButton.setOnClickListener(onClickListener);
		mCancelButton.setOnClickListener(onClickListener);

		mProgressSpinner = findViewById(R.id.ProgressSpinner);

		mFrameLayout = (ViewGroup) findViewById(R.id.FrameLayout);
		mBottomBarContent = (ViewGroup) findViewById(R.id.BottomBarContent);
		mBottomBarScrollView = (HorizontalScrollView) findViewById(R.id.BottomBarScrollView);
	}

	/**
	 * Runs SessionStore.reset on a new thread so that onDestroy does not wait for it to finish.
	 */
	private void resetSessionStoreSilently() {
		if (mSessionStore != null) {
			new Thread(new Runnable() {
				public void run() {
					mSessionStore.reset();
				}
			}).start();
		}

	}

	/**
	 * Cancels every async task that is still running; the analysis is also cancelled inside the
	 * store through cancelAnalyze. It then recycles the cached backgrounds, clears the lists and
	 * the encoders, stops the render looper and resets the store in the background.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mDidRegister) {
			unregisterReceiver(mReceiver);
			mDidRegister = false;
		}

		if (mLoadSequenceTask != null
				&& mLoadSequenceTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoadSequenceTask.cancel(true);
			mLoadSequenceTask = null;
		}
		if (mAnalyzeTask != null
				&& mAnalyzeTask.getStatus() != AsyncTask.Status.FINISHED) {
			mAnalyzeTask.cancel(true);
			mSessionStore.cancelAnalyze();
			mAnalyzeTask = null;
		}
		if (mLoadStrobeObjectThumbnailTask != null
				&& mLoadStrobeObjectThumbnailTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoadStrobeObjectThumbnailTask.cancel(true);
			mLoadStrobeObjectThumbnailTask = null;
		}

		// clean up
		if (mWeakBackgroundMap.size() > 0) {
			Collection<Bitmap> list = mWeakBackgroundMap.values();
			for (Bitmap bmp : list) {
				if (bmp != null) {
					bmp.recycle();
				}
			}
		}
		mWeakBackgroundMap.clear();

		mStrobeObjects.clear();
		mStrobeObjectViews.clear();

		// Cleared under the encoder lock because renderSessionToBitmap and the thumbnail task may
		// be using the map on another thread.
		synchronized (mEncoders) { mEncoders.clear(); }
		// Quitting the looper ends MyRenderThread.run and discards a render message that is still
		// queued.
		mRenderThread.getHandler().getLooper().quit();
		resetSessionStoreSilently();
	}
 /**
  * Disables the controls, shows the spinner and queues the render; doSaveImage writes the file
  * later, when SessionStore reports onStrobeRenderCompleted. The action folder is deleted at the
  * same time as that render runs.
  */
 public void saveImages(View v) {
		controlsEnable(false);
		showSpinner();
		render();
		deleteFolderSilently(); // Remove all files in the action folder.
		Intent intent = getIntent();
		// Result code 6 is set before the save completes. doSaveImage takes it back if the save fails.
		setResult(6,intent);
	}

	/**
	 * Starts the action folder delete in the background and finishes without waiting for it.
	 */
	public void cancelStrobe(View v) {
		deleteFolderSilently(); // Remove all files in the action folder.
		finish();
	}

	/**
	 * Saves the strobe session as IMG_ followed by the date and time, as a .jpg in the camera
	 * path. When an EXIF session exists, a thumbnail is rendered into memory first and attached;
	 * if attaching fails, this is logged and the full image is still written. A null session
	 * writes nothing but still restores the UI.
	 */
	private void doSaveImage(Session session) {

		String filename = "IMG_" + SessionStore.getDateAndTime();
		if (session != null) {
			String path = String.format("%s/%s.jpg",
					Storage.getCameraPath(), filename);

			Size dims;
			FileStream f = null;
			try {
				// Get dimensions.
				dims = session.getDecoder().getDimensions();
				com.prirevik.caps.exif.Session exifSession = mSessionStore
						.getExifSession();
				if (exifSession != null) {
					Size thumbSize = new Size();
					thumbSize.setWidth(mJpegThumbnailWidth);
					thumbSize.setHeight(mJpegThumbnailHeight);
					// The thumbnail buffer holds one fifth of the thumbnail's pixel count in
					// bytes, for example 160*120/5 = 3840.
					int maxThumbSize = thumbSize.getWidth()
							* thumbSize.getHeight() / 5;
					Buffer thumbBuf = new Buffer(maxThumbSize);
					BufferStream bufStream = new BufferStream(thumbBuf, 0);
					JpegEncoder thumbEncoder = new JpegEncoder(
							bufStream, thumbSize);
					Iterator thumbIterator = session
							.render(thumbEncoder);
					thumbIterator.step(0);
					// Copies thumbBuf.getSize() bytes out of the buffer into the array handed to
					// the EXIF session.
					byte[] stripped_exif = new byte[thumbBuf.getSize()];
					thumbBuf.get(stripped_exif, 0, 0, stripped_exif.length);
					try {
						exifSession.setThumbnail(stripped_exif);
						exifSession.setExifToSession(session);
					} catch (Exception e) {
						Log.e(TAG,
								"Failed to set EXIF thumbnail. width="
										+ thumbSize.getWidth()
										+ ", height="
										+ thumbSize.getHeight()
										+ ", size="
										+ (stripped_exif != null ? stripped_exif.length
												: 0)
										+ ", exception=" + e);
						e.printStackTrace();
					}
				}
				// Create the file.
				f = new FileStream(path, FileStream.Access.WRITE);

				JpegEncoder encoder = new JpegEncoder(f, dims);
				// Converts the percentage to the fraction the encoder takes, for example 80 to
				// 0.8.
				encoder.setJpegQuality(mJpegQuality / 100f);
				Iterator iterator = session.render(encoder);
				iterator.step(0);

				Log.e(TAG, "start scan file " + path);
				// scan the file
				MediaScannerConnection.scanFile(getBaseContext(),
						new String[] { path }, null, mMediaScannerListener);

			} catch (Exception e) {
				Log.e(TAG, "Exception when rendering to file.", e);
				// saveImages set result 6 ahead; nothing was saved, so it no longer holds.
				setResult(RESULT_CANCELED);
			} finally {
				// The stream is closed after success and after failure; an error on close is only
				// logged and does not change the result.
				if (f != null) {
					try {
						f.close();
					} catch (IOException ioe) {
						Log.d(TAG, "Exception when closing file.", ioe);
					}
				}
			}
		}
		// Runs after success and after failure, so the UI is usable again if the activity stays
		// open.
		Log.i(TAG, "doSaveImages hide spinner");
		hideSpinner();
		controlsEnable(true);
	}

	/**
	 * Posts to the UI thread, so it can be called from background threads such as the render
	 * callback; hideSpinner, controlsEnable and showControls do the same.
	 */
	private void showSpinner() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "show spinner");
				if (mProgressSpinner.getVisibility() != View.VISIBLE) {
					mProgressSpinner.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void hideSpinner() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "hide spinner");
				mProgressSpinner.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Returns true only when the state changed to one of the three handled values; any other value
	 * still updates mState but returns false. STATE_STEP_3 shows the background, sets opacities,
	 * adds the overlay views in focus order and starts the thumbnail task.
	 */
	private boolean setState(final int state) {
		Log.e(TAG, "set state " + state);
		boolean didSet = false;
		if (state != mState) {
			mState = state;
			switch (state) {
			case STATE_STEP_3:
				// update bg
				loadBackgroundImage();

				// add objects
				if (mStrobeObjects.size() > mCurrentBackgroundIndex) {
					int bgIndex = mStrobeObjects.get(
							mCurrentBackgroundIndex).getSrcIndex();
					Session bgSession = mSessionStore.getAnalyzedSessions()
							.get(bgIndex);

					// Size of the background's source frame; addStrobeObjects scales object
					// coordinates from this size to mImageSize.
					Size srcImageSize = bgSession.getViewport()
							.getDimensions();
					setUpOpacityGradients();
					addStrobeObjects(srcImageSize);
					focusSortStrobeObjects();

					// load thumbnails
					if (mLoadStrobeObjectThumbnailTask == null) {
						mLoadStrobeObjectThumbnailTask = new LoadStrobeObjectThumbnailTask();
						mLoadStrobeObjectThumbnailTask.execute((Void) null,
								null);
					}
				}
				didSet = true;
				break;

			case STATE_ANALYZING:
				// AnalyzeTask.onPreExecute clears the bottom bar and the overlays before the new
				// analysis starts.
				mAnalyzeTask = new AnalyzeTask();
				mAnalyzeTask.execute((Void) null, null);
				didSet = true;
				break;

			case STATE_LOADING:
				controlsEnable(false);
				showSpinner();
				didSet = true;
				break;
			}
		}
		return didSet;
	}

	private void controlsEnable(final boolean enabled) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mImageView.setEnabled(enabled);
				mSaveButton.setEnabled(enabled);
				mCancelButton.setEnabled(enabled);
			}
		});
	}

	private void showControls() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSaveButton.setVisibility(View.VISIBLE);
				mCancelButton.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Removing a pending MSG_RENDER first merges repeated requests into one queued render; a
	 * render already running is not affected.
	 */
	private void render() {
		Handler h = mRenderThread.getHandler();
		h.removeMessages(MSG_RENDER);
		h.sendEmptyMessage(MSG_RENDER);
	}

	/**
	 * Does nothing when the background index lies past the end of the object list.
	 */
	private void loadBackgroundImage() {
		if (mCurrentBackgroundIndex < mStrobeObjects.size()) {
			int bgIndex = mStrobeObjects.get(mCurrentBackgroundIndex)
					.getSrcIndex();
			loadBackgroundImage(bgIndex);
		}
	}

	/**
	 * Takes a source session index, not an object index. The first call fixes mImageSize by
	 * shrinking the source dimensions to the display's aspect, and every later background and
	 * overlay uses that size. A frame is rendered into an RGB_565 bitmap only when the cache lacks
	 * it; on an exception the image view keeps its previous bitmap.
	 */
	private void loadBackgroundImage(int index) {
		Session session = mSessionStore.getAnalyzedSessions().get(index);
		Size dims = session.getViewport().getDimensions();
		Display display = getWindowManager().getDefaultDisplay();
		int mCurrentDisplayWidth = display.getWidth();
		int mCurrentDisplayHeight = display.getHeight();
		if (mImageSize == null) {
			mImageSize = dims.clone();
			mImageSize.shrinkToAspect(new Size(mCurrentDisplayWidth,
					mCurrentDisplayHeight));
			Log.i(LOG_TAG, "Using image size: " + mImageSize.getWidth()
					+ "x" + mImageSize.getHeight() + "mDisplayWidth:"
					+ mDisplayWidth + "mDisplayHeight:" + mDisplayHeight);
		}

		Bitmap bitmap = mWeakBackgroundMap.get(index);
		try {
			if (bitmap == null) {
				bitmap = Bitmap.createBitmap(mImageSize.getWidth(),
						mImageSize.getHeight(), Bitmap.Config.RGB_565);
				renderSessionToBitmap(session, bitmap);
			}
			mImageView.setImageBitmap(bitmap);
			mWeakBackgroundMap.put(index, bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reuses one BitmapEncoder per target bitmap and creates it on first use; holding the
	 * mEncoders lock for the whole render makes renders from the UI thread and the thumbnail task
	 * run one at a time. Exceptions reach the caller.
	 */
	private void renderSessionToBitmap(Session session, Bitmap bmp)
			throws Exception {
		synchronized (mEncoders) {
		BitmapEncoder encoder = mEncoders.get(bmp);
		if (encoder == null) {
			encoder = new BitmapEncoder(bmp, false);
			mEncoders.put(bmp, encoder);
			Log.i(LOG_TAG, "Creating new encoder...");
		} else {
			Log.i(LOG_TAG, "Using cached encoder...");
		}

		Iterator iterator = session.render(encoder);
		iterator.step(0);
		}
	}

	/**
	 * Each object gets a two-layer drawable: its bitmap, with alpha from its opacity, over its
	 * mask scaled to the displayed size. The scale factors can be below 1: a source width of 1280
	 * and an mImageSize width of 640 give 0.5, so an object at x=400 with width 200 is placed at
	 * 200 with a 100-pixel mask.
	 */
	private void addStrobeObjects(Size srcImageSize) {
		for (int j = 0; j < mStrobeObjects.size(); j++) {
			SessionStore.StrobeObject so = mStrobeObjects.get(j);
			// create stacked layer drawable
			Drawable[] drawables = new Drawable[2];

			float hUpscalor = (float) mImageSize.getWidth()
					/ (float) srcImageSize.getWidth();
			float vUpscalor = (float) mImageSize.getHeight()
					/ (float) srcImageSize.getHeight();
			int upscalX = (int) (so.getX() * hUpscalor);
			int upscalY = (int) (so.getY() * vUpscalor);
			int upscalWidth = (int) (so.getSrcWidth() * hUpscalor);
			int upscalHeight = (int) (so.getSrcHeight() * vUpscalor);
			// The object's bitmap is not rescaled here; the overlay view takes its size from the
			// LayerDrawable's intrinsic size, which comes from these two layers.
			Bitmap bgBitmap = so.getBitmap();
			Bitmap maskBitmap = so.getMask();
			maskBitmap = Bitmap.createScaledBitmap(maskBitmap, upscalWidth,
					upscalHeight, false);

			Resources res = getResources();

			BitmapDrawable bitmapDrawable = new BitmapDrawable(res,
					bgBitmap);

			// setState calls setUpOpacityGradients before this method, so the opacity already
			// holds the faded value.
			bitmapDrawable.setAlpha((int) (ALPHA_OPAQUE * so.getOpacity()));
			BitmapDrawable maskBitmapDrawable = new BitmapDrawable(res,
					maskBitmap);

			int maskAlpha = (mMaskOn) ? ALPHA_SEMI_TRANSPARENT
					: ALPHA_TRANSPARENT;
			maskBitmapDrawable.setAlpha(maskAlpha);

			drawables[0] = bitmapDrawable;
			drawables[1] = maskBitmapDrawable;
			LayerDrawable ld = new LayerDrawable(drawables);
			ld.setId(0, BG_LAYER_ID);
			ld.setId(1, MASK_LAYER_ID);

			addStrobeObject(upscalX, upscalY, so, ld);
		}
	}

	/**
	 * Places the view with left and top margins in the frame layout and tags it with its strobe
	 * object, so findViewWithTag can find it later; mStrobeObjectViews grows in the same order as
	 * mStrobeObjects.
	 */
	private void addStrobeObject(int x, int y, SessionStore.StrobeObject so,
			Drawable drawable) {
		// create ImageView of final result
		ImageView iv = new ImageView(this);
		iv.setImageDrawable(drawable);
		iv.setTag(so);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iv
				.getDrawable().getIntrinsicWidth(), iv.getDrawable()
				.getIntrinsicHeight(), Gravity.LEFT | Gravity.TOP);
		lp.leftMargin = x;
		lp.topMargin = y;

		mFrameLayout.addView(iv, lp);
		mStrobeObjectViews.add(iv);
	}

	/**
	 * Also scrolls the bar back to its start so the new thumbnails begin in view.
	 */
	private void clearBottomBar() {
		mBottomBarContent.removeAllViews();
		mBottomBarScrollView.scrollTo(0, 0);
	}

	/**
	 * removeAllViews also removes the background image view, so it is added back first and stays
	 * beneath every overlay added after it.
	 */
	private void clearStrobeObjects() {
		mStrobeObjectViews.clear();
		mFrameLayout.removeAllViews();
		mFrameLayout.addView(mImageView);
	}

	/**
	 * Fades visible objects linearly toward the background index b among n objects: an object k
	 * before b gets (k+1)/(b+1), and one after b gets (n-k)/(n-b). For n=5 and b=2, objects 0 to 4
	 * get 1/3, 2/3, 1.0, 2/3 and 1/3. Hidden objects keep their previous opacity, and the
	 * background is always set to 1.0.
	 */
	private void setUpOpacityGradients() {
		List<SessionStore.StrobeObject> visibleObjects = mSessionStore
				.getVisibleObject();
		List<SessionStore.StrobeObject> allObjects = mSessionStore
				.getObjects();

		int visibleCount = visibleObjects.size();
		int allCount = allObjects.size();
		for (int i = 0; i < visibleCount; i++) {
			int visibleIn = visibleObjects.get(i).getObjectIndex();

			if (visibleIn < mCurrentBackgroundIndex) {
				allObjects.get(visibleIn).setOpacity(
						(float) (visibleIn + 1) * 1.0f
								/ (float) (mCurrentBackgroundIndex + 1));
			} else if (visibleIn > mCurrentBackgroundIndex) {
				allObjects.get(visibleIn).setOpacity(
						(float) (allCount - visibleIn) * 1.0f
								/ (float) (allCount - mCurrentBackgroundIndex));
			}
		}
		allObjects.get(mCurrentBackgroundIndex).setOpacity(DEFAULT_OPACITY);

	}

	/**
	 * Copies each visible object's stored opacity to the frame layer of its overlay, which is
	 * found by tag; opacity 2/3 gives alpha 170, and the mask layer is left alone.
	 */
	private void applyOpacityGradients() {
		List<SessionStore.StrobeObject> visibleObjects = mSessionStore
				.getVisibleObject();
		for (SessionStore.StrobeObject eachObject : visibleObjects) {
			ImageView v = (ImageView) mFrameLayout.findViewWithTag(eachObject);
			LayerDrawable drawable = (LayerDrawable) v.getDrawable();
			Drawable bgDrawable = drawable.findDrawableByLayerId(BG_LAYER_ID);
			bgDrawable.setAlpha((int) (ALPHA_OPAQUE * eachObject.getOpacity()));
		}
	}

	/**
	 * The order array is allocated once, sized to the object list at that time. Views are brought
	 * to the front from the end of the order back to its start, so order[0], the background
	 * object, ends on top and its nearest neighbours follow.
	 */
	private void focusSortStrobeObjects() {
		if (mStrobeObjectFocusOrder == null) {
			mStrobeObjectFocusOrder = new int[mStrobeObjects.size()];
		}

		if (focusSort(mCurrentBackgroundIndex, mStrobeObjectFocusOrder)) {
			for (int i = mStrobeObjects.size() - 1; i >= 0; i--) {
				View v = mFrameLayout.findViewWithTag(mStrobeObjects
						.get(mStrobeObjectFocusOrder[i]));
				if (v != null) {
					v.bringToFront();
				}
			}
		}
	}

	/**
	 * Fills outAry with indices that alternate outward from selected, and once one side runs out,
	 * fills the rest from the other end. With len 5 and selected 1 the result is [1,0,2,3,4]; with
	 * selected 3 it is [3,2,4,1,0]. A negative selected returns false and leaves outAry unchanged.
	 */
	private boolean focusSort(int selected, int[] outAry) {
		int len = outAry.length;
		if (selected > len || selected < 0) {
			return false;
		}

		int toAdd;
		for (int i = 0; i < len; i++) {
			if (i % 2 == 1) {
				toAdd = selected - (i + 1) / 2;
				if (toAdd < 0) {
					for (int j = i; j < len; j++) {
						outAry[j] = j;
					}
					break;
				}

			} else {
				toAdd = selected + (i + 1) / 2;
				if (toAdd >= len) {
					for (int j = i; j < len; j++) {
						outAry[j] = len - j - 1;
					}
					break;
				}
			}
			outAry[i] = toAdd;
		}

		return true;
	}

	/**
	 * Euclidean distance cut to a long; for example, (0,0) to (3,4) gives 5.
	 */
	private long getDistance(int x1, int y1, int x2, int y2) {
		int dx = Math.abs(x1 - x2);
		int dy = Math.abs(y1 - y2);

		return (long) Math.hypot(dx, dy);
	}

	/**
	 * Walks the overlays in focus order, skips invisible views and v, and among the views whose
	 * hit rectangle contains the point picks the one with the nearest centre; on a tie the earlier
	 * view in focus order wins. Returns a position in the focus order, not an object index, and 0
	 * when no view contains the point, which maps back to the current background.
	 */
	private int getNearestIndex(View v, int x, int y) {
		int resIndex = 0;

		View tempView;
		long tempDis;
		long oldDis = -1;
		Rect mChildRect = new Rect();

		for (int i = 0; i < mStrobeObjectViews.size()
				&& i < mStrobeObjectFocusOrder.length; i++) {
			tempView = mStrobeObjectViews.get(mStrobeObjectFocusOrder[i]);

			// Skip the invisible views and current view.
			if (tempView.getVisibility() != View.VISIBLE || tempView.equals(v)) {
				continue;
			}

			tempView.getHitRect(mChildRect);
			// If this imageView not touchable, it will return false.
			if (!mChildRect.contains(x,y)) {
				continue;
			} else {
				// If touchable, compare the distance.
				tempDis = getDistance(mChildRect.centerX(), mChildRect.centerY(),
						x, y);

				if (oldDis < 0) {
					resIndex = i;
					oldDis = tempDis;
				} else if (tempDis < oldDis) {
					resIndex = i;
					oldDis = tempDis;
				}
			}
		}

		return resIndex;
	}

	/**
	 * Runs from AnalyzeTask.onPostExecute. The background becomes the last object whose source
	 * frame's show flag is set; when no flag is set, the previous index, at first 0, is kept. With
	 * no objects at all, it shows a toast, deletes the action folder and finishes after a delay.
	 */
	private void analysisCompleted() {

		List<SessionStore.StrobeObject> strobeObjects = mSessionStore
				.getObjects();
		mStrobeObjects.clear();
		Log.d("StrobeViewerActivity", "analysisComplete");
		Log.d("StrobeViewerActivity",
				"storeObjects.size() : " + strobeObjects.size());
		mwillShown = mSessionStore.getShowState();
		if (strobeObjects.size() > 0) {
			// The show state is per source image, so each object reads its image's.
			for (int i = 0; i < strobeObjects.size(); i++) {
				if (mwillShown[strobeObjects.get(i).getSrcIndex()] == true) {
					mCurrentBackgroundIndex = i;
				}
			}
			mStrobeObjects.addAll(strobeObjects);

			// assign background index
			Log.e(TAG, "storeObjects.size() = " + strobeObjects.size());
			mSessionStore.setBackgroundIndex(mCurrentBackgroundIndex);

			setState(STATE_STEP_3);
		} else {
			hideSpinner();
			// show toast
			makeRotateToastifNeeded(getString(R.string.no_action),
					1,mActivityOritation);

			// delete pre-selected images and finish
			deleteFolderSilently();

			handler.sendEmptyMessageDelayed(1, mToastDelayTime);
		}

	}

	/**
	 * Reuses the existing toast by replacing its text and duration, so repeated calls do not stack
	 * several toasts.
	 */
	private void makeRotateToastifNeeded(CharSequence text, int duration,int rotation) {
		if (mRotateToast == null) {
			mRotateToast = RotateToast.makeRotateText(this, text, duration);
		} else {
			mRotateToast.setText(text);
			mRotateToast.setDuration(duration);
		}
		
		mRotateToast.setOrientationEx(rotation);

		mRotateToast.show();

	}

	/**
	 * Deletes every file under the action path on a new thread. The flag is tested and set in one
	 * synchronized block, so only one delete runs at a time, and a call made during a delete is
	 * dropped rather than queued.
	 */
	private void deleteFolderSilently() {
		new Thread(new Runnable() {
			public void run() {
				synchronized (StrobeViewerActivity.this) {
					if (mIsDeletingFiles) {
						return;
					}
					mIsDeletingFiles = true;
				}
				Storage.delAllFile(Storage.getActionPath());
				synchronized (StrobeViewerActivity.this) {
					mIsDeletingFiles = false;
				}
			}
		}).start();
	}

	/**
	 * Starts the action folder delete before the normal back handling finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		deleteFolderSilently();
		super.onBackPressed();
	}

	// event listener

	private class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Tells the two buttons wired in init apart by identity.
			if (v == mCancelButton) {
				cancelStrobe(v);
			} else if (v == mSaveButton) {
				saveImages(v);
			}
		}
	}

	/**
	 * Finishes only when the scan returns a URI; after a failed scan the activity stays open, with
	 * the controls that doSaveImage re-enabled.
	 */
	public class MyMediaScannerListener implements
			MediaScannerConnection.OnScanCompletedListener {

		@Override
		public void onScanCompleted(String path, Uri uri) {
			if (uri != null) {
				finish();
			} else {
				Log.d(LOG_TAG, "Failed to scan file: " + path);
			}
		}
	}

	/**
	 * Connects SessionStore.doRender to doSaveImage, which changes the UI through runOnUiThread
	 * and so works from whatever thread calls it.
	 */
	private class MyRenderCallback implements SessionStore.RenderCallback {

		@Override
		public void onStrobeRenderCompleted(Session strobeSession) {
			// save strobeSession to file now...
			doSaveImage(strobeSession);
		}

	}

	/**
	 * ACTION_DOWN records the point. An ACTION_MOVE of at least 10 pixels on one axis, for example
	 * from (100,100) to (105,112), updates the point and falls through to the ACTION_UP handling,
	 * so dragging keeps choosing backgrounds; smaller moves are ignored. On a disabled view the
	 * method returns false so the events pass on.
	 */
	private class MyImageViewTouchListener implements View.OnTouchListener {

		private Rect mChildRect = new Rect();

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean didConsumeEvent = true;
			if (v.isEnabled()) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					mLastX = event.getX();
					mLastY = event.getY();
					break;

				case MotionEvent.ACTION_MOVE:
					if (Math.abs(mLastX - event.getX()) < MOVE_THRESHHOLD
							&& Math.abs(mLastY - event.getY()) < MOVE_THRESHHOLD) {
						break;
					} else {
						mLastX = event.getX();
						mLastY = event.getY();
					}

				case MotionEvent.ACTION_UP:
					if (mStrobeObjectFocusOrder == null) {
						didConsumeEvent = false;
						break;
					}
					int resIndex = getNearestIndex(v, (int) event.getX(),
							(int) event.getY());

					// Turns the position in the focus order back into a view, and its tag gives
					// the strobe object.
					View touchedView = mStrobeObjectViews
							.get(mStrobeObjectFocusOrder[resIndex]);

					SessionStore.StrobeObject touchedObject = (SessionStore.StrobeObject) touchedView
							.getTag();
					// When a different object is chosen, the old thumbnail loses its highlight,
					// the new one gains it, and the background, focus order and opacities are
					// rebuilt from that object's source frame.
					if (mStrobeObjects.indexOf(touchedObject) != mCurrentBackgroundIndex) {
						mBottomBarContent
								.findViewWithTag(
										mStrobeObjects
												.get(mCurrentBackgroundIndex))
								.setBackgroundResource(R.drawable.btn_action);
						mBottomBarContent
								.findViewWithTag(
										mStrobeObjects
												.get(mCurrentBackgroundIndex))
								.setPadding(2, 2, 2, 2);
						mCurrentBackgroundIndex = mStrobeObjects
								.indexOf(touchedObject);
						mSessionStore.setBackgroundIndex(mCurrentBackgroundIndex);
						mBottomBarContent
								.findViewWithTag(
										mStrobeObjects
												.get(mCurrentBackgroundIndex))
								.setBackgroundResource(
										R.drawable.btn_action_focused);
						mBottomBarContent
								.findViewWithTag(
										mStrobeObjects
												.get(mCurrentBackgroundIndex))
								.setPadding(2, 2, 2, 2);
						try {
							loadBackgroundImage(touchedObject.getSrcIndex());
							focusSortStrobeObjects();
							setUpOpacityGradients();
							applyOpacityGradients();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;

				default:
					didConsumeEvent = false;
					break;
				}
			} else {
				didConsumeEvent = false;
			}
			return didConsumeEvent;
		}
	}

	/**
	 * The thumbnail's position in the bar equals its object index, because thumbnails are added in
	 * object order. Long-pressing a thumbnail other than the background makes its object the
	 * background, forces that object visible and clears the thumbnail's dimmed state; on the
	 * current background it returns false.
	 */
	private class MyThumbObjectLongClickListener implements
			View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			boolean didConsumeEvent = true;
			int index = mBottomBarContent.indexOfChild(v);
			if (index != mCurrentBackgroundIndex) {
				mBottomBarContent
						.findViewWithTag(
								mStrobeObjects.get(mCurrentBackgroundIndex))
						.setBackgroundResource(R.drawable.btn_action);
				mBottomBarContent
						.findViewWithTag(
								mStrobeObjects.get(mCurrentBackgroundIndex))
						.setPadding(2, 2, 2, 2);
				mCurrentBackgroundIndex = index;
				mSessionStore.setBackgroundIndex(mCurrentBackgroundIndex);
				mBottomBarContent
						.findViewWithTag(
								mStrobeObjects.get(mCurrentBackgroundIndex))
						.setBackgroundResource(R.drawable.btn_action_focused);
				mBottomBarContent
						.findViewWithTag(
								mStrobeObjects.get(mCurrentBackgroundIndex))
						.setPadding(2, 2, 2, 2);
				try {

					SessionStore.StrobeObject selectedObject = (SessionStore.StrobeObject) v
							.getTag();
					View selectedView = mFrameLayout
							.findViewWithTag(selectedObject);
					v.setSelected(false);
					selectedObject.setVisible(true);
					selectedView.setVisibility(View.VISIBLE);
					loadBackgroundImage(selectedObject.getSrcIndex());
					focusSortStrobeObjects();
					setUpOpacityGradients();
					applyOpacityGradients();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				didConsumeEvent = false;
			}
			return didConsumeEvent;
		}
	}

	/**
	 * Tapping a thumbnail other than the background flips its object's visibility; a selected,
	 * dimmed thumbnail means the object is hidden. Opacities are not recalculated, so the
	 * remaining objects keep their current fade, and only visible overlays get their alpha
	 * updated.
	 */
	private class MyThumbObjectClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			SessionStore.StrobeObject selectedObject = (SessionStore.StrobeObject) v
					.getTag();
			if (mStrobeObjects.indexOf(selectedObject) != mCurrentBackgroundIndex) {
				View selectedView = mFrameLayout.findViewWithTag(selectedObject);
				v.setSelected(selectedObject.isVisible());
				selectedObject.setVisible(!selectedObject.isVisible());
				selectedView
						.setVisibility((selectedObject.isVisible()) ? View.VISIBLE
								: View.INVISIBLE);
				applyOpacityGradients();
			}
		}
	}

	/**
	 * Worker thread that runs render commands on its own looper.
	 */
	private class MyRenderThread extends Thread {
		/**
		 * Created inside run after Looper.prepare, so it handles messages on this thread and stays
		 * null until run gets that far.
		 */
		private Handler mHandler;

		public Handler getHandler() {
			return mHandler;
		}

		@Override
		public void run() {
			setName("Render Thread");
			Looper.prepare();

			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_RENDER:
						Log.e(TAG, "start scan file1 ");
						// The composite render runs on this thread, off the UI thread, and its
						// result arrives through mRenderCallback.
						mSessionStore.doRender(mRenderCallback);
						break;
					}
				}
			};
			Looper.loop();
		}
	}

	/**
	 * Carries one finished thumbnail from doInBackground to onProgressUpdate, with its object
	 * index so the UI thread can highlight the background's thumbnail; every instance shares one
	 * LayoutParams.
	 */
	private static class ProgressObject {
		private StateListDrawable mStateListDrawable;
		private LinearLayout.LayoutParams mLayoutParams;
		private SessionStore.StrobeObject mStrobeObject;
		private int mIndex;

		private ProgressObject(StateListDrawable drawable, LinearLayout.LayoutParams lp,
				SessionStore.StrobeObject so, int index) {
			mStateListDrawable = drawable;
			mLayoutParams = lp;
			mStrobeObject = so;
			mIndex = index;
		}
	}

	/**
	 * Builds one square thumbnail per object off the UI thread and publishes each as soon as it is
	 * ready.
	 */
	private class LoadStrobeObjectThumbnailTask extends
			AsyncTask<Void, ProgressObject, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Resources res = getResources();
			float topMargin = res.getDimension(R.dimen.bottomBarTopMargin);
			// The side equals the bar height minus the top margin twice, for example 80 - 2*8 = 64
			// pixels.
			int h = (int) (res.getDimension(R.dimen.bottomBarHeight) - 2 * topMargin);
			int w = h;

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.topMargin = (int) topMargin;
			lp.leftMargin = res
					.getDimensionPixelOffset(R.dimen.bottomBarLeftMargin);
			// create stacked layer drawable
			Drawable[] drawables = new Drawable[2];

			for (int i = 0; i < mStrobeObjects.size(); i++) {

				SessionStore.StrobeObject so = mStrobeObjects.get(i);
				Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
				com.prirevik.base.Rect cropRect = so.getRect();
				// Cuts the crop rectangle to a square on its shorter side, for example 120x80 to
				// 80x80.
				if (cropRect.getWidth() > cropRect.getHeight()) {
					cropRect.setWidth(cropRect.getHeight());
				} else {
					cropRect.setHeight(cropRect.getWidth());
				}
				Session session = mSessionStore.getAnalyzedSessions().get(
						so.getSrcIndex());
				// The Crop on the shared session is set and aborted while holding mEncoders, so
				// bitmap renders through renderSessionToBitmap elsewhere never run while it is in
				// place.
				synchronized (mEncoders) {
				Crop crop = new Crop(session);
				crop.set(cropRect);
				try {
					renderSessionToBitmap(session, bmp);
				} catch (Exception e) {
					e.printStackTrace();
				}

				crop.abort();
				}

				// Selected or pressed shows the thumbnail under a semi-transparent black layer;
				// the wildcard state is added last because a StateListDrawable uses the first
				// state that matches.
				StateListDrawable selector = new StateListDrawable();
				drawables[0] = new BitmapDrawable(res, bmp);
				drawables[1] = new ColorDrawable(
						res.getColor(R.color.semi_transparent_black));
				selector.addState(new int[] { android.R.attr.state_selected },
						new LayerDrawable(drawables));
				selector.addState(new int[] { android.R.attr.state_pressed },
						new LayerDrawable(drawables));
				selector.addState(StateSet.WILD_CARD, drawables[0]);

				publishProgress(new ProgressObject(selector, lp, so, i));
			}

			return null;
		}

		/**
		 * Thumbnails are appended in publish order, so a child's index in the bar equals its
		 * object index; the background's thumbnail gets the focused frame.
		 */
		@Override
		protected void onProgressUpdate(ProgressObject... progressObjects) {
			if (progressObjects != null) {
				ImageView iv = new ImageView(StrobeViewerActivity.this);
				ProgressObject po = progressObjects[0];
				iv.setImageDrawable(po.mStateListDrawable);
				iv.setTag(po.mStrobeObject);
				iv.setOnClickListener(mThumbObjectClickListener);
				iv.setOnLongClickListener(mThumbObjectLongClickListener);
				if (po.mIndex == mCurrentBackgroundIndex) {
					iv.setBackgroundResource(R.drawable.btn_action_focused);
				}
				else {
					iv.setBackgroundResource(R.drawable.btn_action);
				}
				iv.setPadding(2, 2, 2, 2);
				mBottomBarContent.addView(iv, po.mLayoutParams);
			}
		}

		/**
		 * Each object whose source frame has a false show flag has its visibility flipped, and its
		 * overlay and thumbnail selection follow, so an object that was visible becomes hidden and
		 * dimmed. For the background object, the thumbnail's selected state is then set equal to
		 * its visibility. The UI becomes usable only at the end of this method.
		 */
		@Override
		protected void onPostExecute(Void result) {

			for (int i = 0; i < mStrobeObjects.size(); i++) {
				if (mwillShown[mStrobeObjects.get(i).getSrcIndex()] == false) {
					SessionStore.StrobeObject select = mStrobeObjects.get(i);
					select.setVisible(!select.isVisible());
					View selectView = mFrameLayout.findViewWithTag(select);
					selectView
							.setVisibility((select.isVisible()) ? View.VISIBLE
									: View.INVISIBLE);
					View selectthuview = mBottomBarContent
							.findViewWithTag(select);
					selectthuview.setSelected(!select.isVisible());
					if (mCurrentBackgroundIndex == i) {
						selectthuview.setSelected(select.isVisible());
					}
				}
			}
			applyOpacityGradients();
			hideSpinner();
			showControls();
			mBottomBarScrollView.setVisibility(View.VISIBLE);
			controlsEnable(true);
		}
	}

	/**
	 * Loads either the preloaded asset sequence or the sequence named by the "load" extra; with
	 * neither extra, or after an exception, which is only logged, the store stays empty and
	 * onPostExecute finishes.
	 */
	private class LoadSequenceTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			controlsEnable(false);
			showSpinner();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (getIntent().getBooleanExtra(PRELOADED_EXTRA, false)) {
					mSessionStore
							.loadPreloadeSequence(StrobeViewerActivity.this
									.getAssets());
				} else if (getIntent().hasExtra("load")) {
					String sequenceName = getIntent().getStringExtra("load");
					mSessionStore.loadSequence(sequenceName);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Exception while loading Sequence images.");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (mSessionStore.getAllSessions().size() == 0) {
				Log.w(TAG, "no image found");
				hideSpinner();
				finish();
			} else {
				mFirstFrame = getIntent().getIntExtra(START_FRAME_EXTRA, 0);
				Log.d("StrobeViewerActivity", "mFirstFrame = " + mFirstFrame);
				// The end frame defaults to the last session index, for example 11 when 12
				// sessions are loaded.
				mLastFrame = getIntent().getIntExtra(END_FRAME_EXTRA,
						mSessionStore.getAllSessions().size() - 1);

				// With a negative start or a start past the end, analysis is never started and
				// the activity finishes.
				if (mFirstFrame < 0 || mFirstFrame > mLastFrame) {
					hideSpinner();
					finish();
					return;
				}

				Log.d("StrobeViewerActivity", "set state STATE_ANALYZING");
				setState(STATE_ANALYZING);
			}
		}
	}

	/**
	 * Analyzes mFirstFrame to mLastFrame, and the third argument is the frame count capped at 10:
	 * frames 3 to 20 give 10 and frames 3 to 7 give 5. When canAnalyze is false, analysisCompleted
	 * still runs with whatever objects the store already holds.
	 */
	private class AnalyzeTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			clearBottomBar();
			clearStrobeObjects();
			controlsEnable(false);
			showSpinner();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (mSessionStore.canAnalyze()) {
				mSessionStore.analyze(mFirstFrame, mLastFrame,
						Math.min(mLastFrame - mFirstFrame + 1, 10), null);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			analysisCompleted();
		}
	}

	private void installIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// Storage broadcasts carry file: data URIs, so the filter must name that scheme or none of
		// these actions would match.
		intentFilter.addDataScheme("file");
		registerReceiver(mReceiver, intentFilter);
		mDidRegister = true;
	}

	/**
	 * Finishes on eject or unmount only when images are saved to the SD card; the other registered
	 * actions are ignored.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_EJECT)
					|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				if (Storage.isSaveToSDCard()) {
					finish();
				}
			}
		}
	};
}
