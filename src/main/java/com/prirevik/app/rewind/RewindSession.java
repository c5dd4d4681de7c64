/*
 * Configures a LocalTimeWarp object with a background source, a replace source and a replace area,
 * and renders the result, with all heavy work done on a private looper thread. Public setters
 * write the client-side parameters under the mCurParams lock, mapping screen coordinates to source
 * coordinates through a CoordTransform that exists only once entry 0 of the SourceManager is
 * ready. Update, render, magnifier, screen and output calls copy those parameters into LTWRequest
 * objects and post them to the worker handler, usually replacing any pending request of the same
 * kind. The worker applies a request to the LocalTimeWarp instance, records what it applied in the
 * consistent parameter copies, draws through a Session and Screen into an Image, and copies the
 * pixels into the caller's Bitmap. Results return to the RewindCallback through LTWHandler on the
 * thread that constructed the session, and SourceManager events add each entry's decoder as a
 * LocalTimeWarp source.
 */
package com.prirevik.app.rewind;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.prirevik.base.Buffer;
import com.prirevik.base.Image;
import com.prirevik.base.Iterator;
import com.prirevik.base.Point;
import com.prirevik.base.Rect;
import com.prirevik.base.Size;
import com.prirevik.caps.Decoder;
import com.prirevik.caps.Session;
import com.prirevik.caps.codec.decoder.ImageDecoder;
import com.prirevik.caps.codec.decoder.JpegDecoder;
import com.prirevik.caps.codec.encoder.ImageEncoder;
import com.prirevik.caps.codec.encoder.JpegEncoder;
import com.prirevik.caps.filter.Crop;
import com.prirevik.caps.filter.photoart.Blur;
import com.prirevik.caps.localtimewarp.LocalTimeWarp;
import com.prirevik.caps.localtimewarp.LocalTimeWarpDecoder;
import com.prirevik.caps.screen.Screen;
import com.prirevik.stream.BufferStream;
import com.prirevik.stream.FileStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * LocalTimeWarp session. Operates on the first entry added to the
 * SourceManager. The session provides means for updating the LocalTimeWarp
 * instance and generating previews of the target state. All of these operations
 * are processed asynchronously to not block the client.
 */
public class RewindSession implements SourceManager.SourceManagerListener {
	private static final String TAG = "RewindSession";
	/**
	 * JPEG quality on a 1 to 100 scale, used by the single-argument outputTo and divided by 100
	 * before it reaches the encoder.
	 */
	private static final int DEFAULT_JPEG_QUALITY = 80;
	
    private boolean mCreateOwnDecoders = false; // Set to true if RewindSession to create copies of decoders.
	/**
	 * Checked by doRender; when false the worker skips screen creation, zoom, effects and drawing,
	 * but the render still counts as done and the caller's bitmap is still copied.
	 */
	private boolean mRender = true;

    /**
     * Effect codes stored in ScreenParams.mFx; setEffect applies the blur for FX_BLUR and removes
     * every session filter for any other value.
     */
    private static final int FX_NONE = 0;
    private static final int FX_BLUR = 1;

	/**
	 * Callback interface for LocalTimeWarp events. Since all operations are
	 * processed asynchronously, the client must implement callbacks to be
	 * notified when operations are complete.
	 */
	public interface RewindCallback {
		/**
		 * Posted after every render, update and traced update request, even when nothing was
		 * drawn; the bitmap is the one passed in the request and may be null.
		 */
		public void onUpdateComplete(Bitmap bitmap);

        /**
         * Called when an update of the magnified screen has finished.
         *
         * @param bitmap The bitmap that was rendered into.
         */
		public void onUpdateMagnifiedComplete(Bitmap bitmap);
		/**
		 * Answers lockScreen: screen is the worker's current Screen and user is the code passed to
		 * lockScreen, while the bitmap argument is null because the completion request carries
		 * only the code.
		 */
		public void onScreen(Bitmap bitmap, Screen screen, int user);
		/**
		 * Called only when the JPEG was written without an exception; a failed save is only
		 * logged, so no callback follows.
		 */
		public void onSaved(String filename);
		public void onThumbnailReady(int index, Image thumbnail);
		public void onBackgroundReady(int index, Image background);
		public void onScreenChanged(Screen screen);
		public void onEntryReady(int index);
    }

  

	/**
	 * Maps between screen and source coordinates; null until calculateScreen runs for entry 0, so
	 * the area, magnifier and zoom setters that use it must wait for that entry.
	 */
	private CoordTransform mTransform;
    
	private static final int MSG_NONE = 0;
	/**
	 * Worker message codes; the handler matches them with a switch, so they only need to differ
	 * from each other, and removeMessages relies on each kind having its own code.
	 */
	private static final int MSG_RENDER = 0x1;
	private static final int MSG_UPDATE = 0x2;
	private static final int MSG_UPDATE_TRACED = 0x4;
	private static final int MSG_UPDATE_PREVIEW = 0x8;
	private static final int MSG_COMMIT = 0x10;
	private static final int MSG_FX = 0x20;
	private static final int MSG_OUTPUT_TO = 0x80;
	private static final int MSG_RESET_SCREEN = 0x41;
	
	private static final int MSG_GET_SCREEN = 0x40;
	private static final int MSG_QUIT = 0x200;

	/**
	 * Codes for LTWHandler, a different handler, so overlapping the worker codes above is
	 * harmless.
	 */
	private static final int MSG_UPDATE_COMPLETED = 0x1;
	private static final int MSG_UPDATE_MAGNIFIED_COMPLETED = 0x2;
	private static final int MSG_GET_SCREEN_COMPLETED = 0x3;
	private static final int MSG_SAVE_COMPLETED = 0x4;

	/**
	 * Decoder obtained from mLclTw; doUpdate sets it to null when the background source changes so
	 * the next session step fetches and attaches the new one.
	 */
	private LocalTimeWarpDecoder mLtwDecoder;

	private Session mSession;
	private Screen mScreen;
    /**
     * Render target of mScreen; its pixels are copied into the caller's bitmap after each draw,
     * and mScreenDims records its size.
     */
    private Image mDstImage;
	private Vector<Decoder> mDecoders;

	private Rect mFullRect;
	/**
	 * Size mDstImage was created with, compared in createScreen and getScreenRequest to decide
	 * whether image and screen must be rebuilt.
	 */
	private Size mScreenDims = new Size();
	private boolean mRunning = true;

	// These parameter members are authorative
	final private LTWParams mCurParams = new LTWParams();
	/**
	 * Client-side screen and magnifier state; both are guarded by the mCurParams lock in most
	 * setters and copied into requests before being posted.
	 */
	private ScreenParams mCurScreenParams = new ScreenParams();
	private MagnifierParams mCurMagParams = new MagnifierParams();

	/**
	 * Source image dimensions set in calculateScreen; restrictRect, transformLength,
	 * calculateScreen2 and setEffect all read it, and it stays 0 by 0 until entry 0 is ready.
	 */
	private Size mSrcSize = new Size();

	/**
     * LocalTimeWarp parameters, abstraction of the logical LocalTimeWarp state.
     *
 	*/
	private static class LTWParams {
		/**
		 * Replace area in source coordinates; only meaningful while mRectSet is true.
		 */
		private Rect mBoundary = new Rect();
		private int mFeathering;
		private int mMaxTranslation;
		private int mBgIndex = -1; // Background source index.
		private int mFgIndex = -1; // Foreground source index.
		private boolean mRectSet = false;
		/**
		 * Set only on mConsistentParams, to mark that the LocalTimeWarp instance matches its
		 * values; copyFrom and equals ignore it, so copies always start invalid.
		 */
		private boolean mValid = false;
		private LocalTimeWarp.Priority mPrio;

        /**
         * Copy values from params to this object.
         *
         * @param params Parameters to copy.
         */
		private void copyFrom(LTWParams params) {
			// Every field but mValid is copied, and the rectangle is copied by value so this
			// object never shares a Rect with the source.
			mRectSet = params.mRectSet;
			copyRect(params.mBoundary, mBoundary);
			mFeathering = params.mFeathering;
			mMaxTranslation = params.mMaxTranslation;
			mBgIndex = params.mBgIndex;
			mFgIndex = params.mFgIndex;
			mPrio = params.mPrio;
		}

		@Override
        public boolean equals(Object obj) {
			boolean equals = true;
			if (!(obj instanceof LTWParams)) {
				equals = false;
			} else if (this != obj) {
				LTWParams p = (LTWParams) obj;
				// The boundary is compared only when both sides have a rectangle; two params with
				// mRectSet false are equal whatever their stale boundaries hold, while a set and
				// an unset rectangle always differ.
				if (((mRectSet && p.mRectSet) && !mBoundary.equals(p.mBoundary))
						|| (mRectSet != p.mRectSet)
						|| (mFeathering != p.mFeathering)
						|| (mMaxTranslation != p.mMaxTranslation)
						|| (mBgIndex != p.mBgIndex)
						|| (mFgIndex != p.mFgIndex)
						|| (mPrio != p.mPrio)) {
					equals = false;
				}
			}
			return equals;
		}

