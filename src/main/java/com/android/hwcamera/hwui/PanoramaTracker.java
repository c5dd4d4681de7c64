/*
 * Draws a stroked rectangle that shows where the next panorama frame should sit, and grades how
 * well the camera follows it. setPosition moves the rectangle and then calls
 * calculateTrackerStatus, which rates three checks and keeps the worst: the gap along the sweep to
 * the PanoramaBar thumbnail, the offset across the sweep against size thresholds, and orientation
 * drift fed in by setOrientationEx. Tablet and phone layouts swap which screen axis is the sweep.
 * A Handler toggles bFlash every 200 ms to blink the rectangle in the large state.
 * setTrackerparent must be called before setPosition, because the gap check calls the bar without
 * a null check.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.android.hwcamera.Util;

public class PanoramaTracker extends View {

    private static final String                     TAG                       = "PanoramaTracker";
    /**
     * States are ordered by severity, since calculateTrackerStatus combines checks with Math.max,
     * so the numeric order here must be kept.
     */
    public static final int                         STATE_INTIT               = 0;
    public static final int                         STATE_NORMAL              = 1;
    public static final int                         STATE_OFFSET_SMALL        = 2;
    public static final int                         STATE_OFFSET_LARGE        = 3;
    public static final int                         STATE_OFFSET_FAILED       = 4;
    private static final int                        FLASH_TRACKER_MSG         = 1;
    /**
     * Marks that no baseline orientation has been taken yet; setOrientationEx takes the next
     * reading as the baseline.
     */
    private static final int                        INVALIDE_PHONE_ORIENTATION= 65535;

    /**
     * Size in pixels of the drawn rectangle; drawTracker derives right and bottom from these, so
     * only left and top of mBounds carry position.
     */
    int                                             mDrawableWith             = 0;
    int                                             mDrawableHeight           = 0;
    int                                             mJointRectWith            = 0;
    int                                             mJointRectHeight          = 0;
    /**
     * Last x and y passed to setPosition; used to get the per-call delta along the sweep and to
     * skip calls whose position did not change.
     */
    int                                             mOdlx                     = 0;
    int                                             mOdly                     = 0;
    int                                             mState                    = STATE_INTIT;
    RectF                                           mBounds;
    boolean                                         bFlash                    = false;
    Context                                         mContext;

    /**
     * Centering offsets from calcOffsetsAndScale, each already increased by 1.
     */
    int                                             offSetLeft                = 0;
    int                                             offSetTop                 = 0;
    protected Paint                                 mPaint;

    /**
     * Thresholds for the offset across the sweep, set by calcOffsetThresholds.
     */
    float                                           mNiceOffset               = 0;
    float                                           mWarnningOffset           = 0;
    float                                           mFailedOffset             = 0;
    /**
     * Maps the reported offset across the sweep to pixels; it is the centering offset divided by
     * the tracker size on that axis.
     */
    float                                           mScaleRate                = 0;

    PanoramaBar                                     mPanoramaBar;
    private int                                     mPhoneOrientation         = INVALIDE_PHONE_ORIENTATION;
    /**
     * Absolute difference between the baseline and the latest orientation;
     * calculateTrackerStatusByDz folds it before grading.
     */
    private int                                     mPhoneOrientationDt       = 0;

    /**
     * Each FLASH_TRACKER_MSG flips bFlash, redraws and posts itself again 200 ms later, so the
     * blink repeats until removeMessages cancels it. The no-argument Handler binds to the Looper
     * of the thread that builds the view.
     */
    private Handler                                 mHandler                  = new Handler() {
                                                                                  public void handleMessage(Message msg) {
                                                                                      switch (msg.what) {
                                                                                      case FLASH_TRACKER_MSG:
                                                                                          bFlash = !bFlash;
                                                                                          invalidate();
                                                                                          Message submessage = new Message();
                                                                                          submessage.what = FLASH_TRACKER_MSG;
                                                                                          mHandler
                                                                                                  .sendMessageDelayed(
                                                                                                          submessage,
                                                                                                          200);

                                                                                          break;
                                                                                      default:
                                                                                          break;
                                                                                      }
                                                                                  }
                                                                              };

    /**
     * mContext is set before setTrackerSize(0, 0) because the default size is converted from dp
     * with it.
     */
    public PanoramaTracker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        bFlash = false;

        mState = STATE_INTIT;
        setTrackerSize(0, 0);
        setJointSize(0, 0);

        mBounds = new RectF(0, 0, 0, 0);
        mBounds.set(0, 0, mDrawableWith, mDrawableHeight);
        if (mPaint == null) {
            mPaint = new Paint();
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
    }

    public void setTrackerparent(PanoramaBar parent) {
        mPanoramaBar = parent;
    }

    /**
     * Example with size 200: nice 20, warning 40, failed 200.
     */
    public void calcOffsetThresholds(int size) {

        mNiceOffset = (float) (size * 0.1f);
        mWarnningOffset = (float) (size * 0.2f);
        mFailedOffset = (float) (size);

    }

    /**
     * Zero in either argument selects a default built from PANORAMA_MINI_PIC_HEIGHT in pixels:
     * landscape 4:3 on tablets, portrait 3:4 on phones, each side less 2. For example, 120 px on a
     * tablet gives 160, then 158 by 118. Thresholds use the dimension across the sweep: height on
     * tablets, width on phones.
     */
    public void setTrackerSize(int witth, int height) {

        if (witth == 0 || height == 0) {
            if (Util.isTabletUI()) {
                height = Util.transformDPtoPX(
                        PanoramaBar.PANORAMA_MINI_PIC_HEIGHT, mContext);
                witth = (int) (height * 4.0 / 3);
                witth -= 2;
                height -= 2;
            } else {
                witth = Util.transformDPtoPX(
                        PanoramaBar.PANORAMA_MINI_PIC_HEIGHT, mContext);
                height = (int) (witth * 4.0 / 3);
                witth -= 2;
                height -= 2;
            }

        }

        // Thresholds are recomputed and the view redrawn only when the size actually changes.
        if (mDrawableWith != witth || mDrawableHeight != height) {
            mDrawableWith = witth;
            mDrawableHeight = height;

            if (Util.isTabletUI()) {
                calcOffsetThresholds(mDrawableHeight);
            } else {
                calcOffsetThresholds(mDrawableWith);
            }
            invalidate();
        }

    }

    /**
     * Zero in either argument defaults to the tracker width and three tracker heights.
     */
    public void setJointSize(int witth, int height) {
        if (witth == 0 || height == 0) {
            witth = mDrawableWith;
            height = mDrawableHeight * 3;
        }
        if (mJointRectHeight != height || mJointRectWith != witth) {
            mJointRectHeight = height;
            mJointRectWith = witth;
        }
    }

    /**
     * Returns the resulting state. An unchanged position returns early without grading, so an
     * orientation change alone updates the state only at the next moved position.
     */
    public int setPosition(int x, int y) {

        Log.i(TAG, "setPosition x=" + x + " y=" + y);
        int dx = x - mOdlx;
        int dy = y - mOdly;

        if (dx == 0 && dy == 0) {
            return mState;
        } else {
            mOdlx = x;
            mOdly = y;
        }
        // The axis across the sweep is set absolutely from the scaled offset plus centering, while
        // the sweep axis moves by the raw delta. For example, scale 0.5, offSetTop 31 and y 20
        // give top 41 on a tablet.
        if (Util.isTabletUI()) {
            mBounds.top = mScaleRate * y;
            mBounds.top += offSetTop;
            mBounds.left += dx;
        } else {
            mBounds.left = mScaleRate * x;
            mBounds.left += offSetLeft;
            mBounds.top += dy;
        }
        // Grading uses the raw x and y, not the pixel position.
        int trackerStatus = calculateTrackerStatus(x, y);
        setTrackerStatus(trackerStatus);
        invalidate();

        return mState;
    }

    /**
     * Shifts the rectangle along the sweep axis by dc (left on tablets, top on phones) without
     * re-grading the state.
     */
    void moveTrackerToEdge(boolean bLeft, int dc) {

        if (Util.isTabletUI()) {
            if (bLeft)
                mBounds.left -= dc;
            else
                mBounds.left += dc;
        } else {
            if (bLeft)
                mBounds.top -= dc;
            else
                mBounds.top += dc;
        }

        invalidate();

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {

        // While still in STATE_INTIT, every layout pass centers the tracker again for the new
        // size; once tracking has started, layout leaves it where it is.
        if (mState == STATE_INTIT) {
            int width = right - left;
            int height = bottom - top;
            restoreTrackerPostion(width, height);
        } else
            super.onLayout(changed, left, top, right, bottom);
    }

    private void drawTracker(Canvas canvas, int color) {

        if (mPaint == null) {
            mPaint = new Paint();
        }
        mPaint.setColor(color);
        mPaint.setAntiAlias(true);
        mBounds.right = mBounds.left + mDrawableWith;
        mBounds.bottom = mBounds.top + mDrawableHeight;
        canvas.drawRect(mBounds.left, mBounds.top, mBounds.right,
                mBounds.bottom, mPaint);

    }

    /**
     * Large and failed draw red only while bFlash is set, so they blink while the flash loop runs.
     * Small is steady red, and normal and init are green.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int stats = getTrackerStatus();
        if (stats == STATE_OFFSET_FAILED || stats == STATE_OFFSET_LARGE) {
            if (bFlash) {
                drawTracker(canvas, 0xffff0000);
            }
        } else if (stats == STATE_OFFSET_SMALL) {
            drawTracker(canvas, 0xffff0000);
        } else
            drawTracker(canvas, 0xff00ff00);
    }

    /**
     * Gap along the sweep between the tracker and the thumbnail's end, chosen by the bar's
     * direction value. For 5, it is the tracker's leading edge less padding, minus the room still
     * left (max thumbnail width less current length). For 6, it is the current length minus the
     * tracker's far edge less padding. Any other direction leaves the gap at 0, which is normal.
     * Grades: above 50 is failed, above 20 large, above 10 small; for example, 25 gives large and
     * a negative gap is normal.
     */
    private int calculateTrackerStatusByDx(boolean horizontal) {

        int dx = 0;
        if (5 == mPanoramaBar.getDirection()) {
            int miniPanoramaHeight = Util.transformDPtoPX(
                    PanoramaBar.PANORAMA_MINI_PIC_HEIGHT, mContext);
            float miniPanoramaWidth = miniPanoramaHeight * 4 / 3.0f;
            if (horizontal) {
                float left = mBounds.left;
                left -= mPanoramaBar.getImagePaddingLeft();
                int WidthLeft = mPanoramaBar.getMiniPanoramaLenghth();
                WidthLeft = PanoramaBar.getMaxThubnailWidth(miniPanoramaWidth)
                        - WidthLeft;

                dx = (int) left - WidthLeft;

            } else {
                float top = mBounds.top;
                top -= mPanoramaBar.getImagePaddingTop();
                int HeightLeft = mPanoramaBar.getMiniPanoramaLenghth();
                HeightLeft = PanoramaBar
                        .getMaxThubnailWidth(miniPanoramaWidth) - HeightLeft;
                dx = (int) top - HeightLeft;
            }
        } else if (6 == mPanoramaBar.getDirection()) {
            if (horizontal) {
                float right = mBounds.left + mDrawableWith;
                right -= mPanoramaBar.getImagePaddingLeft();

                int WidthRight = mPanoramaBar.getMiniPanoramaLenghth();
                dx = WidthRight - (int) right;
            } else {
                float bottom = mBounds.top + mDrawableHeight;
                bottom -= mPanoramaBar.getImagePaddingTop();
                int HeightBottom = mPanoramaBar.getMiniPanoramaLenghth();
                dx = HeightBottom - (int) bottom;
            }
        }
        int status = STATE_NORMAL;
        if (dx > 50) {
            status = STATE_OFFSET_FAILED;
        } else if (dx > 20) {
            status = STATE_OFFSET_LARGE;
        } else if (dx > 10) {
            status = STATE_OFFSET_SMALL;
        }
        return status;
    }

    /**
     * Sign is ignored. With thresholds from size 200, an offset of -30 becomes 30, which is at
     * least 20 and below 40, so small.
     */
    private int calculateTrackerStatusByDy(int offset) {
        int status;
        offset = Math.abs(offset);
        if (offset < mNiceOffset) {
            status = STATE_NORMAL;
        } else if (offset < mWarnningOffset) {
            status = STATE_OFFSET_SMALL;
        } else if (offset < mFailedOffset) {
            status = STATE_OFFSET_LARGE;
        } else {
            status = STATE_OFFSET_FAILED;
        }
        return status;
    }

    private int calculateTrackerStatusByDz() {

        int status = STATE_NORMAL;
        // Drift in (270, 360] is folded to 360 minus drift, so 340 becomes 20; drift from 90 to
        // 270 stays as is and so grades failed. A folded 20 is still normal, because small needs
        // more than 20.
        int tempdt = mPhoneOrientationDt;
        if (mPhoneOrientationDt > 270 && mPhoneOrientationDt <= 360)
            tempdt = (360 - mPhoneOrientationDt);
        else if (mPhoneOrientationDt < 90) {
            tempdt = mPhoneOrientationDt;
        }
        if (tempdt > 50) {
            status = STATE_OFFSET_FAILED;
        } else if (tempdt > 30) {
            status = STATE_OFFSET_LARGE;
        } else if (tempdt > 20) {
            status = STATE_OFFSET_SMALL;
        }
        return status;
    }

    private int calculateTrackerStatus(int offsetX, int offsetY) {
        int statusV;
        int statusH;
        // On tablets the vertical check is the offset across the sweep and the horizontal check is
        // the sweep gap; on phones the roles swap.
        if (Util.isTabletUI()) {
            statusV = calculateTrackerStatusByDy(offsetY);
            statusH = calculateTrackerStatusByDx(true);
        } else {
            statusV = calculateTrackerStatusByDx(false);
            statusH = calculateTrackerStatusByDy(offsetX);
        }

        int statusZ = calculateTrackerStatusByDz();
        Log.i(TAG, "calculateTrackerStatus statusDy=" + statusV + " statusDx="
                + statusH + " statusDz=" + statusZ);
        // Math.max picks the most severe of the three, relying on the state ordering.
        int status = Math.max(statusV, statusH);
        status = Math.max(status, statusZ);

        return status;
    }

    /**
     * Acts only on a real change. Leaving large cancels the blink loop; entering large starts it
     * with an immediate message, which then reposts itself; entering init cancels it too.
     */
    private void setTrackerStatus(int status) {
        if (mState != status) {
            if (mState == STATE_OFFSET_LARGE) {
                mHandler.removeMessages(FLASH_TRACKER_MSG);
            }
            mState = status;
            invalidate();
            switch (status) {
            case STATE_INTIT:
                mHandler.removeMessages(FLASH_TRACKER_MSG);
                break;

            case STATE_OFFSET_LARGE:
                Message submessage = Message.obtain();
                submessage.what = FLASH_TRACKER_MSG;
                mHandler.sendMessage(submessage);

                break;
            case STATE_OFFSET_SMALL:
            case STATE_NORMAL:
            default:
                break;
            }

        }

    }

    public int getTrackerStatus() {

        return mState;
    }

    /**
     * Detaching cancels the blink loop, so it is restarted here if the view is still in the large
     * state and nothing is queued.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mState == STATE_OFFSET_LARGE && !mHandler.hasMessages(FLASH_TRACKER_MSG)) {
            mHandler.sendEmptyMessage(FLASH_TRACKER_MSG);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-posting loop so it doesn't keep redrawing a detached view.
        mHandler.removeMessages(FLASH_TRACKER_MSG);
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        // Any visibility change, including to VISIBLE, stops the blink; only entering large again
        // or reattaching restarts it.
        mHandler.removeMessages(FLASH_TRACKER_MSG);
        super.setVisibility(visibility);

    }

    /**
     * Ignored until a bar is set. Direction 0 keeps taking the current orientation as baseline
     * with zero drift. Directions 3 to 6 take the first reading after a reset as baseline, then
     * store the absolute drift; for example, baseline 10 and reading 350 give 340. Other
     * directions change nothing.
     */
    public void setOrientationEx(int orientation) {

        if (mPanoramaBar != null) {
            int direction = mPanoramaBar.getDirection();
            if (direction == 0) {
                mPhoneOrientation = orientation;
                mPhoneOrientationDt=0;
            } else if (direction == 6
                    || direction == 5
                    || direction == 4
                    || direction == 3) {
                if(INVALIDE_PHONE_ORIENTATION== mPhoneOrientation)
                    mPhoneOrientation=orientation;
                mPhoneOrientationDt = Math.abs(mPhoneOrientation - orientation);
            }
        }

    }

    public void calcOffsetsAndScale(int width, int countX, int height,
            int countY) {

        // Zero in either argument falls back to the view's own size.
        if (width == 0 || height == 0) {
            width = getWidth();
            height = getHeight();
        }
        // Centers a grid of countX by countY tracker cells. Example for a phone: width 400,
        // tracker 98, countX 1 gives offSetLeft 151, scale about 1.54, and then offSetLeft 152.
        offSetLeft = (int) (width - mDrawableWith * countX) / 2;
        offSetTop = (int) (height - mDrawableHeight * countY) / 2;

        if (Util.isTabletUI()) {
            mScaleRate = (float) offSetTop / mDrawableHeight;
        } else {
            mScaleRate = (float) offSetLeft / mDrawableWith;
        }
        // The +1 is applied after the scale is computed, so it moves the position without changing
        // the scale.
        offSetLeft += 1;
        offSetTop += 1;
    }

    /**
     * Clears the last position and the orientation baseline, then puts the tracker in the middle
     * cell of a three-cell strip: horizontal on tablets, vertical on phones. It then returns to
     * init and cancels any blink.
     */
    public void restoreTrackerPostion(int width, int height) {

        mOdly = 0;
        mOdlx = 0;
        mPhoneOrientation = INVALIDE_PHONE_ORIENTATION;
        mPhoneOrientationDt=0;
        if (Util.isTabletUI()) {
            calcOffsetsAndScale(width, 3, height, 1);
            mBounds.left = offSetLeft + mDrawableWith;
            mBounds.top = offSetTop;
        } else {
            calcOffsetsAndScale(width, 1, height, 3);
            mBounds.left = offSetLeft;
            mBounds.top = offSetTop + mDrawableHeight;
        }
        setTrackerStatus(STATE_INTIT);
        invalidate();
        mHandler.removeMessages(FLASH_TRACKER_MSG);
    }
}
