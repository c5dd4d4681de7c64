/*
 * Runs a manual face-replacement viewer on a SurfaceView over a RewindSession whose entries are
 * images of one scene. When the first entry is reported ready, face tracking starts on a
 * background tracker; when it completes, a per-image table of tracked face rects is built, the
 * best start image becomes both background and foreground, and tappable face rectangles are shown.
 * Tapping a face sets up the replace area and zoom rect and calls mRewind.lockScreen with user
 * code 1; the session's onScreen callback starts a ScreenAnimation that onDraw advances, and when
 * it finishes endShowWheel opens the image wheel. Deselecting the wheel or committing follows the
 * same path with code 2 to zoom out, ending in endHideWheel. Display bitmaps are shared through
 * mBmps, and setConfig and setRewindSession must run before the surface and session callbacks that
 * use their fields.
 */
package com.prirevik.app.rewind;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.prirevik.app.ui.Background;
import com.prirevik.app.ui.BitmapUtils;
import com.prirevik.app.ui.Group;
import com.prirevik.app.ui.JobIndicator;
import com.prirevik.app.ui.Layout;
import com.prirevik.app.ui.SelectionRect;
import com.prirevik.app.ui.UiManager;
import com.prirevik.app.ui.Wheel;
import com.prirevik.app.ui.Widget;
import com.prirevik.base.Image;
import com.prirevik.base.Size;
import com.prirevik.caps.localtimewarp.LocalTimeWarp;
import com.prirevik.caps.screen.Screen;

import java.util.Vector;

public class ManualRewindViewer extends RewindViewer {
    private static final String TAG = "ManualRewindViewer";

    // States for manual update
    private static final int NOT_STARTED = 0;
    /**
     * mState moves from 0 to DETECTING_FACES in startAsyncDetectFaces and to RUNNING when
     * detection completes; reset puts it back to 0. Touch and key input is only forwarded while
     * RUNNING.
     */
    private static final int DETECTING_FACES = 1;
    private static final int RUNNING = 2;

    // Screen lock user codes
    private static final int ZOOM_IN = 1;
    /**
     * User codes passed to mRewind.lockScreen and handed back in onScreen and, through the zoomer,
     * in onDraw. The code passes the literal values 1 and 2, which equal these constants.
     */
    private static final int ZOOM_OUT = 2;

    /**
     * Pool of three display bitmaps: get hands out a free one (or null when none is free, which
     * callers log as out of bitmaps), display makes one current, and lockDisplayed/unlockDisplayed
     * bracket any use of the current one.
     */
    private BitmapManager mBmps = new BitmapManager(3);

    /**
     * Smallest rect that validateRect accepts. onSurfaceChanged replaces both values with a fifth
     * of the display, e.g. 160x96 on an 800x480 surface.
     */
    private int mMinScreenWidth = 20; // default values
    private int mMinScreenHeight = 20;

    private MyUiManagerListener mUiMgrListener = new MyUiManagerListener();
    private MyRectListener mRectListener = new MyRectListener();
    private MyWheelCallback mWheelCallback = new MyWheelCallback();
    /**
     * When true, job id 2 on the job indicator marks the face-detection phase; with the false
     * default that start/end pair is skipped.
     */
    private boolean mJobIndicatorOnFaceDet = false;

    private Size mFaceDetectionDims = new Size(480, 480);
    private Vector<SelectionRect> mFaceRects = new Vector<SelectionRect>();
    /**
     * Size of the SelectionRect pool. setFaceRects maps tracked rect i to pool entry i, so a rect
     * past index 29 fails inside its try block and is only logged.
     */
    private static final int MAX_FACES = 30; // maximum number of faces we allow
    /**
     * Set in asyncFaceDetectionComplete to the negation of mRectTracker.isComplete() and passed to
     * every face widget through setDraw.
     */
    private boolean mDrawFaceRects = true;
    /**
     * Divisor in the feathering formula of setupZoomRect; at 1 the feathering is half the larger
     * side of the face rect.
     */
    private float mFaceRectScale = 1f;
    private static final float RECT_SCALE_X = 2.0f;
    private static final float RECT_SCALE_Y = 2.5f;

    /**
     * Screen rect of the face last tapped; replaceAreaZoomRect transforms it to find the zoom
     * target for magnified updates.
     */
    private Rect mCurReplaceArea = new Rect();

    private MyRectTrackerListener mRectTrackerListener = new MyRectTrackerListener();

    /**
     * Best start image from the tracker; the first non-null update shows face rects for this
     * image.
     */
    private int mStartIndex = -1;
    /**
     * Stays -1 until selectBackground runs, and onSurfaceChanged only re-renders once it has been
     * set.
     */
    private int mBackgroundIndex = -1;

    /**
     * Ensures onUpdateComplete lays out the face rects only once per session; reset sets it back
     * to true.
     */
    private boolean mFirstTime = true;

    private static final float RECT_ZOOM_QUOTA = 3.5f;
    /**
     * Zoom target shared by the zoom-in and zoom-out animations, so zooming out returns from the
     * same rect the zoom-in went to.
     */
    private Rect mCurZoomRect = new Rect();

    /**
     * Counts commits since display(); any non-zero value makes needUpdate true even when
     * foreground equals background.
     */
    private int mCommits = 0;

    /**
     * Both flags are false by default, so wheel focus and selection do not request magnified
     * updates; endShowWheel still requests one when foreground and background differ.
     */
    private boolean mUpdatePreview = false;
    private boolean mContinuousUpdates = false;

    // min sizes of rects
    private Size mMinReplSize = new Size();
    /**
     * These sizes are all derived from the surface size in onSurfaceChanged.
     */
    private Size mMinZoomSize = new Size(); // size of area that is replaced, shown in zoom wheel
    private Size mMaxZoomSize = new Size();
    private Size mMinLensSize = new Size();
    private Size mMagnifierMinSize = new Size(); // size of area displayed during zoom
    private Size mMagnifierMaxSize = new Size(); // size of area displayed during zoom
    /**
     * True: the magnifier uses mMagnifierMaxSize and the lens is centered on screen. False:
     * calculateMagnifierSize derives it from the zoom rect.
     */
    private boolean mFixedMagniferSize = true;

    /**
     * Non-null only while a zoom animation runs; onDraw clears it when done, and touch input is
     * ignored while it is set.
     */
    private ScreenAnimation mZoomer;
    private long ZOOM_TIME = 150; // in millis