		@Override
    public String toString() {
			String str = String.format("Params {bg=%d, fg=%d, ", mBgIndex, mFgIndex);
			if (mRectSet) {
				str += "Rect="+Geom.rectToStr(mBoundary);
			} else {
				str += "Rect=null";
			}
			str += String.format(", feathering=%d, maxTransl.=%d}",
				mFeathering, mMaxTranslation);
			return str;
		}
	}

	/**
     * Represents a request from the owner of this object.
     */
	private static class LTWRequest {
		/**
		 * Each part is a detached copy made when the request is built, so the client can keep
		 * changing its own parameters while the request waits in the queue; null parts stay null.
		 */
		private LTWParams mParams;
		private ScreenParams mScreenParams;
		private MagnifierParams mMagParams;
        private Size mScreenSize;

		private String mOutputFilename;
		private int mJpegQuality;
		private int mThumbnailWidth;
		private int mThumbnailHeight;

        private boolean mHasUser = false;
        private int mUser;
        private Bitmap mBitmap;

        /**
         * Create a new request carrying only a user request code.
         *
         * @param user User request code.
         */
        private LTWRequest(int user) {
            // Used by getScreenRequest to send only the request code back through
            // MSG_GET_SCREEN_COMPLETED.
            mHasUser = true;
            mUser = user;
        }

        /**
         * Creates an object containing parameters for a regular main-view update.
         *
         * @param params Parameters for the LocalTimeWarp instance.
         * @param screenParams Parameters for the shown screen.
         * @param magParams Parameters for the magnifier.
         * @param bitmap Bitmap that the LocalTimeWarp should render to.
         */
		private LTWRequest(LTWParams params, ScreenParams screenParams,
				MagnifierParams magParams, Bitmap bitmap) {
			// params are copied with copyFrom, so mParams.mValid is false; screen params are
			// cloned, which also resets mDirty to true.
			if (params != null) {
				mParams = new LTWParams();
				mParams.copyFrom(params);
			}
			if (screenParams != null) {
				mScreenParams = screenParams.clone();
			}
			if (magParams != null) {
				mMagParams = magParams.clone();
			}
			mBitmap = bitmap;
		}

        /**
         * Creates an object containing parameters for a regular main-view update,
         * with the possibility to specify a request code.
         *
         * @param params Parameters for the LocalTimeWarp instance.
         * @param screenParams Parameters for the shown screen.
         * @param magParams Parameters for the magnifier.
         * @param bitmap Bitmap that the LocalTimeWarp should render to.
         * @param user Request code. (Maps to mUser).
         */
        private LTWRequest(LTWParams params, ScreenParams screenParams,
                           MagnifierParams magParams, Bitmap bitmap, int user) {
            this(params, screenParams, magParams,  bitmap);
            mHasUser = true;
            mUser = user;
        }

        /**
         * Creates an object containing parameters for a screen request.
         *
         * @param params Parameters for the LocalTimeWarp instance.
         * @param screenParams Parameters for the shown screen.
         * @param screenSize Size of the new screen.
         * @param user User request code.
         */
		private  LTWRequest(LTWParams params, ScreenParams screenParams,
                            Size screenSize, int user) {
			this(params, screenParams, null, null);
			mScreenSize = screenSize;
            mHasUser = true;
            mUser = user;
		}

		/**
		 * Used by renderOutput with null params to carry the output filename back in
		 * MSG_SAVE_COMPLETED.
		 */
		private LTWRequest(LTWParams params, String outputFilename) {
			this(params, null, null, null);
            mOutputFilename = outputFilename;
                }
        private LTWRequest(LTWParams params, String outputFilename, int jpegQuality, int thumbnailWidth, int thumbnailHeight) {
            this(params, null, null, null);
                mOutputFilename = outputFilename;
                mJpegQuality = jpegQuality;
                mThumbnailWidth = thumbnailWidth;
                mThumbnailHeight = thumbnailHeight;
        }
	}

	/**
     * Magnifier parameters.
     *
     */
	private class MagnifierParams {
		/**
		 * Magnifier view rectangle in screen coordinates, its source-coordinate version, and the
		 * pixel size of the magnified render target.
		 */
		Rect mScreenRect = new Rect();
		Rect mSrcRect = new Rect();
		Size mDims = new Size();

        /**
         * Create a duplicate of this object.
         *
         * @return An instance that is detached from this.
         */
		@Override
		public MagnifierParams clone() {
			// A fresh Size is made for the dimensions so the copy and the original never share
			// mutable state.
			MagnifierParams params = new MagnifierParams();
			copyRect(mScreenRect, params.mScreenRect);
			copyRect(mSrcRect, params.mSrcRect);
			params.mDims = new Size(mDims.getWidth(), mDims.getHeight());
			return params;
		}
	}

	/**
     * Screen parameters.
     *
     */
	private class ScreenParams {
		/**
		 * Zoom is in one of two modes: a level of 1 or more, or a level of -1 set by setZoom(Rect)
		 * meaning mZoomRect in source coordinates is used instead.
		 */
		private Rect mZoomRect = new Rect();
		private float mZoomLvl = 1.0f;
		/**
		 * Set when parameters change; it is neither copied by copyFrom nor compared by equals.
		 */
		private boolean mDirty = true;
        private int mFx = FX_NONE;

		@Override
		public ScreenParams clone() {
			ScreenParams copy = new ScreenParams();
			copy.copyFrom(this);
			return copy;
		}

		@Override
        public boolean equals(Object obj) {
			boolean eq = true;
			if (!(obj instanceof ScreenParams)) {
				eq = false;
			} else if (this != obj) {
				ScreenParams p = (ScreenParams) obj;
                // Test zoom rect or level.
                boolean rectEq = true;
				// Two level-mode params compare by level only, so stale zoom rectangles are
				// ignored; if either side is in rectangle mode the rectangles decide, e.g. levels
				// 2.0 and 2.0 are equal, levels -1 and 2.0 compare rectangles.
				if (mZoomLvl >= 1 && p.mZoomLvl >= 1) {
					rectEq = mZoomLvl == p.mZoomLvl;
				} else {
					rectEq = mZoomRect.equals(p.mZoomRect);
				}
                // Test Effects.
                rectEq &= p.mFx == mFx;
				if (!rectEq) {
					eq = false;
				}
			}
			return eq;
		}

        /**
         * Updates the current object with the value of the source object.
         *
         * @param params Source parameters.
         */
		private void copyFrom(ScreenParams params) {
			copyRect(params.mZoomRect, mZoomRect);
			mZoomLvl = params.mZoomLvl;
            mFx = params.mFx;
		}

		private void setZoom(Rect zoomRect) {
			// A non-null rectangle switches to rectangle mode by converting it to source
			// coordinates; needs mTransform, so it fails before entry 0 is ready.
			if (zoomRect != null) {
				// Transform rectangle from screen to source coordinates.
				mTransform.transformRectToCurrent(zoomRect, mZoomRect);
				mZoomLvl = -1;
				mDirty = true;
				// Log rectangle in source coordinates.
				Log.d(TAG, "zoom rect = "+Geom.rectToStr(mZoomRect));
			} else {
				// A null rectangle returns the session's screen params to level mode at 1.0.
				mCurScreenParams.mZoomLvl = 1.0f;
			}
		}

		private boolean isDefaultZoom() {
			// True only for exactly 1.0; a rectangle-mode level of -1 or any other level counts as
			// zoomed.
			return mZoomLvl == 1.0f;
		}
	}

	/**
	 * Worker-side record of the last screen params applied in doRender or getScreenRequest,
	 * compared against incoming requests to skip redundant zoom and effect changes.
	 */
	private ScreenParams mConsistentScreenParams = new ScreenParams();
	/**
	 * Worker-side record of the parameters last applied to mLclTw, valid only while mValid is
	 * true.
	 */
	private final LTWParams mConsistentParams = new LTWParams();
	private LooperThread mLooperThread = new LooperThread();
	/**
	 * Built in the constructor, so callbacks run on the constructing thread's looper; that thread
	 * must have a Looper.
	 */
	private LTWHandler mCallbackHandler = new LTWHandler();
	private RewindCallback mCallback;
	/**
	 * Serialises doRender and renderOutput, which both use mSession, mScreen and mDstImage.
	 */
	private Object mSyncObj = new Object();
	private SourceManager mSrcMgr;
	private boolean mUpdated = false;
    /**
     * Number of blur filters added since the last removal; a non-zero count forces needReRender to
     * return true.
     */
    private int mFilters = 0;
	private boolean mError = false;
	private JobListener mJobListener;
	private int mJobId;
	private LocalTimeWarp mLclTw;

