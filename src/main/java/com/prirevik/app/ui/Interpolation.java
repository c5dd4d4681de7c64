package com.prirevik.app.ui;

import android.os.SystemClock;

/**
 * Interpolation class.
 */
public class Interpolation {
    private static final int TIMED = 0;
    private static final int CONSTANT = 1;

    private float mParam;
    private int mType = TIMED;
    private long mT0, mT1;
    private long mTCur;

    public Interpolation() {
        mParam = 0f;
        mType = CONSTANT;
    }

    public Interpolation(float val) {
        mParam = val;
        mType = CONSTANT;
    }

    /**
     * initVal brings the end time forward: maxTime 1000 with initVal 0.25 runs over 750 ms, still
     * starting from 0.
     */
    void startTimed(long maxTime, float initVal) {
        mType = TIMED;
        mT0 = SystemClock.uptimeMillis();
        mT1 = mT0 + maxTime;
        if (initVal > 0) {
            mT1 -= Math.round(maxTime * initVal);
        }
        mParam = 0f;
    }

    /**
     * Starts timed interpolation with maximum time limit.
     *
     * @param maxTime maximum time limit
     */
    public void startTimed(long maxTime) {
        startTimed(maxTime, 0);
    }

    /**
     * Update parameter value.
     *
     * @param time time instance at which value should be updated
     */
    public void update(long time) {
        if (mType != CONSTANT) {
            mTCur = time - mT0;
            // Clamps to 1 once the end time has passed.
            if (time > mT1) {
                mParam = 1f;
            } else {
                mParam = (time - mT0) / (float)(mT1 - mT0);
            }
        }
    }


    void setConstant(float val) {
        mParam = val;
        mType = CONSTANT;
    }

    /**
     * Returns current parameter.
     *
     * @return a parameter
     */
    public float param() {
        return mParam;
    }

    /**
     * Retrieves delta time.
     *
     * @return delta time
     */
    public long delta() {
        // Milliseconds since start, updated only by update() in timed mode.
        return mTCur;
    }

    /**
     * Retrieves interpolated value between x0 and x1 using current parameter value.
     *
     * @param x0 a value that corresponds to parameter value of 0
     * @param x1 a value that corresponds to parameter value of 1
     * @return interpolated value
     */
    public float getValue(float x0, float x1) {
        return (1 - mParam) * x0 + mParam * x1;
    }

    public boolean done() {
        // A constant interpolation always counts as done.
        return mType == CONSTANT || (mType != CONSTANT && mParam >= 1);
    }
}
