/*
 * Base for viewers that draw a rewind session onto a SurfaceView. The constructor attaches
 * SurfaceCallback to the view's holder, which starts the UiManager when the surface is created,
 * stops it when destroyed, and forwards size changes to onSurfaceChanged. Subclasses implement the
 * abstract display, save and input methods; the other public methods do nothing here unless
 * overridden.
 */
package com.prirevik.app.rewind;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.prirevik.app.ui.UiManager;
import com.prirevik.base.Image;
import com.prirevik.base.Size;

public abstract class RewindViewer {

    protected static final String TAG = "RewindViewer";
    protected RewindViewerConfig mConfig;
    protected RewindViewerCallback mCallback;
    protected RewindSession mRewind;
    protected SurfaceView mSurfaceView;
    protected SurfaceHolder mHolder = null;
    /**
     * Field initializers run before the constructor body, so this is ready when the constructor
     * registers it.
     */
    protected SurfaceHolder.Callback mHolderCallback = new SurfaceCallback();
    protected final UiManager mUiMgr = new UiManager();
    /**
     * Stays false unless a subclass changes it; read through getCancelState.
     */
    protected boolean mCancelButtonState = false;

    public abstract void setRewindSession(RewindSession rewind, int screenWidth);

    public abstract void reset();

    public void recycle() {
    }

    public void refresh() {
    }

    public abstract void save(String filenameToSaveTo);

    public abstract void save(String filenameToSaveTo, int saveWidth, int saveHeight, int quality);

    public abstract void display();

    public abstract boolean onTouchEvent(MotionEvent event);

    public abstract boolean onKeyDown(int keyCode, KeyEvent event);

    public abstract boolean onKeyUp(int keyCode, KeyEvent event);

    protected abstract void onSurfaceChanged(int width, int height);

    /**
     * The holder is given to UiManager here and again in surfaceChanged, so UiManager follows the
     * current surface.
     */
    protected RewindViewer(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(mHolderCallback);
        mUiMgr.setSurfaceHolder(mHolder);
    }

    public void setCallback(RewindViewerCallback callback) {
        mCallback = callback;
    }

    public void setConfig(RewindViewerConfig config) {
        mConfig = config;
    }

    public void showPostview(byte[] jpegData, Size aspect, Image.Config pixelFormat) {
    }

    public void startBenchmark() {
    }

    public void commit() {
    }

    public void clearDisplay(String comment) {
    }

    public void requestDraw() {
    }

    public void manualBackPressed() {
    }

    public void selectBackground(int index) {
    }

    public boolean getCancelState() {
        return mCancelButtonState;
    }

    public interface RewindViewerCallback {
        public void onExit();

        public void onAllImagesAdded();

        public void onSaved(String filename);

        public void onFaceDetecionComplete(int taskId);

        public void onNewFaceUpdated();
    }

    protected class SurfaceCallback implements SurfaceHolder.Callback {
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("morgan", "surfaceDestroyed"); //$NON-NLS-1$
            // Stops UiManager once the surface is destroyed, as it can no longer be drawn to.
            mUiMgr.stop(false);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated"); //$NON-NLS-1$
            mUiMgr.start();
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Only sizes at least as wide as tall are handled; for others the previous holder
            // stays and onSurfaceChanged is not called, e.g. 1280x720 is passed on but 720x1280 is
            // not.
            if (width >= height) {
                mHolder = holder;
                mUiMgr.setSurfaceHolder(mHolder);
                onSurfaceChanged(width, height);
                Log.d(TAG, String.format("surfaceChanged: %dx%d", width, height)); //$NON-NLS-1$
            }
        }
    }
}
