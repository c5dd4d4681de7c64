package com.prirevik.prototype.strobe.widgets;

/**
 * This class represents Scroll-Scroll with spring-back movements. Technically
 * speaking it is an impulse-friction-spring-tween animation.
 * 
 * The reasoning behind is as follows:
 * 
 * *** IMPULSE ***
 * 
 * We would like to start scrolling at the point when user lifts his finger. So
 * in move and up events we sample the finger velocity, calculate the average
 * and fire off scroll with that average velocity.
 * 
 * *** FRICTION ***
 * 
 * We should reach scroll end by slowly decreasing the scroll velocity. This is
 * much like throwing a ball in the distance. So we apply a deceleration to the
 * scroll velocity. The friction value changes whether we scroll inside the
 * boundaries, or if we scroll outside the boundaries.
 * 
 * Friction inside boundaries should be reasonable low. This will let scroll fly
 * within boundaries. By reasonable low, we mean that the scroll-value will
 * (normally) not be reached at the boundary, but it would extend beyond them.
 * 
 * When scrolling outside the boundaries instead, we would like the user to
 * "feel" the boundaries. And eventually stop there. So we use a much higher
 * friction value, as to make the scrolling stop as soon as possible.
 * 
 * *** SPRING ***
 * 
 * Now that we have friction dealt with, but we would like to continue the
 * scrolling when we leave the boundaries. Since impulse and friction might have
 * a quite complex interaction this is realised by using dedicated scroll
 * springs, which will act as a pulling force when returning the scroll value
 * within boundaries.
 */
public class Flinger {
	private float mStartValue;
	private float mStartVelocity;
	private float mCurrentValue;
	private float mCurrentVelocity;
	private float mMinValue; 
	private float mMaxValue;
	private long mStartTime;
	private boolean mRunning;
	private int mState;
	private float mConstant;
	private float mEpsilon = 4.0f;

	private static final int STATE_SCROLL = 0;
	private static final int STATE_DECCELERATE = 1;
	private static final int STATE_BOUNCE_BACK = 2;
	private static final int MIN_VELOCITY = 100;
	private static final float SCROLL_CONSTANT = 3.0f;
	private static final float SCROLL_BOUNCE = 6.0f;
	private static final float SCROLL_DECCELERATE = 70.0f;
	private static final float START_EPSILON = 0.03f;
	private static final float DECCELERATE_EPSILON = 0.3f;
	private static final float BOUNCE_EPSILON = 0.3f;
	private static final float MS_IN_A_SECOND = 1000.0f;
	private static final int SECONDS_IN_A_MINUTE = 60;
	private boolean mBounce = true;
	
	/**
	 * Constructor. Sets up the fling constants
	 * 
	 * @param bounce
	 *            True if you want the scroller to bounce back when it flings and
	 *            exceeds the specified min and max values.
	 */
	public Flinger(boolean bounce) {
		super();
		mBounce = bounce;
	}
	
	/**
	 * Starts the fling with an initial value and velocity. The fling is an
	 * initial impulse followed by an exponential deceleration which brings the
	 * scroller to rest (within a range of start and end values).
	 * 
	 * @param startValue
	 *            The initial value of the scroller.
	 * @param vel
	 *            The initial velocity of the scroller.
	 * @param min
	 *            The minimum allowed value.
	 * @param max
	 *            The maximum allowed value.
	 */
	public void startFling(float startValue, float vel, float min, float max) {

		mMaxValue = max;
		mMinValue = min;
		
		// A slow fling that starts inside [min, max] is ignored. The new bounds are still stored
		// and mRunning is left as it was, so a fling already under way carries on against these
		// bounds.
		if (Math.abs(vel) < MIN_VELOCITY && min <= startValue && max >= startValue) {
			return;
		}
			
		mStartVelocity = vel;
		mStartValue = startValue;
		mCurrentValue = mStartValue;
		// Time restarts at zero. The first computeScroll evaluates t = 0 and so reports startValue
		// unchanged.
		mStartTime = 0;
		mRunning = true;
		mConstant = SCROLL_CONSTANT;

		mState = STATE_SCROLL;
		mEpsilon = START_EPSILON;
	}

	/**
	 * Just like {@link #startFling(float,float,float,float)} with an additional
	 * 'mod' parameter; the max value used is the start value rounded up to a
	 * multiple of mod.
	 * 
	 * @param startValue
	 *            The initial value of the scroller.
	 * @param vel
	 *            The initial velocity of the scroller.
	 * @param min
	 *            The minimum allowed value.
	 * @param max
	 *            Ignored; replaced by the rounded-up start value.
	 * @param mod
	 *            The step size (the used max value will always be mod*y).
	 */
	public void startFling(float startValue, float vel, float min, float max, int mod) {
		// The passed max is discarded. For example, startValue 130 with mod 100 gives max 200, and
		// startValue 200 gives max 200 itself. A mod of zero makes the max NaN.
		startFling(startValue, vel, min, (float) (mod * Math.ceil(startValue / mod)));
	}

