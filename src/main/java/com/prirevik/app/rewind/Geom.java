/*
 * Static helpers for rectangles: converting between com.prirevik.base.Rect and
 * android.graphics.Rect, copying, formatting for logs, and mapping through the Screen's
 * session-viewport transforms. The viewport methods map the top-left and bottom-right corners
 * separately and rebuild width and height from them. Corners that come back negative are logged
 * with the image and viewport sizes but still used.
 */
package com.prirevik.app.rewind;

import android.util.Log;

import com.prirevik.base.Image;
import com.prirevik.base.Point;
import com.prirevik.base.Rect;
import com.prirevik.base.Size;
import com.prirevik.caps.Session;
import com.prirevik.caps.screen.Screen;

/**
 * Conversions between com.prirevik.base.Rect (x, y, width, height) and android.graphics.Rect (left,
 * top, right, bottom).
 */
public class Geom {
    /**
     * Right and bottom are x + width and y + height, e.g. (10, 20, 30x40) becomes left 10, top 20,
     * right 40, bottom 60.
     */
    public static final void rectToRect(Rect src, android.graphics.Rect dst) {
        dst.set(src.getX(), src.getY(), src.getX() + src.getWidth(), src.getY()
                + src.getHeight());
    }

    /**
     * Inverse of the above; width() and height() are right - left and bottom - top.
     */
    public static final void rectToRect(android.graphics.Rect src, Rect dst) {
        dst.setX(src.left);
        dst.setY(src.top);
        dst.setWidth(src.width());
        dst.setHeight(src.height());
    }

    public static final void setRect(int x, int y, int width, int height, Rect dst) {
        dst.setX(x);
        dst.setY(y);
        dst.setWidth(width);
        dst.setHeight(height);
    }

    public static final Rect convertRect(android.graphics.Rect src) {
        Rect dst = new Rect();
        rectToRect(src, dst);
        return dst;
    }

    /**
     * Copies field by field, so dst stays a separate object; src and dst may be the same.
     */
    public static final void setRect(Rect src, Rect dst) {
        dst.setX(src.getX());
        dst.setY(src.getY());
        dst.setWidth(src.getWidth());
        dst.setHeight(src.getHeight());
    }

    public static final String rectToStr(Rect r) {
        return String.format("{(%d, %d), %dx%d}", r.getX(), r.getY(), r.getWidth(), //$NON-NLS-1$
                r.getHeight());
    }

    public static final String rectToStr(android.graphics.Rect r) {
        return String.format("{(%d, %d), %dx%d}", r.left, r.top, r.width(), r.height()); //$NON-NLS-1$
    }

    /**
     * Squared distance between centers, skipping the square root, which is enough for comparing
     * which rectangle is nearer; centers 3 apart in x and 4 in y give 25.
     */
    public static final float rectDist2(android.graphics.Rect r0, android.graphics.Rect r1) {
        float dx = r0.exactCenterX() - r1.exactCenterX();
        float dy = r0.exactCenterY() - r1.exactCenterY();

        return (dx * dx) + (dy * dy);
    }

