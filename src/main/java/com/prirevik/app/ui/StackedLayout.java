package com.prirevik.app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * A layout similiar to strip layout but depicts items in a stacked manner similar to a pile of paper sheets.
 *
 */
public class StackedLayout extends StripLayout {
	public static final int STACK = 1;
	public static final int TRANSIENT_PILE = 2;

	private static final int NORMAL_STACK = 0;

	// predef
	private Point mP0 = new Point(); 						// pivot point
	private Rect mBBox = new Rect();						// temp.
	private Paint mBgPaint;									// background paint
	private PaintConfig mStackLayerCfg = new PaintConfig();	// rendering config for each sheet
	private int mNumStackLayers = 2;						// number of extra sheets to draw underneath topmost sheet
	private int mDx = 5;									// sheet spread, horizontal
	private int mDy = 5;									// sheet spread, vertical

	// state
	protected Bitmap mOverlay = null;						// optional overlay
	protected float mOverlayRelW, mOverlayRelH;				// relative overlay size
	protected PointF mOverlayPos = new PointF();			// relative overlay position
	protected Rect mOverlayRect = new Rect();				// actual overlay rect
	private int mMode = NORMAL_STACK;						// operative mode
	private Interpolation mInterpol;						// interpolator for dynamic mode 


	public StackedLayout() {
		// set defaults
		mCyclic = false;
		mIndicateSelected = false;
		mSlidable = false;
		mSelectable = false;
		mScaleFromPivot = false;
		
		// create background paint
		mBgPaint = new Paint();
		mBgPaint.setStyle(Paint.Style.FILL);
		mBgPaint.setShadowLayer(5, -2, 2, Color.BLACK);
	    mBgPaint.setAntiAlias(true);
	    mBgPaint.setColor(Color.argb(255, 200, 200, 200));
	    mBgPaint.setAlpha(255);
	    
	    // set default sheet config
	    mStackLayerCfg.mStyle = Paint.Style.FILL;
	    mStackLayerCfg.setColor(255, 200, 200, 200);
	    mStackLayerCfg.setShadowLayer(5, -2, 2, Color.BLACK);
	    mStackLayerCfg.mAntiAlias = true;
	    mStackLayerCfg.mInsetDx = -5;
	    mStackLayerCfg.mInsetDy = -5;
	}

	/**
	 * Sets the pivot point
	 * @param x X position
	 * @param y Y position
	 */
	public void set(int x, int y) {
		mP0.x = x;
		mP0.y = y;
	}
	
	/**
	 * Sets the operative mode
	 * @param mode Operative mode
	 */
	public void setMode(int mode) {
		mMode = mode;
	}
	
	@Override
	protected void getPosition(Item item, float relPos, Point pos) {
		// get the absolute bounding box coords
		switch(mMode) {
		case TRANSIENT_PILE:
			// Moves each item from its own start position toward the pivot as the interpolator
			// advances, rounded to whole pixels.
			float x = mInterpol.getValue(item.mStartPos.x, mP0.x);
			float y = mInterpol.getValue(item.mStartPos.y, mP0.y);
			pos.x = Math.round(x);
			pos.y = Math.round(y);
			break;
		default:
			pos.x = mP0.x;
			pos.y = mP0.y;
			break;
		}
	}

	@Override
	protected double getDelta(Point p0, Point p1) {
		return 0;
	}

	/**
	 * Sets a locked overlay, i.e. an overlay which remains stationary on the top widget.
	 * @param overlay Overlay to use or null to remove
	 * @param relX Relative x position
	 * @param relY Relative y position
	 * @param relW Relative width
	 * @param relH Relative height
	 */
	public void setLockedOverlay(Bitmap overlay, float relX, float relY, float relW, float relH) {
		mOverlay = overlay;
		mOverlayPos.x = relX;
		mOverlayPos.y = relY;
		mOverlayRelW = relW;
		mOverlayRelH = relH;
	}
	
	@Override 
	protected float getOffset(int index) { 
		return 0.0f; 
	}
	
	/**
	 * Only the selected item and items that are currently moving are drawn, and only if the base
	 * visibility flag is still set.
	 */
	@Override
	protected boolean isVisible(int index) {
		final boolean ret;
		if(super.isVisible(index)) {
			StripLayout.LayoutItem item = mItems.get(index);
			final boolean selectedOrMoving = 
				((mStrip.mSelectedItem != null) && (item.mIndex == mStrip.mSelectedItem.mIndex)) || 
				(mStrip.mItems.get(item.mIndex).isMoving());
			ret = selectedOrMoving;
		} else {
			ret = false;
		}
		return ret;
	}
	