	/**
	 * Called every time the animation time-step updates. Call this method once
	 * per frame. Returns a boolean to indicate if the animation is running still.
	 * 
	 * @return <code>true</code> If the animation is still running, otherwise
	 *         <code>false</code>.
	 */
	public boolean computeScroll() {
		if (mRunning) {
			long time = mStartTime; // previous time
			// The compound assignment truncates to long, so each frame advances exactly 16 ms
			// rather than 1000/60 (16 + 16.67 = 32.67 is stored as 32).
			mStartTime += 1000.0f / 60.0f; // add time delta

			// This is the closed form of exponential decay with rate mConstant: the value
			// approaches startValue + startVelocity / mConstant. For example, velocity 900 with
			// constant 3 rests 300 units from the start.
			float posex = (float) Math.exp(-mConstant * time / 1000.0f);
			float endValue = mStartValue + mStartVelocity / mConstant;
			mCurrentValue = mStartValue + (mStartVelocity * (1.0f - posex)) / mConstant;
			mCurrentVelocity = mStartVelocity * posex;

			float dstTarget = Math.abs(endValue - mCurrentValue);
			
			// hopefully we are close enough so that we can stop
			if (dstTarget < mEpsilon) {
				if (STATE_BOUNCE_BACK == mState) {
					mCurrentValue = endValue; // adjust to endValue
					mRunning = false;
					// Returns true although stopped, so the caller applies the snapped end value
					// on this last frame. The next call returns false.
					return true;
				} else if (STATE_SCROLL == mState) {
					// we were going at a reasonable speed and we hopefully are
					// within bounds
					if ((mCurrentValue >= mMinValue) && (mCurrentValue < mMaxValue)) {
						mCurrentValue = endValue; // adjust to endValue
						mRunning = false;
						return true;
					}
				} else if (STATE_DECCELERATE == mState) {
					// if we get here we made it out of bounds, so lets reset
					// stuff
					mConstant = SCROLL_BOUNCE;
					// The start velocity is chosen so that the rest point, current + vel /
					// SCROLL_BOUNCE, is exactly the crossed bound, or the current value when it is
					// already within bounds. For example, current -30 with
					// min 0 gives vel 180 and rest 0.
					float vel = ((mCurrentValue < mMinValue) ? (mMinValue)
							: ((mCurrentValue > mMaxValue) ? (mMaxValue) : (mCurrentValue))) - mCurrentValue;
					vel *= mConstant;
					
					mStartTime = 0;
					mStartVelocity = vel;
					mStartValue = mCurrentValue;
					mState = STATE_BOUNCE_BACK;
					mEpsilon = BOUNCE_EPSILON;
					return true;
				}
				mRunning = true; // not settled yet, keep running
			}

			switch (mState) {
			case STATE_SCROLL:
				if ((mCurrentValue < mMinValue) || (mCurrentValue > mMaxValue)) {
					// we are out of valid scroll area
					//check if we let bounce or not
					if (mBounce == false) {
						// Without bounce the value is clamped to the crossed bound, and the fling
						// ends on the first out-of-bounds frame.
						if ((mCurrentValue < mMinValue)) {
							mCurrentValue = mMinValue;
						} else {
							mCurrentValue = mMaxValue;
						}
						mRunning = false;
						return true;
					}
					
					// The high rate cuts the overshoot short: the remaining travel is velocity /
					// 70, so -20000 goes about 286 units further.
					mConstant = SCROLL_DECCELERATE;
	
					mStartTime = 0;
					// Continues from the current position and velocity, so the change of phase has
					// no jump.
					mStartVelocity = getCurrentVelocity();
					mStartValue = mCurrentValue;
					mState = STATE_DECCELERATE;
					mEpsilon = DECCELERATE_EPSILON;
				}
				break;
			case STATE_BOUNCE_BACK:
			case STATE_DECCELERATE:
			default:
				// we do nothing here
			}
		}
		return mRunning;
	}

	/**
	 * Stops the scrolling.
	 */
	public void stopScroll() {
		mRunning = false;
	}
	
	/**
	 * Returns the current scroller value.
	 * 
	 * @return The current scroller value.
	 */
	public float getCurrentValue() {
		return mCurrentValue;
	}
	
	/**
	 * Returns the current scroller velocity.
	 * 
	 * @return The current scroller velocity.
	 */
	public float getCurrentVelocity() {
		return mCurrentVelocity;
	}

	/**
	 * Returns true if the scroller has finished scrolling.
	 * 
	 * @return <code>true</code> If the scroller is not running,
	 * otherwise <code>false</code>.
	 */
	public boolean isFinished() {
		return !mRunning;
	}
	
	public boolean isScrolling() {
		// mState is not reset by stopScroll or on finishing, and is 0 before any fling. This
		// reports the last phase entered, not whether anything is moving.
		return (mState == STATE_SCROLL);
	}
}