    /**
     * Maps both corners with Screen.transformFromSessionViewport; a negative corner is only
     * logged, not clamped, so the result can start left of or above zero.
     */
    public static void transformFromSessionViewport(Screen screen, Rect src, Rect dstRect) {
        Point pScr0 = new Point(src.getX(), src.getY());
        Point pScr1 = new Point(src.getX() + src.getWidth(), src.getY() + src.getHeight());

        Point p0 = screen.transformFromSessionViewport(pScr0);
        if ((p0.getY() < 0) || (p0.getX() < 0)) {
            Session session = screen.getSession();
            Image image = screen.getImage();

            Size sizeImg = image.getDimensions();
            Size sizeSession = session.getViewport().getDimensions();

            Log.d("robin", String.format( //$NON-NLS-1$
                    "transformFromSessionViewport error pScr0 %d,%d ,p0 %d,%d ,screen %dx%d session %dx%d", //$NON-NLS-1$
                    pScr0.getX(), pScr0.getY(), p0.getX(), p0.getY(), sizeImg.getWidth(), //
                    sizeImg.getHeight(), sizeSession.getWidth(), sizeSession.getHeight()));
        }

        Point p1 = screen.transformFromSessionViewport(pScr1);
        if ((p1.getY() < 0) || (p1.getX() < 0)) {
            Session session = screen.getSession();
            Image image = screen.getImage();

            Size sizeImg = image.getDimensions();
            Size sizeSession = session.getViewport().getDimensions();

            Log.d("robin", String.format( //$NON-NLS-1$
                    "transformFromSessionViewport error pScr1 %d,%d ,p1 %d,%d ,screen %dx%d session %dx%d", //$NON-NLS-1$
                    pScr1.getX(), pScr1.getY(), p1.getX(), p1.getY(), sizeImg.getWidth(), //
                    sizeImg.getHeight(), sizeSession.getWidth(), sizeSession.getHeight()));
        }

        // Width and height are differences of the mapped corners, so they are zero or negative if
        // the mapping collapses or flips the rectangle.
        dstRect.setX(p0.getX());
        dstRect.setY(p0.getY());
        dstRect.setWidth(p1.getX() - p0.getX());
        dstRect.setHeight(p1.getY() - p0.getY());
    }

    /**
     * Same corner-wise mapping in the other direction, through Screen.transformToSessionViewport,
     * with the same logging of negative corners.
     */
    public static void transformToSessionViewport(Screen screen, Rect src, Rect dstRect) {
        Point pScr0 = new Point(src.getX(), src.getY());
        Point pScr1 = new Point(src.getX() + src.getWidth(), src.getY() + src.getHeight());

        Point p0 = screen.transformToSessionViewport(pScr0);
        if ((p0.getY() < 0) || (p0.getX() < 0)) {
            Session session = screen.getSession();
            Image image = screen.getImage();

            Size sizeImg = image.getDimensions();
            Size sizeSession = session.getViewport().getDimensions();

            Log.d("robin", String.format( //$NON-NLS-1$
                    "transformToSessionViewport error pScr0 %d,%d ,p0 %d,%d ,screen %dx%d session %dx%d", //$NON-NLS-1$
                    pScr0.getX(), pScr0.getY(), p0.getX(), p0.getY(),
                    sizeImg.getWidth(), sizeImg.getHeight(), sizeSession.getWidth(),
                    sizeSession.getHeight()));
        }

        Point p1 = screen.transformToSessionViewport(pScr1);
        if ((p1.getY() < 0) || (p1.getX() < 0)) {
            Session session = screen.getSession();
            Image image = screen.getImage();

            Size sizeImg = image.getDimensions();
            Size sizeSession = session.getViewport().getDimensions();

            Log.d("robin", String.format( //$NON-NLS-1$
                    "transformToSessionViewport error pScr1 %d,%d ,p1 %d,%d ,screen %dx%d session %dx%d", //$NON-NLS-1$
                    pScr1.getX(), pScr1.getY(), p1.getX(), p1.getY(),
                    sizeImg.getWidth(), sizeImg.getHeight(), sizeSession.getWidth(),
                    sizeSession.getHeight()));
        }

        dstRect.setX(p0.getX());
        dstRect.setY(p0.getY());
        dstRect.setWidth(p1.getX() - p0.getX());
        dstRect.setHeight(p1.getY() - p0.getY());
    }

    /**
     * Maps the image's full extent, corners (0, 0) and (width, height), through
     * transformFromSessionViewport to find where the image lands, as an Android rect.
     */
    public static android.graphics.Rect getCanvas(Size imageDims, Screen screen) {
        Point pCur0 = new Point(0, 0);
        Point pCur1 = new Point(imageDims.getWidth(), imageDims.getHeight());

        Point pScreen0 = screen.transformFromSessionViewport(pCur0);
        Point pScreen1 = screen.transformFromSessionViewport(pCur1);

        int x = pScreen0.getX();
        int y = pScreen0.getY();
        int w = pScreen1.getX() - pScreen0.getX();
        int h = pScreen1.getY() - pScreen0.getY();

        // android.graphics.Rect takes left, top, right, bottom
        return new android.graphics.Rect(x, y, x + w, y + h);
    }
}
