/*
 * A horizontally scrolling FrameLayout that turns finger drags into a floating-point scroll
 * offset, damps the drag once the offset leaves the range from 0 to the last child's right edge
 * minus the view width, and on release hands the offset and velocity to a Flinger that
 * computeScroll then steps once per frame. A second, separate part keeps a fade state that a
 * Handler message moves on after a timeout, with animation listeners setting the settled states.
 */
package com.prirevik.prototype.strobe.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

public class HorizontalScrollView extends FrameLayout {
    private VelocityTracker mVelocityTracker;

    /**
     * Sub-pixel scroll offset, rounded only when applied through super.scrollTo; it may be
     * negative or past the maximum while the content is dragged or bouncing beyond an edge.
     */
    private float mScrolling = 0;
    private float mStartMotionX;
    private float mLastMotionX;
    private static final int MINIMUM_FLING_VELOCITY = 300;
    private static final int PIXELS_PER_SECOND = 1000;

    /**
     * Bouncing is enabled, so flings past an edge overshoot and spring back instead of clamping.
     */
    final private Flinger mFlinger = new Flinger(true);

    private MyHandler mHandler = new MyHandler();
    
    private static final String TAG = "BottomBar";
    
    private static final int FADING_IN = 1;
    private static final int FADING_OUT = 2;
    private static final int FADE_OUT = 3;
    private static final int FADE_IN = 4;

    private static final int MSG_FADE_OUT = 10;

    //当前状态
    private int mState = FADE_IN;
    //进入FADING_IN 的情况下，再FADE_OUT，则需要重新处理
    private boolean mFadeOutRequest = false;
    
    /**
     * Delay in milliseconds before the queued fade-out message is delivered.
     */
    private long mTimeout = 10000;
    
