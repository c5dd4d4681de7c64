/*
 * A TextView that draws its text rotated about its content center and animates toward a new angle
 * at 180 degrees per second, taking the shorter way round. setDegree records the start angle,
 * target and end time; onDraw advances mCurrentDegree from elapsed animation time and keeps
 * invalidating until the end time passes.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * A view that displays text in rotation animation
 */
public class RotateTextView extends TextView {

    private static final String TAG = "RotateTextView";

    private static final int ANIMATION_SPEED = 180;

    private int mCurrentDegree = 0;
    private int mStartDegree = 0;
    private int mTargetDegree = 0;
    private boolean mClockwise = false;
    private long mAnimationStartTime = 0;
    private long mAnimationEndTime = 0;

    public RotateTextView(Context context) {
        super(context);
    }

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDegree(int degree) {
        // Normalizes into [0, 360), e.g. -90 gives 270.
        degree = degree >= 0 ? degree % 360 : degree % 360 + 360;
        if (degree != mTargetDegree) {
            mTargetDegree = degree;
            mStartDegree = mCurrentDegree;
            mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();

            int diff = mTargetDegree - mCurrentDegree;
            diff = diff >= 0 ? diff : 360 + diff; // make it in range [0, 360)

            // Make it in range [-179, 180]. That way the text always rotates
            // in
            // the shortest path.
            diff = diff > 180 ? diff - 360 : diff;

            // E.g. from 0 to 270 the diff of 270 becomes -90, so the turn runs toward lower angles
            // and lasts 90 * 1000 / 180 = 500 ms.
            mClockwise = diff >= 0;
            mAnimationEndTime = mAnimationStartTime+ Math.abs(diff)
                    * 1000 / ANIMATION_SPEED;

            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCurrentDegree != mTargetDegree) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < mAnimationEndTime) {
                int deltaTime = (int) (time - mAnimationStartTime);
                // The angle moves 180 degrees per 1000 ms elapsed, e.g. 250 ms into a turn from 0
                // toward lower angles gives -45, normalized to 315.
                int degree = mStartDegree
                        + (mClockwise ? deltaTime : -deltaTime)
                        * ANIMATION_SPEED / 1000;
                degree = degree >= 0 ? degree % 360 : degree % 360 + 360;
                mCurrentDegree = degree;
                invalidate();
            } else {
                // At or after the end time the angle snaps to the target and invalidation stops.
                mCurrentDegree = mTargetDegree;
            }
        }

        int l = getPaddingLeft();
        int t = getPaddingTop();
        int r = getPaddingRight();
        int b = getPaddingBottom();
        int w = getWidth() - l - r;
        int h = getHeight() - t - b;

        canvas.translate(l + w / 2, t + h / 2);
        // Rotates by the negative angle about the padded content center, so a rising
        // mCurrentDegree turns the text counterclockwise on screen.
        canvas.rotate(-mCurrentDegree);
        canvas.translate(-w / 2, -h / 2);
        super.onDraw(canvas);
    }
}