	/**
	 * mUpdates counts LocalTimeWarp updates not yet committed and is cleared on commit; mCommits
	 * counts commits and never falls.
	 */
	private int mUpdates = 0;
	private int mCommits = 0;

	public RewindSession(SourceManager srcMgr) {
		mSrcMgr = srcMgr;
		// Registered first so entry events arriving later reach onBackgroundReady and
		// onEntryReady.
		mSrcMgr.registerListener(this);

		// Initialize parameter members.
		mCurParams.mFeathering = 100;
		// Raw defaults; unlike setFeathering and setMaxTranslation they are not converted by
		// transformLength.
		mCurParams.mMaxTranslation = 50;
		mConsistentScreenParams.mZoomLvl = 1.0f;

		// Create LocalTimeWarp instance.
		mLclTw = new LocalTimeWarp();

		// Start the LTW thread.
		mLooperThread.start();
		// The worker sets mHandler inside run(); spinning here on the volatile field means any
		// later post finds a handler.
		while (mLooperThread.mHandler == null) {
			Thread.yield();
		}
	}

	public void setCallback(RewindCallback listener) {
		mCallback = listener;
	}

	public SourceManager getSourceManager() {
		return mSrcMgr;
	}

	public int size() {
		// Reports 0 after recycle has cleared the source manager.
		return mSrcMgr != null ? mSrcMgr.size() : 0;
	}

	// Set background source index.
	public void setBackground(int lvl) {
		synchronized (mCurParams) {
			// Clamped to an existing entry, so with three entries 5 becomes 2 and -1 becomes 0.
			mCurParams.mBgIndex = restrictImageIndex(lvl);
		}
	}

	// Set foreground source index.
	public void setForeground(int lvl) {
		synchronized (mCurParams) {
			mCurParams.mFgIndex = restrictImageIndex(lvl);
		}
	}

	public int getBackground() {
		synchronized (mCurParams) {
			return mCurParams.mBgIndex;
		}
	}

	public int getForeground() {
		synchronized (mCurParams) {
			return mCurParams.mFgIndex;
		}
	}

	/**
	 * Converts area to source coordinates and clamps it with restrictRect; when clipArea is given
	 * it receives the clamped rectangle back in screen coordinates so the caller can show what
	 * will be used. A null area clears the rectangle but keeps the old boundary values.
	 */
	public void setReplaceArea(Rect area, Rect clipArea) {
		synchronized (mCurParams) {
		// Set rectangle to NULL or a valid value.
        if (area != null) {
			Log.d(TAG, "setReplaceArea (screen coords): "+Geom.rectToStr(area));
			mCurParams.mRectSet = true;

			// Transform the rectangle from screen to source coords.
			mTransform.transformRectToCurrent(area, mCurParams.mBoundary);
			restrictRect(mCurParams.mBoundary);
			
			if (clipArea != null) {
				mTransform.transformRectToScreen(mCurParams.mBoundary, clipArea);
			}
		} else {
			mCurParams.mRectSet = false;
		}
		}
	}

	public Rect getReplaceArea() {
		synchronized (mCurParams) {
		if (!mCurParams.mRectSet) {
			return null;
		}
		final Rect rect = new Rect();
		// Returns a copy in source coordinates so the caller cannot change the stored boundary.
		copyRect(mCurParams.mBoundary, rect);
		return rect;
		}
	}

	/**
	 * Round-trips clip through source coordinates, clamping it there, and writes the
	 * screen-coordinate result back into clip; rect is only read.
	 */
	public void transformReplaceArea(Rect rect, Rect clip) {
		synchronized (mCurParams) {
		Log.d("marlow", String.format("transformReplaceArea area (X %d, Y %d)(W %d, H %d)", rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight()));
		Log.d("marlow", String.format("transformReplaceArea dst 1(X %d, Y %d)(W %d, H %d)", clip.getX(), clip.getY(), clip.getWidth(), clip.getHeight()));
		mTransform.transformRectToCurrent(rect, clip);
		Log.d("marlow", String.format("transformReplaceArea dst 2(X %d, Y %d)(W %d, H %d)", clip.getX(), clip.getY(), clip.getWidth(), clip.getHeight()));
		restrictRect(clip);
		mTransform.transformRectToScreen(clip, clip);
		}
	}

	public void setMagnifiedPreviewRect(Rect screenRect) {
		synchronized (mCurParams) {
		// Both versions are stored: the screen rectangle as given and its source-coordinate form
		// used by getMagnifiedPreview.
		copyRect(screenRect, mCurMagParams.mScreenRect);
		mTransform.transformRectToCurrent(mCurMagParams.mScreenRect,
				mCurMagParams.mSrcRect);
		}
	}

	public void setMagnifierSize(Size dims) {
		synchronized (mCurParams) {
		mCurMagParams.mDims.setWidth(dims.getWidth());
		mCurMagParams.mDims.setHeight(dims.getHeight());
		// The source manager is told the size too, and getMagnifierSize reads it back from there.
		mSrcMgr.setMagnifierSize(dims.getWidth(), dims.getHeight());
		}
	}

	public Size getMagnifierSize() {
		synchronized (mCurParams) {
		return new Size(mSrcMgr.getMagnifierWidth(), mSrcMgr.getMagnifierHeight());
		}
	}

	public void setPriority(LocalTimeWarp.Priority prio) {
		synchronized (mCurParams) {
		mCurParams.mPrio = prio;
		}
	}

	public Size curSourceDimensions() {
		synchronized (mCurParams) {
		// Uses the background entry's decoder dimensions, so the background index must point to an
		// existing entry.
		final SourceManager.SourceManagerEntry entry = mSrcMgr.getEntry(mCurParams.mBgIndex);
		return entry.getDecoder().getDimensions();
		}
	}

	/**
     * Helper that makes sure that all rectangular parameters are restricted to valid values.
     *
     * @param rect Rectangle to test.
     */
	private final void restrictRect(Rect rect) {
		// Clamps to the source image and forces even coordinates and sizes. Example with a 1000 by
		// 800 source and rectangle (-3, 5, 100, 900): x becomes 0 and w 97, y rounds up to 6, the
		// height is cut to 800 - 6 = 794, and w drops to 96, giving (0, 6, 96, 794).
		Size sz = mSrcSize;
		final int topLeftMinX = 0;
		final int topLeftMinY = 0;

		int x = rect.getX();
		int y = rect.getY();
		int w = rect.getWidth();
		int h = rect.getHeight();

		// Adjust to stay within minimum values.
		if (x < topLeftMinX) {
			w -= topLeftMinX - x;
			x = topLeftMinX;
		}
		if (y < topLeftMinY) {
			h -= topLeftMinY - y;
			y = topLeftMinY;
		}

		// Adjust X, Y for divisibility by 2.
		if (x % 2!=0) {
			++x;
		}
		if (y % 2!=0) {
			++y;
		}

		// Adjust width and height of rectangle to stay within source image.
		if (x + topLeftMinX + w > sz.getWidth()) {
			w = sz.getWidth() - topLeftMinX - x;
		}
		if (y + topLeftMinY + h > sz.getHeight()) {
			h = sz.getHeight() - topLeftMinY - y;
		}

		if (w%2!=0) {
			--w;
		}
		if (h%2!=0) {
			--h;
		}

		rect.setX(x);
		rect.setY(y);
		rect.setWidth(w);
		rect.setHeight(h);
	}

	public void setMaxTranslation(int maxTransl) {
		// Converted before taking the lock because transformLength reads the source manager and
		// mSrcSize, not the client parameters.
		final int transformed = transformLength(maxTransl);
		synchronized (mCurParams) {
		mCurParams.mMaxTranslation = transformed;
		}
	}

	public void setFeathering(int feathering) {
		final int transformed = transformLength(feathering);
		synchronized (mCurParams) {
		mCurParams.mFeathering = transformed;
		}
	}

	public int feathering() {
		synchronized (mCurParams) {
		return mCurParams.mFeathering;
		}
	}

	public int maxTranslation() {
		synchronized (mCurParams) {
		return mCurParams.mMaxTranslation;
		}
	}

	/**
     * Checks if the parameters have changed since the last update request.
     *
     * @return True if LTW should be updated.
     */
	public boolean isDirty() {
		// Holds mConsistentParams then mCurParams; code that needs both locks should take them in
		// this order.
		synchronized (mConsistentParams) {
		synchronized (mCurParams) {
		// Also true while the worker is inside doUpdate, which marks the consistent copy invalid
		// until it finishes.
		return !mConsistentParams.mValid || !mCurParams.equals(mConsistentParams);
		}
		}
	}

