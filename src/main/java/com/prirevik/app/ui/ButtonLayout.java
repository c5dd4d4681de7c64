/*
 * Lays out a strip's items as a non-cyclic, non-sliding stack anchored at point mP0. Each item
 * sits on the anchor, or is interpolated from its start position toward it in transient-pile mode.
 * Only the selected item or a moving item is shown, and touches select the whole strip through the
 * UI manager. drawBackground computes the bounding box mBBox around the anchor, and drawForeground
 * reuses that box to place the locked overlay. Call set before setButtonSize, because the button
 * rectangle is centered on the anchor.
 */
package com.prirevik.app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

public class ButtonLayout extends StripLayout{
    /**
     * STACK has no case of its own in getPosition, so it falls to the default and places items on
     * the anchor exactly like the private NORMAL_STACK mode.
     */
    public static final int STACK = 1;
    public static final int TRANSIENT_PILE = 2;

    private static final int NORMAL_STACK = 0;

    /**
     * These are fractions of the bounding box size. A relW of 0.5 on a 200-pixel-wide box insets
     * 50 pixels per side, leaving an overlay 100 pixels wide.
     */
    protected float mOverlayRelW;
    protected float mOverlayRelH;

    /**
     * Anchor point read by getPosition, getCenter, getRect and setButtonSize; set only through
     * set.
     */
    private Point mP0 = new Point();
    /**
     * Refilled on every drawBackground call and read afterwards by drawForeground.
     */
    private Rect mBBox = new Rect();
    private String mText;
    private Bitmap mBitmap;
    private PaintConfig mStackLayerCfg = new PaintConfig();

    /**
     * Number of times increaseBoundingBox enlarges a rectangle with the stack layer config.
     */
    private int mNumStackLayers = 2;
    private int mDx = 5;
    private int mDy = 5;
    private Paint mTxtPaint;
    private Interpolation mInterpol;

    protected Bitmap mOverlay = null;
    protected PointF mOverlayPos = new PointF();
    protected Rect mOverlayRect = new Rect();

    private int mMode = NORMAL_STACK;

    // Widget
    private Rect mBtnRect = new Rect();
    private RectF mBtnRectF = new RectF();
    private Rect mBtnTmpRect = new Rect();
    private Bitmap mBtnBitmap;
    private Paint mBtnOutlinePaint;
    private Paint mBgPaint;
    private Rect mBtnBitmapRect = new Rect();

    /**
     * Switches off cycling, selection indication, sliding, selection and pivot scaling inherited
     * from StripLayout, and starts with mAlpha at 0.
     */
    public ButtonLayout() {
        mCyclic = false;
        mIndicateSelected = false;
        mSlidable = false;
        mSelectable = false;
        mScaleFromPivot = false;

        mBgPaint = new Paint();
        mBgPaint.setStyle(Paint.Style.FILL);
        mBgPaint.setShadowLayer(5f, -2f, 2f, 0xff000000);
        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(Color.argb(255, 200, 200, 200));
        mBgPaint.setAlpha(255);

        mStackLayerCfg.mStyle = Paint.Style.FILL;
        mStackLayerCfg.setColor(0xff, 200, 200, 200);
        mStackLayerCfg.setShadowLayer(5f, -2f, 2f, 0xff000000);
        mStackLayerCfg.mAntiAlias = true;
        mStackLayerCfg.mInsetDx = -5;
        mStackLayerCfg.mInsetDy = -5;

        buttonInits();

        mAlpha = 0;
    }