    private boolean mActive = false;
    /**
     * Gates the only call setBgFx makes, which turns session blur off.
     */
    private boolean mBlurInLTW = true;
    private boolean mOverlayColor = true;
    /**
     * Set as mCurPaint while the wheel is shown; its alpha is then forced to mZoomedInBgAlpha,
     * replacing the 192 in the color.
     */
    private Paint mOverlayPaint = new Paint();
    private int mZoomedInBgAlpha = 160;
    /**
     * Black fill drawn under the bitmap while an overlay paint is active, so the partly
     * transparent draw blends with black instead of the previous frame.
     */
    private Paint mBgPaint = new Paint();

    private int mDisplayWidth;
    private int mDisplayHeight;
    private Size mScreenDims;

    // needed temporally
    private Size mHalfSize;

    private Group mWheelGroup;
    private Wheel mWheel;
    private Bitmap mMagBitmap;

    private RectTracker mRectTracker;
    private TrackedFace mCurFace;
    private Paint mCurPaint;

    private AsyncTracker mAsyncTracker;
    private JobIndicator mJobIndicator;
    private Background mBgLayer;

    /**
     * Set by refresh and cleared in onUpdateComplete; touch input is dropped in between.
     */
    private boolean mBlockedUntilUpdated = false;

    /**
     * True from startShowWheel or startHideWheel until the matching end method runs, so touches
     * cannot start a second transition; also reset when the surface changes.
     */
    private boolean mIsAnimationStarted = false;
    /**
     * Draws each frame and maps wheel focus, selection and deselection to session changes and zoom
     * transitions.
     */
    private class MyUiManagerListener implements UiManager.UiManagerListener {
        @Override
        public void onDraw(Canvas canvas) {
            // The destination always covers the whole display; any cropping comes from srcRect,
            // which stays null (whole bitmap) without a zoomer.
            if (mDstRect == null) {
                mDstRect = new Rect();
            }
            mDstRect.set(0, 0, mDisplayWidth, mDisplayHeight);
            Bitmap bitmap = mBmps.lockDisplayed();
            boolean unlockBitmap = true;
            Rect srcRect = null;
            int userCode = 0;
            if (bitmap != null) {
                // Each frame advances the zoom animation to the current time and renders it into
                // the displayed bitmap, using its rect as the source crop. When it is done the
                // background layer is hidden, the user code is kept and the zoomer is dropped so
                // later frames draw the full bitmap.
                if (mZoomer != null) {
                    //draw bitmap scaled with zoomer, don't crop
                    mZoomer.update(SystemClock.uptimeMillis());
                    mZoomer.render(bitmap);
                    srcRect = mZoomer.getRect();
                    if (mZoomer.done()) {
                        mBgLayer.hide();
                        mBgLayer.setMoving(false);
                        mZoomer.end();
                        userCode = mZoomer.getUserCode();
                        mZoomer = null;
                    }
                } else {
                    //draw bitmap directly, don't crop
                    unlockBitmap = true;
                }
                if (mCurPaint != null) {
                    canvas.drawRect(mDstRect,mBgPaint);
                }
                // Enables bitmap filtering and anti-aliasing for the scaled draw below.
                canvas.setDrawFilter(pfd);
                canvas.drawBitmap(bitmap, srcRect, mDstRect, mCurPaint);
            } else {
                Log.d(TAG, "mCurBitmap == null!!!!!!!!!");
            }
            if (unlockBitmap) {
                mBmps.unlockDisplayed();
            }
            // Runs after the bitmap is unlocked. Bitmaps are recreated at display size because
            // onScreen sized them to the screen image; code 1 finishes a zoom-in by opening the
            // wheel, any other non-zero code finishes a zoom-out.
            if (userCode != 0) {
                mBmps.createBitmaps(mDisplayWidth, mDisplayHeight, Bitmap.Config.RGB_565);
                if (userCode == 1) {
                    endShowWheel();
                } else {
                    endHideWheel();
                }
            }
        }
        @Override
        public boolean needsDrawing() {
            return false;
        }
        @Override
        public void onDeselect(Widget w) {
            // Leaving the wheel zooms out without committing, which also clears the replace area.
            if (w == mWheel || w == mWheelGroup) {
                startHideWheel(false);
            }
        }
        @Override
        public void onIndexFocused(Widget w, int index) {
            // Focusing a wheel index makes that image the foreground and recomputes translation,
            // feathering and the magnified preview rect for the current face.
            if (w == mWheel) {
                mRewind.setForeground(index);
                setupZoomRect(mRewind.getBackground(), mRewind.getForeground(), null);
                if (mContinuousUpdates) {
                    requestMagnifiedUpdate();
                }
            }
        }
        @Override
        public void onIndexSelected(Widget w, int index) {
            // Only refreshes the magnifier when preview updates are enabled and needUpdate reports
            // a change against the background or earlier commits.
            if (w == mWheel && mUpdatePreview && needUpdate(index)) {
                requestMagnifiedUpdate();
            }
        }
        @Override
        public void onSelected(Widget w) {
        }
        @Override
        public void onNoneSelected() {
        }
    }

    /**
     * Number of onEntryReady calls: the first starts face detection, and reaching mNumImages
     * reports that all images were added.
     */
    private int mEntriesReady;
    /**
     * False until the first onSurfaceChanged; clearDisplay and showPostview only draw immediately
     * once it is true.
     */
    private boolean mSurfaceChanged;
    private int mState;
    private int mNumImages;
    private int mThumbsReady;
    /**
     * Message drawn centered by privateClear and cleared once drawn.
     */
    private String mMsg;
    private Image mPostview;
    /**
     * Raw postview data kept until privateClear converts it to a display-size RGB_565 image in
     * mPostview.
     */
    private byte[] mPostviewBytes;
    private Size mPostviewSize;
    private Image.Config mPostviewConfig;