	public boolean hasRect() {
		synchronized (mCurParams) {
		return mCurParams.mRectSet;
		}
	}

	/**
	 * Render a full screen (non magnified).
	 * @param dstBitmap
	 */
	public void render(Bitmap dstBitmap) {
		synchronized (mCurParams) {
		if (mRunning)  {
			// Render requests carry no LocalTimeWarp params, so the worker only redraws; any
			// pending render is dropped so only the newest bitmap is served.
			final LTWRequest rq = new LTWRequest(null, mCurScreenParams, null, dstBitmap);
			final Message msg = mLooperThread.mHandler.obtainMessage(MSG_RENDER, rq);
			mLooperThread.mHandler.removeMessages(MSG_RENDER);
			mLooperThread.mHandler.sendMessage(msg);
		}
		}
	}
    public void resetScreen() {
        synchronized (mCurParams) {
            final LTWRequest rq = new LTWRequest(null, null, null, null);
            final Message msg = mLooperThread.mHandler.obtainMessage(MSG_RESET_SCREEN, rq);
            mLooperThread.mHandler.removeMessages(MSG_RESET_SCREEN);
            mLooperThread.mHandler.sendMessage(msg);
        }
    }

    /**
     * Update full screen (non magnified).
     * @param dstBitmap
     */
	public void update(Bitmap dstBitmap) {
		synchronized (mCurParams) {
		if (mRunning) {
			// Pending renders are removed as well because the worker's update case falls through
			// into a render.
			final LTWRequest rq = new LTWRequest(mCurParams, mCurScreenParams, null, dstBitmap);
			final Message msg = mLooperThread.mHandler.obtainMessage(MSG_UPDATE, rq);
			mLooperThread.mHandler.removeMessages(MSG_UPDATE);
			mLooperThread.mHandler.removeMessages(MSG_RENDER);
			mLooperThread.mHandler.sendMessage(msg);
		}
		}
	}
    /**
     * 设置Update的信息
     */
    public void update(Bitmap dstBitmap, int code) {
        synchronized (mCurParams) {
            if (mRunning) {
                // Same as update, but posted as MSG_UPDATE_TRACED and carrying code as the
                // request's user value.
                final LTWRequest rq = new LTWRequest(mCurParams, mCurScreenParams, null, dstBitmap, code);
                final Message msg = mLooperThread.mHandler.obtainMessage(MSG_UPDATE_TRACED, rq);
                mLooperThread.mHandler.removeMessages(MSG_UPDATE);
                mLooperThread.mHandler.removeMessages(MSG_RENDER);
                mLooperThread.mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Update magnified screen.
     * @param dstBitmap
     */
	public void updateMagnified(Bitmap dstBitmap) {
		synchronized (mCurParams) {
		if (mRunning) {
			// Carries magnifier params, so the worker renders at the magnifier size instead of the
			// full screen size.
			final LTWRequest rq = new LTWRequest(mCurParams, mCurScreenParams, mCurMagParams, dstBitmap);
			final Message msg = mLooperThread.mHandler.obtainMessage(MSG_UPDATE_PREVIEW, rq);
			mLooperThread.mHandler.removeMessages(MSG_UPDATE_PREVIEW);
			mLooperThread.mHandler.sendMessage(msg);
		} 
		}
	}

    /**
     * Commits the changes.
     */
	public void commit() {
		if (mRunning) {
			// Sent without a request object and not coalesced, so every call results in one commit
			// on the worker.
			final Message msg = mLooperThread.mHandler.obtainMessage(MSG_COMMIT);
			mLooperThread.mHandler.sendMessage(msg);
		}
	}

	/**
	 * Saves at DEFAULT_JPEG_QUALITY with an empty thumbnail, as renderOutput needs a quality.
	 */
	public void outputTo(String outputFilename) {
		synchronized (mCurParams) {
		if (mRunning) {
			// A 0 by 0 thumbnail passes renderOutput's checks.
			final LTWRequest rq = new LTWRequest(mCurParams, outputFilename, DEFAULT_JPEG_QUALITY, 0, 0);
			mLooperThread.mHandler.removeMessages(MSG_OUTPUT_TO);
			final Message msg = mLooperThread.mHandler.obtainMessage(MSG_OUTPUT_TO, rq);
			mLooperThread.mHandler.sendMessage(msg);
		}
		}
	}

    /**
     * Any pending save is replaced by this one; invalid arguments are rejected on the worker
     * thread in renderOutput, not here.
     */
    public void outputTo(String outputFilename, int jpegQuality, int thumbnailWidth, int thumbnailHeight) {
        synchronized (mCurParams) {
            if (mRunning) {
                final LTWRequest rq = new LTWRequest(mCurParams, outputFilename, jpegQuality, thumbnailWidth, thumbnailHeight);
                mLooperThread.mHandler.removeMessages(MSG_OUTPUT_TO);
                final Message msg = mLooperThread.mHandler.obtainMessage(MSG_OUTPUT_TO, rq);
                mLooperThread.mHandler.sendMessage(msg);
            }
        }
    }
	/**
	 * Stop the LTW thread.  The LTW object can no longer be used.
	 */
	public void finish() {
		// Queued updates, previews, renders, commits and effects are dropped, while queued screen
		// and output requests stay ahead of the quit message and still run.
		if (mRunning) {
			mRunning = false;
			// Remove messages in the queue.
			mLooperThread.mHandler.removeMessages(MSG_UPDATE);
			mLooperThread.mHandler.removeMessages(MSG_UPDATE_PREVIEW);
			mLooperThread.mHandler.removeMessages(MSG_RENDER);
			mLooperThread.mHandler.removeMessages(MSG_COMMIT);
            mLooperThread.mHandler.removeMessages(MSG_FX);

			// Send a quit message.
			mLooperThread.mHandler.sendEmptyMessage(MSG_QUIT);
		}
	}

	/**
	 * Does not check mRunning; the answer comes back through onScreen with user as its code.
	 */
	public void lockScreen(int user, Size size) {
		synchronized (mCurParams) {
		final LTWRequest rq = new LTWRequest(mCurParams, mCurScreenParams, size, user);
		final Message msg = mLooperThread.mHandler.obtainMessage(MSG_GET_SCREEN, rq);
		mLooperThread.mHandler.sendMessage(msg);
		}
	}

	public Image getForegroundImage() {
		synchronized (mCurParams) {
		// Reads straight from the source manager, not from the LocalTimeWarp result.
		return mSrcMgr.getEntry(mCurParams.mFgIndex).getBackgroundImage();
		}
	}

	public Image getMagnifiedPreview() {
		synchronized (mCurParams) {
		return mSrcMgr.getMagnifiedImage(mCurParams.mFgIndex, mCurMagParams.mSrcRect);
		}
	}

	public Image getPreviewBackground() {
		synchronized (mCurParams) {
		return mSrcMgr.getEntry(mCurParams.mBgIndex).getBackgroundImage();
		}
	}

	public Image[] getPreviews() {
		// Called outside the lock because curSourceDimensions takes it itself.
		final Size sessionSize = curSourceDimensions();
		final Image[] previews;
		
		Rect cropRectThumb = null;
		synchronized (mCurParams) {
			logRect(mCurParams);
			final SourceManager.Configuration cfg = mSrcMgr.getThumbnailConfig();
			final Size thumbSize = new Size(cfg.width(), cfg.height());
			
			previews = new Image[mSrcMgr.size()];
			
			for (int i = 0; i < mSrcMgr.size(); ++i) {
				Log.d(TAG,"Creating cropped tn for "+i);
				final Image cropped = new Image(thumbSize, cfg.config());
				final SourceManager.SourceManagerEntry entry = mSrcMgr.getEntry(i);
				final Image image = entry.getBackgroundImage();
				// The crop rectangle is scaled once from the first entry's background image size
				// and reused for every entry.
				if (cropRectThumb == null) {
					final Size thumbSize1 = image.getDimensions();
					cropRectThumb = new Rect();
					scaleRect(sessionSize, mCurParams.mBoundary, thumbSize1, cropRectThumb);
					Log.d(TAG, String.format("Crop = {%d, %d, %d, %d}",
						cropRectThumb.getX(), cropRectThumb.getY(),
						cropRectThumb.getWidth(), cropRectThumb.getHeight()));
				}
				final ImageDecoder dec = new ImageDecoder(entry.getBackgroundImage());
				try {
					createAreaThumb(cropRectThumb, dec, cropped);
				} catch (final Exception e) {
					Log.e(TAG, "Failed for "+i);
					Log.e(TAG, "Exception: ",e);
					// A failed entry leaves a null slot, so the array always has one element per
					// entry.
					previews[i] = null;
					continue;
				}
				
				previews[i] = cropped;
			}
		}
		
		return previews;
	}
	
	public void setZoomRect(Rect screenRect, Rect zoomRect) {
		synchronized (mCurParams) {
			// A null screenRect resets the zoom to level 1, leaving zoomRect untouched.
			mCurScreenParams.setZoom(screenRect);
			if (zoomRect != null) {
				// Hands back the zoom rectangle in source coordinates.
				copyRect(mCurScreenParams.mZoomRect, zoomRect);
			}
		}
	}

	public void setZoom(float lvl) {
		synchronized (mCurScreenParams) {
			mCurScreenParams.mZoomLvl = lvl;
			mCurScreenParams.mDirty = true;
		}
	}

	// XXX Must check this thread safety.
    public CoordTransform getCoordTransform() {
        return mTransform;
    }

	public void setBlur(boolean blur) {
		synchronized (mCurParams) {
		if (mRunning) {
			// Only stored here; the effect reaches the session on the next render or screen
			// request, when setEffect runs because the value differs from the applied one.
			mCurScreenParams.mFx = blur ? FX_BLUR : FX_NONE;
		}
		}
	}

	public void setBrightness(boolean brightness) {
		synchronized (mCurParams) {
		if (mRunning) {
			mCurScreenParams.mFx = brightness ? FX_BLUR : FX_NONE;
		}
		}
	}

	/**
	 * Scales rectangle src from srcSize coordinates into dstSize coordinates.
	 */
	private final void scaleRect(Size srcSize, Rect src, Size dstSize, Rect dst) {
		// Integer scaling that truncates: boundary (400, 300, 800, 600) in a 4000 by 3000 session
		// scaled to a 200 by 150 thumbnail becomes (20, 15, 40, 30).
		final int x = src.getX() * dstSize.getWidth() / srcSize.getWidth();
		final int y = src.getY() * dstSize.getHeight() / srcSize.getHeight();
		final int w = src.getWidth() * dstSize.getWidth() / srcSize.getWidth();
		final int h = src.getHeight() * dstSize.getHeight() / srcSize.getHeight();
		dst.setX(x);
		dst.setY(y);
		dst.setWidth(w);
		dst.setHeight(h);
	}

	/**
	 * Renders the area of the decoded image into dstImg.
	 */
	private final void createAreaThumb(Rect area, Decoder dec, Image dstImg) throws Exception {
		// Builds a throwaway session on the decoder, crops it to area, and renders one pass into
		// dstImg with step(0).
		final Session session = new Session(dec);
		final Crop crop = new Crop(session);
		crop.set(area);
		crop.commit();
		final ImageEncoder enc = new ImageEncoder(dstImg);
		session.render(enc).step(0);
	}

	// Clamp index to the range of available sources.
	private final int restrictImageIndex(int index) {
		// With no entries, min gives -1 and max lifts it to 0.
		return Math.max(Math.min(index, mSrcMgr.size() - 1), 0);
	}

	private void recycle() {
		// Unregisters first so no further entry events arrive; every other reference is then
		// dropped, and later source events see a null source manager.
		mSrcMgr.removeListener(this);
		mSrcMgr = null;
		mSession = null;
		mScreen = null;
        mDstImage = null;
		mLclTw = null;
		mLtwDecoder = null;
		mTransform = null;
		if (mDecoders != null) {
			mDecoders.clear();
			mDecoders = null;
		}
	}

	public void onDecoderReady(int index, Decoder decoder) {
	}

	@Override
	public void onThumbnailReady(int index, Image thumbnail) {
		mCallback.onThumbnailReady(index, thumbnail);
	}

	@Override
	public void onBackgroundReady(int index, Image background) {
		// Guards against events that arrive after recycle.
		if (mSrcMgr == null) {
			Log.d(TAG,"ignoring onThumbnailReady, source manager is null.");
			return;
		}
		Decoder decClone = null;
		if (decClone == null) {
			final SourceManager.SourceManagerEntry entry = mSrcMgr.getEntry(index);
			decClone = entry.getDecoder();
			Log.d(TAG, String.format("Adding decoder %d", index));
		}
		// Each entry's decoder becomes a LocalTimeWarp source when its background image is ready.
		mLclTw.addSource(decClone);
		mCallback.onBackgroundReady(index, background);
	}

	@Override
	public void onEntryReady(int i) {
		mCallback.onEntryReady(i);
		// Only entry 0 builds the coordinate mapping; setters that convert screen coordinates
		// depend on it.
		if (i == 0) {
			// Calculate mapping from screen to source coordinates.
			calculateScreen();
		}
	}

	/**
	 * Creates a JPEG decoder on a direct copy of the given buffer.
	 * @param sessionBuffer Buffer holding the JPEG data.
	 * @return The decoder, or null if creation failed.
	 */
	private JpegDecoder createOwnDecoder(ByteBuffer sessionBuffer) {
		// Copies the whole capacity into a new direct buffer; rewinding moves the caller's buffer
		// position to 0.
		final ByteBuffer bb2 = ByteBuffer.allocateDirect(sessionBuffer.capacity());
		sessionBuffer.rewind();
		bb2.put(sessionBuffer);
		bb2.rewind();
		final Buffer buf = new Buffer(bb2);
		final BufferStream bs = new BufferStream(buf, 0);
		// Create decoder.
		final Iterator creater = JpegDecoder.create(bs);
		try {
			// One step creates the decoder; failure is logged and reported as null.
			creater.step(0);
		} catch (final Exception ex) {
			Log.d(TAG, "Exception:", ex);
			return null;
		}

		return (JpegDecoder)creater.getObject();
	}

	private void calculateScreen() {
		// Builds a temporary screen of the background configuration size over a session on entry
		// 0's decoder, then maps the source's two corners into screen coordinates to find where
		// the source lands on screen.
		final SourceManager.Configuration cfg = mSrcMgr.getBackgroundConfig();
		final Size size = new Size(cfg.width(), cfg.height());
		// Create our entry image.
		final Image img = new Image(size, cfg.config());
		
		final SourceManager.SourceManagerEntry entry1 = mSrcMgr.getEntry(0);

		// Create a session using the first entry decoder.
		final Session session = new Session(entry1.getDecoder());
		final Size srcSize = session.getViewport().getDimensions();

		final Screen screen = new Screen(session, img);

		Point p0 = new Point(0, 0);
		Point p1 = new Point(size.getWidth(), size.getHeight());
		Point pCur0 = screen.transformToSessionViewport(p0);
		Point pCur1 = screen.transformToSessionViewport(p1);

		logTransform(p0, pCur0, "to Session");
		logTransform(p1, pCur1, "to Session");

		p0.setX(0);
		p0.setY(0);
		p1.setX(srcSize.getWidth());
		p1.setY(srcSize.getHeight());
		pCur0 = screen.transformFromSessionViewport(p0);
		pCur1 = screen.transformFromSessionViewport(p1);

		logTransform(p0, pCur0, "from Session");
		logTransform(p1, pCur1, "from Session");

		// Save source dimensions.
		mSrcSize.setWidth(srcSize.getWidth());
		mSrcSize.setHeight(srcSize.getHeight());

		// Save transform.
		Rect dstRect = new Rect(pCur0.getX(), pCur0.getY(), pCur1.getX()
				- pCur0.getX(), pCur1.getY() - pCur0.getY());
		mTransform = new CoordTransform(srcSize, screen, dstRect);
	}

	/**
	 * Rebuilds the transform from a live screen; doRender calls it whenever a new full-size screen
	 * is created so conversions follow the screen actually drawn.
	 */
	private void calculateScreen2(Screen screen) {
		Point p0 = new Point(0, 0);
		Point p1 = new Point(mSrcSize.getWidth(), mSrcSize.getHeight());
		Point pCur0 = screen.transformFromSessionViewport(p0);
		Point pCur1 = screen.transformFromSessionViewport(p1);

		logTransform(p0, pCur0, "to Session");
		logTransform(p1, pCur1, "to Session");

		int x12 = pCur0.getX();
		int y12 = pCur0.getY();
		int w12 = pCur1.getX() - pCur0.getX();
		int h12 = pCur1.getY() - pCur0.getY();

		Rect r1 = new Rect(x12, y12, w12, h12);
		mTransform = new CoordTransform(mSrcSize, screen, r1);
	}


	private final void logTransform(Point src, Point dst, String msg) {
		Log.d(TAG, String.format("(%d, %d) -> (%d, %d)",
			src.getX(), src.getY(), dst.getX(), dst.getY()));
	}

	private final void logRect(LTWParams params) {
		Log.d(TAG, String.format("Rect = %s set = %s",
			Geom.rectToStr(params.mBoundary), params.mRectSet ? "true" : "false"));
	}

	/**
	 * Copies values field by field so dst stays a separate object.
	 */
	private static final void copyRect(Rect src, Rect dst) {
		dst.setX(src.getX());
		dst.setY(src.getY());
		dst.setWidth(src.getWidth());
		dst.setHeight(src.getHeight());
	}

	private static final void copySize(Size src, Size dst) {
		dst.setWidth(src.getWidth());
		dst.setHeight(src.getHeight());
	}

	/**
	 * Transforms a length from screen to source coordinates.
	 */
	private final int transformLength(int length) {
		// Scales a screen length by the ratio of the shorter sides: background 1080 by 1920 and
		// source 3000 by 4000 turn 50 into 50 * 3000 / 1080, about 138.9, rounded to 139. The
		// product is computed in int before the conversion to float.
		final int wScreen = mSrcMgr.getBackgroundConfig().width();
		final int hScreen = mSrcMgr.getBackgroundConfig().height();
		final int lScreen = Math.min(wScreen, hScreen);
		final int lSession = Math.min(mSrcSize.getWidth(), mSrcSize.getHeight());
		return Math.round((float) (length * lSession) / lScreen);
	}

	public class LTWHandler extends Handler {
		@Override
        public void handleMessage(Message msg) {
			// Runs on the constructing thread and forwards worker results to mCallback, which must
			// be set before results arrive.
			switch (msg.what) {
			case MSG_UPDATE_COMPLETED:
				final Bitmap bm = (Bitmap) msg.obj;
				mCallback.onUpdateComplete(bm);
				break;
			case MSG_UPDATE_MAGNIFIED_COMPLETED:
				mCallback.onUpdateMagnifiedComplete((Bitmap) msg.obj);
				break;
			case MSG_GET_SCREEN_COMPLETED:
				mCallback.onScreen(((LTWRequest)msg.obj).mBitmap, mScreen, ((LTWRequest)msg.obj).mUser);
                break;
			case MSG_SAVE_COMPLETED:
				String outputFilename = ((LTWRequest)msg.obj).mOutputFilename;
				mCallback.onSaved(outputFilename);
				break;
			default:
			}
		}

        /**
         * Clears undelivered results when the worker quits so no callback follows shutdown.
         */
        public void removeAllMessages() {
            this.removeMessages(MSG_UPDATE_COMPLETED);
            this.removeMessages(MSG_UPDATE_MAGNIFIED_COMPLETED);
            this.removeMessages(MSG_GET_SCREEN_COMPLETED);
            this.removeMessages(MSG_SAVE_COMPLETED);
        }
	}

	private class LooperThread extends Thread {
		private volatile MyHandler mHandler;

		@Override
        public void run() {
			// mHandler exists only after run() has prepared this thread's looper, so the
			// constructor waits for it before any request can be posted.
			Looper.prepare();
			mHandler = new MyHandler();
			// Blocks here processing requests until MSG_QUIT, or an update on an empty source
			// manager, quits the looper.
			Looper.loop();
		}

		private class MyHandler extends Handler {
			@Override
            public void handleMessage(Message msg) {
				LTWParams params = null;
				ScreenParams rparams = null;
				MagnifierParams magParams = null;
				Bitmap bitmap = null;
                Size screenSize = null;
                int user = -1;

				// Commit, reset and quit carry no request object; every other message must carry
				// an LTWRequest or it is logged and dropped.
				switch (msg.what) {
				case MSG_COMMIT:
				case MSG_RESET_SCREEN:
				case MSG_QUIT:
					break;
				default:
					if (msg.obj==null || !(msg.obj instanceof LTWRequest)) {
						Log.e(TAG, "Bad object.");
						return;
					}

					LTWRequest req = (LTWRequest) msg.obj;
					params = req.mParams;
					rparams = req.mScreenParams;
					magParams = req.mMagParams;
					bitmap = req.mBitmap;
					// user stays -1 unless the request was built with a code.
					if (req.mHasUser) {
                        user = req.mUser;
					}
                    screenSize = req.mScreenSize;
					break;
				}

				Log.d(TAG, "what = "+whatName(msg.what));
				switch(msg.what) {
				case MSG_UPDATE:
                case MSG_UPDATE_TRACED:
					// The update runs before the empty check, and with no entries the worker shuts
					// down as on quit and reports a null screen instead of rendering.
					updateRequest(params);
                    if (mSrcMgr.size() == 0) {
                        mCallbackHandler.removeAllMessages();
                        Looper.myLooper().quit();
                        recycle();
                        mCallback.onScreenChanged(null);
                        break;
                    }
					// Pass through.
				case MSG_RENDER:
					renderRequest(rparams, bitmap);
					break;

				case MSG_UPDATE_PREVIEW:
					// updateRequest is followed by asyncRender, so the magnifier always shows the
					// freshly applied parameters.
					if (msg.obj != null) {
                        updateRequest(params);
						asyncRender(rparams, magParams, bitmap);
					}
					break;

				case MSG_OUTPUT_TO:
                    if (msg.obj != null) {
                        // Parameters from outputTo are applied first so the saved file reflects
                        // the latest client settings.
                        if (params != null) {
                            updateRequest(params);
                        }
                        LTWRequest rq = (LTWRequest) msg.obj;
                        renderOutput(rq.mOutputFilename, rq.mJpegQuality, rq.mThumbnailWidth, rq.mThumbnailHeight);
                    }
                    break;

				case MSG_COMMIT:
					Log.d(TAG, "Committing.");
					// After a commit no pending update is left to discard, and the non-zero commit
					// count keeps needReRender true from now on.
					mLclTw.commit();
					++mCommits;
					mUpdates = 0;
					break;
				case MSG_QUIT:
                    mCallbackHandler.removeAllMessages();
					Looper.myLooper().quit();
					recycle();
					break;

				case MSG_GET_SCREEN:
                    getScreenRequest(rparams, screenSize, user);
					break;
				case MSG_RESET_SCREEN:
                    resetScreenRequest();
					break;
				default:
					break;
				}
			}
		}

		/**
		 * Used only to log which request is being handled.
		 */
		private String whatName(int what) {
			String s = "<UNKNOWN>";
			switch(what) {
			case MSG_RENDER: s = "MSG_RENDER"; break;
			case MSG_UPDATE: s = "MSG_UPDATE"; break;
			case MSG_UPDATE_TRACED: s = "MSG_UPDATE_TRACED"; break;
			case MSG_UPDATE_PREVIEW: s = "MSG_UPDATE_PREVIEW"; break;
			case MSG_COMMIT: s = "MSG_COMMIT"; break;
			case MSG_GET_SCREEN: s = "MSG_GET_SCREEN"; break;
			case MSG_RESET_SCREEN: s = "MSG_RESET_SCREEN"; break;
			case MSG_OUTPUT_TO: s = "MSG_OUTPUT_TO"; break;
			case MSG_QUIT: s = "MSG_QUIT"; break;
			}
			return s;
		}
	}

    private boolean doRender(ScreenParams screenParams, MagnifierParams magParams) {
        boolean changed = false;
    	// Holds mSyncObj for the whole draw so renderOutput never uses the session mid-render.
    	synchronized (mSyncObj) {
    		createSession();

    		if (mRender) {
    			final SourceManager.Configuration cfg = mSrcMgr.getBackgroundConfig();
    			final Image.Config imgCfg = cfg.config();
    			// Magnifier requests render at the magnifier size; full-screen requests use the
    			// background configuration size.
    			final Size size = magParams != null ? magParams.mDims
    					: new Size(cfg.width(), cfg.height());

    			boolean createdNew = createScreen(size, imgCfg);
    			// Only a new full-size screen updates the coordinate mapping; a magnifier screen
    			// leaves it as is.
    			if (magParams == null && createdNew) {
    				calculateScreen2(mScreen);
    			}

    			boolean zoomChanged = false;
    			if (screenParams != null
    					&& (!mConsistentScreenParams.equals(screenParams) || !screenParams.isDefaultZoom())) {
    				zoomChanged = true;
    			}

    			if (magParams != null) {
    				zoomChanged = true;
    			}

    			if (zoomChanged) {
                    // The effect is rebuilt only when it differs from the one last applied;
                    // updateMagnified always sends screen params, so the magnifier path has them
                    // here.
                    if (mConsistentScreenParams.mFx != screenParams.mFx) {
                        setEffect(screenParams.mFx);
                    }

    				if (screenParams.mZoomLvl >= 1.0f) {
    					// Step the zoom away and back so the level is reapplied.
                        mScreen.setZoom(screenParams.mZoomLvl + 1);
                        mScreen.setZoom(screenParams.mZoomLvl);
    				} else {
    					// Rectangle mode: a level is set first, then the zoom rectangle in source
    					// coordinates.
    					mScreen.setZoom(80);
    					mScreen.setZoomRect(screenParams.mZoomRect);
    				}

    				screenParams.mDirty = false;
    				// Records what was applied, so the next request with the same params and
    				// default zoom skips this block.
    				mConsistentScreenParams.copyFrom(screenParams);
    			}

    			// Draw.
    			mScreen.draw();

    			// Inform callback
    			if (createdNew && mCallback != null) {
    				// Tells the client a new Screen exists, e.g. after a size change or a decoder
    				// switch.
    				mCallback.onScreenChanged(mScreen);
    			}
    		}
    		// Reported true on every call that reaches this point, including when mRender is
    		// false.
    		changed = true;
    	}
        return changed;
	}

    /**
     * Refreshes the screen state. If the requested screen size differs from
     * that of the destination image, the destination image will be replaced.
     * Also the screen object will be renewed.
     *
     * @param size Size of the new screen.
     * @param imgCfg Image configuration of the destination.
     * @return If a new screen object was created.
     */
    private boolean createScreen(Size size, Image.Config imgCfg) {
        boolean screenChanged = false;
        if (mSession == null) {
            createSession();
        }
		// Renew screen, if dimensions alter.

		if ((mScreenDims.getWidth() != size.getWidth())
				|| (mScreenDims.getHeight() != size.getHeight())) {
			// Empty previous dst image.
			mDstImage = null;
		}

		// Renew image, if needed.
		if (mDstImage == null) {
			mDstImage = new Image(size, imgCfg);
			copySize(size, mScreenDims);
			mScreen = null;
		}

		// Regnerate screen, if needed.
		if (mScreen == null) {
			mScreen = new Screen(mSession, mDstImage);
            screenChanged = true;
		}

		// Set render mode.
		mScreen.setRenderMode(Screen.RenderMode.QUALITY);

        return screenChanged;
	}

    /**
     * Creates a session on the LocalTimeWarp decoder, or attaches a changed
     * decoder to the existing session.
     *
     */
    private void createSession() {
        if (mLtwDecoder == null) {
            mLtwDecoder = mLclTw.getDecoder();
        }

        boolean ltwChanged = false;
        if (mSession == null) {
            // The first session also records the full viewport rectangle.
            mSession = new Session(mLtwDecoder);
			final Rect vwp = mSession.getViewport();
			mFullRect = new Rect(0, 0, vwp.getWidth(), vwp.getHeight());
        } else if (mLtwDecoder != mSession.getDecoder()) {
            ltwChanged = true;
        }

        // Decoder changed: attach it and drop the old screen.
        if (ltwChanged) {
            mSession.setDecoder(mLtwDecoder);
            mScreen = null;
        }
    }

	/**
	 * Render the magnified screen in the LTW thread.
	 */
	private void asyncRender(ScreenParams screenParams, MagnifierParams magParams,
			Bitmap dstBitmap) {
		if (doRender(screenParams, magParams)) {
			dstBitmap.copyPixelsFromBuffer(mDstImage.asBuffer());
			final Message msg = mCallbackHandler.obtainMessage(MSG_UPDATE_MAGNIFIED_COMPLETED, dstBitmap);
			mCallbackHandler.sendMessage(msg);
		}
	}

    /**
    * 全屏渲染
    */
    private void fullScreenRender(ScreenParams screenParams, Bitmap dstBitmap) {
        if (dstBitmap == null) { // Nothing to do.
        } else {
            // When nothing has been applied and the zoom matches, the bitmap gets the raw
            // background image of the applied background index, with no session render.
            if (!needReRender(screenParams)) {
                final int index;
                synchronized (mConsistentParams) {
                    index = mConsistentParams.mBgIndex;
                }
                // -1 means no parameters have been applied yet, so the bitmap is left as it is.
                if (index != -1) {
                    // Get entry image.
                    final ByteBuffer bb = mSrcMgr.getBackgroundImage(index);
                    if (bb != null) {
                        dstBitmap.copyPixelsFromBuffer(bb);
                    }
                }
            } else if (doRender(screenParams, null)) {
                try {
                    dstBitmap.copyPixelsFromBuffer(mDstImage.asBuffer());
                } catch (IllegalStateException e) {
                    // If copying fails with IllegalStateException the bitmap is recycled and the
                    // error only logged; the completion message is still sent with it.
                    dstBitmap.recycle();
                    Log.e(TAG, "Exception copyPixelsFromBuffer ");
                }
            }
        }
    }
	private void renderRequest(ScreenParams rparams, Bitmap bitmap) {
		fullScreenRender(rparams, bitmap);
		// Sent even when fullScreenRender did nothing, so every render request gets exactly one
		// onUpdateComplete.
		final Message msg =
				mCallbackHandler.obtainMessage(MSG_UPDATE_COMPLETED, bitmap);
		mCallbackHandler.sendMessage(msg);
	}

	private void updateRequest(LTWParams params) {
        // The job listener sees started and ended around each update, with the id given to
        // setJobListener.
        if (mJobListener != null) {
            mJobListener.onJobStarted(mJobId);
        }

		long time1 = SystemClock.uptimeMillis();

		doUpdate(params);

		long time2 = SystemClock.uptimeMillis();
		Log.d(TAG, "Time = "+(time2-time1));

        if (mJobListener != null) {
            mJobListener.onJobEnded(mJobId);
        }
    }

    public void setJobListener(JobListener listener, int id) {
        mJobListener = listener;
        mJobId = id;
    }

    /**
     * Perform update of the LocalTimeWarp instance.
     *
     * @param params Parameters to perform LTW update with.
     */
	private void doUpdate(LTWParams params) {
		// -1 means no background has been applied yet, so the first update always sets the
		// background source.
		int curBg = -1;
		synchronized (mConsistentParams) {
		mError = false;
		// Identical parameters after a successful apply are skipped; a different or never-applied
		// set proceeds.
		if (mConsistentParams.mValid && params.equals(mConsistentParams)) {
			// Nothing to do.
			return;
		}
		if (mConsistentParams.mValid) {
			curBg = mConsistentParams.mBgIndex;
		}
		// Marked invalid during the update so isDirty reports true and other threads do not trust
		// a half-applied state.
		mConsistentParams.mValid = false;
		}
		boolean update = true;
		boolean updated = false;
		// Without a replace rectangle or a foreground index there is nothing to update, only a
		// possible revert.
		if (!params.mRectSet || params.mFgIndex < 0)
			update = false;
		if (curBg != params.mBgIndex) {
			mLclTw.setBackgroundSource(params.mBgIndex);
			// Reset decoder and send update request.
			mLtwDecoder = null;
			mUpdates = 0;
		}
		if (update) {
			// Only one uncommitted update is kept: the previous one is discarded before the new
			// one, so mUpdates returns to 0 and then reaches 1 on success.
			if (mUpdates > 0) {
				// Discard previous round to enable now update.
				mLclTw.discard();
				--mUpdates;
			}

			Log.d(TAG, "doUpdate: "+params.toString());
			mLclTw.setPriority(params.mPrio);
			mLclTw.setReplaceArea(params.mBoundary, params.mFeathering, params.mMaxTranslation);
			mLclTw.setReplaceSource(params.mFgIndex);
			try {
				mLclTw.update();
				++mUpdates;
			} catch (final IllegalArgumentException iae) {
				Log.d(TAG, "update error", iae);
				synchronized (mConsistentParams) {
					mError = true;
				}
			}
			updated = true;
		} else if (mUpdates > 0) {
			// Reverting update now.
			Log.d(TAG, "doUpdate (discard): "+params.toString());
			// Reverts the last uncommitted update when the rectangle or foreground is gone,
			// pointing the replace source back at the previous background.
			mLclTw.setReplaceSource(curBg);
			mLclTw.discard();
			--mUpdates;
		}
		
		synchronized (mCurScreenParams) {
			// Any apply or revert marks the client screen params dirty so the next render draws
			// the new result.
			mCurScreenParams.mDirty = true;
		}

		synchronized (mConsistentParams) {
		mConsistentParams.copyFrom(params);
		mUpdated = updated;
		mConsistentParams.mValid = true;
		}
	}

	/**
	 * Helpper that determines if we need to re-render the LTW.
	 */
	private final boolean needReRender(ScreenParams screenParams) {
		// mUpdates counts LTW updates, mCommits counts commits.
		boolean ltwDirty = (mUpdates > 0 || mFilters > 0 || mCommits > 0);
		if (screenParams != null) {
			synchronized (mConsistentScreenParams) {
				// A zoomed view always re-renders; default zoom skips it only when the params
				// equal the applied ones and nothing above is pending, and null params rely on the
				// counters alone.
				if (!screenParams.isDefaultZoom()) {
					ltwDirty = true;
				} else if (screenParams.equals(mConsistentScreenParams) && !ltwDirty) {
					// Unchanged; no re-render needed.
				} else {
					ltwDirty = true;
				}
			}
		}
		return ltwDirty;
	}

    private void getScreenRequest(ScreenParams rparams,Size requestedSize, int user) {
        // The requested size, or the background configuration size when none is given, is compared
        // with the current image; a mismatch drops both screen and image.
        if (requestedSize != null) {
            if ((mScreenDims.getWidth() != requestedSize.getWidth())
                    || (mScreenDims.getHeight() != requestedSize.getHeight())) {
                // Empty previous dst image.
                mScreen = null;
                mDstImage = null;
            }
        } else {
            final SourceManager.Configuration cfg = mSrcMgr.getBackgroundConfig();
            if ((mScreenDims.getWidth() != cfg.width())
                    || (mScreenDims.getHeight() != cfg.height())) {
                // Empty previous dst image.
                mScreen = null;
                mDstImage = null;
            }
        }

        if (mScreen == null) {
            // Rebuilds image and screen at the requested size, or the background size when none
            // was requested.
            resetScreenRequest(requestedSize);
        }

		// The effect is applied here too, so the Screen handed to onScreen already shows the
		// client's current effect.
		if (mConsistentScreenParams.mFx != rparams.mFx) {
            setEffect(rparams.mFx);

			// Update consistent params.
			mConsistentScreenParams.mFx = rparams.mFx;
		}

        // Create message to pass up.
        final LTWRequest req = new LTWRequest(user);
        final Message msg = mCallbackHandler.obtainMessage(MSG_GET_SCREEN_COMPLETED, req);
        mCallbackHandler.sendMessage(msg);
    }

    /**
     * Reset the screen.
     *
     * @param screenSize Dimensions to reset screen to, or null to use
     *        background size.
     */
    private void resetScreenRequest(Size screenSize) {
        final SourceManager.Configuration cfg = mSrcMgr.getBackgroundConfig();

        // A null size means the background configuration size.
        final Size size = (screenSize == null ? new Size(
                cfg.width(), cfg.height()) : screenSize);
        final Image.Config imgCfg = cfg.config();
        createScreen(size, imgCfg);
    }

    private void resetScreenRequest() {
        resetScreenRequest(null);
    }


    /**
     * Render output JPEG file.
     *
     * @param outFile Output filename.
     */
	private void renderOutput(String outFile, int jpegQuality, int maxThumbWidth, int maxThumbHeight) {
        // Validated before any work; these exceptions are thrown on the worker thread, not to the
        // outputTo caller.
        if (outFile == null || outFile.equals("")) {
            throw new IllegalArgumentException("filename is invalid");
        } else if (jpegQuality <= 0 || jpegQuality > 100) {
            throw new IllegalArgumentException("jpegQuality must between 0 and 100");
        } else if (maxThumbWidth < 0 || maxThumbHeight < 0) {
            throw new IllegalArgumentException("thumbnailWidth and thumbnailHeight must greater than 0");
        }
		
		
		FileStream fs = null;
		synchronized (mSyncObj) {
            Log.d("quill","jpegQuality : " + jpegQuality);
            // Ensures the session uses the current LocalTimeWarp decoder before encoding.
            refreshSession();
			Log.d(TAG, "Outputting to " + outFile);
			try {
				try {
					// The full image is encoded at the decoder's dimensions, not at any screen
					// size.
					final Size screenSize = mSession.getDecoder()
							.getDimensions();

					// Take EXIF data from the first source.
					final SourceManager.SourceManagerEntry entry = mSrcMgr.getEntry(0);
					// EXIF data is taken from entry 0's source stream and later applied to the
					// session before the full-size encode.
					final com.prirevik.caps.exif.Session exif =
							new com.prirevik.caps.exif.Session(entry.mSourceStream);
					//do encode thumbnail by ourself
					final Size thumbSize = new Size();
                    thumbSize.setWidth(maxThumbWidth);
                    thumbSize.setHeight(maxThumbHeight);

					// Initial buffer size of one fifth of the pixel count, e.g. 3840 bytes for 160
					// by 120; a 0 by 0 thumbnail gives 0.
					final int thumbBufferEstimatedSize = (thumbSize.getWidth() * thumbSize.getHeight())
							/ 5;
					final Buffer thumbBuffer = new Buffer(
							thumbBufferEstimatedSize);
					BufferStream bsThumb = new BufferStream(thumbBuffer, 0);
					JpegEncoder encoderThumb = new JpegEncoder(bsThumb,
							thumbSize);
					// The thumbnail is rendered from the same session and stored as the EXIF
					// thumbnail; a failure to set it is only logged and the save continues.
					Iterator iterator = mSession.render(encoderThumb);
					iterator.step(0);
					final byte[] thumbBytes = new byte[thumbBuffer
							.getSize()];
					thumbBuffer.get(thumbBytes, 0, 0, thumbBytes.length);
					try {
						exif.setThumbnail(thumbBytes);
					} catch (final Exception thumbException) {
						Log.e(TAG,
								"Failed to set EXIF thumbnail. width="
										+ thumbSize.getWidth() + ", height="
										+ thumbSize.getHeight() + ", size="
										+ (thumbBytes != null ? thumbBytes.length : 0) + ", exception=" + thumbException);
						thumbException.printStackTrace();
					}

					exif.setExifToSession(mSession);

					fs = new FileStream(outFile, FileStream.Access.WRITE);
					final JpegEncoder encoder = new JpegEncoder(fs,
							screenSize);
					// Converts the 1 to 100 scale to the encoder's fraction, e.g. 80 becomes 0.8.
					encoder.setJpegQuality(jpegQuality / 100f); 
					iterator = mSession.render(encoder);
					iterator.step(0);
					// Success is reported only after the full image was encoded without an
					// exception.
					final LTWRequest req = new LTWRequest(null,outFile);
					final Message msg = mCallbackHandler
							.obtainMessage(MSG_SAVE_COMPLETED, req);
					mCallbackHandler.sendMessage(msg);
				} catch (final Exception e) {
					Log.e(TAG, "Exception when rendering to file.", e);
				}
			} finally {
				// The file stream is closed whether or not encoding succeeded; close errors are
				// only logged.
				if (fs != null) {
					try {
						fs.close();
					} catch (final IOException ioe) {
						Log.d(TAG, "Exception when closing file.", ioe);
					}
				}
			}
		}
	}

	/**
     * Create a session on the current LocalTimeWarp decoder, if needed.
     */
	private void refreshSession() {
		// Same decoder handling as createSession: fetch a cleared decoder, create the session
		// once, or attach a changed decoder and drop the screen.
		if (mLtwDecoder == null) {
            mLtwDecoder = mLclTw.getDecoder();
		}

		boolean ltwChanged = false;
		if (mSession == null) {
			mSession = new Session(mLtwDecoder);
			Rect vwp = mSession.getViewport();
			mFullRect = new Rect(0, 0, vwp.getWidth(), vwp.getHeight());
		} else if (mLtwDecoder != mSession.getDecoder()) {
			ltwChanged = true;
		}


		// Attach changed decoder and drop the old screen.
		if (ltwChanged) {
			mSession.setDecoder(mLtwDecoder);
			mScreen = null;
		}
	}

    private void setEffect(int fx) {
        switch (fx) {
            case FX_BLUR:
                // Blur strength follows source pixel count: at 3183000 pixels or fewer it is 2;
                // otherwise 1 + 7 * n / 9588327 rounded, capped at 8 and floored at 2. A 2000 by
                // 2000 source gives 1 + 2.92, rounded to 4; 4000 by 3000 gives about 9.76, capped
                // to 8.
                int n = mSrcSize.getWidth() * mSrcSize.getHeight();
                int lvl;
                if (n <= 3183000) {
                    lvl = 2;
                } else {
                    // Let NR=1+7*N/Nmax max 8
                    final float nr = 1f + 7f * ((float)n / 9588327f);
                    int nri = Math.round(nr);
                    lvl = Math.min(8, nri);
                }
                lvl = Math.max(2, lvl);
                // Each call adds a new blur filter to the session and raises mFilters.
                final Blur b = new Blur(mSession);
                b.set(lvl, null);
                b.setRegionMode(Blur.RegionMode.RECTANGULAR);
                b.commit();

                mFilters++;
                break;
            default:
                // Any other effect removes all session filters and clears the count, so
                // needReRender no longer forces a render on their account.
                mSession.removeAllFilters();
                mFilters = 0;
                break;
        }
    }
}
