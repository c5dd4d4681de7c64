package com.prirevik.app.rewind;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.prirevik.base.Buffer;
import com.prirevik.base.Image;
import com.prirevik.base.Iterator;
import com.prirevik.base.Size;
import com.prirevik.caps.Session;
import com.prirevik.caps.codec.decoder.JpegDecoder;
import com.prirevik.caps.codec.encoder.ImageEncoder;
import com.prirevik.caps.codec.encoder.JpegEncoder;
import com.prirevik.caps.localtimewarp.LocalTimeWarp;
import com.prirevik.caps.localtimewarp.LocalTimeWarpDecoder;
import com.prirevik.caps.screen.Screen;
import com.prirevik.stream.BufferStream;
import com.prirevik.stream.FileStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** Represents a local time warp session.
 */
public class AutoSession {
	private static final String TAG = "AutoSession";

	// Feathering limits
	private static final int ABSOLUTE_MIN_FEATHERING = 2;
	/**
	 * Minimum feathering reference: 8 at a longest side of 3264 px.
	 */
	private static final int REF_MIN_FEATHERING = 8;
	private static final int REF_MIN_FEATHERING_DIM_LENGTH = 3264;

	//----------------------------------------------------------------------------
	// Members

	// Input data
	private int mNumImages;
	private int mNumReceived;
	private Size mScreenDims;
	private Image.Config mScreenCfg;
	/**
	 * Stays -1 until the first jpeg is received.
	 */
	private int mMaxJpegSize = -1;
	
	// Source images
	private Vector<ByteBuffer> mJpegs = new Vector<ByteBuffer>();
	private Vector<JpegDecoder> mDecoders = new Vector<JpegDecoder>();
	private Size mSrcDims;
	
	// Face detection images
	private Vector<Image> mImgs = new Vector<Image>();
	private Size mFaceDetectionDims;
	private Image.Config mFaceDetectionCfg = Image.Config.YVU_420SP;
	private RectTracker mRectTracker;
	private float mMaxRelAbsTransl;
		
	// State
	private int mBestBgIndex;
	private int mMinFeathering;
	private Vector<Replacement> mReplacements = new Vector<Replacement>();
	private Vector<Replacement> mNotReplaced = new Vector<Replacement>();
	private LooperThread mLooperThread;
	private boolean mFirstTime = true;
	private long mT0; // Time when first image is added.
	private long mT0All; // Start when last image is added.
	private long mT1; // End after doing face replacement and rendering.

	// Merged image/jpeg
	private Image mMergedImg;
	private Buffer mMergedJpeg;
	
	// Local time warp, session and source screens
	private LocalTimeWarp mLclTw;
	private LocalTimeWarpDecoder mLtwDecoder;
	private Session mSession;
	private Screen mScreen;
	private Vector<Image> mScreenImgs = new Vector<Image>();
	
	// Listener to notify when an operation is completed
	private AutoSessionListener mListener;
	private ToUiHandler mToUiHandler = new ToUiHandler();
	
	// Control flags
	private boolean mLtwCompleted = false;
	
	//----------------------------------------------------------------------------
	// Interface AutoSessionListener
	
	/** Callback to listen for AutoSession events.
	 */
	public interface AutoSessionListener {
		/** Invoked after all images added and face replacement done.
		 */
		public void onScreenRendered(Image img);

		/** Invoked after source image has been created.
		 */
		public void onSourceImage(Image img);
		
		/** Invoked after image has been saved to file.
		 */
		public void onOutputted(String filename);
		
		/** Invoked after last received image.
		 * Called before face detection starts.
		 */
		public void onAllImagesAdded();
		
		/** Returns the rectangles used for all faces detected. Faces
		 * for which a replacement could be found are in the first
		 * list; rest are in second list.
		 * Called after onScreenRendered.
		 */
		public void onRects(List<Rect> replacedRects, List<Rect> notReplacedRects);
	}
	
