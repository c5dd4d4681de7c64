/*
 * Hosts one child and draws, lays out and routes touches to it as if turned by 0, 90, 180 or 270
 * degrees. onMeasure and onLayout swap width and height for the sideways orientations,
 * dispatchDraw rotates the canvas around a matching pivot, and dispatchTouchEvent maps each touch
 * into the child's unrotated coordinates before passing it on. The child comes from inflation or
 * from setContent, and measuring, layout and touch handling assume it is non-null. setOrientation
 * and setDegree change mOrientation and request a new layout and redraw.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ViewFlipper;

/**
 * A layout that rotates its single child by multiples of 90 degrees.
 */
public class RotateLinearLayout extends ViewGroup {

    private static final String TAG = "RotateLinearLayout";

    /**
     * Orientation codes; setDegree maps degrees to them by dividing by 90.
     */
    public static final int UP = 0;
    public static final int LEFT = 1;
    public static final int DOWN = 2;
    public static final int RIGHT = 3;

    private int mOrientation = UP;
    /**
     * The only child handled; drawing, measuring, layout and touch all use it alone.
     */
    private View mChild;
    
    public RotateLinearLayout(Context context) {
        super(context);
    }

    public RotateLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Keeps a child already set through setContent; otherwise takes the first inflated child.
        if(mChild == null){
            mChild = getChildAt(0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mOrientation == UP) {
            super.dispatchDraw(canvas);
            return;
        }
        int count = canvas.save();
        float w = getWidth(), h = getHeight();
        switch (mOrientation) {
            case RIGHT:
                // Pivoting at (w/2, w/2) maps the child's box, laid out h wide and w tall, exactly
                // onto this view's w-by-h bounds; the pivot at (h/2, h/2) does the same for the
                // 270 degree turn.
                canvas.rotate(90, w / 2f, w / 2f);
                break;
            case DOWN:
                canvas.rotate(180, w / 2f, h / 2f);
                break;
            case LEFT:
                canvas.rotate(270, h / 2f, h / 2f);
                break;
        }
        super.dispatchDraw(canvas);
        // Restores the canvas so drawing after this view is not rotated.
        canvas.restoreToCount(count);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        float old_x = event.getX(), old_y = event.getY();
        float w = getWidth(), h = getHeight();
        switch (mOrientation) {
            case UP:
                break;
            case LEFT:
                // Each case inverts the drawing rotation; e.g. DOWN in a 100 by 50 view maps a
                // touch at (10, 5) to (90, 45).
                event.setLocation(h - old_y, old_x);
                break;
            case DOWN:
                event.setLocation(w - old_x, h - old_y);
                break;
            case RIGHT:
                event.setLocation(old_y, w - old_x);
                break;
        }
        // Every touch goes to mChild alone; this view handles none itself.
        boolean result = mChild.dispatchTouchEvent(event);
        // Puts back the original coordinates so the caller sees the event unchanged.
        event.setLocation(old_x, old_y);
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        int width = right - left, height = bottom - top;
        switch (mOrientation) {
            case UP:
            case DOWN:
                mChild.layout(0, 0, width, height);
                break;
            case LEFT:
            case RIGHT:
                // Sideways, the child gets the swapped size, e.g. a 300-wide, 500-tall slot lays
                // the child out 500 wide and 300 tall.
                mChild.layout(0, 0, height, width);
                break;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0, height = 0;
        switch (mOrientation) {
            case UP:
            case DOWN:
                measureChild(mChild, widthMeasureSpec, heightMeasureSpec);
                width = mChild.getMeasuredWidth();
                height = mChild.getMeasuredHeight();
                break;
            case LEFT:
            case RIGHT:
                // The child is measured with the specs swapped, and its measured size is swapped
                // back for this view.
                measureChild(mChild, heightMeasureSpec, widthMeasureSpec);
                width = mChild.getMeasuredHeight();
                height = mChild.getMeasuredWidth();
                break;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public ViewParent invalidateChildInParent(final int[] location,
            final Rect dirty) {
        if (mOrientation != UP) {
            final int w = getWidth(), h = getHeight();
            final int size = Math.max(w, h);
            // The child's dirty rect is in unrotated coordinates, so the whole square of side
            // max(w, h) is invalidated instead.
            dirty.set(0, 0, size, size);
            invalidate(dirty);
        }
        return super.invalidateChildInParent(location, dirty);
    }
    
    public void setNewWithHeight(int newWidth,int newHeight){
        if(mChild!=null){
            // mChild must be a ViewGroup that already has layout params; the new size takes effect
            // at its next layout.
            ViewGroup viewGroup = (ViewGroup)mChild;
            LayoutParams layoutParams = viewGroup.getLayoutParams();
            layoutParams.height = newHeight;
            layoutParams.width = newWidth;
            viewGroup.setLayoutParams(layoutParams);
        }
    }

    public void setContent(View view) {
        // Passing the current child does nothing; passing null removes the child and leaves none.
        if (mChild == view)
            return;
        if (mChild != null) {
            super.removeView(mChild);
        }

        mChild = view;
        if (view != null) {
            super.addView(view);
        }
        requestLayout();
    }

    public void setOrientation(int orientation) {
        if (mOrientation != orientation) {
            mOrientation = orientation;
            requestLayout();
            invalidate();
        }
    }

    public void setDegree(int degree) {
        // E.g. 90 becomes LEFT (1) and 270 becomes RIGHT (3); any other value, including 360 or
        // -90, resets to UP.
        if ((degree == 270 || degree == 90 || degree == 180 || degree == 0)) {
            setOrientation(degree / 90);
        } else {
            setOrientation(0);
        }
    }

    public void setInOutAnimation(int in, int out) {
        // Only a ViewFlipper child gets the animations; other children are left alone.
        if (mChild instanceof ViewFlipper) {
            ((ViewFlipper) mChild).setInAnimation(getContext(), in);
            ((ViewFlipper) mChild).setOutAnimation(getContext(), out);
        }
    }
}
