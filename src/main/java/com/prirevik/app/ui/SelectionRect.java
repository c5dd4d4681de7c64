/*
 * Draws and drives a touch-controlled selection rectangle widget. In the normal mode a touch drags
 * out a new rectangle, moves the current one, or grabs the band around its edge; on release the
 * listener validates the rectangle before it becomes visible and any elliptic strip children are
 * laid out around it. In static mode the widget only reports taps inside its rectangle through
 * onSelected. flash() and zoomIn() start timed animations whose start time is taken on the next
 * update(t) call. update advances the alpha or the zoom rectangle, draw and boundingBox read
 * whichever mode is active, and a finished zoom starts a shorter flash.
 */
package com.prirevik.app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.prirevik.base.Point;
import com.prirevik.base.Size;

/** SelectionRect manages the effect rectangle's movement and interaction with 
 *  the rotation strip. 
 */
public class SelectionRect extends com.prirevik.app.ui.Widget {

  /**
   * onUp calls validateRect with the released rectangle and then onRectChanged with that rectangle
   * or with null; in static mode a release inside a claimed touch calls onSelected.
   */
  public interface RectListener {
    public void onSelected(SelectionRect rect);
    /** Returns true if the rectangle is valid, else false if not. If the rect
     *  is not valid the caller is supposed to ignore the rectangle. */
    public boolean validateRect(Rect rect);
    public void onRectChanged(Rect rect);
  }
  
  /**
   * When true and no animation runs, draw paints mRect with the flash paint at full alpha whatever
   * mState is; flash() and setRectVisibility set it, and a static selection clears it.
   */
  private boolean mIsShow;

  private static final String TAG = "SelectionRect";
  
  /**
   * These state values index mStateStrings in the same order.
   */
  private static final int INVISIBLE = 0;
  private static final int VISIBLE   = 1;
  private static final int SIZE      = 2;
  private static final int MOVE      = 3;
  private static final int CORRIDOR  = 4;
  
  private static final int NO_TRANSIENT = 0;
  private static final int TRANSIENT_FLASHING = 1;
  private static final int TRANSIENT_ZOOM = 2;
  
  private static final String[] mStateStrings = {
    "INVISIBLE", "VISIBLE", "SIZE", "MOVE", "CORRIDOR"};

  /**
   * Times use the units of the t passed to update: each fade lasts 300, so the 3300 solo flash is
   * 11 fades.
   */
  private static final long DEFAULT_FLASH_PERIOD = 3*100;
  private static final long DEFAULT_FLASH_SOLO_TIME = 11*300;
  private static final long DEFAULT_ZOOM_IN_TIME = 7*100;

  private RectListener mRectListener;

  /**
   * mP0 is the touch-down point and mP1 the latest touch point, both rounded to ints by setPoint.
   */
  private Point mP0 = new Point();
  private Point mP1 = new Point();
  private Rect mRect = new Rect();
  /**
   * Hit area for distance() in static mode: mRect grown to the display-scaled minimum size in
   * setRect.
   */
  private Rect mEnlargedArea = new Rect();
  /**
   * Drag-and-drop hit area: mRect inset by a quarter of its size on each side, rebuilt by
   * updateRect.
   */
  private Rect mMinRect = new Rect();
  /**
   * Copy of mRect taken when a move starts; each move offsets from this copy, so offsets never
   * pile up.
   */
  private Rect mDownRect = new Rect();
  /**
   * mInnerRect and mOuterRect are mRect inset by plus and minus mRectWidth; the band between them
   * is the corridor.
   */
  private Rect mInnerRect = new Rect();
  private Rect mOuterRect = new Rect();
  private Rect mPrevRect = new Rect();
  private Rect mBBox = new Rect();
  private boolean mHasPrevRect = false;
  
  private int [][] mVertexes = new int[2][4];
  
  /**
   * Half-width of the corridor band in pixels, used for both insets.
   */
  private int mRectWidth = 20;