    public HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {

        // The parent measure must run first so getMeasuredHeight below holds this view's own
        // height.
        super.onMeasure(wMeasureSpec, hMeasureSpec);
        // The children are given as much width as they want and the same
        // height as the layout, since this is a horizontal scroll view.
        int wMeasureSpecUnspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int hMeasureSpecUnspecified = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int j = 0; j < getChildCount(); j++) {
            View child = this.getChildAt(j);
            this.measureChild(child, wMeasureSpecUnspecified, hMeasureSpecUnspecified);
        }
    }
    
    @Override
    public void scrollTo(int x, int y) {
        // A programmatic scroll cancels any running fling so the next computeScroll frame does not
        // overwrite this position.
        mFlinger.stopScroll();
        mScrolling = x;
        super.scrollTo(x, y);
        // A negative target goes to the flinger with min and max both 0, so its decelerate and
        // bounce-back stages return the view to 0.
        if (mScrolling < 0) {
            mFlinger.startFling(mScrolling, -20000, 0, 0);
        }
    }
    
    @Override
    public void setEnabled(boolean enabled) {
    	super.setEnabled(enabled);
	    setChildrenEnabled(this, enabled);
    }
    /**
     * Recurses into nested groups, so descendants at every depth get the same enabled state.
     */
    private void setChildrenEnabled(ViewGroup vg, boolean enabled) {
	    for (int i = 0, count = vg.getChildCount(); i < count; i++) {
	        View v = vg.getChildAt(i);
	        v.setEnabled(enabled);
	        if (v instanceof ViewGroup) {
	        	setChildrenEnabled((ViewGroup) v, enabled);
	        }
	    }
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float x = event.getX();
        boolean isIntercept = false;
        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            // A press during a running fling stops it and takes the gesture, so the tap that halts
            // the content is not passed to a child.
            if (!mFlinger.isFinished()) {
                mFlinger.stopScroll();
                mStartMotionX = x;
                isIntercept = true;
                return isIntercept;
            }
            mFlinger.stopScroll();
            mStartMotionX = x;
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            // Movement within the touch slop is left to the children; only a larger horizontal
            // move makes this view intercept.
            if (Math.abs(x - mStartMotionX) < ViewConfiguration.getTouchSlop()) {
                break;
            }
            mLastMotionX = x;
            isIntercept = true;
            break;
        }
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
        default:
            break;
        }
        return isIntercept;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker is obtained lazily per gesture and released on ACTION_UP or ACTION_CANCEL.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        final int action = event.getAction();
        final float x = event.getX();
        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            mFlinger.stopScroll();
            mLastMotionX = x;
            mStartMotionX = x;
            break;
        }
        case MotionEvent.ACTION_UP:
            // Adds the finger travel since the last MOVE, which the MOVE branch has not yet
            // applied.
            mScrolling += (mLastMotionX - x);
            mVelocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND);
            // A fling starts when the release is fast or the offset is out of range;
            // Flinger.startFling ignores only slow releases within bounds, so an out-of-range
            // offset bounces back even at zero speed.
            if (Math.abs(mVelocityTracker.getXVelocity()) > MINIMUM_FLING_VELOCITY
                    || mScrolling < 0
                    || mScrolling > (getChildAt(getChildCount() - 1).getRight() - getMeasuredWidth())) {
                // Velocity is negated because a finger moving right (positive X velocity) lowers
                // the scroll offset; Math.max keeps the maximum at 0 when the content is narrower
                // than the view.
                mFlinger.startFling(mScrolling, -mVelocityTracker.getXVelocity(), 0,
                        Math.max(0,
                                getChildAt(getChildCount() - 1).getRight()
                                        - getMeasuredWidth()));
            }
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            super.scrollTo(Math.round(mScrolling), 0);
            postInvalidate();
            break;
        case MotionEvent.ACTION_MOVE:
        	float scrolled = (x - mLastMotionX);
        	// Past either edge the drag is halved to give resistance; for example a 20 pixel
        	// finger move with mScrolling at -10 changes the offset by only 10.
        	if (mScrolling < 0 || mScrolling > (getChildAt(getChildCount() - 1).getRight() - getMeasuredWidth())) {
        	    scrolled = scrolled / 2;
        	}
        	mScrolling -= scrolled;
            super.scrollTo(Math.round(mScrolling), 0);
            mLastMotionX = x;
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture only needs a spring back: with zero velocity, startFling returns
            // early when the offset is already in range.
            if (mScrolling < 0
                    || mScrolling > (getChildAt(getChildCount() - 1).getRight() - getMeasuredWidth())) {
                mFlinger.startFling(mScrolling, 0, 0,
                        Math.max(0,
                                getChildAt(getChildCount() - 1).getRight()
                                        - getMeasuredWidth()));
            }
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            postInvalidate();
            break;
        default:
            break;
        }
        return true;
    }
    
    @Override
    public void computeScroll() {
        // Flinger also returns true on the frame it settles, so the final snapped value is
        // applied; postInvalidate asks for the next frame, which calls this method again until the
        // fling ends.
        if (mFlinger.computeScroll()) {
            mScrolling = mFlinger.getCurrentValue();
            super.scrollTo(Math.round(mScrolling), 0);
            postInvalidate();
        }
    }
    
    public void setTimeout(long t) {
    	mTimeout = t;
    }
    
    /**
     * Busy means visible and in a settled state, not partway through a fade.
     */
    public boolean isBusy() {
        return (getVisibility() == View.VISIBLE) && 
                ((mState == FADE_IN) || (mState == FADE_OUT));
    }

    public void scheduleTimeout() {
    	delayedFadeOut(mTimeout);
    }
    
    public void cancelPendingTimeout() {
    	mHandler.removeMessages(MSG_FADE_OUT);
    }

    /**
     * Only a visible view fades out; if a fade-in is still running the request is recorded instead
     * of acting at once.
     */
    private void fadeOut() {
        if (getVisibility() == View.VISIBLE) {
            if (mState == FADE_IN) {
                doFadeOut();
            } else if (mState == FADING_IN) {
                mFadeOutRequest = true;
            }
        }
    }

    private void fadeIn() {
        mState = FADING_IN;
        delayedFadeOut(mTimeout);
    }

    private void doFadeOut() {
        mState = FADING_OUT;
    }
    
    /**
     * Removing the pending message first keeps at most one fade-out queued, so each call restarts
     * the full delay.
     */
    private void delayedFadeOut(long t) {
    	mHandler.removeMessages(MSG_FADE_OUT);
        Message msg = mHandler.obtainMessage(MSG_FADE_OUT);
        mHandler.sendMessageDelayed(msg, t);
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FADE_OUT:
                    fadeOut();
                    break;
                default:
                    break;
            }
        }
    }

    private class MyFadeOutListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE frees the view's space, so the parent is asked to lay out again.
            setVisibility(View.GONE);
            mState = FADE_OUT;
            getParent().requestLayout();
            Log.d(TAG, "onAnimationEnd FadeOut mState = " + mState);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            Log.d(TAG, "onAnimationStart");
        }
    }

    private class MyFadeInListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            mState = FADE_IN;
            Log.d(TAG, "onAnimationEnd FadeIn mFadeOutRequest = " + mFadeOutRequest);
            setVisibility(View.VISIBLE);
            getParent().requestLayout();
            Log.d(TAG, "onAnimationEnd FadeIn mState = " + mState);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            Log.d(TAG, "onAnimationStart");
        }
    }

    /**
     * Toggles between the settled states; while a fade is in progress the call does nothing.
     */
    public void fade() {
    	Log.e(TAG, "mState = " + mState);
        if (mState == FADE_IN) {
            fadeOut();
        } else if (mState == FADE_OUT) {
            fadeIn();
        }
    }
}
