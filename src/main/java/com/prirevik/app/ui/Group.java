/*
 * Groups child widgets and routes touches to them. A DOWN event is offered to the children in
 * order, and the first one that consumes it receives every later event until the next DOWN.
 * Drawing paints only an optional rounded background with a black outline, whose fill comes from
 * the paint config set by setBackgroundColor.
 */
package com.prirevik.app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * A specific grouping of related UI widgets.
 */
public class Group extends Widget {
    /**
     * Cleared on each DOWN and set to the child that consumed it.
     */
    private Widget mDownWidget = null;
    private boolean mDrawBg = false;
    private PaintConfig mBgPaintConfig = new PaintConfig();
    private Paint mBgOutlinePaint = new Paint();
    private Paint mPaint = new Paint();
    private Rect mRect = new Rect();
    private RectF mRectF = new RectF();

    public Group(UiManager uiMgr) {
        super(uiMgr);
        mBgOutlinePaint = new Paint();
        mBgOutlinePaint.setStyle(Paint.Style.STROKE);
        mBgOutlinePaint.setStrokeWidth(1f);
        mBgOutlinePaint.setAntiAlias(true);
        mBgOutlinePaint.setColor(Color.BLACK);
        mBgOutlinePaint.setAlpha(0xff);
    }

    public void setDrawBackground(boolean v) {
        mDrawBg = v;
    }

    public void setBackgroundColor(int alpha, int r, int g, int b) {
        mBgPaintConfig.mColor = Color.argb(alpha, r, g, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVisible) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mDownWidget = null;
                // List order sets priority; children after the first consumer never see the DOWN.
                for (Widget widget : mChildren) {
                    if (widget.onTouchEvent(event)) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mDownWidget = widget;
                        }
                        return true;
                    }
                }
            } else if (mDownWidget != null) {
                // Non-DOWN events go only to the captured child; with none captured, the group
                // returns false.
                return mDownWidget.onTouchEvent(event);
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mVisible) {
            if (mDrawBg) {
                // Applying the config to the reusable paint on each draw picks up any color set
                // since the last frame.
                mBgPaintConfig.apply(mPaint);
                canvas.drawRoundRect(mRectF, 10f, 10f, mPaint);
                canvas.drawRoundRect(mRectF, 10f, 10f, mBgOutlinePaint);
            }
        }
    }
}