  private Paint mPaint;
  private PaintConfig mRectPaintCfg = new PaintConfig();
  private boolean mTouchDown;
  private boolean mLongPressed = false;
  private boolean mStatic = false;
  private boolean mDraw = true;
  private int mState = INVISIBLE;
  /**
   * State saved at ACTION_DOWN before the down event changes mState.
   */
  private int mDownState = INVISIBLE;

  private Paint mPaint2;
  private com.prirevik.base.Rect mSrcRect = new com.prirevik.base.Rect();
  private Point mSrcP0 = new Point();
  private Point mSrcP1 = new Point();
  private com.prirevik.base.Rect mTmpRect = new com.prirevik.base.Rect();
  private int [][] mCorners = new int[4][2]; // clock-wise from top-left: 0-3

  /**
   * mT0 of -1 means the animation start has not been stamped by update yet.
   */
  private long mT0, mTTotal;
  private int mTransientMode = NO_TRANSIENT;
  private long mTEnd;
  private long mTPrev;

  private int mFlashAlpha;
  /**
   * +1 while alpha rises, -1 while it falls; update reverses it after each full period.
   */
  private int mFlashDir;
  private long mFlashPeriod;
  private int mPeriodCount;
  
  private PaintConfig mFlashPaintCfg = new PaintConfig();

  /**
   * mSrcZoomRect is where the zoom starts and mZoomRect the current frame, moved toward mRect by
   * update.
   */
  private Rect mSrcZoomRect = new Rect();
  private Rect mZoomRect = new Rect();
  
  public SelectionRect(UiManager uiMgr) {
    super(uiMgr);

    this.mCfg.mHideOnOut = true;

    mPaint = new Paint();
    mRectPaintCfg.mStyle = Paint.Style.STROKE;
    mRectPaintCfg.mStrokeWidth = 1;
    mRectPaintCfg.mAntiAlias = true;
    mRectPaintCfg.mColor = Color.WHITE;
    mRectPaintCfg.mAlpha = 255;
    
    mFlashPaintCfg.mStyle = Paint.Style.STROKE;
    mFlashPaintCfg.mStrokeWidth = 1;
    mFlashPaintCfg.mAntiAlias = true;
    mFlashPaintCfg.mColor = Color.WHITE;
    mFlashPaintCfg.mAlpha = 255;

    mPaint2 = new Paint();
    mPaint2.setStrokeWidth(1f);
    mPaint2.setStyle(Paint.Style.STROKE);
    mPaint2.setAntiAlias(true);
    mPaint2.setColor(Color.BLUE);
    mPaint2.setAlpha(255);
  }
  
  public void setListener(RectListener rectListener) {
    this.mRectListener = rectListener;
  }

  
  /**
   * The argument only sets mStatic; hide-on-out is always turned off and the state always becomes
   * VISIBLE.
   */
  public void setStatic(boolean b) {
    this.mStatic = b;
    this.mCfg.mHideOnOut = false;
    changeState(VISIBLE);
  }

  public void setDraw(boolean draw) {
    this.mDraw = draw;
  }

  public void flash() {
    flash(255, DEFAULT_FLASH_SOLO_TIME, DEFAULT_FLASH_PERIOD); 
  }

  /**
   * Times stay provisional here: mT0 = -1 makes the next update stamp the real start and recompute
   * mTEnd from mTTotal.
   */
  private void flash(int alpha, long totalTime, long period) {
    mT0 = -1;
    mTEnd = mT0 + totalTime;
    mTPrev = mT0;
    mTTotal = totalTime;
    mFlashPeriod = period;
    mTransientMode = TRANSIENT_FLASHING;
    mFlashAlpha = alpha;
    
    // Starting alpha picks the first direction: 255 fades out first, 0 fades in first.
    if (alpha < 128) {
      mFlashDir = 1;
    } else {
      mFlashDir = -1;  
    }
    
    // Keeps the rectangle drawn through the NO_TRANSIENT branch of draw after the flash ends.
    mIsShow = true;
  }