    private void buttonInits() {
        mBtnOutlinePaint = new Paint();
        mBtnOutlinePaint.setStyle(Paint.Style.STROKE);
        mBtnOutlinePaint.setStrokeWidth(1f);
        mBtnOutlinePaint.setAntiAlias(true);
        mBtnOutlinePaint.setColor(Color.BLACK);
        mBtnOutlinePaint.setAlpha(0xff);

        mTxtPaint = new Paint();
        mTxtPaint.setStrokeWidth(1f);
        mTxtPaint.setStyle(Paint.Style.FILL);
        mTxtPaint.setShadowLayer(3f, -2f, -2f, 0xff000000);
        mTxtPaint.setAntiAlias(true);
        mTxtPaint.setColor(Color.WHITE);
        mTxtPaint.setAlpha(0xff);
        mTxtPaint.setTextSize(25);
        mTxtPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void set(int x, int y) {
        mP0.x = x;
        mP0.y = y;
    }

    /**
     * Centers on the current anchor, so a later set call does not move this rectangle. With a
     * 100x60 button, the bitmap area is inset by 10 and 6 pixels, leaving 80x48.
     */
    public void setButtonSize(int w, int h) {
        Layout.centerRectOn(mBtnRect, mP0.x, mP0.y, w, h);

        mBtnBitmapRect.set(mBtnRect);
        // Inset the bitmap area by 10% on each side
        int idx = Math.round(mBtnRect.width() * 0.10f);
        int idy = Math.round(mBtnRect.height() * 0.10f);
        mBtnBitmapRect.inset(idx, idy);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * In TRANSIENT_PILE mode each coordinate is blended by the interpolation parameter. For
     * example, a start of (0,0), an anchor of (100,50) and a parameter of 0.25 give 25 and 12.5,
     * which round to (25,13).
     */
    @Override
    protected void getPosition(Item item, float index, Point pos) {
        switch (mMode) {
        case TRANSIENT_PILE:
            float x = mInterpol.getValue(item.mStartPos.x, mP0.x);
            float y = mInterpol.getValue(item.mStartPos.y, mP0.y);
            pos.x = Math.round(x);
            pos.y = Math.round(y);
            break;
        case NORMAL_STACK:
        default:
            pos.x = mP0.x;
            pos.y = mP0.y;
        }
    }

    public void setLockedOverlay(Bitmap overlay, float relX, float relY, float relW, float relH) {
        mOverlay = overlay;
        mOverlayPos.x = relX;
        mOverlayPos.y = relY;
        mOverlayRelW = relW;
        mOverlayRelH = relH;
    }

    /**
     * Reports no movement for any drag, matching the non-slidable setup in the constructor.
     */
    @Override
    protected double getDelta(Point start, Point end) {
        return 0;
    }

    @Override
    protected float getOffset(int index) {
        return 0;
    }

    /**
     * Narrows the base visibility. An item shows only if its index matches the strip's selected
     * item or the strip item is moving, so with nothing selected only moving items appear.
     */
    @Override
    protected boolean isVisible(int index) {
        boolean visible = super.isVisible(index);
        if (visible) {
            LayoutItem layoutItem = mItems.get(index);
            visible = (mStrip.mSelectedItem != null && layoutItem.mIndex == mStrip.mSelectedItem.mIndex) ||
                    mStrip.mItems.get(layoutItem.mIndex).isMoving();
        }
        return visible;
    }

    @Override
    protected void update(long time) {
        // Advances the pile interpolation to the given time; nothing happens until an
        // interpolation has been assigned.
        if (mInterpol != null) {
            mInterpol.update(time);
        }
    }

    @Override
    protected void onSelected() {
        // Marks exactly the layout item that matches the selected strip item as visible; if
        // nothing is selected, every item is hidden.
        for (Item iterItem : mStrip.mItems) {
            LayoutItem layoutItem = mItems.get(iterItem.mIndex);
            layoutItem.mVisible = (iterItem == mStrip.mSelectedItem);
        }
    }

    @Override
    protected boolean onTouchEvent(MotionEvent event) {
        boolean eventHandled = false;
        // Acts only while the strip has a pressed item or the UI manager reports a forced down.
        // DOWN selects the strip as a whole, UP is consumed, and any other action returns false.
        if (mStrip.mDownItem != null || mStrip.mUiMgr.isForcedDown()) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStrip.mUiMgr.onSelected(mStrip);
                eventHandled = true;
                break;
            case MotionEvent.ACTION_UP:
                eventHandled = true;
                break;
            }
        }
        return eventHandled;
    }

    @Override
    protected void drawBackground(Canvas canvas) {
        // Recomputes the box on each draw, so changes to the anchor or thumbnail size show up on
        // the next frame.
        mBBox.setEmpty();
        getRect(mBBox);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, null, mBBox, null);
        }
    }

    private void drawBg(Canvas canvas) {
        mBtnRectF.set(mBtnRect);

        // Grows the button rectangle to also cover the strip's area, so the rounded background
        // spans both.
        mStrip.getArea(mBtnTmpRect);
        mBtnRectF.union(mBtnTmpRect.left, mBtnTmpRect.top, mBtnTmpRect.right, mBtnTmpRect.bottom);

        canvas.drawRoundRect(mBtnRectF, 10f, 10f, mBgPaint);
        canvas.drawRoundRect(mBtnRectF, 10f, 10f, mBtnOutlinePaint);

        if (mBtnBitmap != null) {
            canvas.drawBitmap(mBtnBitmap, null, mBtnBitmapRect, null);
        }

        if (mText != null) {
            canvas.drawText(mText, mP0.x, mP0.y, mTxtPaint);
        }
    }

    @Override
    protected void drawForeground(Canvas canvas) {
        // Shrinks the box to the overlay's relative size, then shifts it so its center lands at
        // the relative position. With a box from 0 to 200, relW 0.5 and x 0.25, the inset gives
        // 50..150 with center 100. The target is 50, so the offset is -50 and the result is
        // 0..100.
        if (mStrip.mLocked) {
            mOverlayRect.set(mBBox);
            float dx = mBBox.width() * (1f - mOverlayRelW) * 0.5f;
            float dy = mBBox.height() * (1f - mOverlayRelH) * 0.5f;
            mOverlayRect.inset(Math.round(dx), Math.round(dy));
            dx = mBBox.left + mBBox.width() * mOverlayPos.x - mOverlayRect.exactCenterX();
            dy = mBBox.top + mBBox.height() * mOverlayPos.y - mOverlayRect.exactCenterY();
            mOverlayRect.offset(Math.round(dx), Math.round(dy));
            canvas.drawBitmap(mOverlay, null, mOverlayRect, null);
        }
    }

    @Override
    protected void drawItemFrame(Item item, Canvas canvas, Rect rect, boolean item_selected) {
        item.drawFrame(canvas, rect, item_selected);
    }

    @Override
    protected Point getCenter() {
        return mP0;
    }

    @Override
    protected void increaseBoundingBox(Rect rect) {
        // Applied once per stack layer, twice by default.
        for (int i = 0; i < mNumStackLayers; i++) {
            mStackLayerCfg.increaseRect(rect);
        }
    }

    private void getRect(Rect rect) {
        float s = 1f;
        // Half sizes are rounded separately, so a 101-pixel-wide thumbnail gives w = 51 and a box
        // 102 wide; s = 1 leaves the size unscaled.
        int w = Math.round(0.5f * mThumbDims.getWidth() * s);
        int h = Math.round(0.5f * mThumbDims.getHeight() * s);
        int x0 = mP0.x - w;
        int y0 = mP0.y - h;
        int x1 = mP0.x + w;
        int y1 = mP0.y + h;
        rect.set(x0, y0, x1, y1);
    }
}
