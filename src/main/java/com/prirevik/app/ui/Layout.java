package com.prirevik.app.ui;

import android.graphics.Point;
import android.graphics.Rect;

import com.prirevik.base.Size;

public class Layout {

    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int TOP = 3;
    public static final int BOTTOM = 4;
    public static final int CENTER = 10;

    public static final int HORIZONTAL = 20;
    public static final int VERTICAL = 21;

    /**
     * Places srcBBox next to targetBBox, trying bottom, left, top, then right, and takes the first
     * side where it lies fully on screen. If none fits, or screenSize is null, it goes to (padX,
     * padY).
     */
    public static void setNextTo(Rect targetBBox, Rect srcBBox,
            int padX, int padY, Size screenSize, Rect dstBBox) {
        Point points[] = { new Point(), new Point(), new Point(), new Point() };

        // The centering subtracts the source center, so it lines up only when srcBBox sits at the
        // origin. Its center is then half its width and height.
        int cW = srcBBox.centerX();
        int cH = srcBBox.centerY();
        // bottom
        points[0].set(targetBBox.centerX() - cW, targetBBox.bottom + padY);

        // left
        points[1].set(targetBBox.left - srcBBox.width() - padX,
                targetBBox.centerY() - cH);

        // top
        points[2].set(targetBBox.centerX() - cW, targetBBox.top
                - srcBBox.height() - padY);

        // right
        points[3].set(targetBBox.right + padX, targetBBox.centerY() - cH);

        Rect screenRect = null;
        if(screenSize != null) screenRect = new Rect(0, 0,
                screenSize.getWidth(),
                screenSize.getHeight());
        Rect tmpRect = new Rect();
        tmpRect.set(srcBBox);
        tmpRect.offsetTo(0, 0);
        boolean hasLocation = false;
        for (Point p : points) {
            // try bottom first
            tmpRect.offsetTo(p.x, p.y);
            // Rect.contains needs the whole rect inside the screen, edges included.
            if (screenRect != null && screenRect.contains(tmpRect)) {
                hasLocation = true;
                break;
            }
        }
        if (! hasLocation)
            tmpRect.offsetTo(padX, padY);

        dstBBox.set(tmpRect);
    }

