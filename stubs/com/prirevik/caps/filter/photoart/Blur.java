package com.prirevik.caps.filter.photoart;

import com.prirevik.base.Rect;
import com.prirevik.base.Size;
import com.prirevik.caps.Filter;
import com.prirevik.caps.Raster;
import com.prirevik.caps.Session;

/** REPLACEMENT (see README): a box blur of about the level in pixels, of a region or the whole. */
public class Blur extends Filter {
    public enum RegionMode {
        RECTANGULAR, ELLIPTICAL
    }

    private int mLevel;
    private Rect mRegion;
    private RegionMode mMode = RegionMode.RECTANGULAR;

    public Blur(Session session) {
        super(session);
    }

    public void set(int level, Rect region) {
        mLevel = level;
        mRegion = region;
    }

    public void setRegionMode(RegionMode mode) {
        mMode = mode;
    }

    public void commit() {
        mSession.addFilter(this);
    }

    @Override
    public Size outputSize(Size input) {
        return input;
    }

    @Override
    public Raster apply(Raster in) {
        int r = Math.max(1, mLevel);
        int w = in.width, h = in.height;
        int[] out = in.argb.clone();
        int x0 = 0, y0 = 0, x1 = w, y1 = h;
        if (mRegion != null) {
            x0 = Math.max(0, mRegion.getX());
            y0 = Math.max(0, mRegion.getY());
            x1 = Math.min(w, mRegion.getX() + mRegion.getWidth());
            y1 = Math.min(h, mRegion.getY() + mRegion.getHeight());
        }
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (mMode == RegionMode.ELLIPTICAL && mRegion != null) {
                    float dx = (x - (x0 + x1) / 2f) / ((x1 - x0) / 2f), dy = (y - (y0 + y1) / 2f) / ((y1 - y0) / 2f);
                    if (dx * dx + dy * dy > 1) continue;
                }
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                for (int yy = Math.max(0, y - r); yy <= Math.min(h - 1, y + r); yy++) {
                    for (int xx = Math.max(0, x - r); xx <= Math.min(w - 1, x + r); xx++) {
                        int c = in.get(xx, yy);
                        a += c >>> 24; red += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff; n++;
                    }
                }
                out[y * w + x] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return new Raster(out, w, h);
    }
}
