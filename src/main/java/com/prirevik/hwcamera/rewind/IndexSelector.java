/*
 * Draws a horizontal row of equal bitmaps, one per item, with the checked item in its own bitmap,
 * and turns touches into item indices. onLayout reads the view size and, from the checked bitmap's
 * width, lays the row out centered horizontally and vertically. Touches are handled only with no
 * topbar or with the topbar fully shown. They pick the hit or nearest item, report it as focused
 * while the finger is down or moving and as selected on release, and hold off the topbar's timeout
 * until release.
 */
package com.prirevik.hwcamera.rewind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.prirevik.app.rewind.ExtIndexSelector;

public class IndexSelector extends RelativeLayout implements ExtIndexSelector {
	
	private static final String TAG = "IndexSelector";
	
	private static final float GOLDEN_B = 0.38196602f;
	private int mNumButtons;
	/**
	 * -1 means no item is checked, so onDraw draws every item unchecked.
	 */
	private int mChecked = -1;
	
	private Bitmap mCheckedBmp;
	private Bitmap mUncheckedBmp;
	
	private Rect mBtnRect = new Rect();
	private Timeoutable mTopbar;
	private RectF mRect = new RectF();
	private float mWidth, mHeigth;
	private float mCheckBaseW = 30f;
	private float mCheckH = 30f;
	private float mCheckPadFactorX = 1.1f;
	private float mCheckSpcX = mCheckBaseW*mCheckPadFactorX;
	/**
	 * Set by setupLayout: item width, left padding of the row and top padding that centers it
	 * vertically; item height is made equal to the width.
	 */
	private float mCheckW, mPadX, mPadY;
	private PointF mPos = new PointF();
	private IndexListener mListener;
	private int mLayoutMode = 1;
	private static final int ABSOLUTE_SIZE = 1;
	private int mDownIndex;

	public IndexSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setNumberOfItems(int numItems) {
		this.mNumButtons = numItems;
	}
	
	public void setCheckBitmaps(Bitmap unchecked, Bitmap checked) {
		this.mUncheckedBmp = unchecked;
		this.mCheckedBmp = checked;
	}
	
	public void setIndexListener(IndexListener listener) {
		this.mListener = listener;
	}
	
	public void setTopbar(Timeoutable topbar) {
		this.mTopbar = topbar;
	}
	
	public void check(int index) {
		Log.d("alexm", "check index : " + index);
		mChecked = index;
		invalidate();
	}
	