    /**
     * Lays srcBBoxs out in a row and places the group like the single-rect version. Example: two
     * 10x10 rects at the origin with padX 4 and padY 0 give a 24x10 group.
     */
    public static void setNextTo(Rect targetBBox, Rect[] srcBBoxs,
            int borderPadX, int borderPadY, int padX, int padY,
            Size screenSize, Rect[] dstBBoxs) {
        Point points[] = new Point[4];
        points[0] = new Point();
        points[1] = new Point();
        points[2] = new Point();
        points[3] = new Point();
        Point borderPads[] = { new Point(), new Point(), new Point(),
                new Point() };
        Point padDirs[] = { new Point(), new Point(), new Point(), new Point() };

        Rect bbox = new Rect(srcBBoxs[0]);
        Rect tmp = new Rect();

        int i = 0;
        Rect prev = new Rect(srcBBoxs[0]);
        for (i = 1; i < srcBBoxs.length; ++i) {
            tmp.set(srcBBoxs[i]);
            tmp.offsetTo(prev.right + padX, srcBBoxs[i - 1].top
                    + padY);
            bbox.union(tmp);
            prev.set(tmp);
        }

        // This version tries bottom, right, top, then left, because points[1] is the right side
        // here.
        int cW = bbox.centerX();
        int cH = bbox.centerY();

        // bottom
        points[0].set(targetBBox.centerX() - cW, targetBBox.bottom + borderPadY);
        // left
        points[3].set(targetBBox.left - bbox.width() - borderPadX,
                targetBBox.centerY() - cH);
        // top
        points[2].set(targetBBox.centerX() - cW, targetBBox.top
                - bbox.height() - borderPadY);
        // right
        points[1].set(targetBBox.right + borderPadX, targetBBox.centerY() - cH);

        borderPads[0].set(0, borderPadY);
        borderPads[3].set(-borderPadX, 0);
        borderPads[2].set(0, -borderPadY);
        borderPads[1].set(borderPadX, 0);

        // Every direction is (1, 0), so the boxes always run left to right whichever side is
        // chosen.
        padDirs[0].set(1, 0);
        padDirs[3].set(1, 0);
        padDirs[2].set(1, 0);
        padDirs[1].set(1, 0);

        Rect screenRect = null;
        if(screenSize != null) {
            screenRect = new Rect(0, 0, screenSize.getWidth(),
                    screenSize.getHeight());
        }
        tmp.set(bbox);
        tmp.offsetTo(0, 0);
        boolean hasLocation = false;
        int idx = 0;
        for (Point p : points) {
            // try bottom first
            tmp.offsetTo(p.x, p.y);
            if (screenRect != null && screenRect.contains(tmp)) {
                hasLocation = true;
                break;
            }
            idx++;
        }

        // No side fit, so the group goes to the bottom-right corner, inside the border pads. This
        // branch reads screenSize, so it must not be null.
        if(!hasLocation) {
            idx = 0;
            dstBBoxs[0].set(srcBBoxs[0]);
            dstBBoxs[0].offsetTo(
                    screenSize.getWidth() - borderPadX - bbox.width(),
                    screenSize.getHeight() - borderPadY - bbox.height());
            for (i = 1; i < srcBBoxs.length; ++i) {
                int x = dstBBoxs[i - 1].left
                        + padDirs[idx].x * (dstBBoxs[i - 1].width() + padX);
                int y = dstBBoxs[i - 1].top
                        + padDirs[idx].y * (dstBBoxs[i - 1].height() + padY);
                dstBBoxs[i].set(srcBBoxs[i]);
                dstBBoxs[i].offsetTo(x, y);
            }

        } else {
            dstBBoxs[0].set(srcBBoxs[0]);
            dstBBoxs[0].offsetTo(tmp.left, tmp.top);
            for (i = 1; i < srcBBoxs.length; ++i) {
                int x = dstBBoxs[i - 1].left
                        + padDirs[idx].x * (dstBBoxs[i - 1].width() + padX);
                int y = dstBBoxs[i - 1].top
                        + padDirs[idx].y * (dstBBoxs[i - 1].height() + padY);
                dstBBoxs[i].set(srcBBoxs[i]);
                dstBBoxs[i].offsetTo(x, y);
            }

        }

    }

    public static void alignInside(Rect r, int paddingX, int paddingY,
            Size containerSize, int xAlign, int yAlign) {

        Rect screenRect = new Rect(0, 0, containerSize.getWidth(), containerSize.getHeight());
        alignInside(r, paddingX, paddingY, screenRect, xAlign, yAlign);
    }

    /**
     * Moves r inside bbox without resizing it. x accepts only LEFT, RIGHT or CENTER and y only
     * TOP, BOTTOM or CENTER; anything else throws. CENTER ignores padding.
     */
    public static void alignInside(Rect r, int paddingX, int paddingY,
            Rect bbox, int xAlign, int yAlign) {
        int x = 0, y  = 0;
        switch(xAlign) {
            case LEFT:
                x = bbox.left + paddingX;
                break;
            case RIGHT:
                x = bbox.right - paddingX - r.width();
                break;
            case CENTER:
                // Example: bbox 0..100 and width 30 give x = round(50 - 15) = 35.
                x = Math.round(bbox.exactCenterX() - 0.5f*r.width());
                break;
            default :
                throw new IllegalArgumentException("Bad x-alignment.");
        }
        switch(yAlign) {
            case TOP:
                y = bbox.top + paddingY;
                break;
            case BOTTOM :
                y = bbox.bottom - paddingY - r.height();
                break;
            case CENTER:
                y = Math.round(bbox.exactCenterY() - 0.5f*r.height());
                break;
            default :
                throw new IllegalArgumentException("Bad y-alignment.");
        }
        Rect nR = new Rect(r);
        nR.offsetTo(x, y);
        r.set(nR);
    }

