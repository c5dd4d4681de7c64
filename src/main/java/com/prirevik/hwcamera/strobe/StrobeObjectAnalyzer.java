/*
 * Runs the Strobe analysis over the store's analyzed sessions and turns each object it finds into
 * a SessionStore.StrobeObject with a display-sized mask and an alpha-cut bitmap. analyze builds a
 * fresh Strobe from getAnalyzedSessions and asks it for object rectangles per image. Each object
 * image becomes a mask, by copying or scaling, and a cropped render of the source session becomes
 * its bitmap; the list goes back through addStrobeObjects. Along the way it marks per image
 * whether its objects overlap the last kept object, exposed through getShowable. cancelAnalyze
 * sets a volatile flag that the loop checks between images.
 */
package com.prirevik.hwcamera.strobe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import com.prirevik.base.Color;
import com.prirevik.base.Image;
import com.prirevik.base.Iterator;
import com.prirevik.base.Rect;
import com.prirevik.base.Size;
import com.prirevik.caps.Session;
import com.prirevik.caps.codec.decoder.ImageDecoder;
import com.prirevik.caps.codec.encoder.BitmapEncoder;
import com.prirevik.caps.filter.Crop;
import com.prirevik.caps.strobe.Strobe;

import java.util.ArrayList;
import java.util.List;

/**
 * This class simplifies the usage of Strobe image analysis in a background task.
 */
public final class StrobeObjectAnalyzer {

    private static final String TAG = "StrobeObjectAnalyzer";
    private static final Color SOLID_GREEN = new Color(255, 0, 255, 0);

    /**
     * Replaced on each analyze call.
     */
    private Strobe mStrobe;

    private Paint mColorToAlphaPaint;
    private Paint mAlphaToBitmapPaint;
    private SessionStore mSessionStore;
    private Logger mLogger;
    /**
     * One flag per analyzed image; the array is reused when the count is unchanged.
     */
    private boolean[] mWillShown;
    /**
     * Volatile so a cancel set on another thread is seen by the analyzing loop.
     */
    private volatile boolean mCancelled = false;

    /**
     * Classes implementing this interface can be used to get analysis data as
     * the analysis progresses.
     */
    public interface Logger {

        /**
         * Tell the observer what entry to append.
         * @param str Entry to append.
         */
        void append(String str);
    }

