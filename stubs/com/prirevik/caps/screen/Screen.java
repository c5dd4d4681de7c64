package com.prirevik.caps.screen;

import com.prirevik.base.Image;
import com.prirevik.base.Iterator;
import com.prirevik.base.Point;
import com.prirevik.base.Rect;
import com.prirevik.base.Size;
import com.prirevik.caps.Raster;
import com.prirevik.caps.Rotation;
import com.prirevik.caps.Session;

/**
 * REPLACEMENT of the imaging library's screen (see README): draws a visible region of a session
 * into an Image, fitted inside it with its aspect kept, centred, black around it. The region is
 * the whole viewport at zoom 1, the viewport shrunk by the zoom about its centre, or a zoom
 * rectangle.
 */
public class Screen {
    public enum RenderMode {
        NORMAL, QUALITY, SPEED
    }

    private final Session mSession;
    private final Image mImage;
    private float mZoom = 1f;
    private Rect mZoomRect;
    private Rotation mRotation = Rotation.TO_0;
    private RenderMode mRenderMode = RenderMode.NORMAL;

    public Screen(Session session, Image image) {
        mSession = session;
        mImage = image;
    }

    public Session getSession() {
        return mSession;
    }

    public Image getImage() {
        return mImage;
    }

    public Size getDimensions() {
        return mImage.getDimensions();
    }

    public void setRotation(Rotation rotation) {
        mRotation = rotation;
    }

    public void setRenderMode(RenderMode mode) {
        mRenderMode = mode;
    }

    public void setDitheringEnabled(boolean enabled) {
    }

    public synchronized void setZoom(float zoom) {
        mZoom = Math.max(1f, zoom);
        mZoomRect = null;
    }

    public synchronized void setZoomRect(Rect rect) {
        mZoomRect = new Rect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
    }

    /** The region's scale over the scale that fits the whole viewport. */
    public synchronized float getZoom() {
        if (mZoomRect == null) return mZoom;
        Rect v = mSession.getViewport();
        return fitScale(mZoomRect.getWidth(), mZoomRect.getHeight()) / fitScale(v.getWidth(), v.getHeight());
    }

    /** The visible region, in session coordinates: x, y, width, height. */
    private synchronized float[] region() {
        if (mZoomRect != null) {
            return new float[] {mZoomRect.getX(), mZoomRect.getY(), mZoomRect.getWidth(), mZoomRect.getHeight()};
        }
        Rect v = mSession.getViewport();
        float w = v.getWidth() / mZoom, h = v.getHeight() / mZoom;
        return new float[] {v.getX() + (v.getWidth() - w) / 2, v.getY() + (v.getHeight() - h) / 2, w, h};
    }

    private float fitScale(float w, float h) {
        Size s = outputSize();
        return Math.min(s.getWidth() / w, s.getHeight() / h);
    }

    /** The image size as the region sees it: turned a quarter, its sides swap. */
    private Size outputSize() {
        Size s = mImage.getDimensions();
        return mRotation == Rotation.TO_90 || mRotation == Rotation.TO_270
                ? new Size(s.getHeight(), s.getWidth()) : s;
    }

    public Point transformFromSessionViewport(Point p) {
        float[] r = region();
        float s = fitScale(r[2], r[3]);
        Size out = outputSize();
        return new Point(Math.round((p.getX() - (r[0] + r[2] / 2)) * s + out.getWidth() / 2f),
                Math.round((p.getY() - (r[1] + r[3] / 2)) * s + out.getHeight() / 2f));
    }

    public Point transformToSessionViewport(Point q) {
        float[] r = region();
        float s = fitScale(r[2], r[3]);
        Size out = outputSize();
        return new Point(Math.round((q.getX() - out.getWidth() / 2f) / s + r[0] + r[2] / 2),
                Math.round((q.getY() - out.getHeight() / 2f) / s + r[1] + r[3] / 2));
    }

    public void draw() {
        Raster source = mSession.raster();
        float[] r = region();
        float s = fitScale(r[2], r[3]);
        Size out = outputSize();
        Size image = mImage.getDimensions();
        int w = image.getWidth(), h = image.getHeight();
        boolean nearest = mRenderMode == RenderMode.SPEED;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The image pixel, turned back into the unrotated output.
                float ox, oy;
                switch (mRotation) {
                    case TO_90: ox = y; oy = w - 1 - x; break;
                    case TO_180: ox = w - 1 - x; oy = h - 1 - y; break;
                    case TO_270: ox = h - 1 - y; oy = x; break;
                    default: ox = x; oy = y;
                }
                float sx = (ox + 0.5f - out.getWidth() / 2f) / s + r[0] + r[2] / 2;
                float sy = (oy + 0.5f - out.getHeight() / 2f) / s + r[1] + r[3] / 2;
                boolean inside = sx >= r[0] && sx < r[0] + r[2] && sy >= r[1] && sy < r[1] + r[3]
                        && sx >= 0 && sy >= 0 && sx < source.width && sy < source.height;
                argb[y * w + x] = inside ? source.sample(sx - 0.5f, sy - 0.5f, nearest) : 0xff000000;
            }
        }
        mImage.setArgb(argb);
    }

    public Iterator preview() {
        return new Iterator(() -> {
            draw();
            return null;
        });
    }
}