    /**
     * target and dstRects are the same array, so rs is rewritten in place. rs must hold at least
     * one rect.
     */
    public static void putInRect(Rect[] rs, int borderPadX, int borderPadY, int paddingX,
            int paddingY, Rect containerRect, int xAlign, int yAlign,
            int direction) {
        Rect[] target = rs;
        Rect[] dstRects = target;
        int xD = 0, yD = 0;
        switch(direction) {
            case HORIZONTAL :
                xD = 1;
                break;
            case VERTICAL :
                yD = 1;
                break;
            default :
                throw new IllegalArgumentException("Bad direction.");
        }

        // Borders count only along the layout direction. In a horizontal row every rect's top sits
        // borderPadY below the container top.
        int wBorders = 2 * xD * borderPadX;
        int hBorders = 2 * yD * borderPadY;
        int wDst = 0;
        int hDst = 0;
        for (Rect r : target) {
            wDst += xD * r.width();
            hDst += yD * r.height();
        }
        wDst += (target.length - 1) * xD * paddingX;
        hDst += (target.length - 1) * yD * paddingY;

        // Example: container 100 wide, two 60-wide rects, padding 10 and borderPadX 5 give wDst
        // 130 and an overflow of 40, so xBorder is -15.
        int xBorder = 0;
        if (wBorders + wDst > containerRect.width()) {
            xBorder = borderPadX
                    - (wBorders + wDst - containerRect.width()) / 2;
        } else {
            xBorder = borderPadX;
        }

        int yBorder = 0;
        if (hBorders + hDst > containerRect.height()) {
            yBorder = borderPadY
                    - (hBorders + hDst - containerRect.height()) / 2;
        } else {
            yBorder = borderPadY;
        }

        int x0 = containerRect.left + xBorder;
        int y0 = containerRect.top + yBorder;

        dstRects[0].set(target[0]);
        dstRects[0].offsetTo(x0, y0);
        for (int i = 1; i < target.length; ++i) {
            int x = dstRects[i - 1].left
                    + (dstRects[i - 1].width() + paddingX) * xD;
            int y = dstRects[i - 1].top
                    + (dstRects[i - 1].height() + paddingY) * yD;
            dstRects[i].set(target[i]);
            dstRects[i].offsetTo(x, y);
        }
    }

    /**
     * Scales a rect by the given factor. This modifies the given rectangle.
     * @param r
     * @param scale
     */
    public static void scaleRect(Rect r, float scale) {
        // first scale w/h separately to get the exact centering, and avoid
        // off by one errors
        float whRatio = (float)r.width() / (float)r.height();
        int scaledWidth;
        int scaledHeight;

        scaledWidth = Math.round(r.width() * scale);
        scaledHeight = Math.round(r.height() * scale);
        // Half the growth goes to each side so the center stays put. A negative inset grows the
        // rect.
        int dw = - Math.round((scaledWidth - r.width()) * 0.5f);
        int dh = - Math.round((scaledHeight - r.height()) * 0.5f);
        r.inset(dw, dh);

    }
    
    /**
     * Ensures that the given Rect is at least the given minimum Size. The rect
     * is resized (using <code>Layout::resizeRect</code>, see it for details)
     * proportionally if the rect is smaller than the minimum size. The
     * proportion is calculated with either the shortest dimension, but always
     * so that the shorter dimension is at least big enough to satisfy one of
     * the criteria.
     */
    public static void ensureRectMinSize(Rect r, Size screenSize, int minWidth, int minHeight) {
        // The width check runs first and the height check sees the already-scaled rect. Example:
        // 50x20 with minimum 100x100 becomes 100x40, then 250x100.
        if (r.width() < minWidth) {
            resizeRect(r, (float) minWidth / r.width());
        }
        if (r.height() < minHeight) {
            resizeRect(r, (float) minHeight / r.height());
        }
    }