  /**
   * The start rectangle is 70% of the display, centred on the rect centre pulled 25% toward the
   * display centre: on an 800-wide display with cx = 100, ox = 100 and the target x = 100 + 75 =
   * 175.
   */
  public void zoomIn() {
    mT0 = -1;
    mTEnd = mT0 + DEFAULT_ZOOM_IN_TIME;
    mTPrev = mT0;
    mTTotal = DEFAULT_ZOOM_IN_TIME;
    mTransientMode = TRANSIENT_ZOOM;
    
    int w = mUiMgr.dims().getWidth();
    int h = mUiMgr.dims().getHeight();
    float cx = mRect.exactCenterX();
    float cy = mRect.exactCenterY();

    final float a = 0.75f;
    float f = 0.5f;
    
    float ox = w * f * (1 - a);
    float oy = h * f * (1 - a);
    
    float targetCenterX = ox + a * cx;
    float targetCenterY = oy + a * cy;
    
    int wZoom = Math.round(w * 0.7f);
    int hZoom = Math.round(h * 0.7f);

    mSrcZoomRect.set(0, 0, wZoom, hZoom);
    Layout.centerRectOn(mSrcZoomRect, targetCenterX, targetCenterY);
    mZoomRect.set(mSrcZoomRect);

  }  
  
  /**
   * Whatever the display size, only the rectangle stroke width changes, and it is set to 1.
   */
  public void updateLayout(int displayWidth, int displayHeight) {
    float d = Math.min(displayWidth, displayHeight);
    float r = Math.min(2, (2 * d) / 455);
    float dxy = Math.min(1, d / 455);
    float f = -dxy;
    float strokeWidth = Math.min(1, (float)d / 455);
    float r2 = Math.max(1, r);
    float dxy2 = Math.max(strokeWidth, 1);

    mRectPaintCfg.mStrokeWidth = 1;
  }

  
  /**
   * Also cancels any animation, so update returns at once and isMoving reports false.
   */
  @Override
  public void hide() {
    super.hide();
    mTransientMode = NO_TRANSIENT;
  }
  
  public Rect getRect() {
    return mRect;
  }

  /**
   * Branch order matters: an empty rect draws nothing, and mIsShow or an animation take priority
   * over mState and mDraw, which are only checked in the final branch.
   */
  @Override
  public void draw(Canvas canvas) {
    if (mRect.isEmpty()) {
      return;
    }
    if (mTransientMode == NO_TRANSIENT && mIsShow) {
    	// Flashing leaves its last alpha in mFlashPaintCfg, so full alpha is restored before the
    	// steady drawing.
    	mFlashPaintCfg.mAlpha = 255;
    	mFlashPaintCfg.apply(mPaint);
    	canvas.drawRect(mRect, mPaint);
    } else if (mTransientMode == TRANSIENT_FLASHING) {
      mFlashPaintCfg.mAlpha = mFlashAlpha;
      mFlashPaintCfg.apply(mPaint);
      canvas.drawRect(mRect, mPaint);
    } else if (mTransientMode == TRANSIENT_ZOOM) {
      mRectPaintCfg.apply(mPaint);
      canvas.drawRect(mZoomRect, mPaint);      
    } else {
      if (mState == INVISIBLE || !mDraw) {
        return;
      }
    
      if (mState == VISIBLE) {
      }

      mRectPaintCfg.apply(mPaint);
      canvas.drawRect(mRect, mPaint);
    }
  }

  /**
   * Besides hiding the rectangle, forgets the previously accepted rectangle.
   */
  public void reset() {
    changeState(INVISIBLE);
    mHasPrevRect = false;
  }