    /**
     * Sets up the paints: the overlay and black fill for the zoomed-in view, and a white,
     * centered, shadowed text paint for clearDisplay messages.
     */
    public ManualRewindViewer(SurfaceView view) {
        super(view);
        mOverlayPaint.setColor(Color.argb(192, 230, 220, 210));
        mOverlayPaint.setAlpha(mZoomedInBgAlpha);
        mBgPaint.setColor(Color.BLACK);
        mBgPaint.setStyle(Paint.Style.FILL);
        mUiMgr.setListener(mUiMgrListener);
        mTxtPaint = new Paint();
        mTxtPaint.setStrokeWidth(1);
        mTxtPaint.setStyle(Paint.Style.FILL);
        mTxtPaint.setShadowLayer(3, -2, -2, Color.BLACK);
        mTxtPaint.setAntiAlias(true);
        mTxtPaint.setColor(Color.WHITE);
        mTxtPaint.setAlpha(255);
        mTxtPaint.setTextSize(25f);
        mTxtPaint.setTextAlign(Paint.Align.CENTER);
        pfd = new PaintFlagsDrawFilter(0,Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    }

    @Override
    public void setConfig(RewindViewerConfig config) {
        mConfig = config;
        // Create Wheel
    	mWheel = new Wheel(mUiMgr);
    	mWheel.setLayoutParams(config.wheelBitmap, config.wheelIndicatorBitmap,
                config.relCenter, config.relR, config.relRimW, config.indicatorY,
                config.indicatorExtraY);
        mWheel.setCallback(mWheelCallback);
        mUiMgr.addWidget(mWheel);

        // Create group
        mWheelGroup = new Group(mUiMgr);
        mWheelGroup.addChild(mWheel);

        mJobIndicator = new JobIndicator(mUiMgr, config.jobbingBitmap, 3);
        mBgLayer = new Background(mUiMgr);
    }

    /**
     * Must be called before the session reports entries: it registers the callback that drives
     * detection, asks for quality priority, zeroes the counters and creates an AsyncTracker sized
     * for numImages.
     */
    public void setRewindSession(RewindSession rewind, int numImages) {
        mRewind = rewind;
        mNumImages = numImages;
        mRewind.setCallback(new MyRewindCallback());
        mRewind.setPriority(LocalTimeWarp.Priority.QUALITY);
        mEntriesReady = 0;
        mThumbsReady = 0;
        mAsyncTracker = new AsyncTracker(mNumImages);
    }

    @Override
    public void selectBackground(int index) {
        mBackgroundIndex  = index;
        mRewind.setBackground(index);
        setFaceRects(index, false);
        Bitmap bitmap = mBmps.get();
        if (bitmap == null) {
            Log.d(TAG, "(SelectBackground) Out of bitmaps!");
        } else {
            Image img = mRewind.getPreviewBackground();
            bitmap.copyPixelsFromBuffer(img.asBuffer());
            mBmps.display(bitmap);
        }
        mUiMgr.requestDraw();
    }

    @Override
    public void commit() {
        // Commit goes through the zoom-out path with commit true; the session commit happens in
        // privateCommit.
        startHideWheel(true);
    }

    /**
     * Writes straight into the currently displayed bitmap under its lock instead of taking a free
     * one, and requests no redraw.
     */
    public void privateSelectBackground(int index) {
        mRewind.setBackground(index);
        setFaceRects(index, false);
        Bitmap bitmap = mBmps.lockDisplayed();
        Image img = mRewind.getPreviewBackground();
        bitmap.copyPixelsFromBuffer(img.asBuffer());
        mBmps.unlockDisplayed();
    }

    @Override
    public void clearDisplay(String s) {
        mMsg = s;
        if (mSurfaceChanged) {
            privateClear();
        }
    }

    @Override
    public void showPostview(byte[] image, Size size, Image.Config config) {
        mPostviewBytes = image;
        mPostviewSize = size;
        mPostviewConfig = config;
        if (mSurfaceChanged) {
            privateClear();
        }
    }

    @Override
    public void manualBackPressed() {
        // Back press is forwarded to the UI manager as a key-up with no event object.
        mUiMgr.onKeyUp(KeyEvent.KEYCODE_BACK, null);
    }

    public boolean getCancelState() {
        return mCancelButtonState;
    }

    @Override
    public void refresh() {
        // Draws the current frame, then blocks touch input until onUpdateComplete delivers the
        // requested update.
        if (mRewind != null) {
            mUiMgr.requestDraw();
            mBlockedUntilUpdated  = true;
            requestUpdate();
        }
    }

    @Override
    public void requestDraw() {
        mUiMgr.requestDraw();
    }

    private Rect mDstRect;

    private Paint mTxtPaint;

    private PaintFlagsDrawFilter pfd;

    /**
     * Locks the canvas, fills it black, draws any pending message at the center and any postview
     * scaled to the full display through a temporary bitmap that is recycled right away. Message
     * and postview are cleared, so each is shown once, and the canvas is posted in finally
     * whenever it was locked.
     */
    private void privateClear() {
        Canvas canvas = null;
        try {
            canvas = mHolder.lockCanvas();
            if (canvas == null) {
                Log.d(TAG,"Failed to lock canvas.");
                return;
            }
            if (canvas != null) {
                canvas.drawRGB(0, 0, 0);
                if (mMsg != null) {
                    int x = mDisplayWidth / 2;
                    int y = mDisplayHeight / 2;
                    canvas.drawText(mMsg, x, y, mTxtPaint);
                    mMsg = null;
                }
                if (mPostviewBytes != null) {
                    Image image = ImageUtils.convert(mPostviewBytes, mPostviewSize, mPostviewConfig, new Size(mDisplayWidth, mDisplayHeight), Image.Config.RGB_565);
                    mPostview = image;
                    mPostviewBytes = null;
                }
                if (mPostview != null) {
                    Bitmap bitmap = BitmapUtils.createBitmap((android.graphics.Bitmap)null,  new Size(mDisplayWidth, mDisplayHeight), android.graphics.Bitmap.Config.RGB_565);
                    bitmap.copyPixelsFromBuffer(mPostview.asBuffer());
                    Rect dst = new Rect(0, 0, mDisplayWidth, mDisplayHeight);
                    canvas.drawBitmap(bitmap, null, dst, null);
                    bitmap.recycle();
                    mPostview = null;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG,"exception in privateClear " + e);
        } finally {
            if (canvas != null) {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    private void onDisplay() {
    }

    @Override
    public void display() {
        // Commit count restarts with each display, so needUpdate again depends only on foreground
        // versus background.
        mActive = true;
        mCommits = 0;
        if (mSurfaceChanged) {
            onDisplay();
        }
    }

    @Override
    public void reset() {
        mState  = 0;
        if (mRewind != null) {
            mRewind.finish();
        }
        mFirstTime = true;
        mRewind = null;
        mEntriesReady = 0;
        mThumbsReady = 0;
        mActive = false;
        hideBgSelector();
        mJobIndicator.hide();
        if (mAsyncTracker != null) {
            mAsyncTracker.setListener(null);
            mAsyncTracker.finish();
            mAsyncTracker = null;
        }

        mUiMgr.stop(true);
        if (mCallback != null) {
            mCallback.onExit();
        }

        //clear postview bytes and images
        mPostview = null;
        mPostviewBytes = null;
    }

    public void recycle() {
        mBmps.clear();
        reset();
    }

    private long mT0;
    public void startBenchmark() {
        // Start time for the benchmark logged when face detection completes.
        mT0  = SystemClock.uptimeMillis();

    }

    @Override
    public void save(String filename, int quality, int thumbWidth, int thumbHeight) {
        if (mRewind != null) {
            mRewind.outputTo(filename, quality, thumbWidth, thumbHeight);
        }
    }

    @Override
    public void save(String filename) {
        if (mRewind != null) {
            mRewind.outputTo(filename);
        }
    }

    /*
     * Touch and button events
     */

    /**
     * Returns true if the event was consumed
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        if (mRewind != null) {
            // Touches reach the UI only with no running transition or zoomer, detection complete,
            // no refresh pending and the UI manager started. A release the UI does not consume
            // toggles the top bar: hidden if busy, shown otherwise.
            if (!mIsAnimationStarted && mState == RUNNING && !mBlockedUntilUpdated && mUiMgr.isStarted() && mZoomer == null) {
                if (mUiMgr.onTouchEvent(event)) {
                    consumed = true;
                } else if (mConfig.topBar != null && event.getAction() == MotionEvent.ACTION_UP) {
                    // TODO: move out of ManualRewindViewer
                    if (mConfig.topBar.isBusy()) {
                        mConfig.topBar.hide();
                    } else {
                        mConfig.topBar.show();
                    }
                }
            }
        }
        return consumed;
    }

    /**
     * Returns true if the event was consumed
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (mRewind != null) {
            if (mState == RUNNING) {
                consumed = mUiMgr.onKeyDown(keyCode, event);
            }
        }
        return consumed;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (mRewind != null) {
            if (mState == RUNNING) {
                // Key 0 commits directly through privateCommit, without the zoom-out animation.
                if (keyCode == KeyEvent.KEYCODE_0) {
                    privateCommit();
                    consumed = true;
                } else {
                    consumed = mUiMgr.onKeyUp(keyCode, event);
                }
            }
        }
        return consumed;
    }

    /*
     * Private/internal functions
     */

    private class LayoutCfg {
        private PointF mLensRelCenter;
        private float mLensRelR;
        private float mLensRelRimW;
        private Bitmap mLens;
        private Bitmap mIndicator;
        private Bitmap mJobbing;
    }

    @Override
    protected void onSurfaceChanged(int width, int height) {
        Log.v(TAG, "onSurfaceChanged E");
        mIsAnimationStarted = false;
        System.gc();
        mDisplayWidth  = width;
        mDisplayHeight = height;

        mBmps.createBitmaps(mDisplayWidth, mDisplayHeight, Bitmap.Config.RGB_565);
        mScreenDims = new Size(width, height);
        mUiMgr.setSize(width, height);
        mMinScreenWidth  = mDisplayWidth/5;
        mMinScreenHeight = mDisplayHeight/5;
        mMinReplSize.setWidth((int)Math.round(mDisplayWidth*0.3));
        mMinReplSize.setHeight((int)Math.round(mDisplayHeight*0.3));

        mMaxZoomSize.setWidth(mDisplayWidth-10);
        mMaxZoomSize.setHeight(mDisplayHeight-10);
        mMinZoomSize.setWidth((int)Math.round(mDisplayWidth*0.3));
        mMinZoomSize.setHeight((int)Math.round(mDisplayHeight*0.3));

        mMinLensSize.setWidth((int)Math.round(mDisplayWidth*0.5));
        mMinLensSize.setHeight((int)Math.round(mDisplayHeight*0.5));
        mMagnifierMinSize.setWidth((int)Math.round(mDisplayWidth*0.5));
        mMagnifierMinSize.setHeight((int)Math.round(mDisplayHeight*0.5));
        int wh = Math.min(mDisplayWidth, mDisplayHeight);
        wh = (wh*24)/25;
        wh = Math.round(wh-(mConfig.relRimW+mWheel.getIndicatorExtraY())*wh);
        mMagnifierMaxSize.setWidth(wh);
        mMagnifierMaxSize.setHeight(wh);
        int w = Math.round((mDisplayWidth/640f)*70);
        Rect jobRect = new Rect(0, 0, w, w);
        Layout.centerRect(jobRect, mDisplayWidth, mDisplayHeight);
        mJobIndicator.setPos(jobRect);

        // Shows a fresh bitmap at the new size right away.
        mBmps.display(mBmps.get());
        // First surface only: marks the surface ready and draws any message queued before it
        // existed.
        if (!mSurfaceChanged) {
            onDisplay();
            mSurfaceChanged = true;
            if (mMsg != null) {
                privateClear();
            }
        }
        Log.v(TAG, "onSurfaceChanged X");
        if (mBackgroundIndex != -1) {
            requestRender();
        }
    }

    /**
     * Removes the face widgets, builds a RectTracker over the session's source manager with screen
     * size, rect scaling and detection size, and hands it to the AsyncTracker with the completion
     * listener. Images are fed afterwards by onEntryReady.
     */
    private void startAsyncDetectFaces() {
        mState = DETECTING_FACES;
        for (SelectionRect r : mFaceRects) {
            mUiMgr.removeWidget(r);
        }
        SourceManager srcMgr = mRewind.getSourceManager();

        mRectTracker = new RectTracker(srcMgr, mNumImages);
        mRectTracker.setScreenDims(mDisplayWidth, mDisplayHeight);
        mRectTracker.setRectScaling(RECT_SCALE_X, RECT_SCALE_Y);
        mRectTracker.setFaceDetectionDims(mFaceDetectionDims);
        mAsyncTracker.setTracker(mRectTracker);
        mAsyncTracker.setListener(mRectTrackerListener);
        mRewind.setJobListener(mJobIndicator, 1);
        if (mJobIndicatorOnFaceDet) {
            mJobIndicator.onJobStarted(2);
        }
    }

    /**
     * Builds mTrackedFaces as images by rects, every row using the overall numRects() width; a row
     * whose own count differs is logged. A negative best index becomes 0, so the
     * background/foreground block after it always runs. The tracker is finished and dropped, the
     * state becomes RUNNING, buttons are shown and the best image is selected as background.
     */
    private void asyncFaceDetectionComplete() {
        if (mJobIndicatorOnFaceDet) {
            mJobIndicator.onJobEnded(2);
        }
        int bestIndex = mRectTracker.getBestStartImage();
        mDrawFaceRects = !mRectTracker.isComplete();

        mTrackedFaces = new TrackedFace[mNumImages][mRectTracker.numRects()];
        if (bestIndex < 0) {
            bestIndex = 0;
        }
        for (int i = 0; i < mNumImages; i++) {
            if (mRectTracker.numRects() != mRectTracker.numRects(i)) {
                Log.d(TAG, String.format("WARNING! rects in %d not maximal!", i));
            }
            for (int j = 0; j < mRectTracker.numRects(); j++) {
                mTrackedFaces[i][j] = new TrackedFace();
                mTrackedFaces[i][j].mId = mRectTracker.getId(i, j);
                mTrackedFaces[i][j].mRect.set(mRectTracker.getRect(i, j));
            }
        }

        prepareFaceWidgets();
        mStartIndex = bestIndex;
        if (bestIndex >= 0) {
            mRewind.setBackground(bestIndex);
            mRewind.setForeground(bestIndex);
            requestUpdate();
        }

        mState = RUNNING;
        mAsyncTracker.finish();
        mAsyncTracker = null;
        long t1 = SystemClock.uptimeMillis();
        Log.d(TAG, "Bench: " + (t1 - mT0));
        if (mCallback != null) {
            mCallback.onFaceDetecionComplete(bestIndex);
        }
        if (mConfig.saveButton != null) {
            mConfig.saveButton.show();
        }
        if (mConfig.cancelButton != null) {
            mConfig.cancelButton.show();
        }
        selectBackground(bestIndex);
    }

    /**
     * Removes every face widget and adds it again; on first use it creates the pool of MAX_FACES
     * hidden, static widgets wired to mRectListener.
     */
    private void prepareFaceWidgets() {
        for (SelectionRect r : mFaceRects) {
            mUiMgr.removeWidget(r);
        }
        if (mFaceRects.size() == 0) {
            for (int i = 0; i < MAX_FACES; i++) {
                SelectionRect selRect = new SelectionRect(mUiMgr);
                selRect.hide();
                selRect.setStatic(true);
                selRect.setListener(mRectListener);
                mUiMgr.addWidget(selRect);
                mFaceRects.add(selRect);
            }
        }
        for (SelectionRect r : mFaceRects) {
            mUiMgr.addWidget(r);
        }
    }

    /**
     * Needs completed face detection, since it reads mRectTracker and mTrackedFaces[imageIndex].
     * All pool widgets are shown, then each tracked rect i of the image is copied into widget i
     * with its TrackedFace attached; flash starts a zoomIn on each.
     */
    private void setFaceRects(int imageIndex, boolean flash) {
        if (mFaceRects.size() == 0) {
            for (int i = 0; i < MAX_FACES; i++) {
                SelectionRect selRect = new SelectionRect(mUiMgr);
                selRect.hide();
                selRect.setStatic(true);
                selRect.setListener(mRectListener);
                mUiMgr.addWidget(selRect);
                mFaceRects.add(selRect);
            }
        }
        for (SelectionRect slr: mFaceRects) {
            slr.show();
        }
        for (int i = 0; i < mRectTracker.numRects(imageIndex); i++) {
            try {
                SelectionRect selRect = mFaceRects.get(i);
                selRect.updateLayout(mDisplayWidth, mDisplayHeight);
                mUiMgr.drawFirst(selRect);

                TrackedFace tf = mTrackedFaces[imageIndex][i];
                selRect.setRect(tf.mRect);
                selRect.setObject(tf);
                selRect.setDraw(mDrawFaceRects);
                if (flash) {
                    selRect.zoomIn();
                }
                selRect.show();
            } catch (Exception e) {
                Log.d(TAG, "Exception when setting face rects for " + imageIndex, e);
            }
        }
    }

    private TrackedFace[][] mTrackedFaces;

    public void update() {
        // Only asks for an update when the session reports pending changes.
        if (mRewind.isDirty()) {
            requestUpdate();
        }
    }

    /**
     * The session renders into a free bitmap; the result arrives in onUpdateComplete, which
     * displays it.
     */
    public void requestUpdate() {
        Bitmap dst = mBmps.get();
        if (dst == null)  {
            Log.d(TAG, "(Update) Out of bitmaps!");
        } else {
            mRewind.update(dst);
        }
    }

    /**
     * Like requestUpdate but uses mRewind.render and does nothing without a session.
     */
    public void requestRender() {
        if (mRewind != null) {
            Bitmap dst = mBmps.get();
            if (dst == null) {
                Log.d(TAG, "(Render) Out of bitmaps!");
            } else {
                mRewind.render(dst);
            }
        }
    }

    /**
     * Sizes the magnifier bitmap to the session's magnifier size, points the session zoom at the
     * current replace area, then asks for the magnified image, which arrives in
     * onUpdateMagnifiedComplete.
     */
    private void requestMagnifiedUpdate() {
        Size magDims = mRewind.getMagnifierSize();
        mMagBitmap = BitmapUtils.createBitmap(mMagBitmap, magDims, Bitmap.Config.RGB_565);
        zoomToReplacement();
        mRewind.setBlur(false); // TODO: Remove
        mRewind.updateMagnified(mMagBitmap);
    }

    /**
     * Lays the face rects out for the background, hides the top bar and commits to the session
     * only when needUpdate is true; the count increases on every call, so later calls always
     * commit.
     */
    private void privateCommit() {
        setFaceRects(mRewind.getBackground(), false);
        hideBgSelector();
        if (needUpdate(mRewind.getForeground())) {
            mRewind.commit();
        }
        mCommits++;
    }

    private class MyRectListener implements SelectionRect.RectListener {
    	private com.prirevik.base.Rect mSrcRect = new com.prirevik.base.Rect();
    	private com.prirevik.base.Rect mTmpRect = new com.prirevik.base.Rect();
        @Override
        public boolean validateRect(Rect rect) {
            // A rect passes only when both sides reach the minimums set in onSurfaceChanged.
            return (rect.width() >= mMinScreenWidth && rect.height() >= mMinScreenHeight);
        }

        @Override
        public void onRectChanged(Rect rect) {
        }

        @Override
        public void onSelected(SelectionRect rect) {
            Log.d(TAG, "Face rect pressed! " + mFaceRects.indexOf(rect));
            startShowWheel(rect);
        }
    }

    private boolean needUpdate(int foreground) {
        // Example: foreground 2 and background 2 with no commits gives false; after one commit the
        // same indices give true.
        return foreground != mRewind.getBackground() || mCommits != 0;
    }

    private void hideBgSelector() {
        if (mConfig.topBar != null) {
            mConfig.topBar.hide();
        }
    }

    /**
     * Starts the zoom-in for a tapped face. The face reopens at its last committed image, or the
     * background if it has none. The replace area is the tracker's safe enlarged rect for that
     * face in the background, passed as both session arguments. The zoom rect is kept for the
     * animation, the magnifier is sized, the lens is resized and placed, and the wheel gets one
     * slot per entry with its pivot in the middle, e.g. 3 of 7. lockScreen(1) leads to onScreen,
     * which starts the animation.
     */
    private void startShowWheel(SelectionRect selRect) {
        mIsAnimationStarted = true;
        Rect rect = selRect.getRect();
        mCurReplaceArea.set(rect);
        mCurFace = (TrackedFace)selRect.getObject();
        if (mCurFace.mCurIndex < 0) {
            mCurFace.mCurIndex = mRewind.getBackground();
        }
        mRewind.setForeground(mCurFace.mCurIndex);
        mWheel.select(mCurFace.mCurIndex);
        mWheel.markPosition(mRewind.getBackground());
        Log.d(TAG, "Face id = " + mCurFace.mId);

        if (!mCurFace.mRect.equals(rect)) {
            Log.d(TAG, "!= != != Rects not equal!");
        }

        for (SelectionRect r : mFaceRects) {
            r.hide();
            r.setRectVisibility(false);
        }

        Rect lensRect = new Rect();
        com.prirevik.base.Rect capsRect = new com.prirevik.base.Rect();
        Rect enlargedReplaceArea = new Rect(rect);
        enlargedReplaceArea.set(mRectTracker.getSafeEnlargedRect(mRewind.getBackground(), mCurFace.mId));
        Geom.rectToRect(enlargedReplaceArea, capsRect);
        mRewind.setReplaceArea(capsRect, capsRect);
        lensRect.set(rect);

        Rect zoomRect = new Rect();
        setupZoomRect(mRewind.getBackground(), mRewind.getForeground(), zoomRect);
        Geom.rectToRect(zoomRect, capsRect);
        mCurZoomRect.set(zoomRect);


        Size magSize;
        capsRect.getDimensions();
        if (!mFixedMagniferSize) {
            magSize = new Size();
            calculateMagnifierSize(zoomRect, 1.5f, magSize);
        } else {
            magSize = mMagnifierMaxSize.clone();
        }
        mRewind.setMagnifierSize(magSize);
        // make lens max size
        Layout.resizeRect(lensRect, magSize.getWidth(), magSize.getHeight());
        if (mFixedMagniferSize) {
            Layout.centerRect(lensRect, mDisplayWidth, mDisplayHeight);
        }
        mWheel.setPosition(lensRect);

        mWheel.setSize(mRewind.size());
        mWheel.setPivot(mRewind.size() / 2);
        mWheel.getRect(lensRect);

        hideBgSelector();

        if (mConfig.saveButton != null) {
            mConfig.saveButton.hide();
        }
        if (mConfig.cancelButton != null) {
            mConfig.cancelButton.hide();
        }

        mHalfSize = new Size(mDisplayWidth / 2, mDisplayHeight / 2);

        mRewind.lockScreen(1, mHalfSize);
    }

    /**
     * Runs when the zoom-in finishes: dims the background through the overlay paint, shows the
     * wheel on top with the magnified preview, points the session zoom at mCurZoomRect and
     * renders. A magnified update is only needed when a different image is already chosen; the
     * cancel button state becomes true.
     */
    private void endShowWheel() {
    	if (mOverlayColor) {
    		mCurPaint = mOverlayPaint;
    	} else {
    		mCurPaint = null;
    	}
    	mWheel.setImage(mRewind.getMagnifiedPreview());
    	mWheelGroup.showOnTop(false);
    	mRewind.resetScreen();
    	mRewind.setZoomRect(Geom.convertRect(mCurZoomRect), null);
    	setBgFx(true);
    	requestRender();
    	boolean updated = mRewind.getBackground() != mRewind.getForeground();
    	if (updated) {
    	    requestMagnifiedUpdate();
    	}
    	if (mConfig.commitButton != null) {
            mConfig.commitButton.show();
    	}
    	if (mConfig.cancelButton != null) {
    	    mCancelButtonState = true;
    	    mConfig.cancelButton.show();
    	}
    	mIsAnimationStarted = false;
    }

    /**
     * Converts the tapped face rect to session coordinates, lets the session transform it, and
     * optionally reports the transformed area; the zoom rect is that area after adjustZoomRect.
     */
    private void replaceAreaZoomRect(int bg, int fg, Rect zoomRect, Rect replaceArea) {
        com.prirevik.base.Rect replaceAreaCAPS = new com.prirevik.base.Rect();
        Rect rplArea = new Rect(mCurReplaceArea);
        Log.d(TAG, "* replaceArea" + Geom.rectToStr(rplArea));
        Rect zoomRectScreen = new Rect();
        com.prirevik.base.Rect zoomRectCAPS = new com.prirevik.base.Rect();

        Geom.rectToRect(rplArea, replaceAreaCAPS);
        mRewind.transformReplaceArea(replaceAreaCAPS, replaceAreaCAPS);
        Geom.rectToRect(replaceAreaCAPS, rplArea);
        Geom.rectToRect(replaceAreaCAPS, zoomRectScreen);
        if (replaceArea != null) {
            replaceArea.set(zoomRectScreen);
        }

        adjustZoomRect(zoomRectScreen);
        Geom.rectToRect(zoomRectScreen, zoomRectCAPS);
        Log.d(TAG, "* replaceArea 4" + Geom.rectToStr(zoomRectScreen));
        if (zoomRect != null) {
        	zoomRect.set(zoomRectScreen);
        }
    }

    /**
     * Grows the rect by RECT_ZOOM_QUOTA, makes it square on its larger side (350x280 becomes
     * 350x350), then bounds it against the UI dims and mMaxZoomSize.
     */
    private void adjustZoomRect(Rect zoomRectScreen) {
    	Layout.resizeRect(zoomRectScreen, RECT_ZOOM_QUOTA); // adjust

        int wh = Math.max(zoomRectScreen.width(), zoomRectScreen.height());
        Layout.resizeRect(zoomRectScreen, wh, wh);
        Layout.ensureRectMaxSize(zoomRectScreen, mUiMgr.dims(), mMaxZoomSize);
    }

    /**
     * Picks the face rect: the stored rect when background and foreground match, otherwise the
     * tracker's rect for the same face id in the foreground, with the stored rect as fallback.
     * Translation is 0 for matching images, else the largest of the face-center shift, the
     * absolute first-to-last tracker deltas and 50: centers (100,100) and (130,110) give 30,
     * deltas 12 and -40 raise it to 40, and the floor makes it 50. A 120x100 face gives feathering
     * 60.
     */
    private void setupZoomRect(int bgIndex, int fgIndex, Rect replaceArea) {
        com.prirevik.base.Rect replaceAreaCAPS = new com.prirevik.base.Rect();
        Rect zoomRectScreen = null;
        if (bgIndex == fgIndex) {
            zoomRectScreen = new Rect(mCurFace.mRect);
            Log.d("jimmy", String.format("setupZoomRect %d == %d)", bgIndex, fgIndex));
        } else if (bgIndex != fgIndex && mCurFace.mId >= 0) {
            Log.d("jimmy", String.format("setupZoomRect %d != %d)", bgIndex, fgIndex));
            zoomRectScreen = mRectTracker.getRectById(fgIndex, mCurFace.mId);
        }
        if (zoomRectScreen == null) {
            Log.d("jimmy", "setupZoomRect replaceArea == null");
            zoomRectScreen = new Rect(mCurFace.mRect);
        }
        Log.d("jimmy", String.format("setupZoomRect 1 (L %d, R %d)( T %d, B %d)", zoomRectScreen.left, zoomRectScreen.right, zoomRectScreen.top, zoomRectScreen.bottom));
        int maxTransl = 0;
        if (bgIndex != fgIndex) {
            Rect bgrect = mRectTracker.getRectById(bgIndex, mCurFace.mId);
            Rect fgrect = mRectTracker.getRectById(fgIndex, mCurFace.mId);
            if (bgrect != null && fgrect != null) {
                float dx = Math.abs(fgrect.exactCenterX() - bgrect.exactCenterX());
                float dy = Math.abs(fgrect.exactCenterY() - bgrect.exactCenterY());
                maxTransl = Math.round(Math.max(dx, dy));
            }
            int deltax = Math.abs(mRectTracker.deltaX(0, mNumImages - 1));
            int deltay = Math.abs(mRectTracker.deltaY(0, mNumImages - 1));
            maxTransl = Math.max(maxTransl, deltax);
            maxTransl = Math.max(maxTransl, deltay);
            maxTransl = Math.max(maxTransl, 50);
        }
        int feathering = Math.round(Math.max(mCurFace.mRect.width(), mCurFace.mRect.height()) / (2 * mFaceRectScale));

        mRewind.setMaxTranslation(maxTransl);
        mRewind.setFeathering(feathering);

        Rect zoomRect = new Rect();
        com.prirevik.base.Rect zoomRectC = new com.prirevik.base.Rect();
        Geom.rectToRect(zoomRectScreen, replaceAreaCAPS);
        mRewind.transformReplaceArea(replaceAreaCAPS, replaceAreaCAPS);
        Geom.rectToRect(replaceAreaCAPS, zoomRectScreen);

        Geom.rectToRect(replaceAreaCAPS, zoomRect);
        adjustZoomRect(zoomRect);

        Geom.rectToRect(zoomRect, zoomRectC);
        mRewind.setMagnifiedPreviewRect(zoomRectC);

        if (replaceArea != null) {
        	replaceArea.set(zoomRect);
        }
    }

    // convert from screen coord
    private void calculateMagnifierSize(Rect zoomRectScreen, float quotaConv, Size dim) {
        CoordTransform transform = mRewind.getCoordTransform();
        Size srcDimensions = mRewind.curSourceDimensions();
        Size canvasDimensions = transform.canvasDims();
        float cc = 1;

        float quotaX = (float)canvasDimensions.getWidth()/srcDimensions.getWidth();
        float quotaY = (float)canvasDimensions.getHeight()/srcDimensions.getHeight();
        float quota = Math.max(quotaX, quotaY);

        int width, height;
        com.prirevik.base.Rect zoomRectScreenC = new com.prirevik.base.Rect();
        com.prirevik.base.Rect zoomRectSessionC = new com.prirevik.base.Rect();
        Geom.rectToRect(zoomRectScreen, zoomRectScreenC);
        transform.transformRectToCurrent(zoomRectScreenC, zoomRectSessionC);

        width = Math.round(zoomRectSessionC.getWidth() * quota * quotaConv * cc);
        height = Math.round(zoomRectSessionC.getHeight() * quota * quotaConv * cc);
        if (width > mMagnifierMaxSize.getWidth() || height > mMagnifierMaxSize.getHeight()) {
            Log.d(TAG, "WARNING: zoom lvl!!!!!!!!");
        }
        dim.setWidth(width);
        dim.setHeight(height);
    }

    // should trigger zoom animation, not actually perform change of foreground image
    private void startHideWheel(boolean commit) {
        mIsAnimationStarted = true;
        mWheelGroup.hide();
        // remove blur
        setBgFx(false);
        if (!commit) {
            mRewind.setReplaceArea(null, null);
        } else {
            mCurFace.mCurIndex = mRewind.getForeground();
            privateCommit();
             if (!mUpdatePreview)  {
                requestUpdate();
             }
        }
        // start zooming out
        mRewind.lockScreen(2, null);
        mCurPaint = null;
        if (mConfig.commitButton != null) {
            mConfig.commitButton.hide();
        }
        if (mConfig.cancelButton != null)  {
            mConfig.cancelButton.hide();
        }
    }

    /**
     * Runs when the zoom-out finishes: lays out and re-enables the face rects for the background,
     * resets zoom and screen, and restores the save and cancel buttons. A null pointer here is
     * logged, and the animation flag is cleared either way.
     */
    private void endHideWheel() {
        try {
            setFaceRects(mRewind.getBackground(), false);
            mRewind.setZoom(1);
            mRewind.resetScreen();
            if (mUpdatePreview) {
                requestUpdate();
            }
            if (mConfig.saveButton != null) {
                mConfig.saveButton.show();
            }
            if (mConfig.cancelButton != null) {
                mCancelButtonState = false;
                mConfig.cancelButton.show();
            }
            for (SelectionRect rect:mFaceRects) {
                rect.setRectVisibility(true);
            }
        } catch(NullPointerException e) {
            Log.e(TAG,"endHideWheel null pointer");
        }
        // done hiding wheel
        mIsAnimationStarted = false;
    }

    /**
     * For either value of on, the only effect is turning session blur off when mBlurInLTW is set.
     */
    private void setBgFx(boolean on) {
        if (mBlurInLTW)	mRewind.setBlur(false);
    }

    /**
     * Points the session zoom at the zoom rect around the transformed replace area;
     * requestMagnifiedUpdate calls it before asking for the magnified image.
     */
    private void zoomToReplacement() {
        Rect rect = new Rect();
        com.prirevik.base.Rect zoomRectC = new com.prirevik.base.Rect();
        replaceAreaZoomRect(mRewind.getBackground(), mRewind.getForeground(), rect, null);
        Geom.rectToRect(rect, zoomRectC);
        mRewind.setZoomRect(zoomRectC, null);
    }

    private class MyWheelCallback implements Wheel.WheelCallback {
        @Override
        public Image getImage() {
            return mRewind.getMagnifiedPreview();
        }
    }

    private class MyRewindCallback implements RewindSession.RewindCallback {
        @Override
        public void onUpdateComplete(Bitmap bitmap) {
            if (mCallback != null) {
                Log.d(TAG, "onUpdateComplete");

                mCallback.onNewFaceUpdated();
            }
            mBlockedUntilUpdated = false;
            if (mRewind != null) {
                if (bitmap != null && mFirstTime) {
                    setFaceRects(mStartIndex, mIsAnimationStarted ? false : true);
                    mFirstTime = false;
                }
                mBmps.display(bitmap);
                mUiMgr.requestDraw();
            }
        }

        @Override
        public void onUpdateMagnifiedComplete(Bitmap bitmap) {
            // The magnified image goes straight to the wheel, which is then redrawn.
            mWheel.setImage(bitmap);
            mUiMgr.requestDraw();
        }

        @Override
        public void onScreenChanged(Screen screen) {
        }

        @Override
        public void onEntryReady(int entryIndex) {
            if (mRewind != null) {
                if (mEntriesReady == 0) {
                    startAsyncDetectFaces();
                }
                mAsyncTracker.addImage(entryIndex);


                mEntriesReady++;
                if (mEntriesReady == mNumImages && mCallback != null) {
                    mCallback.onAllImagesAdded();
                }
            }
        }

        @Override
        public void onScreen(Bitmap _bitmap, Screen screen, int userCode) {
            if (_bitmap != null) {
                mBmps.release(_bitmap);
            }
            if (userCode == 1 && mRewind != null) {
                mZoomer = new ScreenAnimation(screen, mRewind.getCoordTransform(), 1);
                mZoomer.zoomIn(mCurZoomRect, ZOOM_TIME);
            } else if (userCode == 2 && mRewind != null) {
                mZoomer = new ScreenAnimation(screen, mRewind.getCoordTransform(), 2);
                mZoomer.zoomOut(mCurZoomRect, ZOOM_TIME);
            }
            if (screen != null && mRewind != null) {
                Size dim = screen.getDimensions();
                mBmps.createBitmaps(dim.getWidth(), dim.getHeight(),Bitmap.Config.RGB_565);
                Bitmap bitmap = mBmps.get();
                if (bitmap != null) {
                    mBmps.displayAndLock(bitmap);
                    if (mZoomer != null) {
                        mZoomer.render(bitmap);
                        mBgLayer.setMoving(true);
                    } else {
                        screen.draw();
                        bitmap.copyPixelsFromBuffer(screen.getImage().asBuffer());
                    }
                    mBmps.unlockDisplayed();
                    mBgLayer.show();
                    mUiMgr.requestDraw();
                }
            }
        }

        @Override
        public void onBackgroundReady(int entryIndex, Image background) {
            if (mRewind != null) {
                drawSrcMgrBg(entryIndex);
            }
        }

        @Override
        public void onSaved(String filename) {
           if (mCallback != null) {
               mCallback.onSaved(filename);
           }
        }

        @Override
        public void onThumbnailReady(int entryIndex, Image thumb) {
        }
    }

    /**
     * One face in one image: mId is the tracker id linking the same face across images, mRect its
     * screen rect, and mCurIndex the last committed image or -1.
     */
    private class TrackedFace {
        int mId;
        Rect mRect = new Rect();
        int mCurIndex = -1;
    }

    private class MyRectTrackerListener implements RectTracker.RectTrackerListener {
        @Override
        public void onImageAnalyzed(int index) {
            Log.d(TAG, "onImageAnalyzed " + index);
        }

        @Override
        public void onAnalyzeComplete() {
            Log.d(TAG, "onAnalyzeComplete");
            asyncFaceDetectionComplete();
        }
    }

    /**
     * Copies the entry's background image into the displayed bitmap under its lock and draws it
     * over the full surface; the canvas is posted in finally whenever it was locked.
     */
    private void drawSrcMgrBg(int entryIndex) {
        Canvas canvas = null;
        try {
            canvas = mHolder.lockCanvas();
            if (mDstRect == null) {
                mDstRect = new Rect();
            }
            if (canvas == null) {
                Log.d(TAG,"canvas is null in drawSrcMgrBg");
                return;
            }
            mDstRect.set(0, 0, mDisplayWidth, mDisplayHeight);
            Image image = mRewind.getSourceManager().getEntry(entryIndex).getBackgroundImage();
            Bitmap bitmap = mBmps.lockDisplayed();
            bitmap.copyPixelsFromBuffer(image.asBuffer());
            canvas.drawBitmap(bitmap, null, mDstRect, null);
            mBmps.unlockDisplayed();
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG,"exception in drawSrcMgrBg " + e);
        } finally {
            if (canvas != null) {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
