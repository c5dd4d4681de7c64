package com.prirevik.app.ui;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * A background for UI view.
 */
public class Background extends Widget {

    /**
     * Callback (listener) associated with a specific background layer.
     *
     */
    public interface LayerCallback {
        public void draw(Canvas canvas);
    };
    private boolean mIsMoving = false;
    private long mAnimIvl;
    private Rect mBBox = new Rect();

    public Background(UiManager uiMgr) {
        super(uiMgr);
    }

    /**
     * Intended to start an animation of this background; currently does nothing.
     *
     * @param ivl a specific interval of time
     */
    public void startAnimation(long ivl) {
    }

    /*
     * (non-Javadoc)
     * @see com.prirevik.app.ui.Widget#isMoving()
     */
    @Override
    public boolean isMoving() {
        return mIsMoving;
    }

    /**
     * isMoving() reports only this flag, so the owner has to clear it with setMoving(false) when
     * motion ends; startAnimation never changes it.
     */
    public void setMoving(boolean moving) {
        mIsMoving = moving;
    }
}