	@Override
	public void selectIndex(int index) {
		check(index);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean hit = false;
		// A cancelled gesture clears the pressed item and is not consumed.
		if(event.getAction() == MotionEvent.ACTION_CANCEL) {
			mDownIndex = -1;
			hit = false;
		} else if(mTopbar == null || mTopbar.isBusy()) {
			int x = Math.round(event.getX());
			int y = Math.round(event.getY());
			int index = closestIndex(x, y);
			// invalidate only queues a redraw, so assigning mChecked right after still draws the
			// new item.
			if(index != mChecked) {
				invalidate();
				mChecked = index;
			}
			
			// Stops the topbar hiding while the finger is down; ACTION_UP schedules the timeout
			// again.
			if(mTopbar != null) mTopbar.cancelPendingTimeout();
			
			switch(event.getAction()) {
			
				case MotionEvent.ACTION_DOWN:
					mDownIndex = index;
					this.indexFocused(index);
					break;
				case MotionEvent.ACTION_MOVE:
					this.indexFocused(index);
					break;
				
				case MotionEvent.ACTION_UP:
					if(mTopbar != null) mTopbar.scheduleTimeout();
					mDownIndex = -1;
					if(mListener != null) {
						// The reported index is -1 only when there are no items.
						mListener.onIndexSelected(index);
					}
				break;
			}
			hit = true;
		}
		return hit;
	}
		
	
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	// Each item's rectangle is recomputed from the layout fields, so both bitmaps and a
    	// completed layout are needed before drawing.
    	for(int i = 0; i < mNumButtons; i++) {
    		getRect(mBtnRect, i);
    		
    		if(i == mChecked) {
    			canvas.drawBitmap(mCheckedBmp, null, mBtnRect, null);
    		} else {
    			canvas.drawBitmap(mUncheckedBmp, null, mBtnRect, null);
    		}
    	}
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    	
    	// Size must be read first, because setupLayout works from mWidth and mHeigth.
    	this.getPosition();
    	this.setupLayout();
    }
    
    
    private void indexFocused(int index) {
    	if(mListener != null) {
    		mListener.onIndexFocused(index);
    	}
    }
  
    private void getPosition() {
    	  mRect.left = this.getLeft();
          mRect.top = this.getTop();
          mRect.right = this.getRight();
          mRect.bottom = this.getBottom();
          mWidth = mRect.right - mRect.left;
          mHeigth = mRect.bottom - mRect.top;
    }
    
    private void setupLayout() {
    	boolean ok;
    	switch(mLayoutMode) {
    		case ABSOLUTE_SIZE:
    			// Gives the row 1 - 0.382 of the width; if items would sit closer than 1.5 item
    			// widths, retries with 1 - 0.191 of the width and keeps that result whatever its
    			// spacing.
    			ok = setupLayout(GOLDEN_B);
    			if(!ok) setupLayout(GOLDEN_B/2f);
    		break;
    	}
    }
    
   private boolean setupLayout(float bulletsWidthFactor) {
	   boolean success = false;
	   
	   mCheckW = mCheckedBmp.getWidth();
	   mCheckH = mCheckW;
	   float wBullets = (1f - bulletsWidthFactor)*mWidth;
	   // Spreads the width left after the items over the n - 1 gaps; e.g. width 600, factor 0.382,
	   // item 30 px, 5 items: row 370.8, spacing (370.8 - 150) / 4 = 55.2, which passes the 1.5 ×
	   // 30 = 45 check.
	   float checkSpcX = (wBullets - mCheckedBmp.getWidth()*mNumButtons)/(mNumButtons - 1);
	   float h = mHeigth*0.5f - mCheckH*0.5f;
	  
	   mPadY = h;
	   mPos.x = mPadX;
	   mPos.y = mPadY;
	   // Both branches store the same layout; the result only tells the caller whether to try a
	   // wider row.
	   if(checkSpcX >= 1.5f*mCheckW) {
		   mCheckSpcX = checkSpcX;
		   // Centers the row horizontally: (600 - 370.8) / 2 = 114.6 in the example above.
		   mPadX = (mWidth - wBullets)*0.5f;
		   mPos.x = mPadX;
		   success = true;
	   } else {
		   mCheckSpcX = checkSpcX;
		   mPadX = (mWidth - wBullets)*0.5f;
		   mPos.x = mPadX;
	   }
	   
	   return success;
   }
    
    
    private void getRect(Rect r, int i) {

    	float left, top;
    	
    	float padX = (float)i;
    	
    	// Item i starts after i items and i gaps; in the example item 2 starts at 114.6 + 60 +
    	// 110.4 = 285.
    	left = mPos.x + i*mCheckW + mCheckSpcX*padX;
    	top  = mPos.y;  
    	r.set(0, 0, Math.round(mCheckW), Math.round(mCheckH));
    	
    	r.offsetTo(Math.round(left), Math.round(top));
    }
    
    /**
     * Returns the first item whose rectangle contains the point, otherwise the one whose center is
     * nearest by squared distance, so any touch maps to an item; -1 only when there are no items.
     */
    private int closestIndex(int x, int y) {
    	int closest = -1;
    	
    	for(int i = 0; i < mNumButtons; i++) {
    		getRect(mBtnRect, i);
    		if(mBtnRect.contains(x, y)) {
    			closest = i;
    			break;
    		}
    	}
    	
    	if(closest < 0) {
	    	float dx;
	    	float dy;
	    	float dMin = Float.MAX_VALUE, d;
	    	
	    	
	    	for(int i = 0; i < mNumButtons; i++) {
	    		getRect(mBtnRect, i);
	    		
	    		
	    		dx = x - mBtnRect.exactCenterX();
	    		dy = y - mBtnRect.exactCenterY();
	    		
	    		d = dx*dx + dy*dy;
	    		
	    		if(d < dMin) {
	    			dMin = d;
	    			closest = i;
	    		}
	    	}
    	}
    	
    	return closest;
    }
    
    
    public interface IndexListener {
    	
    	public void onIndexSelected(int which);
    	
    	public void onIndexFocused(int which);
    }
}
