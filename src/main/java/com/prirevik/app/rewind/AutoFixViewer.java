/*
 * Shows the results of an AutoSession on a SurfaceView. The session renders either the merged
 * image or one source image; the listener copies its pixels into an RGB_565 bitmap sized to the
 * surface and draws it, overlaying rectangle outlines only while the merged image is shown.
 * selectBackground maps index 0 to the merged image and index n to source image n-1. A text
 * message set before the surface exists is kept and drawn when onSurfaceChanged first runs. Taps
 * show or hide the top bar and toggle the outlines. setAutoReplacer must be called before reset,
 * save or selectBackground, which use the session directly.
 */
package com.prirevik.app.rewind;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.prirevik.app.ui.BitmapUtils;
import com.prirevik.base.Image;
import com.prirevik.base.Size;

import java.util.List;

public class AutoFixViewer extends RewindViewer {

    private AutoSession mAutoSession;
    /**
     * -1 while nothing is selected, 0 for the merged image, n for source image n-1; lets
     * selectBackground skip repeat requests and lets surface changes redraw.
     */
    private int mCurIndex = -1;
    /**
     * Outlined in white; set together with the replaced list by onRects.
     */
    private List<Rect> mNotReplacedRects;
    /**
     * Outlined in green.
     */
    private List<Rect> mReplacedRects;

    private String mMsg;
    private Size mScreenDims;
    /**
     * False until the first onSurfaceChanged; until then clearDisplay only stores its message.
     */
    private boolean mSurfaceChanged;
    private Bitmap mScreenBmp;
    private Image.Config mScreenCfg;
    private boolean mDrawRects = true;

    private Paint mRectPaint;
    private Paint mTxtPaint = new Paint();
    /**
     * Outlines and the tap toggle apply only while this is true.
     */
    private boolean mMergedIsDisplayed;

    public AutoFixViewer(SurfaceView view) {
        super(view);

        mTxtPaint.setStrokeWidth(1);
        mTxtPaint.setStyle(Paint.Style.FILL);
        // Dark shadow under white text, centered on the drawing point.
        mTxtPaint.setShadowLayer(3, -2, -2, 0xFF000000);
        mTxtPaint.setAntiAlias(true);
        mTxtPaint.setColor(0xFFFFFFFF);
        mTxtPaint.setAlpha(255);
        mTxtPaint.setTextSize(25);
        mTxtPaint.setTextAlign(Paint.Align.CENTER);

        mRectPaint = new Paint();
        mRectPaint.setStrokeWidth(2);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setAntiAlias(true);
        mRectPaint.setColor(0xFFFFFFFF);
        mRectPaint.setAlpha(255);

    }

    @Override
    public void setRewindSession(RewindSession session, int nofImages) {
    }

    @Override
    public void display() {
    }