    public StrobeObjectAnalyzer(SessionStore sessionStore, Logger logger) {
        mSessionStore = sessionStore;
        mLogger = logger;

        // moves the green channel of the mask into the alpha channel
        mColorToAlphaPaint = new Paint();
        // The rows compute red, green, blue and alpha; only the alpha row has a coefficient, on
        // green, so drawing the mask gives black pixels whose alpha is the mask's green.
        mColorToAlphaPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                        0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0,
                        0, 1, 0, 0, 0 })));

        mAlphaToBitmapPaint = new Paint();
        // DST_IN keeps destination pixels scaled by the source's alpha, so drawing the alpha mask
        // over the cropped image clears all pixels outside the object.
        mAlphaToBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * Perform analysis task. This implementation must execute in a different
     * thread context than UI.
     */
    public void analyze() throws Exception {
        // Sessions are added in list order, so index i below, and each object's source index,
        // refer to mAnalyzedSessions; doRender relies on this match.
        mStrobe = new Strobe();
        List<Session> analyzedSessions = mSessionStore.getAnalyzedSessions();
        List<SessionStore.StrobeObject> strobeObjects =
                new ArrayList<SessionStore.StrobeObject>(analyzedSessions.size());
        for (Session session : analyzedSessions) {
            mStrobe.addSession(session);
        }

        long start_time = System.currentTimeMillis();
        mStrobe.analyze();
        long end_time = System.currentTimeMillis();
        Log.d(TAG, "analyze took: " + (end_time - start_time) + "ms");

        // On cancel it returns before addStrobeObjects, leaving the store with the list
        // resetAnalysis cleared.
        if (mCancelled) {
            return;
        }

        int id = 0;
        Rect previousRect = new Rect();

        // SessionStore.getShowState returns this same array, so callers holding it see it refilled
        // here.
        if (mWillShown == null || mWillShown.length != analyzedSessions.size()) {
            mWillShown = new boolean[analyzedSessions.size()];
        }

        for (int i = 0; i < analyzedSessions.size(); i++) {
            mWillShown[i] = true;
        }

        int total = analyzedSessions.size();
        for (int i = 0; i < total; i++) { // loop for all source images
            if (mCancelled) {
                return; // exit analyze here if cancelled is true
            }

            Rect[] rects = mStrobe.getObjects(i);
            mLogger.append(String.format("\nImage-%02d:\n", i + 1));

            for (int rectId = 0; rectId < rects.length; rectId++) {
                Rect rect = rects[rectId];
                // Example: image 0 object at 0,0 size 100x100, image 1 object at 60,0 of the same
                // size overlaps and marks image 1 hidden; an image 2 object at 150,0 no longer
                // overlaps image 0's object and stays shown.
                if (i == 0) {
                    previousRect = rect;
                } else {
                    // Once an image is marked hidden, its later rectangles no longer replace
                    // previousRect, which keeps the last shown object.
                    if (isCoveredEachOther(rect, previousRect)) {
                        // if this is the same object that on the previous
                        // image, so set the current object can not be seen
                        mWillShown[i] = false;
                    }
                }

                mLogger.append(String.format("Object id-%d: %d,%d - %dx%d\n",
                        rectId + 1, rect.getX(), rect.getY(),
                        rect.getWidth(), rect.getHeight()));

                if (true == mWillShown[i]) {
                    previousRect = rect;
                }

                Size objDims = rect.getDimensions();
                Image objImage = new Image(objDims, Image.Config.RGBA8888);
                // Fills objImage with the object's pixels, passing SOLID_GREEN;
                // createStrobeObjectBitmap later reads the mask's green channel as alpha.
                mStrobe.getObjectImage(i, rect, objImage, SOLID_GREEN);

                Size displayDims = scaleForDisplay(analyzedSessions.get(i).
                        getViewport().getDimensions(), objDims);

                Bitmap mask = Bitmap.createBitmap(displayDims.getWidth(),
                        displayDims.getHeight(), Bitmap.Config.ARGB_8888);

                // Same size means no display scaling, so pixels are copied directly; otherwise the
                // image is rendered through a session into the display-sized bitmap.
                if ((displayDims.getWidth() == objDims.getWidth())
                        && (displayDims.getHeight() == objDims.getHeight())) {
                    mask.copyPixelsFromBuffer(objImage.asBuffer());
                } else { // scale image to match screen resolution
                    Session sc = new Session(new ImageDecoder(objImage));
                    BitmapEncoder be = new BitmapEncoder(mask, false);
                    Iterator scale = sc.render(be);
                    scale.step(0);
                }

                // objDims is passed as source size so getRect stays in source coordinates even
                // though the mask is display-sized.
                SessionStore.StrobeObject strobeObject = new SessionStore.StrobeObject(rect.getX(),
                        rect.getY(), i, id, mask, objDims);
                strobeObject.setBitmap(createStrobeObjectBitmap(strobeObject));
                strobeObjects.add(strobeObject);
                // The counter runs across all images, not per image.
                id++;
            }
        }

        mSessionStore.addStrobeObjects(strobeObjects);
    }

    public boolean[] getShowable() {
        return mWillShown;
    }

    /**
     * Compares center distance with the sum of half sizes, halved in integers; touching edges
     * count as covered. Example: 100-wide boxes at x 0 and 60 have centers 50 and 110, distance 60
     * is not over 100, so true; at x 0 and 150 the distance 150 is over 100, so false.
     */
    public boolean isCoveredEachOther(Rect rect1, Rect rect2) {
        boolean result = true;
        int centerX1 = rect1.getX() + (rect1.getWidth() / 2);
        int centerY1 = rect1.getY() + (rect1.getHeight() / 2);

        int centerX2 = rect2.getX() + (rect2.getWidth() / 2);
        int centerY2 = rect2.getY() + (rect2.getHeight() / 2);

        if ((Math.abs(centerX1 - centerX2) > (rect1.getWidth() / 2 + rect2.getWidth() / 2 ))
                || (Math.abs(centerY1 - centerY2) > (rect1.getHeight() / 2 + rect2.getHeight() / 2))) {
            result = false;
        }
        return result;
    }

    public void cancelAnalyze() {
        mCancelled = true;
    }

    // create the strobe object bitmap with alpha channel for display
    private Bitmap createStrobeObjectBitmap(SessionStore.StrobeObject strobeObject) throws Exception {
        Bitmap mask = strobeObject.getMask();
        // Both working bitmaps match the mask's display size; the crop uses the object's source
        // rectangle, and the render fills dispBmp.
        Bitmap bmpWithAlpha = Bitmap.createBitmap(
                mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap dispBmp = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);

        Session session = mSessionStore.getAnalyzedSessions().get(strobeObject.getSrcIndex());
        Crop crop = new Crop(session);
        crop.set(strobeObject.getRect());

        BitmapEncoder be = new BitmapEncoder(dispBmp, false);
        Iterator cropI = session.render(be);
        cropI.step(0);
        // The crop is aborted right after this render, before the same session is cropped for its
        // next object.
        crop.abort();

        Canvas canvas = new Canvas(bmpWithAlpha);
        canvas.drawBitmap(mask, 0, 0, mColorToAlphaPaint);

        canvas.setBitmap(dispBmp);
        canvas.drawBitmap(bmpWithAlpha, 0, 0, mAlphaToBitmapPaint);

        // Only the temporary alpha bitmap is freed; dispBmp is returned and owned by the object.
        if (bmpWithAlpha != null) {
            bmpWithAlpha.recycle();
        }

        return dispBmp;
    }

    /**
     * Return the instance of Strobe object.
     * 
     * @return the Strobe object, or null before the first analysis
     */
    public Strobe getStrobe() {
        return mStrobe;
    }

    // scales the object dimensions by the ratio the source shrinks to the display aspect
    private Size scaleForDisplay(Size origDims, Size dstDims) {
        // The factors are corrected source size over original source size, applied to the object
        // size and truncated. Example: a factor of 0.5 turns a 201-pixel-wide object into a
        // 100-pixel mask; with no display size both factors are 1 and sizes stay the same.
        Size correctedDims = origDims.clone();
        Size displayDims = mSessionStore.getDisplayDims();
        if (displayDims != null) {
            correctedDims.shrinkToAspect(displayDims);
        }
        float scaleX = (float) correctedDims.getWidth() / origDims.getWidth();
        float scaleY = (float) correctedDims.getHeight() / origDims.getHeight();
        int w = (int) (dstDims.getWidth() * scaleX);
        int h = (int) (dstDims.getHeight() * scaleY);
        return new Size(w, h);
    }
}
