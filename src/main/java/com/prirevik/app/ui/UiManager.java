/*
 * Keeps a set of widgets, routes touch and back-key events to them, and repaints them on a
 * SurfaceHolder from a timer thread. On touch down, the visible top modal widget gets the event
 * first. If there is none, each interactible widget is tried in insertion order, and the nearest
 * one is the fallback. Later moves and the up go only to the widget chosen on down. Show and hide
 * requests made while the touch is down are queued and applied on up. All shared state is guarded
 * by mSyncObj, and the listener and surface holder must be set before start(), because the timer
 * tick calls mListener.needsDrawing and privateDraw locks mHolder.
 */
package com.prirevik.app.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.prirevik.base.Size;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class UiManager {

    private static final String TAG = "UiManager";

    /**
     * onDraw and needsDrawing run on the animation timer thread while mSyncObj is held; the
     * deselect callbacks from touch and back-key handling also run under that lock.
     */
    public interface UiManagerListener {
        public void onSelected(Widget widget);

        /*
         * Called before the widgets are drawn onto the canvas.
         */
        public void onDraw(Canvas canvas);

        /*
         * Returns true if the listener wants a frame to be drawn.
         */
        public boolean needsDrawing();

        public void onDeselect(Widget widget);

        public void onIndexFocused(Widget widget, int index);

        public void onIndexSelected(Widget widget, int index);

        public void onNoneSelected();
    }

    private UiManagerListener mListener;

    public void setListener(UiManagerListener inListener) {
        mListener = inListener;
    }

    /**
     * Move throttling divisor: with 3, the 4th, 7th, 10th… move events of a gesture are dropped
     * (see onTouchMove); 0 or less disables dropping.
     */
    private int mMotionIvl = 3;

    // The dirty area is the bounding box of all dirty widgets.
    private android.graphics.Rect mDirtyArea = new Rect();
    /**
     * Scratch rectangle for a widget's current bounding box in updateDirtyArea.
     */
    private android.graphics.Rect mTmpRect = new Rect();

    /**
     * Hit-test order is insertion order, kept apart from mDrawOrder so restacking does not change
     * which widget wins a touch.
     */
    private Vector<Widget> mWidgets = new Vector<Widget>();
    /**
     * Painted first to last, so the first element ends up at the bottom.
     */
    private Vector<Widget> mDrawOrder = new Vector<Widget>();
    /**
     * Stack of modal widgets; the last element is the one on top.
     */
    private Vector<Widget> mModalWidgets = new Vector<Widget>();

    // Show/hide requests made while the touch is down; they are applied on
    // touch up.
    private Vector<Widget> mOnUpWidgets = new Vector<Widget>();
    /**
     * Parallel to mOnUpWidgets: entry i says whether widget i is shown or hidden.
     */
    private Vector<WidgetEvent> mWidgetRequests = new Vector<WidgetEvent>();

    private SurfaceHolder mHolder = null;

    private Size mSize = new Size();
    /**
     * Milliseconds between timer ticks, and also the minimum gap between frames while the touch is
     * down.
     */
    private long mAnimIvl = 50;
    private long mCurTime;

    /**
     * requestDraw(Rect) either replaces or grows this rectangle, depending on mDirtyRectSet, which
     * every touch event resets.
     */
    private Rect mDirtyRect = new Rect();
    private boolean mDirtyRectSet = false;

    private class WidgetEvent {
        private static final int SHOW = 1;
        private static final int HIDE = 2;

        private int mEvent;

        private WidgetEvent(int event) {
            mEvent = event;
        }
    }

    /**
     * Chosen on touch down; it alone receives the move and up events of the gesture.
     */
    private Widget mDownWidget;

    // For retaining the touched widget in case it is now on top
    private Widget mDownModalWidget;
    private boolean mInvalidated;
    /**
     * Set by invalidateScreen and cleared at the start of every touch event; when set, the next
     * frame repaints every visible widget over the whole screen.
     */
    private boolean mFullyInvalidated;

    // This is for rendering control; if a down event has selected a widget
    // rendering shall
    // be done at a fixed rate.
    private boolean mTouchDown;

    // In case this is set, we always render when there's an event.
    private boolean mDirty;

    // The timestamp of the last drawing operation.
    private long mLstDrawT;

    // Indicate if a widget was forced down at a down event
    private boolean mSelectClosest;
    /**
     * Lock for all widget lists and flags, and the monitor the timer waits on when idle;
     * requestDraw and stop notify it.
     */
    private final Object mSyncObj = new Object();

    public UiManager() {

    }

    /**
     * Appends to both lists, so a new widget is drawn on top but hit-tested last; adding a widget
     * twice has no effect.
     */
    public void addWidget(Widget w) {
        synchronized (mSyncObj) {
            if (!mWidgets.contains(w)) {
                mWidgets.add(w);
                mDrawOrder.add(w);
            }
        }
    }

    public void removeWidget(Widget w) {
        synchronized (mSyncObj) {
            if (mWidgets.contains(w)) {
                mWidgets.remove(w);
                mDrawOrder.remove(w);
            }
        }
    }

    /**
     * Moving the widget to index 0 paints it beneath every other widget.
     */
    public void drawFirst(Widget w) {
        synchronized (mSyncObj) {
            if (mWidgets.contains(w)) {
                mDrawOrder.remove(w);
                mDrawOrder.add(0, w);
            }
        }
    }

    /*
     * One widget can be drawn below others
     */
    public void putUnder(Widget beUnder, Widget textureWidget) {
        // Inserts beUnder just before textureWidget; for example, order [A,B,C] with putUnder(C,A)
        // becomes [A,B] then [C,A,B].
        synchronized (mSyncObj) {
            if (mWidgets.contains(beUnder) && mWidgets.contains(textureWidget)
                    && mDrawOrder.contains(beUnder)
                    && mDrawOrder.contains(textureWidget)) {

                mDrawOrder.remove(beUnder);
                int idx = mDrawOrder.indexOf(textureWidget);
                mDrawOrder.add(idx, beUnder);
            }
        }
    }

    /**
     * The size is used as the dirty area when the whole screen is invalidated.
     */
    public void setSize(int w, int h) {
        synchronized (mSyncObj) {
            mSize.setWidth(w);
            mSize.setHeight(h);
        }
    }

    /**
     * Returns the live Size object, which later setSize calls change in place.
     */
    public Size dims() {
        return mSize;
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        synchronized (mSyncObj) {
            mHolder = holder;
        }
    }

    public void start() {
        startAnimation();
    }

    /**
     * The timer is cancelled before the lock is taken, so no new tick can start a frame. Only
     * modal widgets are minimized and recycled; mWidgets is left as it is.
     */
    public void stop(boolean clearWidgets) {
        Log.d("kangwei", "stop before sync");
        stopAnimation();
        if (clearWidgets) {
            synchronized (mSyncObj) {

                for (Widget widget : mModalWidgets) {
                    widget.minimize();
                    widget.recycle();
                }
                mModalWidgets.clear();

                mSyncObj.notify();
            }

        }

        Log.d("kangwei", "stop after sync");
    }

    public boolean isStarted() {
        return mAnimationTimer != null;
    }

    /**
     * mFullyInvalidated is cleared outside the lock. getAction also carries pointer-index bits, so
     * multi-pointer actions match no case and are ignored. After dispatch, update() advances
     * moving widgets for the next frame.
     */
    public boolean onTouchEvent(MotionEvent e) {
        mFullyInvalidated = false;

        boolean ret = false;

        synchronized (mSyncObj) {
            mDirtyRectSet = false;

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ret = onTouchDown(e);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    ret = onTouchUp(e);
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    ret = onTouchMove(e);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Cancel resets the down state without telling any widget; queued show/hide
                    // requests stay queued until the next up.
                    mTouchDown = false;
                    mDownWidget = null;
                    mDownModalWidget = null;
                    mSelectClosest = false;
                    break;
            }

            update();

            return ret;
        }
    }

    /**
     * Tries three stages in order: the visible top modal, then the first interactible widget that
     * accepts the event, then the nearest interactible widget.
     */
    private boolean onTouchDown(MotionEvent e) {
        mTouchDown = true;
        mDownWidget = null;
        mDownModalWidget = null;
        mSelectClosest = false;
        mDirty = false;
        mMotionCounter = 0;

        boolean consumed = false;
        boolean handleModalOnly = false;

        Widget onTop = getModal();
        if (onTop != null && onTop.isVisible()) {
            consumed = onTop.onTouchEvent(e);
            if (consumed) {
                setDownWidget(onTop, true);
                handleModalOnly = true;
            } else {
                // The modal does not want the event, get rid of it.
                if (onTop.mCfg.mOnTopDeselectOnDown) {
                    removeModal(onTop);
                    mListener.onDeselect(onTop);
                } else {
                    // Let the modal widget stay touched down.
                    setDownWidget(onTop, true);
                    handleModalOnly = true;
                }
                // A visible modal always counts as handling the down, so the nearest-widget stage
                // never runs while one exists.
                consumed = true;

            }
            if (onTop.isMoving()) {
                startAnimation();
            }

            setDirty(onTop);
        }

        if (handleModalOnly) {
            return consumed;
        }

        // The winner is the first match in insertion order, not the topmost drawn widget.
        for (Widget w : mWidgets) {
            if (w.isInteractible() && w != onTop) {
                if (w.onTouchEvent(e)) {
                    if (w.isMoving()) {
                        startAnimation();
                    }
                    setDownWidget(w, false);
                    setDirty(w);
                    consumed = true;
                    break;
                }
            }
        }

        if (!consumed) {
            // Strict comparison keeps the earlier widget on a tie; a widget whose distance is
            // Float.MAX_VALUE can never be chosen.
            float dMin = Float.MAX_VALUE;
            Widget closest = null;
            int x = Math.round(e.getX());
            int y = Math.round(e.getY());

            for (Widget w : mWidgets) {

                float d = w.distance(x, y);
                if (w.isInteractible() && w != onTop && d < dMin) {
                    dMin = d;
                    closest = w;
                }
            }

            if (closest != null && dMin < Float.MAX_VALUE) {
                // Recorded so widgets can ask isForcedDown(); the closest widget's own return
                // value is ignored.
                mSelectClosest = true;
                closest.onTouchEvent(e);
                if (closest.isMoving()) {
                    startAnimation();
                }
                setDownWidget(closest, false);
                consumed = true;
                setDirty(closest);
            }

        }
        return consumed;
    }

    private int mMotionCounter;

    private boolean onTouchMove(MotionEvent e) {
        // We don't keep up with all mouse motions
        if (mMotionIvl > 0) {
            // The counter counts every move, dropped ones included; dropped moves still report
            // true without reaching any widget.
            if (mMotionCounter > 0 && mMotionCounter % mMotionIvl == 0) {
                mMotionCounter++;
                return true;
            }
            mMotionCounter++;
        }

        boolean consumed = false;

        if (mDownWidget != null) {
            if (mDownWidget.isInteractible()) {
                consumed = mDownWidget.onTouchEvent(e);
                if (consumed) {
                    if (mDownWidget.isMoving()) {
                        startAnimation();
                    }
                    setDirty(mDownWidget);
                }
            }
        }

        return consumed;
    }

    /**
     * Offers the up to the down widget first; if that fails, it closes a modal or a hide-on-out
     * widget, then applies the queued visibility changes.
     */
    private boolean onTouchUp(MotionEvent e) {
        boolean consumed = false;

        if (mDownWidget != null) {
            if (mDownWidget.isInteractible()) {
                if (mDownWidget.onTouchEvent(e)) {
                    if (mDownWidget.isMoving()) {
                        startAnimation();
                    }
                    setDirty(mDownWidget);
                    consumed = true;
                }
            }
        }

        // Nothing took the up event: close the touched modal widget, or else
        // hide the first widget that hides on an outside touch.
        if (!consumed) {
            // No modal was touched, so only the first interactible hide-on-out widget whose onOut
            // returns true is deselected.
            if (mDownModalWidget == null) {
                for (Widget w : mWidgets) {
                    if (w.isInteractible() && w.mCfg.mHideOnOut) {
                        boolean onOutHide = w.onOut();
                        if (onOutHide) {
                            requestDraw();
                            mListener.onDeselect(w);
                            setDirty(w);
                            consumed = true;
                            break;
                        }
                    }
                }
            } else {
                // The touched modal did not take the up, so it is popped from the modal stack and
                // reported deselected.
                removeModal(mDownModalWidget);
                requestDraw();
                mListener.onDeselect(mDownModalWidget);
                setDirty(mDownModalWidget);
                consumed = true;
            }
        }

        if (!consumed && mListener != null) {
            mListener.onNoneSelected();
        }

        // Apply the show/hide requests queued while the touch was down, in
        // the order they were made.
        for (int i = 0; i < mOnUpWidgets.size(); i++) {
            Widget w = mOnUpWidgets.get(i);
            WidgetEvent e2 = mWidgetRequests.get(i);
            switch (e2.mEvent) {
                case WidgetEvent.SHOW:
                    // mTouchDown is still true here, so visibility is set directly; calling show()
                    // or hide() would only queue the request again.
                    w.mVisible = true;
                    setDirty(w);
                    break;
                case WidgetEvent.HIDE:
                    w.mVisible = false;
                    setDirty(w);
                    break;
            }
        }

        mOnUpWidgets.clear();
        mWidgetRequests.clear();

        // Clears the gesture state so the next down starts fresh.
        mTouchDown = false;
        mDownWidget = null;
        mDownModalWidget = null;
        mSelectClosest = false;

        return consumed;
    }

    /**
     * Only the back key is handled; its down is claimed whenever a modal exists, so the matching
     * up can close it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent e) {

        boolean consumed = false;

        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }

        synchronized (mSyncObj) {

            Widget onTop = getModal();
            if (onTop != null) {
                consumed = true;
            }
        }
        return consumed;
    }

    /**
     * Each back release minimizes and pops one modal, the topmost.
     */
    public boolean onKeyUp(int keyCode, KeyEvent e) {

        boolean consumed = false;

        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }

        synchronized (mSyncObj) {

            Widget onTop = getModal();

            if (onTop != null) {
                onTop.minimize();
                removeModal(onTop);
                requestDraw();

                mListener.onDeselect(onTop);

                consumed = true;
            }
        }

        return consumed;
    }

    /**
     * Not locked. mDirty forces a frame even when no widget reports itself dirty.
     */
    public void invalidateScreen() {
        mFullyInvalidated = true;
        mDirty = true;
    }

    /**
     * Repaints every visible widget over the full screen, and skips the overlap pass in
     * updateDirtyArea.
     */
    private void invalidateFully() {
        for (Widget w : mWidgets) {
            if (w.isVisible()) {
                setDirty(w);
            }
        }
        mDirtyArea.set(0, 0, mSize.getWidth(), mSize.getHeight());
    }

    /**
     * Runs on the timer thread with mSyncObj held. The listener paints first, then widgets in
     * mDrawOrder. A hidden but dirty widget still gets one draw call. Each drawn widget's box is
     * saved in mPrevBBox so the next frame can repaint the area it leaves. Returns false if the
     * canvas could not be locked or drawing threw.
     */
    private boolean privateDraw() {
        Canvas canvas = null;

        try {
            canvas = mHolder.lockCanvas();
            if (canvas == null) {
                Log.d(TAG, "Failed to lock canvas.");
                Log.d(TAG, "Failed to lock canvas in privateDraw.");
                // wait releases mSyncObj for up to 500 ms while the surface is unavailable, so
                // event threads are not blocked.
                mSyncObj.wait(500);
                return false;
            }

            mListener.onDraw(canvas);

            int drawn = 0;
            for (Widget w : mDrawOrder) {

                if (w.isVisible() || w.isDirty()) {
                    w.draw(canvas);

                    w.mPrevBBox.setEmpty();
                    w.boundingBox(w.mPrevBBox);

                    drawn++;
                }
                w.setClean();
            }

            // Read by the timer to throttle frames while the touch is down.
            mLstDrawT = SystemClock.uptimeMillis();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "exception in privateDraw " + e);
        } finally {
            if (canvas != null) {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
        return false;
    }

    /**
     * Advances each visible moving widget to the current uptime and marks it dirty; returns
     * whether any widget moved.
     */
    private boolean update() {
        boolean ret = false;

        long t = SystemClock.uptimeMillis();
        mCurTime = t;

        for (Widget w : mWidgets) {
            if (w.isVisible() && w.isMoving()) {
                w.update(t);
                setDirty(w);
                ret = true;
            }
        }
        return ret;
    }

    public void requestDraw(android.graphics.Rect r) {
        synchronized (mSyncObj) {
            mDirty = true;
            if (!mDirtyRectSet) {
                mDirtyRect.set(r);
            } else {
                mDirtyRect.union(r);
            }

            mSyncObj.notify();
        }
    }

    /**
     * The time of the last update or timer tick, not the current clock.
     */
    long curTime() {
        return mCurTime;
    }

    /**
     * The notify wakes a timer tick that is waiting on mSyncObj.
     */
    public void requestDraw() {
        synchronized (mSyncObj) {
            mDirty = true;
            mSyncObj.notify();
        }
    }

    /**
     * Same reset as onTouchDown, but it does not clear the down widget.
     */
    void touchDown() {
        mTouchDown = true;
        mDirty = false;
        mMotionCounter = 0;
    }

    void touchUp() {
        mTouchDown = false;
    }

    boolean touchIsDown() {
        return mTouchDown;
    }

    /**
     * During a touch the change is queued for onTouchUp, so widgets do not appear or disappear in
     * the middle of a gesture.
     */
    void show(Widget w) {
        synchronized (mSyncObj) {
            if (mTouchDown) {
                mOnUpWidgets.add(w);
                mWidgetRequests.add(new WidgetEvent(WidgetEvent.SHOW));
            } else {
                w.mVisible = true;
                setDirty(w);
            }
        }
    }

    void hide(Widget w) {
        synchronized (mSyncObj) {
            if (mTouchDown) {
                mOnUpWidgets.add(w);
                mWidgetRequests.add(new WidgetEvent(WidgetEvent.HIDE));
            } else {
                w.mVisible = false;
                setDirty(w);
            }
        }
    }

    /**
     * Marks w and, through setDirtyRec, all its descendants. setDirtyRec itself takes no lock and
     * relies on the caller holding mSyncObj.
     */
    void setDirty(Widget w) {
        synchronized (mSyncObj) {
            w.mDirty = true;
            setDirtyRec(w);
        }
    }

    void setDirtyRec(Widget w) {
        w.mDirty = true;

        for (Widget child : w.mChildren) {
            setDirtyRec(child);
        }
    }

    /**
     * A widget already in the stack keeps its position rather than moving to the top.
     */
    void putOnTop(Widget w) {
        if (!mModalWidgets.contains(w)) {
            mModalWidgets.add(w);
        }
    }

    void removeModal(Widget w) {
        if (mModalWidgets.contains(w)) {
            mModalWidgets.remove(w);
        }
    }

    boolean isForcedDown() {
        return mSelectClosest;
    }

    void onDND(Widget src, Item item, Widget dst) {
    }

    void onSelected(Widget w) {
        if (mListener != null) {
            mListener.onSelected(w);
        }
    }

    void onIndexFocused(Widget w, int idx) {
        if (mListener != null) {
            mListener.onIndexFocused(w, idx);
        }
    }

    void onIndexSelected(Widget w, int idx) {
        if (mListener != null) {
            mListener.onIndexSelected(w, idx);
        }
    }

    /**
     * Returns null when no modal exists.
     */
    private Widget getModal() {
        return (mModalWidgets.isEmpty()) ? null : mModalWidgets.lastElement();
    }

    /**
     * Example: widget A moves from (0,0,10,10) to (5,0,15,10), giving a dirty area of (0,0,15,10).
     * A clean visible widget at (12,0,20,10) overlaps it and becomes dirty. The area is not grown
     * by widgets dirtied in step 2, so overlap spreads only one level.
     */
    private final void updateDirtyArea() {
        if (mFullyInvalidated) {
            invalidateFully();
            return;
        }

        // 1. Collect the dirty area from all dirty widgets
        mDirtyArea.setEmpty();

        for (Widget w : mWidgets) {
            if (w.isDirty()) {
                // First use the currently calculated bounding box and union
                // with the previous.
                // This is necessary if the current one is smaller than the one
                // before move/resize/anim etc
                w.boundingBox(mDirtyArea);
                mDirtyArea.union(w.mPrevBBox);
            }
        }

        // 2. Make all overlapping widgets dirty
        for (Widget w : mWidgets) {
            if (w.isVisible() && !w.isDirty()) {
                mTmpRect.setEmpty();
                w.boundingBox(mTmpRect);

                if (Rect.intersects(w.mPrevBBox, mDirtyArea)
                        || Rect.intersects(mTmpRect, mDirtyArea)) {
                    setDirty(w);
                }
            }
        }
    }

    /**
     * A modal down widget is also remembered separately, so an unconsumed up can close it.
     */
    private final void setDownWidget(Widget w, boolean modalOnTop) {
        mDownWidget = w;
        if (modalOnTop)
            mDownModalWidget = w;
    }

    /**
     * Non-null exactly while the animation is running; isStarted depends on this.
     */
    private Timer mAnimationTimer = null;
    private AnimationTimerTask mTimerTask;

    /**
     * Calling it again while running does nothing; the first tick comes after one mAnimIvl.
     */
    private void startAnimation() {
        if (mAnimationTimer == null) {
            mAnimationTimer = new Timer();
            mTimerTask = new AnimationTimerTask();
            Log.d("kangwei", "startAnimation");
            mAnimationTimer.schedule(mTimerTask, mAnimIvl, mAnimIvl);
        }
    }

    private class AnimationTimerTask extends TimerTask {
        private final String TAG = "AnimationTimerTask";

        @Override
        public void run() {
            try {
                synchronized (mSyncObj) {
                    long t = SystemClock.uptimeMillis();
                    mCurTime = t;
                    // While the touch is down, frames are drawn at most once
                    // per animation interval.
                    if (!mTouchDown || t - mLstDrawT >= mAnimIvl) {
                        boolean doDraw = mListener.needsDrawing();

                        for (Widget w : mWidgets) {
                            if (w.isVisible()) {
                                if (w.isMoving()) {
                                    w.update(t);
                                    setDirty(w);
                                    doDraw = true;
                                }
                                if (w.isDirty()) {
                                    doDraw = true;
                                }
                            }
                        }
                        if (doDraw || mDirty) {
                            updateDirtyArea();
                            // The dirtyness is only cleared once the frame
                            // has been drawn.
                            if (privateDraw()) {
                                mDirty = false;
                            }
                        } else {
                            Log.d(TAG,
                                    "DrawingTimerTask task is going to wait");
                            // Waits up to 500 ms, or until requestDraw or stop notifies. The lock
                            // is released meanwhile, but the timer thread is blocked, so ticks are
                            // delayed.
                            mSyncObj.wait(500);
                        }

                    }
                }
            } catch (Exception e) {
                // Catching here matters because an exception escaping run() would end the Timer
                // thread and stop all further ticks.
                Log.d(TAG, "Exception in timer task!", e);
            }
        }
    }

    /**
     * cancel lets a tick already running finish; the next start() creates a fresh Timer, since a
     * cancelled one cannot schedule again.
     */
    private void stopAnimation() {
        Log.d("kangwei", "stopAnimation out if mAnimationTimer : "
                + mAnimationTimer);
        if (mAnimationTimer != null) {
            Log.d("kangwei", "stopAnimation");
            mAnimationTimer.cancel();
            mAnimationTimer.purge();
            mAnimationTimer = null;
            mTimerTask = null;
        }
    }

    /**
     * Debug trace tagged with the calling thread's id, to pair lock entries and exits.
     */
    private void logSync(int syncNum) {
        Log.d(TAG,
                String.format("sync %d id=%d", syncNum, Thread.currentThread()
                        .getId()));
    }

    private void logSyncEnd(int syncNum) {
        Log.d(TAG, String.format("sync end %d id=%d", syncNum, Thread
                .currentThread().getId()));
    }
}
