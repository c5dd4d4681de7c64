package com.android.hwcamera.hwui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.android.hwcamera.Util;

/**
 * The panorama capture bar: the mini panorama grows shot by shot in the sweep's direction, and its
 * PanoramaTracker shows where the current view sits against it. The capture state is shared
 * (static): 0 left, 1 capturing, 2 preview, 3 stitching, 4 Back pressed while stitching.
 */
public class PanoramaBar extends FrameLayout {
    public static final int PANORAMA_MINI_PIC_HEIGHT = 60;
    public static final int MAX_SHOTS = 6;
    public static final float OVERLAP = 0.25f;
    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_LEFT = 5;
    public static final int DIRECTION_RIGHT = 6;

    public interface Listeners {
        void onPanroamaStop(boolean shot);
    }

    private static int sState = 0;

    private final PanoramaTracker mTracker;
    private final Paint mPaint = new Paint();
    private Listeners mListeners;
    private int mDirection = DIRECTION_NONE;
    private int mShots = 0;

    public PanoramaBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mTracker = new PanoramaTracker(context, null);
        mTracker.setTrackerparent(this);
        addView(mTracker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPaint.setColor(0x8033b5e5);
    }

    public static void setPanoramaState(int state) {
        sState = state;
    }

    public static boolean isOnPanoramaCapture() {
        return sState == 1;
    }

    public static boolean isOnPanoramazPreview() {
        return sState == 2;
    }

    public static boolean isOnPanoramazProcessing() {
        return sState == 3 || sState == 4;
    }

    /** The length of the whole panorama: MAX_SHOTS shots overlapping by OVERLAP. */
    public static int getMaxThubnailWidth(float miniWidth) {
        return (int) (miniWidth * (1 + (MAX_SHOTS - 1) * (1 - OVERLAP)));
    }

    private int miniWidth() {
        return Util.transformDPtoPX(PANORAMA_MINI_PIC_HEIGHT, getContext()) * 4 / 3;
    }

    /** How far the mini panorama has grown. */
    public int getMiniPanoramaLenghth() {
        return mShots == 0 ? 0 : (int) (miniWidth() * (1 + (mShots - 1) * (1 - OVERLAP)));
    }

    public int getDirection() {
        return mDirection;
    }

    /** The mini panorama starts where the tracker's first slot is. */
    public int getImagePaddingLeft() {
        return mTracker.offSetLeft;
    }

    public int getImagePaddingTop() {
        return mTracker.offSetTop;
    }

    public void registerListeners(Listeners listeners) {
        mListeners = listeners;
    }

    public boolean getPanoramaControlAble() {
        return !isOnPanoramazProcessing();
    }

    public void setOrientationEx(int orientation) {
        mTracker.setOrientationEx(orientation);
    }

    /** The tracker follows the device's offsets; a lost track ends the capture without a shot. */
    public void setPosition(int x, int y) {
        if (mTracker.setPosition(x, y) == PanoramaTracker.STATE_OFFSET_FAILED && mListeners != null) {
            mListeners.onPanroamaStop(false);
        }
    }

    /** The sweep's direction is known: 1 towards the left edge, 0 towards the right. */
    public void movePanoramaToEdge(int edge) {
        mDirection = edge == 1 ? DIRECTION_LEFT : DIRECTION_RIGHT;
        mTracker.moveTrackerToEdge(edge == 1, miniWidth());
        invalidate();
    }

    /** A shot is about to be taken; the last one completes the panorama. */
    public void notifyBeforeCaputre() {
        mShots++;
        invalidate();
        if (mShots >= MAX_SHOTS && mListeners != null) {
            mListeners.onPanroamaStop(true);
        }
    }

    public void restoreUi() {
        mDirection = DIRECTION_NONE;
        mShots = 0;
        mTracker.restoreTrackerPostion(getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int length = getMiniPanoramaLenghth();
        if (length == 0) return;
        int max = getMaxThubnailWidth(miniWidth());
        int height = Util.transformDPtoPX(PANORAMA_MINI_PIC_HEIGHT, getContext());
        // Phones sweep along the screen's height, tablets along its width.
        int start = mDirection == DIRECTION_LEFT ? max - length : 0;
        if (Util.isTabletUI()) {
            int left = getImagePaddingLeft() + start;
            canvas.drawRect(left, getImagePaddingTop(), left + length, getImagePaddingTop() + height, mPaint);
        } else {
            int top = getImagePaddingTop() + start;
            canvas.drawRect(getImagePaddingLeft(), top, getImagePaddingLeft() + height, top + length, mPaint);
        }
    }
}