	@Override 
	protected void update(long t) {
		if(mInterpol != null)
			mInterpol.update(t);
	}

	@Override
	public boolean isMoving() {
		return mInterpol != null && !mInterpol.done();
	}

	@Override
	protected void onSelected() {
		// set the selected item as the only visible
		for(Item iterItem : mStrip.mItems) {
			// Hides every item but the selected one; with no selection every item ends up hidden.
			mItems.get(iterItem.mIndex).mVisible = (iterItem == mStrip.mSelectedItem);
		}
	}

	@Override
	protected boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		// Only DOWN and UP are consumed while an item is pressed or a press is forced; every other
		// action falls through unhandled.
		if(mStrip.mDownItem != null || mStrip.mUiMgr.isForcedDown()) {
			switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mStrip.mUiMgr.onSelected(mStrip);
				handled = true;
				break;
			case MotionEvent.ACTION_UP:
				handled = true;
				break;
			}
		}
		return handled;
	}

	@Override
	protected void drawBackground(Canvas canvas) {
		// draw stack layers (fake) 
		mBBox.setEmpty();
		getRect(mBBox);
		mStackLayerCfg.inset(mBBox);
		// Sheets start furthest down-left and step back toward the box. With 2 layers and spread 5
		// the sheets sit at offsets (-10,+10) and (-5,+5). After the loop the net offset is zero,
		// so mBBox ends at the unshifted box.
		final int x0 = -mNumStackLayers*mDx, y0 = mNumStackLayers*mDy;
		mStackLayerCfg.apply(mBgPaint);
		mBBox.offset(x0, y0);
		for(int i = 0; i < mNumStackLayers; i++) { // draw background rect
			canvas.drawRect(mBBox, mBgPaint);
			mBBox.offset(mDx, -mDy);
		}
	}
	
	@Override
	protected void drawForeground(Canvas canvas) {
		if(mStrip.mLocked && mOverlay != null) { // render overlay if locked
			// Relies on mBBox as left by drawBackground in the same frame. Example: a 200x100 box
			// at the origin, relative size 0.5x0.5 and position (0.75,0.5) give an overlay at
			// (100,25)-(200,75).
			mOverlayRect.set(mBBox);
			float dx = mBBox.width()*(1.0f-mOverlayRelW)*0.5f;
			float dy = mBBox.height()*(1.0f-mOverlayRelH)*0.5f;
			mOverlayRect.inset(Math.round(dx), Math.round(dy));
			dx = mBBox.left + mBBox.width()*mOverlayPos.x - mOverlayRect.exactCenterX();
			dy = mBBox.top + mBBox.height()*mOverlayPos.y - mOverlayRect.exactCenterY();
			mOverlayRect.offset(Math.round(dx), Math.round(dy));
			canvas.drawBitmap(mOverlay, null, mOverlayRect, null);
		}
	}
	
	@Override
	protected void drawItemFrame(Item item, Canvas canvas, Rect itemRect, boolean selected) {
		item.drawFrame(canvas, itemRect, selected);
	}
	
	@Override
	protected Point getCenter() {
		// Returns the pivot object itself, so a caller that changes it moves the pivot.
		return mP0;
	}

	/**
	 * Increase a specified rectangle with amount taking into account stack offset
	 * @param rect Rectangle to increase
	 */
	protected void increaseBoundingBox(Rect rect) {
		// One increase per sheet drawn under the top sheet, so the box covers the whole pile.
		for(int i = 0; i < mNumStackLayers; i++) {
			mStackLayerCfg.increaseRect(rect);
		}
	}
	
	private void getRect(Rect rect) {
		float scale = 1;
		// Box centered on the pivot. A 100x80 thumbnail at pivot (200,150) gives
		// (150,110)-(250,190).
		int w = Math.round(0.5f*mThumbDims.getWidth()*scale);
		int h = Math.round(0.5f*mThumbDims.getHeight()*scale);
		int x0 = mP0.x-w, y0 = mP0.y-h;
		int x1 = mP0.x + w, y1 = mP0.y + h;
		rect.set(x0, y0, x1, y1);
	}
}