	//----------------------------------------------------------------------------
	// Inner types
	
	private class Replacement {
		int mId;
		Rect mRectBg, mRectFg;
		com.prirevik.base.Rect mRect;
		int mMaxTransl;
		int mFeathering;
		int mBg;
		int mFg;

		Replacement(int id, com.prirevik.base.Rect rect, int feathering, int maxTransl, int bg, int fg, Rect rBg, Rect rFg) {
			mId = id;
			mRect = rect;
			mFeathering = feathering;
			mMaxTransl = maxTransl;
			mBg = bg;
			mFg = fg;
			mRectBg = rBg;
			mRectFg = rFg;
		}
	}
		
	//----------------------------------------------------------------------------
	// Private methods
	
	private class LooperThread extends Thread {
		private class MyHandler extends Handler {
			
			@Override
			public void handleMessage(Message msg) {
				Log.d(TAG, "what = " + whatName(msg.what));
				switch (msg.what) {
				case MSG_ADD_JPEG:
					ByteBuffer bb = (ByteBuffer)msg.obj;
					privateAddJpeg(bb);
					break;
				case MSG_OUTPUT_JPEG:
					renderOutput((String)msg.obj);
					break;
				case MSG_GET_MERGED_IMG:
					privateGetMergedImage();
					break;
				case MSG_GET_SOURCE_IMG:
					privateGetSourceImage((Integer)msg.obj);
					break;
				case MSG_OUTPUT_SOURCE_JPEG:
					doSaveSourceJpeg(msg.arg1, (String)msg.obj);
					break;
				case MSG_RECYCLE:
					privateRecycle();
					break;
				case MSG_QUIT:
					// quit() only stops the loop once this handler returns, so the recycle below
					// still runs on this thread. Messages still queued are not handled after this.
					Looper.myLooper().quit(); // Quit must happen in thread calling prepare
					privateRecycle(); // Make sure we get no out of memory later
					break;
				}
			}
		}
		
		private volatile MyHandler mHandler;

		@Override
		public void run() {
			Looper.prepare();
			mHandler = new MyHandler();
			Looper.loop();
		}
		
		private String whatName(int what) {
			String whatName = "<UNKNOWN>";
			switch (what) {
			case MSG_ADD_JPEG:
				whatName = "MSG_ADD_JPEG";
				break;
			case MSG_OUTPUT_JPEG:
				whatName = "MSG_OUTPUT_JPEG";
				break;
			case MSG_GET_MERGED_IMG:
				whatName = "MSG_GET_MERGED_IMG";
				break;
			case MSG_GET_SOURCE_IMG:
				whatName = "MSG_GET_SOURCE_IMG";
				break;
			case MSG_OUTPUT_SOURCE_JPEG:
				whatName = "MSG_OUTPUT_SOURCE_JPEG";
				break;
			case MSG_RECYCLE:
				whatName = "MSG_RECYCLE";
				break;
			case MSG_QUIT:
				whatName = "MSG_QUIT";
				break;
			}
			
			return whatName;
		}
	}
	
	/**
	 * A Handler built with no Looper binds to the constructing thread's looper. Because this one
	 * is created in a field initializer, AutoSession must be constructed on a thread that has a
	 * looper, and every listener callback runs on that thread.
	 */
	public class ToUiHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ALL_IMAGES_ADDED:
				if (mListener != null) {
					mListener.onAllImagesAdded();
				}
				break;
			case MSG_RECTS:
				if (mListener != null) {
					ArrayList<Rect>[] rects = (ArrayList<Rect>[])msg.obj;
					mListener.onRects(rects[0], rects[1]);
				}
				break;
				