  /* (non-Javadoc)
   * @see com.prirevik.app.ui.Widget#setRect(android.graphics.Rect)
   */
  @Override
  public void setRect(Rect src) {
    mRect.set(src);
    mEnlargedArea.set(mRect);
    // The minimum grows with the display at 100 px per 854 px of width and per 480 px of height:
    // 1280x720 gives round(149.88) = 150 and 150.
    Size dispSize = mUiMgr.dims();
    // min width is calculated as follows:
    int minWidth = Math.round(
        (float)(dispSize.getWidth()) / 854f * 100f);
    // and the same when it comes to minimum height:
    int minHeight = Math.round(
        (float)(dispSize.getHeight()) / 480f * 100f);
    // finally, we make sure the rectangle isn't smaller than the minimum
    // sizes computed above
    Layout.ensureRectMinSize(mEnlargedArea, mUiMgr.dims(), minWidth, 
        minHeight);
  }

  public void getRect(Rect rect) {
    rect.set(mRect);
  }

  @Override
  public void minimize() {
    makeInvisible();
  }

  /**
   * True for the whole flash or zoom, including the time before update stamps the start.
   */
  @Override
  public boolean isMoving() {
    return mTransientMode != NO_TRANSIENT;
  }

  @Override
  public void update(long t) {
    if (mTransientMode == NO_TRANSIENT) {
      return;
    }

    // The first update after flash() or zoomIn() stamps the real start and resets the period
    // count.
    if (mT0 < 0) {
      mT0 = t;
      mTEnd = mT0 + mTTotal;
      mTPrev = mT0;
      mPeriodCount = 0;
    }
    long t1 = t;
    long dt = t1 - mTPrev;
    
    // dt counts from the last reversal and is capped at one period, so alpha moves in a line:
    // period 300, dt 150, falling gives 255 * 150 / 300 = 127.
    if (mTransientMode == TRANSIENT_FLASHING) {
      dt = Math.min(mFlashPeriod, dt);
      if (mFlashDir > 0) {
        mFlashAlpha = (int)(255 * dt / mFlashPeriod);
      } else if (mFlashDir < 0){
        mFlashAlpha = (int)(255 * (mFlashPeriod - dt) / mFlashPeriod);
      }
      mFlashAlpha = Math.max(Math.min(mFlashAlpha, 255), 0);
      
      // Reversing resets mTPrev, so the next fade measures from this moment.
      if (dt >= mFlashPeriod) {
        mTPrev = t;
        mFlashDir = -mFlashDir;
        ++mPeriodCount;
      }

      // Flashing stops once t passes mTEnd, whatever alpha it has reached.
      if (t1 > mTEnd) {
        // End of flashing - return to static mode.
        mTransientMode = NO_TRANSIENT;
        mT0 = -1;
      }
    } else if (mTransientMode == TRANSIENT_ZOOM) {
      // mTPrev stays at mT0 during a zoom, so s is the elapsed fraction; (s² + s) / 2 maps 0.5 to
      // 0.375 and 1 to 1.
      float s = Math.min((float)dt / mTTotal, 1.0f);
      s = Math.max(s, 0.0f);
      s = 0.5f * (s * s + s); // Ease in
      AnimUtils.interpolateRects(mSrcZoomRect, mRect, s, mZoomRect);

      if (t1 > mTEnd) {
        // 3300 / 33 = 100 in integer arithmetic, so the follow-up flash lasts 2100, or 7 fades of
        // 300.
        flash(255, 21 * (DEFAULT_FLASH_SOLO_TIME / 33), DEFAULT_FLASH_PERIOD);
      }
    }
  }

  /* (non-Javadoc)
   * @see com.prirevik.app.ui.Widget#boundingBox(android.graphics.Rect)
   */
  @Override
  void boundingBox(Rect bbox) {
    // Uses the rectangle currently drawn, grown by the paint's stroke, and merges it into the
    // caller's box.
    if (mTransientMode == TRANSIENT_ZOOM) {
      mBBox.set(mZoomRect);  
    } else {
      mBBox.set(mRect);
    }
    mRectPaintCfg.increaseRect(mBBox);
    bbox.union(mBBox);
  }

  @Override
  boolean dndContains(android.graphics.Point pointer) {
    // mMinRect is only rebuilt after an accepted release, so it follows the last accepted
    // rectangle.
    return mMinRect.contains(pointer.x, pointer.y);
  }
  
