package com.prirevik.app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * A general interface for a functional button implementation.
 */
public class Button extends Widget {
    /**
     * DOWN is entered only by an ACTION_DOWN inside mRect and left on ACTION_UP or ACTION_CANCEL;
     * draw uses it to pick the pressed colour and bitmap.
     */
    private static final int IDLE = 0;
    private static final int DOWN = 1;

    private String mText;
    private Bitmap mBitmap;
    private Point mCenter = new Point();
    private Rect mRect = new Rect();
    private RectF mRectF = new RectF();
    private RectF mDrawRectF = new RectF();
    private Rect mTxtRect = new Rect();
    private Rect mSizeRect = new Rect();
    private Rect mBitmapRect = new Rect();
    private Rect mTmpRect = new Rect();
    private boolean mFitBitmap = true;

    private int mState = IDLE;
    private Bitmap mPressedBitmap;

    private Paint mTxtPaint = new Paint();
    private Paint mBgPaint;
    private int mBgCol;
    private int mPressedBgCol;
    private Paint mBgOutlinePaint;

    public Button(UiManager uiManager) {
        super(uiManager);
        mTxtPaint = new Paint();
        mTxtPaint.setStrokeWidth(1f);
        mTxtPaint.setStyle(Paint.Style.FILL);
        mTxtPaint.setShadowLayer(3f, -2f, -2f, 0xff000000);
        mTxtPaint.setAntiAlias(true);
        mTxtPaint.setColor(Color.WHITE);
        mTxtPaint.setAlpha(0xff);
        mTxtPaint.setTextSize(25);
        mTxtPaint.setTextAlign(Paint.Align.CENTER);

        mBgPaint = new Paint();
        mBgPaint.setStyle(Paint.Style.FILL);
        mBgPaint.setStrokeWidth(1f);
        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(Color.GRAY);
        mBgPaint.setAlpha(128);
        // Same gray at alpha 128 as the paint setup above; draw() resets the paint colour from
        // these two values on every frame, which overrides the alpha set there.
        mBgCol = Color.argb(128, Color.red(Color.GRAY), Color.green(Color.GRAY), Color.blue(Color.GRAY));
        mPressedBgCol = Color.argb(255, Color.red(Color.GRAY), Color.green(Color.GRAY), Color.blue(Color.GRAY));
        mBgOutlinePaint = new Paint();
        mBgOutlinePaint.setStyle(Paint.Style.STROKE);
        mBgOutlinePaint.setStrokeWidth(1f);
        mBgOutlinePaint.setAntiAlias(true);
        mBgOutlinePaint.setColor(Color.BLACK);
        mBgOutlinePaint.setAlpha(0xff);
    }

    public void setBackgroundColor(int alpha, int r, int g, int b) {
        mBgCol = Color.argb(alpha, r, g, b);
    }

    public void setPressedBackgroundColor(int alpha, int r, int g, int b) {
        mPressedBgCol = Color.argb(alpha, r, g, b);
    }

    /**
     * Sets the drawing tool(paint) used for the text for this button.
     *
     * @param paint the paint to use
     */
    public void setTextPaint(Paint paint) {
        // Bounds are remeasured with the new paint, so a different text size changes the touch
        // area.
        mTxtPaint = paint;
        updateRect();
    }

    /**
     * Retrieves the drawing tool(paint) used for the text for this button.
     *
     * @return the current paint
     */
    public Paint getTextPaint() {
        return mTxtPaint;
    }

    /**
     * Sets the text for this button.
     *
     * @param text a sequence of characters
     */
    public void setText(String text) {
        mText = text;
        updateRect();
    }

    /**
     * Sets the bitmap for this button.
     *
     * @param bitmap a reference to a bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setPressedBitmap(Bitmap bitmap) {
        mPressedBitmap = bitmap;
    }

    /**
     * Retrieves the bitmap for this button.
     *
     * @return a reference to the currently set bitmap
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Sets the prefered size for this button.
     *
     * @param width
     *            the prefered width
     * @param height
     *            the prefered height
     */
    public void setSize(int width, int height) {
        // Only stored; updateRect overwrites mSizeRect whenever text or position changes, so call
        // this after setText.
        mSizeRect.set(0, 0, width, height);
    }

    /**
     * Retrieves the prefered size for this button.
     *
     * @param dst
     *            receives the prefered size
     */
    public void getSize(Rect dst) {
        dst.set(mSizeRect);
    }

