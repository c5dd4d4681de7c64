/*
 * Keeps one strip item's drawing state, its selection flag and a timed move/resize animation.
 * index() places the item by adding the strip's current position to the strip's offset for this
 * item's index. animateFrom records a start point (and optionally a start size) and starts an
 * Interpolation, which update(time) then advances each frame. While it runs, animationPos and
 * animationSize pull a caller's target values from the start toward the target. draw chooses a
 * bitmap by the selection flag and otherwise paints a plain oval.
 */
package com.prirevik.app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.prirevik.base.Size;

/* Base class for the items in a strip.
 */
public class Item {

	public static class ItemConfig {
		int mSelectedDx, mSelectedDy;
		int mFrameDx, mFrameDy;
		Paint mPaint, mSelectedPaint, mFramePaint;

	}

	boolean mInteractible = true; // true if the sprite reacts to input
	int mIndex;
	Strip mStrip;
	Point mOffsetPos;
	protected Rect mRect =  new Rect();
	/** The item's place along its strip, in items. */
	protected float mOffset;
	protected boolean mSelected = false;

	ItemConfig mConfig = null;
	/** Drawn with when the config gives no paint. */
	private static final Paint DEFAULT_PAINT = createDefaultConfig().mPaint;
	
	protected RectF mRectF = new RectF();

	Interpolation mAnim;

	void drawFrame(Canvas canvas, Rect rect, boolean selected) {
		// nothing to do
	}

	protected Bitmap mSelectedBitmap;

	private Interpolation mInterpol;

	protected Point mStartPos;

	protected Size mStartSize;

	/**
	 * The result depends on the strip's current scroll position, so it changes between frames even
	 * when this item is idle.
	 */
	float index() {
		return mStrip.wrapIndex(mStrip.curPos() + mStrip.getOffset(mIndex));
	}

	/**
	 * Overwrites pos in place with a value between the recorded start and the given target,
	 * rounded to whole pixels; pos is left as given when no animation is running.
	 */
	void animationPos(Point pos) {
		if(mInterpol != null && mStartPos != null) {
			float x = mInterpol.getValue(mStartPos.x, pos.x);
			float y = mInterpol.getValue(mStartPos.y, pos.y);
			pos.set(Math.round(x), Math.round(y));

		}
	}
	/**
	 * Only the five-argument animateFrom records a start size, so the two-argument form normally
	 * leaves size unchanged.
	 */
	void animationSize(Size size) {
		if(mInterpol != null && mStartSize != null) {
			float w = mInterpol.getValue(mStartSize.getWidth(), size.getWidth());
			float h = mInterpol.getValue(mStartSize.getHeight(), size.getHeight());
			size.setWidth(Math.round(w));
			size.setHeight(Math.round(h));
		}
	}

	/**
	 * Clearing all three fields once the interpolation is done makes isMoving() false and stops
	 * animationPos/animationSize from altering values.
	 */
	void update(long time) {
		if(mInterpol != null) {
			mInterpol.update(time);
			if(mInterpol.done()) {
				mInterpol = null;
				mStartPos = null;
				mStartSize = null;
			}
		}
	}

	protected Bitmap mBitmap;
	public int getWidth() {
		return 0;
	}

	public int getHeight() {
		return 0;
	}

	/**
	 * Replaces any running animation; mStartSize is not reset here, so a start size from an
	 * unfinished earlier call stays in effect.
	 */
	public void animateFrom(int x, int y, long time) {
		mStartPos = new Point(x, y);
		mInterpol = new Interpolation();
		mInterpol.startTimed(time);
	}

	public void animateFrom(int x, int y, int width, int height, long time) {
		mStartPos = new Point(x, y);
		mStartSize = new Size(width, height);
		mInterpol = new Interpolation();
		mInterpol.startTimed(time);
	}

	public void setInteractible(boolean interactible) {
		mInteractible = interactible;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public void setSelectedBitmap(Bitmap bitmap) {
		mSelectedBitmap = bitmap;
	}

	/**
	 * If the bitmap matching mSelected is null, this falls through to the oval even when the other
	 * bitmap is set.
	 */
	void draw(Canvas canvas, Rect rect, Paint paint) {

		if(mBitmap != null && ! mSelected) {
			canvas.drawBitmap(mBitmap, null, rect, paint);
		} else if(mSelectedBitmap != null && mSelected) {
			canvas.drawBitmap(mSelectedBitmap, null, rect, paint);
		} else {
			// Falls back to the default paint when the item was built without a config.
			Paint curPaint = null;

			if(mConfig != null) {
				curPaint = mConfig.mPaint;
			}
			// A config whose mPaint is null also ends up with the default paint.
			if(curPaint == null) {
				curPaint = DEFAULT_PAINT;
			}

			// drawArc needs a RectF, so the member is reused on each draw; a full 360° sweep
			// traces the oval inscribed in rect.
			mRectF.set(rect);
			canvas.drawArc(mRectF, 0, 360, false, curPaint);
		}
	}

	boolean isMoving() {
		// an item moves while an animation is running
		return mInterpol != null;
	}

	protected void setSelected(boolean selected) {
		mSelected = selected;
	}

	public Item(ItemConfig cfg) {
		mConfig = cfg;
	}

	public Item() {
		mConfig = null;
	}

	// default item appearance
	public static ItemConfig createDefaultConfig() {
		// Only mPaint is filled in; the offsets stay 0 and the selected and frame paints stay
		// null.
		ItemConfig itemCfg = new ItemConfig();
		itemCfg.mPaint = new Paint();
		itemCfg.mPaint.setStyle(Paint.Style.FILL);
		itemCfg.mPaint.setAntiAlias(true);
		itemCfg.mPaint.setColor(Color.WHITE);
		itemCfg.mPaint.setAlpha(255);

		return itemCfg;
	}
}
