/*
 * Maps rectangles between the source image's coordinates and a canvas rectangle on screen by
 * linear scaling plus the canvas offset. The constructor copies the canvas rectangle, the screen
 * size and the source size into its own objects. transformRectToScreen and transformRectToCurrent
 * are inverses apart from rounding.
 */
package com.prirevik.app.rewind;

import com.prirevik.base.Rect;
import com.prirevik.base.Size;
import com.prirevik.caps.screen.Screen;

public class CoordTransform {

    /**
     * Canvas position and size in screen coordinates.
     */
    Rect mCanvas = new Rect();
    Size mScreenDims;
    Size mSrcDims;

    /**
     * The Screen is used only to read its dimensions here.
     */
    public CoordTransform(Size sourceDimensions, Screen screen, Rect canvasRect) {
        Geom.setRect(canvasRect, mCanvas);
        Size dims = screen.getDimensions();
        mScreenDims = new Size(dims.getWidth(), dims.getHeight());
        mSrcDims = new Size(sourceDimensions.getWidth(), sourceDimensions.getHeight());
    }

    /**
     * Scales by the dimensions in mScreenDims, not by the source size, and rounds each edge.
     */
    private void imageToScreen(Rect src, Rect dst) {
        float x0 = imageToScreenX(src.getX());
        float y0 = imageToScreenY(src.getY());
        float x1 = imageToScreenX(src.getX() + src.getWidth());
        float y1 = imageToScreenY(src.getY() + src.getHeight());
        Geom.setRect(Math.round(x0), Math.round(y0), Math.round(x1 - x0), Math.round(y1 - y0), dst);
    }

    private float imageToScreenX(float imgX) {
        float imgW = mScreenDims.getWidth();
        return (imgX / imgW) * (float) mCanvas.getWidth() + (float) mCanvas.getX();
    }

    private float imageToScreenY(float imgY) {
        float imgH = mScreenDims.getHeight();
        return (imgY / imgH) * (float) mCanvas.getHeight() + (float) mCanvas.getY();
    }

    public Size canvasDims() {
        return mCanvas.getDimensions();
    }
    
    public Size screenDims() {
        return new Size(mScreenDims.getWidth(), mScreenDims.getHeight());
    }

    /**
     * The source rectangle always starts at the origin.
     */
    public void sourceRect(Rect r) {
        r.setX(0);
        r.setY(0);
        r.setWidth(mSrcDims.getWidth());
        r.setHeight(mSrcDims.getHeight());
    }

    public void canvasRect(Rect r) {
        Geom.setRect(mCanvas, r);
    }

    /**
     * The result is about (0, 0, source width, source height); passing r as both arguments works
     * because the transform reads every input before writing.
     */
    public void canvasRectInCurrent(Rect r) {
        Geom.setRect(mCanvas, r);
        transformRectToCurrent(r, r);
    }

    /**
     * Canvas to source: subtract the canvas origin, then scale by source size over canvas size.
     * E.g. canvas x 100, width 400, source width 800, rect x 300, width 100: tx0 = 200*800/400 =
     * 400, tx1 = 300*800/400 = 600, giving x 400, width 200.
     */
    public void transformRectToCurrent(Rect src, Rect dstRect) {
        int cx0 = mCanvas.getX();
        int cy0 = mCanvas.getY();

        int cw = mCanvas.getWidth();
        int ch = mCanvas.getHeight();
        int cx1 = cx0 + cw;
        int cy1 = cy0 + ch;

        int rx0 = src.getX();
        int ry0 = src.getY();
        int rw = src.getWidth();
        int rh = src.getHeight();

        int srcW = mSrcDims.getWidth();
        int srcH = mSrcDims.getHeight();

        float tx0 = (float) ((rx0 - cx0) * srcW) / (float) cw;
        float ty0 = (float) ((ry0 - cy0) * srcH) / (float) ch;
        float tx1 = (float) ((rx0 + rw - cx0) * srcW) / (float) cw;
        float ty1 = (float) ((ry0 + rh - cy0) * srcH) / (float) ch;

        // Width is the rounded float span, not the difference of rounded edges, so x + width can
        // differ by one from the rounded right edge.
        dstRect.setX(Math.round(tx0));
        dstRect.setY(Math.round(ty0));
        dstRect.setWidth(Math.round(tx1 - tx0));
        dstRect.setHeight(Math.round(ty1 - ty0));
    }

    /**
     * Source to canvas: with the numbers above, x 400 gives 400*400/800 + 100 = 300 and the right
     * edge 600 gives 400, so width 100.
     */
    public void transformRectToScreen(Rect r, Rect dstRect) {
        int cx0 = mCanvas.getX();
        int cy0 = mCanvas.getY();

        int cw = mCanvas.getWidth();
        int ch = mCanvas.getHeight();
        int cx1 = cx0 + cw;
        int cy1 = cy0 + ch;

        int rx0 = r.getX();
        int ry0 = r.getY();
        int rw = r.getWidth();
        int rh = r.getHeight();

        int srcW = mSrcDims.getWidth();
        int srcH = mSrcDims.getHeight();

        float tx0 = ((float) (rx0 * cw) / (float) srcW) + cx0;
        float ty0 = ((float) (ry0 * ch) / (float) srcH) + cy0;
        float tx1 = ((float) ((rx0 + rw) * cw) / (float) srcW) + cx0;
        float ty1 = ((float) ((ry0 + rh) * ch) / (float) srcH) + cy0;

        dstRect.setX(Math.round(tx0));
        dstRect.setY(Math.round(ty0));
        dstRect.setWidth(Math.round(tx1 - tx0));
        dstRect.setHeight(Math.round(ty1 - ty0));
    }
}