    /**
     * Sets the position for this button.
     *
     * @param x
     *            a reference to the position on the x-axis
     * @param y
     *            a reference to the position on the y-axis
     */
    public void setPosition(int x, int y) {
        // The touch area follows only when text is set; without text mRect stays where setRect put
        // it.
        mCenter.set(x, y);
        updateRect();
    }

    /*
     * (non-Javadoc)
     * @see com.prirevik.app.ui.Widget#isMoving()
     */
    @Override
    public boolean isMoving() {
        // The button counts as moving only while its popup child is.
        return mPopupChild != null ? mPopupChild.isMoving() : false;
    }

    /**
     * Specifies an area occupied by this button. The event handling for this button will be limited
     * to the specified area.
     *
     * @param rect
     *            the area that this button occupies on the screen
     */
    @Override
    public void setRect(Rect rect) {
        mRect.set(rect);
        mRectF.set(mRect);
        // The point is used as the text baseline, three quarters down the rect: top 0, height 100
        // gives y 75.
        mCenter.set(mRect.centerX(), Math.round(mRect.top + 0.75f * mRect.height()));

        // When not fitted, the bitmap is inset 10% per side: a 200x100 rect becomes 160x80.
        mBitmapRect.set(mRect);
        // Inset the bitmap area unless the bitmap should fill the button
        if (!mFitBitmap) {
            int idx = Math.round(mRect.width() * 0.10f);
            int idy = Math.round(mRect.height() * 0.10f);
            mBitmapRect.inset(idx, idy);
        }
    }

    /**
     * This implements {@link Widget#onTouchEvent(MotionEvent)} interface and should not be called by the
     * app directly.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVisible) {
            // Only ACTION_DOWN is hit-tested; later events are consumed wherever they land,
            // relying on the parent routing them to the widget that took the DOWN, as Group does.
            int x = Math.round(event.getX());
            int y = Math.round(event.getY());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!contains(x, y)) {
                    return false;
                }
                mState = DOWN;
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Selection fires on release even if the finger has left mRect.
                mUiMgr.onSelected(this);
            }

            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                mState = IDLE;
            }
            // Redraw after every handled event so the pressed state shows at once.
            mUiMgr.requestDraw();
            return true;
        }
        return false;
    }

    /**
     * This implements {@link Widget#draw(Canvas)} interface and should not be called by the app
     * directly.
     */
    @Override
    public void draw(Canvas canvas) {
        if (mVisible) {

            if (mState == DOWN) {
                mBgPaint.setColor(mPressedBgCol);
            } else {
                mBgPaint.setColor(mBgCol);
            }

            // The background grows to cover the popup child's area as well.
            mDrawRectF.set(mRectF);
            if (mPopupChild != null) {
                mPopupChild.getArea(mTmpRect);
                mDrawRectF.union(mTmpRect.left, mTmpRect.top, mTmpRect.right, mTmpRect.bottom);
            }
            // The rounded background and outline appear only when the bitmap is not fitted, so a
            // fitted bitmap supplies the whole look.
            if (!mFitBitmap) {
                canvas.drawRoundRect(mDrawRectF, 10f, 10f, mBgPaint);
                canvas.drawRoundRect(mDrawRectF, 10f, 10f, mBgOutlinePaint);
            }

            // Without a pressed bitmap the normal bitmap is shown while pressed.
            if (mState == DOWN && mPressedBitmap != null) {
                if (mState == DOWN && mPressedBitmap != null) {
                    canvas.drawBitmap(mPressedBitmap, null, mBitmapRect, null);
                }
            } else if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, null, mBitmapRect, null);
            }
            if (mText != null) {
                canvas.drawText(mText, mCenter.x, mCenter.y, mTxtPaint);
            }
        }
    }

    /**
     * Does nothing without text. Otherwise centres the text bounds on mCenter and grows them 10%
     * per side (negative inset): 100x20 bounds become 120x24. Overwrites mRect and mSizeRect but
     * not mBitmapRect.
     */
    private void updateRect() {
        if (mText != null) {
            mTxtPaint.getTextBounds(mText, 0, mText.length(), mTxtRect);
            mRect.set(mTxtRect);
            mRect.offset(mCenter.x - mTxtRect.width() / 2, mCenter.y - mTxtRect.height() / 2);
            int dx = -Math.round(mRect.width() * 0.10f);
            int dy = -Math.round(mRect.height() * 0.10f);
            mRect.inset(dx, dy);
            mRectF.set(mRect);
            mSizeRect.set(mRect);
        }
    }

    private boolean contains(int x, int y) {
        return mRect.contains(x, y);
    }
}