			case MSG_SAVE_COMPLETED:
				if (mListener != null) {
					mListener.onOutputted((String)msg.obj);
				}
				break;
			case MSG_SCREEN_RENDERED:
				// Falls through on purpose: a finished render and a later getMergedImage() request
				// both reach the listener through onScreenRendered().
				mLtwCompleted = true;
				// No break; continue with MSG_GET_MERGED_IMG:
			case MSG_GET_MERGED_IMG:
				if (mListener != null) {
					mListener.onScreenRendered((Image)msg.obj);
				}
				break;
			case MSG_GET_SOURCE_IMG:
				if (mListener != null) {
					mListener.onSourceImage((Image)msg.obj);
				}
				break;
			}
		}

		public void removeAllMessages() {
			removeMessages(MSG_ALL_IMAGES_ADDED);
			removeMessages(MSG_SAVE_COMPLETED);
			removeMessages(MSG_SCREEN_RENDERED);
			removeMessages(MSG_GET_MERGED_IMG);
			removeMessages(MSG_GET_SOURCE_IMG);
			removeMessages(MSG_RECTS);
		}
	}

	/**
	 * Runs on the looper thread when the last image arrives. The order matters:
	 * sendReplacementInfo() maps rects through mScreen, which renderScreen() creates. Sending
	 * MSG_SCREEN_RENDERED first is what makes onRects arrive after onScreenRendered.
	 */
	private void doLtw() {
		// Notify ui tread that we got all images
		mToUiHandler.sendEmptyMessage(MSG_ALL_IMAGES_ADDED);
		
		// Analyze images from all sources and detect faces
		mRectTracker.analyzeImages();
		
		// Replace all faces
		replaceFaces();
		
		// Render the LTW to the screen image
		renderScreen();
		
		// Send info about the newly replaced faces to the UI tread
		sendReplacementInfo();
		
		log();
	}
	
	/**
	 * Keeps mSession for renderOutput(), which re-renders it at full source size. Until this has
	 * run, mSession is null and output attempts fail inside their try block and are only logged.
	 */
	private void renderScreen() {
		mLtwDecoder = mLclTw.getDecoder();
		mSession = new Session(mLtwDecoder);
		Image img = new Image(mScreenDims, mScreenCfg);
		mScreen = new Screen(mSession, img);
		mScreen.draw();
		mT1 = SystemClock.uptimeMillis();
		
		mMergedImg = mScreen.getImage();
		Message msg = mToUiHandler.obtainMessage(MSG_SCREEN_RENDERED, mMergedImg);
		mToUiHandler.sendMessage(msg);
	}
	
	private Image renderScreen(int srcIndex) {
		JpegDecoder decoder = mDecoders.get(srcIndex);
		Session session = new Session(decoder);
		Image img = new Image(mScreenDims, mScreenCfg);
		Screen screen = new Screen(session, img);
		screen.draw();
		return img;
	}
	
	/**
	 * Keeps the tracker's best start image as background and gives each face the image that the
	 * tracker selected for it.
	 */
	private void replaceFaces() {
		createLtw();
		mBestBgIndex = mRectTracker.getBestStartImage();
		mLclTw.setBackgroundSource(mBestBgIndex);
		for (int id : mRectTracker.getSafeIds()) {
			int fg = mRectTracker.getSelectedFg(id);
			replaceOneFace(mBestBgIndex, fg, id, fg >= 0 && fg != mBestBgIndex);
		}
	}
	
	private void replaceOneFace(int bg, int fg, int id, boolean doReplace) {
		Rect rectBg = mRectTracker.getSafeEnlargedRect(bg, id);
		if (rectBg == null) {
			return;
		}
		com.prirevik.base.Rect rect = createReplaceRect(convertToSrc(rectBg));
		if (!doReplace) {
			mNotReplaced.add(new Replacement(id, rect, mMinFeathering, 0, bg, bg, rectBg, rectBg));
			return;
		}
		// The foreground may sit where the face moved to, up to the face's own shift.
		float relTransl = mRectTracker.getRelativeAbsTranslation(id, bg, fg);
		mMaxRelAbsTransl = Math.max(mMaxRelAbsTransl, relTransl);
		int maxTransl = Math.round(relTransl * (float)Math.hypot(mSrcDims.getWidth(), mSrcDims.getHeight()));
		mLclTw.setReplaceArea(rect, mMinFeathering, maxTransl);
		mLclTw.setReplaceSource(fg);
		mLclTw.update();
		mLclTw.commit();
		mReplacements.add(new Replacement(id, rect, mMinFeathering, maxTransl, bg, fg, rectBg,
				mRectTracker.getSafeEnlargedRect(fg, id)));
	}
	
	/**
	 * The image is added even when rendering throws, so mImgs keeps one entry per source index.
	 */
	private void scaleDown(int srcIndex) {
		// Scale the decoded image at srcIndex down to the face detection
		// dimensions and add it to mImgs.
		JpegDecoder decoder = mDecoders.get(srcIndex);
		
		Session session = new Session(decoder);
		Image img = new Image(mFaceDetectionDims, mFaceDetectionCfg);
		ImageEncoder encoder = new ImageEncoder(img);
		
		try {
			Iterator it = session.render(encoder);
			it.step(0);
		}
		catch (Exception e) {
			Log.e(TAG, "Exception when rendering image!", e);
		}
	
		mImgs.add(img);
	}
	
	private void createLtw() {
		mLclTw = new LocalTimeWarp();
		for (int i = 0; i < mDecoders.size(); ++i) {
			mLclTw.addSource(mDecoders.get(i));
		}
	}
	
	private void decodeJpeg(int srcIndex) {
		// Decode jpeg at srcIndex and add the decoder to mDecoders.
		ByteBuffer bb = mJpegs.get(srcIndex);
		Buffer buffer = new Buffer(bb);
		BufferStream stream = new BufferStream(buffer, 0);
		Iterator it = JpegDecoder.create(stream);
		try {
			it.step(0);
			JpegDecoder decoder = (JpegDecoder)it.getObject();
			mDecoders.add(decoder);
		}
		catch (Exception e) {
			Log.d(TAG, "Exception when scaling image " + srcIndex, e);
			return;
		}
			
		// Only the first successful decode sets face detection dims, tracker dims and minimum
		// feathering. Later jpegs are expected to have the same dimensions.
		if (mFaceDetectionDims == null) {
			findFaceDetectionDims();
			mRectTracker.setFaceDetectionDims(mFaceDetectionDims);
			mRectTracker.setScreenDims(mFaceDetectionDims.getWidth(), mFaceDetectionDims.getHeight());
			findMinFeathering();
		}
	}
	
	/**
	 * Example: 4000x3000 gives 1000/4... w/4 = 1000, inside [800, 1200], so w = 1000, and h =
	 * round(1000/1.333) = 750. A 2048x1536 source gives w/4 = 512, so the default is used:
	 * 960x720. Height comes from the aspect ratio before either value is bumped to even.
	 */
	private void findFaceDetectionDims() {
		// Set width to fourth that of first image,
		// provided it is in range [minDim, maxDim].
		int minDim = 800;
		int maxDim = 1200;
		int defaultDim = 960;
		
		JpegDecoder decoder = mDecoders.get(0);
		Size dims = decoder.getDimensions();
		mSrcDims = dims;
		
		int w = dims.getWidth();
		if (w/4 >= minDim && w/4 <= maxDim) {
			w /= 4;
		}
		else { // Ok, just go with default width
			w = defaultDim; 
		}
		float ar = (float)dims.getWidth() / (float)dims.getHeight();
		int h = Math.round((float)w/ar);
		
		// Must be even
		if (w % 2 != 0) {
			++w;
		}
		
		if (h % 2 != 0) {
			++h;
		}
		mFaceDetectionDims = new Size(w, h);
	}

	private void findMinFeathering() {
		// Increase minimum feathering if max dimension is large
		JpegDecoder decoder = mDecoders.get(0);
		Size dims = decoder.getDimensions();
		int maxSize = Math.max(dims.getWidth(), dims.getHeight());
		// Scales linearly with the longest side, from 8 at 3264 px. 4000 px gives round(9.80) =
		// 10. 640 px gives round(1.57) = 2, and smaller sources are held at
		// ABSOLUTE_MIN_FEATHERING.
		int minFeathering = Math.round((float)maxSize/REF_MIN_FEATHERING_DIM_LENGTH*REF_MIN_FEATHERING);
		mMinFeathering = Math.max(ABSOLUTE_MIN_FEATHERING, minFeathering);
	}
	
	private void renderOutput(String outFname) {
		Log.d(TAG, "Outputting to " + outFname);

		FileStream stream = null;
		try {
			stream = new FileStream(outFname, FileStream.Access.WRITE);

			// Output uses the full decoder dimensions, not the screen dimensions.
			Size outDims = mSession.getDecoder().getDimensions();
			
			JpegEncoder jpegEncoder = new JpegEncoder(stream, outDims);
			mSession.render(jpegEncoder).step(0);
			// onOutputted() is only sent when encoding completed without an exception.
			Message msg = mToUiHandler.obtainMessage(MSG_SAVE_COMPLETED, outFname);
			mToUiHandler.sendMessage(msg);
		}
		catch (Exception e) {
			Log.e(TAG, "Exception when rendering to file.", e);
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					Log.d(TAG, "Exception when closing file.", e);
				}
			}
		}
	}
	
	private void doSaveSourceJpeg(int jpegIndex, String outFname) {
		Log.d(TAG, String.format("Outputting source %d to %s.", jpegIndex, outFname));
		
		ByteBuffer bb = mJpegs.get(jpegIndex);
		FileUtils.save(bb, outFname);
	}
	
	private Buffer renderToBuffer() {
		Buffer buffer = null;
		try {
			buffer = new Buffer(mMaxJpegSize * 1);
			BufferStream stream = new BufferStream(buffer, 0);
			
			Size outDims = mSession.getDecoder().getDimensions();
			
			JpegEncoder jpegEncoder = new JpegEncoder(stream, outDims);
			mSession.render(jpegEncoder).step(0);
		}
		catch (Exception e) {
			Log.e(TAG, "Exception when rendering to file.", e);
			buffer = null;
		}
		return buffer;
	}
	
	//----------------------------------------------------------------------------
	// Message processing (on looper tread)
	
	private void privateAddJpeg(ByteBuffer jpeg) {
		// Images beyond the count given to the constructor are dropped.
		if (mNumReceived >= mNumImages) {
			Log.w(TAG, "All images arleady added!");
			return;
		}
		
		if (mFirstTime) {
			mT0 = SystemClock.uptimeMillis();
			mFirstTime = false;
		}
		// mT0All marks arrival of the last image, before it is decoded.
		if (mNumReceived+1 == mNumImages) {
			mT0All = SystemClock.uptimeMillis();
		}
		
		if (mRectTracker == null) {
			mRectTracker = new RectTracker(mNumImages);
			mRectTracker.setRectScaling(2.5f, 3.0f);
		}
		
		// After put() in addJpeg the limit still equals the jpeg length.
		mMaxJpegSize = Math.max(mMaxJpegSize, jpeg.limit());
		mJpegs.add(jpeg);
		// Position in mJpegs is the source index used for mDecoders and mImgs as well.
		int srcIndex = mJpegs.size() - 1;

		decodeJpeg(srcIndex);
		scaleDown(srcIndex);
		mRectTracker.trackImage(mImgs.get(srcIndex), null, srcIndex);
		
		++mNumReceived;

		// Processing runs inline on the looper thread, so requests queued meanwhile wait until it
		// finishes.
		if (mNumReceived == mNumImages) {
			doLtw();
		}
	}

	private void privateGetMergedImage() {
		Message msg = mToUiHandler.obtainMessage(MSG_GET_MERGED_IMG, mMergedImg);
		mToUiHandler.sendMessage(msg);
	}

	private void privateGetSourceImage(int srcIndex) {
	    Image img = null;
	    // A missing or null cached entry falls back to a fresh render at screen size.
	    if (mScreenImgs.size() > srcIndex) {
	    	img = mScreenImgs.get(srcIndex);
		}
		if (img == null) {
			img = renderScreen(srcIndex);
		}
		Message msg = mToUiHandler.obtainMessage(MSG_GET_SOURCE_IMG, img);
		mToUiHandler.sendMessage(msg);
	}
	
	/**
	 * Scales a face-detection rect to first-source coordinates. Example: detection 1000x750,
	 * source 4000x3000, rect (100,50,200,150): w = h = 400, centre (600,400), result
	 * (400,200,800,600).
	 */
	private Rect convertToSrc(Rect rect) {
		Size fullDims = mDecoders.get(0).getDimensions();
		
		float w = (float)rect.width()/(float)mFaceDetectionDims.getWidth()*fullDims.getWidth();
		float h = (float)rect.height()/(float)mFaceDetectionDims.getHeight()*fullDims.getHeight();

		float cx = (float)rect.left/(float)mFaceDetectionDims.getWidth()*fullDims.getWidth() + 0.5f*w;
		float cy = (float)rect.top/(float)mFaceDetectionDims.getHeight()*fullDims.getHeight() + 0.5f*h;

		int x1 = Math.round(cx - 0.5f*w);
		int y1 = Math.round(cy - 0.5f*h);
		
		int x2 = Math.round(0.5f*w + cx);
		int y2 = Math.round(0.5f*h + cy);
		
		return new Rect(x1, y1, x2, y2);
	}
	
	/**
	 * Clamps left and top to 0 and rounds them down to even. Width and height are rounded up to
	 * even, then trimmed so the rect ends within mSrcDims. Example with source width 4000: left
	 * 3501 and width 501 become left 3500 and width 502; 3500 + 502 overflows by 2, so width
	 * becomes 500.
	 */
	private com.prirevik.base.Rect createReplaceRect(Rect rect) {
		int left = Math.max(rect.left, 0);
		int top = Math.max(rect.top, 0);
		int width = rect.width();
		int height = rect.height();
		
		left = ensureTwoMult(left, -1);
		top = ensureTwoMult(top, -1);
		width = ensureTwoMult(width, 1);
		height = ensureTwoMult(height, 1);
		
		width = boundDim(left, width, mSrcDims.getWidth());
		height = boundDim(top, height, mSrcDims.getHeight());

		com.prirevik.base.Rect r = new com.prirevik.base.Rect();
		r.setX(left);
		r.setY(top);
		r.setWidth(width);
		r.setHeight(height);
		return r;
	}

	private int boundDim(int start, int dim, int maxDim) {
		int newDim = dim;
		if (start+dim > maxDim) {
			int d = start+dim - maxDim;
			newDim = dim-d;
			newDim = ensureTwoMult(newDim, -1);
		}
		return newDim;
	}
	
	/**
	 * Java % keeps the sign, so odd negatives are caught too. direction -1 rounds down and +1
	 * rounds up: 7 gives 6 or 8, and -3 with -1 gives -4.
	 */
	private int ensureTwoMult(int i, int direction) {
		int res = i;
		if (i % 2  != 0) {
			res += direction;
		}
		return res;
	}
	
	private void log() {
		Log.d(TAG, "--- Faces ---");
		Log.d(TAG, "Faces detected = " + mRectTracker.numRects());
		Log.d(TAG, String.format("Replaced faces = %d", mReplacements.size()));
		mRectTracker.logDump(true);
		Log.d(TAG, "--- Replaced faces ---");
		Log.d(TAG, "Time (since all imgs) = " + (mT1-mT0All));
		Log.d(TAG, "Time (total) = " + (mT1-mT0));
		Log.d(TAG, "Selected bg = " + mBestBgIndex);
		Log.d(TAG, String.format("Max rel abs trans = %f", mMaxRelAbsTransl));
		for (Replacement repl : mReplacements) {
			Log.d(TAG, String.format("Replace area = %s, feath. = %d, max. trans. = %d", 
					Geom.rectToStr(repl.mRect), repl.mFeathering, repl.mMaxTransl));
			Log.d(TAG, String.format("   id = %d, bg = %d, fg = %d", repl.mId, repl.mBg, repl.mFg));
			Log.d(TAG, String.format("   bg = %s", Geom.rectToStr(repl.mRectBg)));
			Log.d(TAG, String.format("   fg = %s", Geom.rectToStr(repl.mRectFg)));
		}
		Log.d(TAG, "***");
	}
	
	private void sendReplacementInfo() {
		// Transform from session viewport coords to screen coords
		
		int altNum = mReplacements.size();
		ArrayList<Rect> replacedRects = new ArrayList<Rect>(altNum);
		for (Replacement repl : mReplacements) {
			com.prirevik.base.Rect cr = new com.prirevik.base.Rect();
			Geom.transformFromSessionViewport(mScreen, repl.mRect, cr);
			Rect r = new Rect();
			Geom.rectToRect(cr, r);
			replacedRects.add(r);
		}

		altNum = mNotReplaced.size();
		ArrayList<Rect> notReplacedRects = new ArrayList<Rect>(altNum);
		for (Replacement repl : mNotReplaced) {
			com.prirevik.base.Rect cr = new com.prirevik.base.Rect();
			Geom.transformFromSessionViewport(mScreen, repl.mRect, cr);
			Rect r = new Rect();
			Geom.rectToRect(cr, r);
			notReplacedRects.add(r);
		}
		
		@SuppressWarnings("unchecked")
		ArrayList<Rect>[] rects = (ArrayList<Rect>[])new ArrayList[] {replacedRects, notReplacedRects};
		Message msg = mToUiHandler.obtainMessage(MSG_RECTS, rects);
		mToUiHandler.sendMessage(msg);
	}	
	
	//----------------------------------------------------------------------------
	// Member cleanup
	
	private void privateRecycleLtw() {
		mJpegs.clear(); // Need to recycle each decoder?
		mImgs.clear();
		mRectTracker = null;
		mLclTw = null;
		mReplacements.clear();
		mNotReplaced.clear();
		mLtwDecoder = null;
		mSession = null;
		mScreen = null;
	}

	/**
	 * Returns to the state before the first image so a new set can be added. mNumImages, screen
	 * config and listener are kept.
	 */
	private void privateRecycle() {
		mJpegs.clear(); // Need to recycle each decoder?
		mDecoders.clear();
		mImgs.clear();
		mScreenImgs.clear();
		mMergedImg = null;
		mMergedJpeg = null;
		mFaceDetectionDims = null;
		mRectTracker = null;
		mLclTw = null;
		mReplacements.clear();
		mNotReplaced.clear();
		mLtwDecoder = null;
		mSession = null;
		mScreen = null;
		mNumReceived = 0;
		mFirstTime = true;
		mMaxJpegSize = -1;
		mLtwCompleted = false;
	}

	//----------------------------------------------------------------------------
	// Handler messages
	
	private static final int MSG_ADD_JPEG = 1;
	private static final int MSG_OUTPUT_JPEG = 2;
	private static final int MSG_GET_MERGED_IMG = 3;
	private static final int MSG_GET_SOURCE_IMG = 4;
	private static final int MSG_RECYCLE = 8;
	private static final int MSG_QUIT = 32;
	private static final int MSG_OUTPUT_SOURCE_JPEG = 16;
	
	private static final int MSG_SCREEN_RENDERED = 128;
	private static final int MSG_ALL_IMAGES_ADDED = 129;
	private static final int MSG_SAVE_COMPLETED = 140;
	private static final int MSG_RECTS = 160;

	//----------------------------------------------------------------------------
	// Ctor/Dtor
	
	/** Constructor.
	 * @param numImages number of images to add to this instance.
	 */
	public AutoSession(int numImages) {
		mNumImages = numImages;
		mNumReceived = 0;
		
		// Start looper thread
		mLooperThread = new LooperThread();
		mLooperThread.start();
		// The public methods post to the handler that run() creates, so wait until it exists.
		while (mLooperThread.mHandler == null) {
			Thread.yield();
		}
	}
	
	//----------------------------------------------------------------------------
	// Public methods

	/** Set screen dimensions and config.
	 */
	public void setScreenConfig(Size dim, Image.Config config) {
		// Copied so later changes to the caller's Size have no effect here.
		mScreenDims = new Size(dim.getWidth(), dim.getHeight());
		mScreenCfg = config;
	}
	
	/** Adds a jpeg image to this instance. The jpeg must have the same
	 * dimensions as any previously added jpegs. The data is copied so there
	 * is no problem calling recycle() after this method.
	 */
	public void addJpeg(byte[] jpeg) {	
		// Copy into a direct buffer
		int numBytes = jpeg.length;
		// The bytes are copied, so the caller may reuse the array at once. allocateDirect sizes
		// the buffer exactly, so its limit is the jpeg length.
		ByteBuffer bb = ByteBuffer.allocateDirect(numBytes);
		bb.put(jpeg);
		Message msg = mLooperThread.mHandler.obtainMessage(MSG_ADD_JPEG, bb);
		mLooperThread.mHandler.sendMessage(msg);
	}
	
	/** Saves a jpeg image to the specified file. After completion,
	 * listeners are notified through the onOutputted() callback method.
	 */
	public void outputToFile(String filename) {
		Message msg = mLooperThread.mHandler.obtainMessage(MSG_OUTPUT_JPEG, filename);
		mLooperThread.mHandler.sendMessage(msg);
	}
	
	/** Returns the merged image through the callback method onScreenRendered().
	 */
	public void getMergedImage() {
		Message msg = mLooperThread.mHandler.obtainMessage(MSG_GET_MERGED_IMG);
		mLooperThread.mHandler.sendMessage(msg);
	}

	/** Returns the source image specified by index through the callback
	 * method onSourceImage().
	 */
	public void getSourceImage(int index) {
		Message msg = mLooperThread.mHandler.obtainMessage(MSG_GET_SOURCE_IMG, index);
		mLooperThread.mHandler.sendMessage(msg);
	}
	
	/** Recycles this instance, freeing memory.
	*/
	public void recycle() {
		mLooperThread.mHandler.sendEmptyMessage(MSG_RECYCLE);
	}
	
	/** Finishes this instance's live cycle. This quits the looper thread
	 * and frees up all remaining memory.
	 */
	public void finish() {
		Message msg = mLooperThread.mHandler.obtainMessage(MSG_QUIT);
		mLooperThread.mHandler.sendMessage(msg);
	}

	/** Sets the listener for AutoSession events.
	 */
	public void setListener(AutoSessionListener l) {
		mListener = l;
	}
	
	/** Saves one of the source jpegs in the range [0, maxIndex].
	 */
	public void saveSourceJpeg(int jpegIndex, String outFname) {
		// The index travels in arg1 and must be below numSourceJpegs(). arg2 is not read.
		Message msg = mLooperThread.mHandler.obtainMessage(MSG_OUTPUT_SOURCE_JPEG, jpegIndex, -1, outFname);
		mLooperThread.mHandler.sendMessage(msg);
	}
	
    /**
     * Called from the caller's thread while the looper thread adds jpegs. Vector methods are
     * synchronized, so size() is consistent, but the value may still change immediately after.
     */
    public int numSourceJpegs() {
    	return mJpegs.size();
    }
}
