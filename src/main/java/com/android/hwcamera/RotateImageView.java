/*
 * Draws its image rotated by an animated angle. setDegree sets a new target and onDraw moves
 * toward it frame by frame at a fixed speed, taking the shorter way round. setBitmap wraps a
 * bitmap in a drawable whose filtering follows the flag last set by enableFilter.
 */
package com.android.hwcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/** An icon that turns to the device's orientation, and shows the last picture's thumbnail. */
public class RotateImageView extends ImageView {
    private static final int ANIMATION_SPEED = 270; // degrees per second

    private int mCurrentDegree = 0;
    private int mStartDegree = 0;
    private int mTargetDegree = 0;
    private boolean mClockwise = false;
    private long mAnimationStartTime = 0;
    private long mAnimationEndTime = 0;
    private boolean mFilter = true;

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns the content to the given degree, animating from where it is. */
    public void setDegree(int degree) {
        // Brings the degree into 0..359 for ordinary inputs, e.g. -90 becomes 270 and 450 becomes
        // 90.
        degree = degree >= 0 ? degree % 360 : degree % 360 + 360;
        if (degree == mTargetDegree) return;
        mTargetDegree = degree;
        // The turn restarts from the angle currently shown, so a new target set mid-animation does
        // not jump.
        mStartDegree = mCurrentDegree;
        mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();
        int diff = mTargetDegree - mCurrentDegree;
        diff = diff >= 0 ? diff : 360 + diff; // make it in range [0, 359]
        // Example: from 90 to 10 the raw diff is -80, which becomes 280 and then -80 again. The
        // turn is counter-clockwise and lasts 80 * 1000 / 270 = 296 ms.
        diff = diff > 180 ? diff - 360 : diff; // the shorter way round
        mClockwise = diff >= 0;
        mAnimationEndTime = mAnimationStartTime + Math.abs(diff) * 1000 / ANIMATION_SPEED;
        invalidate();
    }

    /** Whether the thumbnail bitmap is drawn filtered. */
    public void enableFilter(boolean enabled) {
        mFilter = enabled;
    }

    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            setImageDrawable(null);
            return;
        }
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        // The filter flag is read only here, so enableFilter affects only bitmaps set after it.
        drawable.setFilterBitmap(mFilter);
        setImageDrawable(drawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCurrentDegree != mTargetDegree) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < mAnimationEndTime) {
                int deltaTime = (int) (time - mAnimationStartTime);
                // Interpolates linearly from the start angle by elapsed time and wraps the result
                // into 0..359. invalidate asks for another frame until the end time passes, and
                // then the angle snaps to the target.
                int degree = mStartDegree + ANIMATION_SPEED * (mClockwise ? deltaTime : -deltaTime) / 1000;
                mCurrentDegree = degree >= 0 ? degree % 360 : degree % 360 + 360;
                invalidate();
            } else {
                mCurrentDegree = mTargetDegree;
            }
        }
        int saveCount = canvas.save();
        // Rotating by the negative angle about the centre, then restoring the saved count, keeps
        // the turn to this view's own content.
        canvas.rotate(-mCurrentDegree, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