    /**
     * See
     * <code>Layout::ensureRectMinSize(Rect r, Size screenSize, int minWidth, int minHeight)</code>
     * for details.
     */
    public static void ensureRectMinSize(Rect r, Size screenSize, Size minSize) {
        ensureRectMinSize(r, screenSize, minSize.getWidth(), minSize.getHeight());
    }

    /**
     * Ensures that the given Rect is at most the given maximum Size. The rect
     * is resized (using <code>Layout::resizeRect</code>, see it for details)
     * proportionally if the rect is larger than the maximum size.
     */
    public static void ensureRectMaxSize(Rect r, Size screenSize, int maxWidth, int maxHeight) {
        // Example: 200x100 with maximum 100x40 becomes 100x50, then 80x40.
        if (r.width() > maxWidth) {
            resizeRect(r, (float) maxWidth / r.width());
        }
        if (r.height() > maxHeight) {
            resizeRect(r, (float) maxHeight / r.height());
        }
    }

    /**
     * See
     * <code>Layout::ensureRectMaxSize(Rect r, Size screenSize, int maxWidth, int maxHeight)</code>
     * for details.
     */
    public static void ensureRectMaxSize(Rect r, Size screenSize, Size maxSize) {
        ensureRectMaxSize(r, screenSize, maxSize.getWidth(), maxSize.getHeight());
    }

    /**
     * Resizes a Rectangle so that its width and height is the same as the given
     * values. The rect is kept centered at its original center.
     * @param r
     * @param w
     * @param h
     */
    public static void resizeRect(Rect r, int w, int h) {
        // Only axes whose size differs are touched, so the other axis keeps its exact edges.
        if (w != r.width()) {
            float xC = r.exactCenterX();
            r.left = Math.round(xC - w * 0.5f);
            r.right = Math.round(xC + w * 0.5f);
        }
        if (h != r.height()) {
            float yC = r.exactCenterY();
            r.top = Math.round(yC - h * 0.5f);
            r.bottom = Math.round(yC + h * 0.5f);
        }
    }

    /**
     * Resizes a Rectangle by multiplying its width with the x scale, and its
     * height with the y scale. The rect is kept centered at its original center.
     * @param r
     * @param sx
     * @param sy
     */
    public static void resizeRect(Rect r, float sx, float sy) {
        // Scales about the center, and each edge is rounded on its own.
        float xC = r.exactCenterX();
        float yC = r.exactCenterY();
        float w = r.width() * sx * 0.5f;
        float h = r.height() * sy * 0.5f;
        r.left = Math.round(xC - w);
        r.top= Math.round(yC - h);
        r.right = Math.round(xC + w);
        r.bottom = Math.round(yC + h);
    }

    /**
     * See <code>Layout::resizeRect(r, sx, sy)</code>, this is a helper, calling that method
     * with sx and sy as the same number.
     * @param r
     * @param s
     */
    public static void resizeRect(Rect r, float s) {
        resizeRect(r, s, s);
    }

    /**
     * Centers a rect in the given width and height by simply adding or subtracting
     * values. No resize on the rect occurs.
     * @param r
     * @param w
     * @param h
     */
    public static void centerRect(Rect r, int w, int h) {
        // Centers r in a w x h area at the origin.
        int dx = Math.round(w * 0.5f - r.exactCenterX());
        int dy = Math.round(h * 0.5f - r.exactCenterY());
        r.offset(dx, dy);
    }

    public static void centerRectOn(Rect r, float x, float y) {
        int newX = Math.round(x - r.width() * 0.5f);
        int newY = Math.round(y - r.height() * 0.5f);
        r.offsetTo(newX, newY);
    }

    /**
     * The previous value of result is ignored; all four edges come from the center and the float
     * size.
     */
    public static void centerRectOn(Rect result, float x, float y, float w, float h) {
        result.left = Math.round(x - 0.5f*w);
        result.top = Math.round(y - 0.5f*h);
        result.right = Math.round(0.5f*w + x);
        result.bottom = Math.round(0.5f*h + y);
    }
}
