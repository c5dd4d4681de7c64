package com.prirevik.caps;

import com.prirevik.base.Rect;

/** Part of the imaging-library REPLACEMENT (see README): ARGB pixels, row by row. */
public class Raster {
    public final int[] argb;
    public final int width;
    public final int height;

    public Raster(int[] argb, int width, int height) {
        this.argb = argb;
        this.width = width;
        this.height = height;
    }

    public int get(int x, int y) {
        return argb[y * width + x];
    }

    /** The pixels of a rectangle, clamped to this raster. */
    public Raster crop(Rect r) {
        int x0 = Math.max(0, r.getX()), y0 = Math.max(0, r.getY());
        int x1 = Math.min(width, r.getX() + r.getWidth()), y1 = Math.min(height, r.getY() + r.getHeight());
        if (x1 <= x0 || y1 <= y0) throw new IllegalArgumentException("empty " + r);
        int w = x1 - x0, h = y1 - y0;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) System.arraycopy(argb, (y0 + y) * width + x0, out, y * w, w);
        return new Raster(out, w, h);
    }

    /** Stretched to the size; bilinear unless nearest is asked. */
    public Raster scale(int w, int h, boolean nearest) {
        if (w == width && h == height) return this;
        int[] out = new int[Math.max(0, w * h)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = sample((x + 0.5f) * width / w - 0.5f, (y + 0.5f) * height / h - 0.5f, nearest);
            }
        }
        return new Raster(out, w, h);
    }

    /** The colour at a point in pixel-centre coordinates, clamped to the edges. */
    public int sample(float fx, float fy, boolean nearest) {
        if (nearest) {
            int x = Math.min(width - 1, Math.max(0, Math.round(fx)));
            int y = Math.min(height - 1, Math.max(0, Math.round(fy)));
            return get(x, y);
        }
        fx = Math.min(width - 1, Math.max(0, fx));
        fy = Math.min(height - 1, Math.max(0, fy));
        int x0 = (int) fx, y0 = (int) fy;
        int x1 = Math.min(width - 1, x0 + 1), y1 = Math.min(height - 1, y0 + 1);
        float ax = fx - x0, ay = fy - y0;
        int c00 = get(x0, y0), c10 = get(x1, y0), c01 = get(x0, y1), c11 = get(x1, y1);
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            float top = ((c00 >>> shift) & 0xff) * (1 - ax) + ((c10 >>> shift) & 0xff) * ax;
            float bottom = ((c01 >>> shift) & 0xff) * (1 - ax) + ((c11 >>> shift) & 0xff) * ax;
            result |= Math.round(top * (1 - ay) + bottom * ay) << shift;
        }
        return result;
    }

    /** Over laid on under at opacity a, opaque. */
    public static int mix(int under, int over, float a) {
        int result = 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int u = (under >> shift) & 0xff, o = (over >> shift) & 0xff;
            result |= Math.round(u + (o - u) * a) << shift;
        }
        return result;
    }
}