    @Override
    public void reset() {
        // Resetting mCurIndex to -1 makes the next selectBackground reload even the same index.
        mAutoSession.recycle();
        mReplacedRects = null;
        mCurIndex = -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        // On release, a tap inside the top bar shows it and is consumed without toggling outlines;
        // a tap elsewhere hides the bar and falls through to the switch.
        if (mConfig.topBar != null && event.getAction() == MotionEvent.ACTION_UP) {

            Rect hitRect = new Rect();
            mConfig.topBar.getRect(hitRect);
            int x = (int)event.getX();
            int y = (int)event.getY();

            if (hitRect.contains(x, y)) {
                mConfig.topBar.show();
                return true;
            } else {
                mConfig.topBar.hide();
            }
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Down and move are consumed so this view keeps receiving the rest of the gesture.
                consumed = true;
                break;
            case MotionEvent.ACTION_UP:
                if (mMergedIsDisplayed) {
                    // Flips the outline flag and redraws at once, only while the merged image is
                    // shown.
                    mDrawRects = !mDrawRects ? true : false;
                    draw();
                }
                consumed = true;
                break;

            case MotionEvent.ACTION_MOVE:
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void save(String targetPath) {
        mAutoSession.outputToFile(targetPath);
    }

    @Override
    public void save(String targetPath, int jpegQuality, int thumbWidth,
            int thumbHeight) {
        // Quality and thumbnail sizes are ignored; the session writes the file and reports through
        // onOutputted.
        save(targetPath);
    }

    @Override
    public void selectBackground(int backgroundIndex) {
        // Example: selectBackground(2) asks the session for source image 1. The image is drawn in
        // the listener callbacks, not here; mCurIndex is updated at once.
        if (backgroundIndex != mCurIndex) {
            if (backgroundIndex == 0) {
                mAutoSession.getMergedImage();
            } else {
                mAutoSession.getSourceImage(backgroundIndex - 1);
            }
            mCurIndex = backgroundIndex;
        }
    }

    @Override
    protected void onSurfaceChanged(int width, int height) {
        // Each call records the new size; the bitmap is resized on the next rendered image.
        mScreenDims = new Size(width, height);
        mScreenCfg = Image.Config.RGB_565;
        // The first call draws any message queued by clearDisplay; later calls redraw the current
        // image once one is selected.
        if (!mSurfaceChanged) {
            mSurfaceChanged = true;
            if (mMsg != null) {
                privateClear();
            }
        } else {
            if (mCurIndex >= 0) {
                draw();
            }
        }
    }

    public void setAutoReplacer(AutoSession replacer) {
        mAutoSession = replacer;
        // Routes every session callback to this viewer.
        mAutoSession.setListener(new MySessionListener());
    }

    @Override
    public void clearDisplay(String msg) {
        mMsg = msg;
        if (mSurfaceChanged) {
            privateClear();
        }
    }

    private void privateClear() {
        Canvas canvas = null;
        try {
            // lockCanvas can return null while the surface is not ready; then nothing is drawn and
            // nothing is unlocked.
            canvas = mHolder.lockCanvas();
            if (canvas != null) {
                canvas.drawRGB(0, 0, 0);
                if (mMsg != null) {
                    int x = mScreenDims.getWidth() / 2;
                    int y = mScreenDims.getHeight() / 2;
                    canvas.drawText(mMsg, x, y, mTxtPaint);
                    // Cleared after drawing so the message is shown once.
                    mMsg = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(RewindViewer.class.getSimpleName(), "exception in privateDraw "
                    + ex);
        } finally {
            if (canvas != null) {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }

    }

    @Override
    public void refresh() {
        draw();
    }

    private void draw() {
        Canvas canvas = null;
        try {
            canvas = mHolder.lockCanvas();
            if (canvas != null) {
                // The bitmap is drawn unscaled at the origin, then the outlines on top of it.
                if (mScreenBmp != null) {
                    canvas.drawBitmap(mScreenBmp, 0, 0, null);
                }
                if (mDrawRects && mMergedIsDisplayed) {
                    if (mNotReplacedRects != null && mNotReplacedRects != null) {
                        // The same Paint serves both lists, so its color is set before each loop.
                        mRectPaint.setColor(0xFFFFFFFF);
                        for (Rect r : mNotReplacedRects) {
                            canvas.drawRect(r, mRectPaint);
                        }
                    }
                    if (mReplacedRects != null) {
                        mRectPaint.setColor(0xFF00FF00);
                        for (Rect r : mReplacedRects) {
                            canvas.drawRect(r, mRectPaint);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(RewindViewer.class.getSimpleName(), "exception in privateDraw "
                    + ex);
        } finally {
            if (canvas != null) {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }

    }

    private class MySessionListener implements AutoSession.AutoSessionListener {

        @Override
        public void onScreenRendered(Image screen) {
            // Gets a surface-sized RGB_565 bitmap from BitmapUtils, passing the current one, then
            // copies the rendered pixels; copyPixelsFromBuffer throws if the buffer holds fewer
            // bytes than the bitmap needs.
            mScreenBmp = BitmapUtils.createBitmap(mScreenBmp,
                    mScreenDims, Bitmap.Config.RGB_565);
            mScreenBmp.copyPixelsFromBuffer(screen.asBuffer());
            // Enables outlines and the tap toggle for the merged image.
            mMergedIsDisplayed = true;
            draw();
            if (mConfig.saveButton != null) {
                mConfig.saveButton.show();
            }
            if (mCallback != null) {
                mCallback.onFaceDetecionComplete(0);
            }
            // Marks the merged image as current so a later selectBackground(0) does not request it
            // again.
            mCurIndex = 0;
        }

        @Override
        public void onSourceImage(Image screen) {
            mScreenBmp = BitmapUtils.createBitmap(mScreenBmp,
                    mScreenDims, Bitmap.Config.RGB_565);
            mScreenBmp.copyPixelsFromBuffer(screen.asBuffer());
            // Source images are drawn without outlines.
            mMergedIsDisplayed = false;
            draw();
        }

        @Override
        public void onOutputted(String targetPath) {
            if (mCallback != null) {
                mCallback.onSaved(targetPath);
            }
        }

        @Override
        public void onAllImagesAdded() {
            if (mCallback != null) {
                mCallback.onAllImagesAdded();
            }
        }

        @Override
        public void onRects(List<Rect> replaced, List<Rect> notReplaced) {
            mReplacedRects = replaced;
            mNotReplacedRects = notReplaced;

            // With outlines off the lists are only stored and appear after the next toggle.
            if (mDrawRects) {
                draw();
            }
        }
    }
}
