/*
 * Animates a zoom between the whole canvas and a target rectangle by interpolating rectangles over
 * time and drawing each frame into a caller's bitmap. zoomIn or zoomOut sets the source and target
 * rects and the mode, starts the timed interpolator and resets per-run counters. The caller then
 * calls update(t) and render(bitmap) each frame, polls done(), and calls end() to switch the
 * screen back to quality rendering. In full-size mode every frame redraws the screen at the
 * interpolated rect. In screen-size mode the start frame is rendered once and a preview iterator
 * steps toward the target. In speedview mode an Animation object produces the frames.
 */
package com.prirevik.app.rewind;

import android.graphics.Bitmap;
import android.util.Log;

import com.prirevik.app.ui.AnimUtils;
import com.prirevik.app.ui.Interpolation;
import com.prirevik.app.ui.Layout;
import com.prirevik.base.Image;
import com.prirevik.base.Iterator;
import com.prirevik.base.Point;
import com.prirevik.base.Rect;
import com.prirevik.caps.screen.Screen;
import com.prirevik.caps.speedview.Animation;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ScreenAnimation {
	private static final String TAG = "Zoomer";

	final private static int USE_FULL_SIZE = 1;
	final private static int USE_SCREEN_SIZE = 2;
	final private static int USE_SCREEN_SIZE2 = 4;
	final private static int USE_SPEEDVIEW_ANIM = 3;
	final private static int mPrintDbg = USE_FULL_SIZE;
	
	private Screen mScreen;
	private CoordTransform mTransform;
	private int mUserCode;
	Animation mAnim;
	
	private Interpolation mInterpol = new Interpolation();
	private Rect mSrcRect = new Rect();
	private Rect mDstRect = new Rect();
	private Rect mCurRect = new Rect();
	private Rect mTmpRect = new Rect();
	private android.graphics.Rect mBitmapSrcRect = new android.graphics.Rect();

	/**
	 * At most this many frames per run are recorded in the history arrays; start() resets the
	 * count.
	 */
	private final static int PREV_MAX = 20;
	private Rect[] mPrevRects = new Rect[PREV_MAX];
	private float[] mPrevTs = new float[PREV_MAX];
	private long[] mPrevTs2 = new long[PREV_MAX];
	private int mNumPrevs;
	
	private Image mTmpImg;
	private Image mScreenImg;
	private Iterator mIterator;
	private int mCount;
	private int mRuntime;
	private boolean mFirstTimeDone;
	
	/**
	 * zoomOut always sets this back to USE_FULL_SIZE, whatever mode zoomIn used.
	 */
	private int mMode = USE_FULL_SIZE;
	
	private float mAr;

	// Reference zoom distance used to scale animation time
	private float mRefDistZoom = 0.18582788f;
	private long mMinTime = 50;
	
	/**
	 * Shortens the time when the zoom step is large. dZoom is the ratio of diagonals, small over
	 * large; with diagonals 500 and 1000 it is 0.5, the factor is about 0.3717, and a time of 400
	 * becomes 149, never below mMinTime. A small rect of zero size gives an infinite factor, so
	 * the time stays unchanged.
	 */
	private long scaleTime(long time, Rect large, Rect small) {
		float dZoom = zoomDistance(large, small);
		
		float timeFactor = mRefDistZoom / dZoom;
		
		long newTime;
		if (timeFactor < 1.0f) {
			newTime = Math.round((float)time * timeFactor);
			newTime = Math.max(newTime, mMinTime);
		} else {
			newTime = time;
		}
		
		return newTime;
	}
	
	private float zoomDistance(Rect large, Rect small) {
		float d0 = (large.getWidth() * large.getWidth() +  
				large.getHeight() * large.getHeight());
		float d1 = (small.getWidth() * small.getWidth() +  
				small.getHeight() * small.getHeight());
		d0 = (float) Math.sqrt(d0);
		d1 = (float) Math.sqrt(d1);
		
		float dZoom = d1 / d0;
		return dZoom;
	}
	
	public ScreenAnimation(Screen screen, CoordTransform transform, int userCode) {
		mScreen = screen;
		mTransform = transform;
		mUserCode = userCode;
		
		// Fills every history slot so that addRect copies into existing rects instead of
		// allocating per frame.
		if (mPrevRects != null) {
			for (int i = 0; i < mPrevRects.length; i++) {
				mPrevRects[i] = new Rect();
			}
		}		
	}
	
	public void zoomIn(android.graphics.Rect to, final long time) {
		if (mScreen == null) return;
		switch (mMode) {
			case USE_FULL_SIZE:
				// Source is the whole canvas and target is the requested rect, both in the
				// transform's current coordinates.
				mTransform.canvasRectInCurrent(mSrcRect);
				Geom.rectToRect(to, mDstRect);
				mTransform.transformRectToCurrent(mDstRect, mDstRect);
				mScreen.setRenderMode(Screen.RenderMode.SPEED);
				break;
			case USE_SCREEN_SIZE:
				// The canvas rect here stays untransformed; its aspect ratio is stored for
				// adjustAr, and mTmpImg, matching the screen's size and config, will hold the
				// start frame.
				mTransform.canvasRect(mSrcRect);
				mAr = (float) mSrcRect.getWidth() / mSrcRect.getHeight();
				Geom.rectToRect(to, mDstRect);
				mScreen.setRenderMode(Screen.RenderMode.SPEED);
				
				mTmpImg = new Image(mScreen.getDimensions(), mScreen.getImage().getConfig());
				mRuntime = 10;
				break;
			case USE_SPEEDVIEW_ANIM:
				mTransform.canvasRectInCurrent(mSrcRect);
				Geom.rectToRect(to, mDstRect);
				mTransform.transformRectToCurrent(mDstRect, mDstRect);
				// The current state is drawn before the Animation is created. The zoom factor is
				// read by setting the target as the screen's zoom rect, and zoom is reset to 1 so
				// the animation begins unzoomed.
				mScreen.draw();
				mAnim = new Animation(mScreen);
				float zoom = calculateZoom(mDstRect);
				Point mid = midPoint(mDstRect);
				Log.d(TAG, String.format("zoom=%f, (%d,%d)", zoom, mid.getX(), mid.getY()));
				mScreen.setZoom(1f);
				mAnim.beginZoom(zoom, mid);
				break;
		}
		// Both calls run on every zoom: the interpolator restarts its clock and start() clears the
		// frame count, history and done flag.
		mInterpol.startTimed(time);
		start();
	}	
	
	/**
	 * Mirrors full-size zoomIn, running from the given rect in current coordinates back to the
	 * whole canvas.
	 */
	public void zoomOut(android.graphics.Rect from, final long time) {
		if (mScreen == null) return;
		mMode = USE_FULL_SIZE;
		Geom.rectToRect(from, mSrcRect);
		mTransform.transformRectToCurrent(mSrcRect, mSrcRect);
		mTransform.canvasRectInCurrent(mDstRect);
		mScreen.setRenderMode(Screen.RenderMode.SPEED);
		
		mInterpol.startTimed(time);
		start();
	}	
	
	public void update(long t) {
		mInterpol.update(t);
	}
	
	/**
	 * The frame is chosen by the interpolator's parameter, so update must have been called for the
	 * new time first.
	 */
	public void render(Bitmap bitmap) {
		if (mScreen == null) return;
		final float t = mInterpol.param();
		
		AnimUtils.interpolateRects(mSrcRect, mDstRect, t, mCurRect);
		
		switch (mMode) {
		case USE_SCREEN_SIZE: 
			// First frame: the source view is drawn and its pixels are copied into mTmpImg, so
			// that frame keeps showing while the screen is set to the target and a preview
			// iterator is started on it.
			if (mCount == 0) {
				Geom.setRect(mSrcRect, mCurRect);
				addRect(mSrcRect, t, mInterpol.delta());
				mTransform.transformRectToCurrent(mSrcRect, mTmpRect);
				mScreen.setZoomRect(mTmpRect);
				mScreen.draw();
				mTmpImg.asBuffer().put(mScreen.getImage().asBuffer());
				mScreenImg = mTmpImg;
				mTransform.transformRectToCurrent(mDstRect, mTmpRect);
				mScreen.setZoomRect(mTmpRect);
				mIterator = mScreen.preview();
			} else if (mInterpol.done()) {
				if (!mFirstTimeDone) {
					Geom.setRect(mDstRect, mCurRect);
					addRect(mDstRect, t, mInterpol.delta());
					iterate(0);
					mFirstTimeDone = true;
					mScreenImg = mScreen.getImage();
				}
			} else {
				// While running, the displayed pixels stay those of the saved start frame, and the
				// moving crop is supplied by getRect; each frame also gives the iterator a step
				// budget of mRuntime.
				addRect(mCurRect, t, mInterpol.delta());
				iterate(mRuntime);
			}
			bitmap.copyPixelsFromBuffer(mScreenImg.asBuffer());
			break;

		case USE_FULL_SIZE:
			addRect(mCurRect, t, mInterpol.delta());
			
			mScreen.setZoomRect(mCurRect);
			mScreen.draw();
			if (mInterpol.done()) {
				if (!mFirstTimeDone) {
					mFirstTimeDone = true;
				}
			}
			// A failed copy, for example into a bitmap too small for the buffer, is logged and
			// that frame is skipped instead of throwing.
			try {
				bitmap.copyPixelsFromBuffer(mScreen.getImage().asBuffer());
			} catch (RuntimeException re) {
				Log.d(TAG, "exception...", re);
			}
			break;
		case USE_SPEEDVIEW_ANIM:
			mAnim.updateScreen(t, t);
			ByteBuffer bb = mScreen.getImage().asBuffer();
			((Buffer) bb).rewind();
			bitmap.copyPixelsFromBuffer(bb);
			break;
		}
		// A count of zero marks the first frame for screen-size mode, and end() logs the total.
		mCount++;
	}
	
	/*
	 * Has no effect on USE_FULL_SIZE, but contrains the draw to rect in USE_SCREEN_SIZE
	 * Use only before first drawn frame
	 */
	public android.graphics.Rect getRect() {
		android.graphics.Rect rect;
		// Only screen-size mode before its final frame returns a crop; it is the interpolated rect
		// reshaped to the canvas aspect ratio.
		if (mMode == USE_SCREEN_SIZE && !mFirstTimeDone) {
			Geom.rectToRect(mCurRect, mBitmapSrcRect);
			adjustAr(mBitmapSrcRect);
			rect = mBitmapSrcRect;
		} else {
			rect = null;
		}
		return rect;
	}
	
	public boolean done() {
		final boolean doneLoop = mInterpol.done();
		return doneLoop;
	}
	
	public void end() {
		if (mScreen == null) return;
		mScreen.setRenderMode(Screen.RenderMode.QUALITY);
		Log.d(TAG, "Frames = " + mCount);
	}

	public int getUserCode() {
		return mUserCode;
	}

	public float param() {
		return mInterpol.param();
	}
	
	/**
	 * Picks the size of ratio mAr closest in squared error to the rect's current size. With mAr 2
	 * and a 100x100 rect, h = 300/5 = 60 and w = 120.
	 */
	private void adjustAr(android.graphics.Rect r) {
		float h = (mAr * r.width() + r.height()) / (mAr * mAr + 1.0f);
		float w = mAr * h;
		Layout.resizeRect(r, Math.round(w), Math.round(h));
	}
	
	/**
	 * Once the iterator reports done it is no longer stepped; exceptions are logged and swallowed
	 * so rendering continues.
	 */
	private void iterate(int runtime) {
		try {
			if (!mIterator.done()) {
				mIterator.step(runtime);
			}
		} catch(Exception e) {
			Log.e(TAG, "Exception!", e);
		}
	}

	/**
	 * This also leaves dst set as the screen's zoom rect.
	 */
	private float calculateZoom(Rect dst) {
		float zoom;
		
		if (mScreen == null) {
			zoom = 1.f;
		} else {
			mScreen.setZoomRect(dst);
			zoom = mScreen.getZoom();
		}
		
		return zoom;
	}
	
	private Point midPoint(Rect dst) {
		Point mid = new Point();
		float x = dst.getX() + dst.getWidth() * 0.5f;
		float y = dst.getY() + dst.getHeight() * 0.5f;
		mid.setX(Math.round(x));
		mid.setY(Math.round(y));
		return mid;		
	}
	
	/**
	 * Stores a copy of the rect with its parameter and time delta; calls after the history is full
	 * are ignored.
	 */
	private void addRect(final Rect r, final float t, final long delta) {
		if (mPrevRects == null) return;
		
		if (mNumPrevs < PREV_MAX) {
			Geom.setRect(r, mPrevRects[mNumPrevs]);
			mPrevTs[mNumPrevs] = t;
			mPrevTs2[mNumPrevs] = delta;
			++mNumPrevs;
		}
	}
	
	private void start() {
		mNumPrevs = 0;
		mCount = 0;
		mFirstTimeDone = false;
	}
}
