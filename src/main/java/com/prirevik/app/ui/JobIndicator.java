/*
 * Spins a bitmap while jobs are running. The JobListener callbacks keep a count of started minus
 * ended jobs, and draw and isMoving act only while that count is above zero. update turns the
 * angle by the time elapsed since the previous call. setPos must run before draw, because it sets
 * the scale factors and the bounding box that draw and boundingBox use.
 */
package com.prirevik.app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import com.prirevik.app.rewind.JobListener;

public class JobIndicator extends Widget implements JobListener {

	private static final String TAG = "JobIndicator";

	private int mCurJobs;

	private Rect mRect = new Rect();
	private float mAngle = 0.0f;
	/**
	 * At 0.54 degrees per ms, one full turn takes about 667 ms.
	 */
	private float mAngleV = 0.54f; // deg / ms
	
	private int[] mJobbing;
	private int mCurJobbing; // number of running jobs
	private int[] mJobIds;
	
	private float mSX;
	private float mSY;
	
	long mT0 = -1;

	private Bitmap mBitmap;

	private Matrix mMatrix = new Matrix();

	private Rect mBBox = new Rect();
	public JobIndicator(UiManager uiMgr, Bitmap bitmap, int maxJobs) {
		super(uiMgr);
		mJobbing = new int[maxJobs];
		mJobIds = new int[maxJobs];
		for(int i = 0; i < mJobIds.length; ++i) {
			mJobIds[i] = -1;
		}

		mCurJobs = 0;
		mInteractible = false;
		mBitmap = bitmap;
	}

	/**
	 * The bounding box is doubled about its center so that the corners of the rotated bitmap stay
	 * inside it.
	 */
	public void setPos(Rect r) {
		mRect.set(r);
		mSX = mRect.width() / (float)mBitmap.getWidth();
		mSY = mRect.height() / (float)mBitmap.getHeight();
		mBBox.set(mRect);
		Layout.resizeRect(mBBox, 2.0f);
	}

	@Override
	public void onJobStarted(int jobId) {
		mCurJobbing++;
	}

	@Override
	public void onJobEnded(int jobid) {
		mCurJobbing--;
	}


	@Override
	public boolean isMoving() {
		// return true if is jobbing
		return mCurJobbing > 0;
	}

	@Override
	public void update(long time) {
		// On the first call mT0 is still -1, so dT is 0 and the angle stays the same; after that,
		// 100 ms moves it by -54 degrees.
		long dT = 0;
		if(mT0 >= 0) dT = time - mT0;

		mAngle = mAngle - dT*mAngleV;
		// The angle is wrapped back once it reaches -360, so that it stays bounded.
		if(mAngle <= -360.0f) {
			mAngle += 360.0f;
		}

		mT0 = time;
	}

	@Override
	public void draw(Canvas canvas) {
		if(mCurJobbing > 0) {
			try {
				// The steps run in this order: scale the bitmap to the rect's size at the origin,
				// move it to the rect's top-left, then rotate it about the rect's center so it
				// spins in place.
				mMatrix.setScale(mSX, mSY);
				mMatrix.postTranslate(mRect.left, mRect.top);
				mMatrix.postRotate(mAngle, mRect.exactCenterX(), mRect.exactCenterY());
				canvas.drawBitmap(mBitmap, mMatrix, null);
			} catch (Throwable t) {
				Log.d(TAG, "exception!", t);
			}
		}
	}

	@Override
	public void boundingBox(Rect bbox) {
		bbox.union(mBBox);
	}

}