  @Override
  boolean onOut() {
    // Only a visible, non-static widget that hides on out reacts; returning true reports that it
    // hid itself.
    if (mVisible && mCfg.mHideOnOut && !mStatic &&
        mState != INVISIBLE) {
      makeInvisible();
      return true;
    } else {
      return false;
    }
  }
  
  @Override
  float distance(int x, int y) {
    // Non-static rectangles never match by distance; static ones return the squared distance to
    // the centre, but only inside mEnlargedArea.
    if (!mStatic) {
      return Float.MAX_VALUE;
    }
    float d = Float.MAX_VALUE;
    if (mEnlargedArea.contains(x, y)) {
      float dx = x - mRect.centerX(); 
      float dy = y - mRect.centerY();
      d = (dx * dx) + (dy * dy);
    }
    return d;
  }

  
  public void setRectVisibility(boolean isVisible) {
    this.mIsShow = isVisible;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A down inside the rect, or a forced down, claims the gesture; later events are consumed only
    // if claimed, and a release reports the selection and stops drawing the rect.
    if (mStatic) {
      setPoint(event.getX(), event.getY(), mP0);
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        boolean contains = mRect.contains(
            mP0.getX(), mP0.getY());
        if (contains || mUiMgr.isForcedDown()) {
          mTouchDown = true;
          return true; 
        }
      } else {
        if (!mTouchDown) {
          return false;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
          mTouchDown = false;
          if (mRectListener != null) {
            mIsShow = false;
            mRectListener.onSelected(this);
          }
        }
        return true;
      }
      return false;
    }

    boolean res = false;
    
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      res = true;
      mLongPressed = false;

      mDownState = mState;
      setPoint(event.getX(), event.getY(), mP0);
      setPoint(event.getX(), event.getY(), mP1);

      switch (mState) {
      // With nothing shown, a new rectangle is dragged out from the down point.
      case INVISIBLE:
        changeState(SIZE);
        mTouchDown = true;
        break;

      case VISIBLE:

        // The corridor is tested first, so a touch within mRectWidth of the edge grabs the band
        // rather than moving the rectangle.
        if (corridorContains(mP0.getX(), mP0.getY())) {

          // Set corners
          mCorners[0][0] = mRect.left;
          mCorners[0][1] = mRect.top;
          mCorners[1][0] = mRect.right;
          mCorners[1][1] = mRect.top;
          mCorners[2][0] = mRect.right;
          mCorners[2][1] = mRect.bottom;
          mCorners[3][0] = mRect.left;
          mCorners[3][1] = mRect.bottom;
          float dMin =
            ((mCorners[0][0] - event.getX()) * (mCorners[0][0] - event.getX())) 
          + ((mCorners[0][1] - event.getY()) * (mCorners[0][1] - event.getY()));
          for (int j = 0; j < mCorners.length; j++) {
            float d = 
              ((mCorners[j][0] - event.getX()) * (mCorners[j][0] - event.getX())) 
              + ((mCorners[j][1] - event.getY()) * (mCorners[j][1] - event.getY()));
            if (d < dMin) {
              dMin = d;
            }
          }

          // In CORRIDOR, moves leave mRect as it is, but the release still goes through onUp's
          // validation.
          changeState(CORRIDOR);
          mTouchDown = true;
          
        } else if (mRect.contains(mP0.getX(), mP0.getY())) {
          // We move the rect
          changeState(MOVE);
          // Children such as the strip are hidden while moving; activateStrip shows them again
          // after an accepted release.
          for (Widget w : mChildren) {
            w.hide();
          }
          mDownRect.set(mRect);
          mTouchDown = true;
        } else {
          // A touch outside both rectangle and band clears the selection and reports null at once.
          makeInvisible();
          if (mRectListener != null) {
            mRectListener.onRectChanged(null);
          }
        }

        break;

      case SIZE:
      case MOVE:
      case CORRIDOR:
        // Do nothing
        break;
      }
      break;
    case MotionEvent.ACTION_MOVE:

      // Moves without a claimed down are swallowed without any change.
      if (!mTouchDown) {
        return true;
      }
      
      res = true;
      switch(mState) {
      case INVISIBLE:
      case VISIBLE:
        break;
      case SIZE:
        // The live drag rectangle is even-aligned: p0 (3,5) and p1 (10,12) give left 4, top 6,
        // width and height 6, so (4,6,10,12).
        setPoint(event.getX(), event.getY(), mP1);
        pointsToRect(mP0, mP1, mTmpRect);
        rectToRect(mTmpRect, mRect);
        break;
      case MOVE:
        setPoint(event.getX(), event.getY(), mP1);
        int dx = mP1.getX() - mP0.getX();
        int dy = mP1.getY() - mP0.getY();
        // Each move restarts from mDownRect and applies the total offset since the down event.
        mRect.set(mDownRect);
        mRect.offset(dx, dy);
        break;
      case CORRIDOR:
        // Do nothing
        break;
      }
      break;
    case MotionEvent.ACTION_UP:
      if (!mTouchDown) {
        mTouchDown = false;
        return true; 
      }
      
      // Convert points to Rect
      setPoint(event.getX(), event.getY(), mP1);
      res = true;
      onUp();
      mTouchDown = false;
      break;
    }
    
    return res;
  }

  /**
   * For SIZE the final rectangle comes from the plain point conversion without even alignment, so
   * it can differ by a pixel from the one drawn during the drag.
   */
  private void onUp() {
    mTouchDown = false;
    boolean doUpdate = false;
    switch(mState) {
    case SIZE:
      pointsToRect(mP0, mP1, mRect);
      pointsToRect(mSrcP0, mSrcP1, mSrcRect);
      break;
    case MOVE:
      int dx = mP1.getX() - mP0.getX();
      int dy = mP1.getY() - mP0.getY();
      mRect.set(mDownRect);
      mRect.offset(dx, dy);
      break;
    case CORRIDOR:
      // nothing
      break;
    }
    
    

    // The listener must be set here; its verdict alone decides whether the rectangle is kept.
    if (mRectListener.validateRect(mRect)) {
      doUpdate = true;
    }

    if (doUpdate) {
      mRectListener.onRectChanged(mRect);
      updateRect();
      // The state must be VISIBLE before activateStrip, which hides every child in any other
      // state.
      changeState(VISIBLE);
      mPrevRect.set(mRect);
      mHasPrevRect = true;
      activateStrip();
    } else {
      mRectListener.onRectChanged(null);
      makeInvisible();
    }
  }

  /**
   * Long presses do nothing and double taps are not consumed.
   */
  private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    @Override
    public void onLongPress(MotionEvent e) {
    }
    
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      return false;
    }
   
  };

  /**
   * Hides every child along with the rectangle.
   */
  private void makeInvisible() {
    changeState(INVISIBLE);
    for (Widget w : mChildren) {
      w.hide();
    }
  }

  /**
   * Same derived rectangles as updateRect, but mRect is first rebuilt from the even-aligned drag
   * points.
   */
  private void setSrcRect() {
    pointsToRect(mP0, mP1, mTmpRect);
    rectToRect(mTmpRect, mRect);
    mMinRect.set(mRect);

    int dx = Math.round(mRect.width() * 0.25f);
    int dy = Math.round(mRect.height() * 0.25f);
    mMinRect.inset(dx, dy);

    if (mMinRect.width() < 20) {
      mMinRect.left = mRect.left; 
      mMinRect.right = mRect.right; 
    }
    if (mMinRect.height() < 20) {
      mMinRect.top = mRect.top; 
      mMinRect.bottom = mRect.bottom; 
    }

    mInnerRect.set(mRect);
    mInnerRect.inset(mRectWidth, mRectWidth);

    mOuterRect.set(mRect);
    mOuterRect.inset(-mRectWidth, -mRectWidth);
  }

  /**
   * A 100x60 rect is inset by 25 and 15 to 50x30; for 60x30 the insets 15 and 8 give a height of
   * 14, under 20, so the full height 30 is kept.
   */
  private void updateRect() {
    mMinRect.set(mRect);

    int dx = Math.round(mRect.width() * 0.25f);
    int dy = Math.round(mRect.height() * 0.25f);
    mMinRect.inset(dx, dy);

    if (mMinRect.width() < 20) {
      mMinRect.left = mRect.left; 
      mMinRect.right = mRect.right; 
    }
    if (mMinRect.height() < 20) {
      mMinRect.top = mRect.top; 
      mMinRect.bottom = mRect.bottom; 
    }

    mInnerRect.set(mRect);
    mInnerRect.inset(mRectWidth, mRectWidth);

    mOuterRect.set(mRect);
    mOuterRect.inset(-mRectWidth, -mRectWidth);  
  }

  private void changeState(int state) {
    mState = state;
  }
  
  private final boolean corridorContains(int x, int y) {
    // True only in the band within mRectWidth on either side of the edge.
    return (!mInnerRect.contains(x, y) && mOuterRect.contains(x, y));
  }

  /**
   * The ellipse is centred on the rect with semi-axes 80% of its width and height; only strips
   * with an elliptic layout are shown, and other children are left alone while VISIBLE.
   */
  private void activateStrip() {
    for (Widget w : mChildren) {
      if (mState == VISIBLE) {

        if (w instanceof Strip) {
          StripLayout lay = ((Strip)w).getLayout();
          if (lay instanceof EllipticStripLayout) {
            int cx = (mRect.left + mRect.right) / 2;
            
            int cy = (mRect.top + mRect.bottom) / 2; 
            int a = Math.round(mRect.width() * 0.8f);
            int b = Math.round(mRect.height() * 0.8f);
            int r = (int)Math.round(Math.sqrt((a*a) + (b*b)));
            
            ((EllipticStripLayout)lay).set(cx, cy, a, b);
            w.show();
          }
        }
      }
      else {
        w.hide();
      }
    }
  }

  // Lots of handy utility functions.

  private final void setPoint(float x, float y, Point point) {
    int i;
    int j;
    // Touch coordinates are rounded to the nearest pixel.
    i = Math.round(x);
    j = Math.round(y);
    point.setX(i);
    point.setY(j);
  }

  private final void rectToRect(
      com.prirevik.base.Rect src, Rect dst) {
    // Converts x, y, width, height into left, top, right, bottom.
    dst.set(src.getX(), src.getY(), 
        src.getX() + src.getWidth(), 
        src.getY() + src.getHeight());
  }
  
  private final void pointsToRect(Point p0, Point p1, 
      com.prirevik.base.Rect rect) {

    int minX = Math.min(p0.getX(), p1.getX());
    int minY = Math.min(p0.getY(), p1.getY());
    int maxX = Math.max(p0.getX(), p1.getX());
    int maxY = Math.max(p0.getY(), p1.getY());
    // Make sure x and y are at even values.
    if (minX % 2 != 0) {
      ++minX;
    }
    if (minY % 2 != 0) {
      ++minY;
    }
    rect.setX(minX);
    rect.setY(minY);

    int w = maxX - minX;
    int h = maxY - minY;

    // The right edge is minX + w, so bumping w after bumping minX can push it one pixel past maxX.
    if (w % 2 != 0) {
      ++w;
    }
    if (h % 2 != 0) {
      ++h;
    }
    rect.setWidth(w);
    rect.setHeight(h);
  }

  private final void pointsToRect(Point p0, Point p1, Rect dstRect) {
    // Gives the same rectangle whichever direction the drag went, without any alignment.
    int minX = Math.min(p0.getX(), p1.getX());
    int minY = Math.min(p0.getY(), p1.getY());
    int maxX = Math.max(p0.getX(), p1.getX());
    int maxY = Math.max(p0.getY(), p1.getY());
    dstRect.left = minX;
    dstRect.top = minY;
    dstRect.right = maxX;
    dstRect.bottom = maxY;
  }
}
