package com.prirevik.caps.localtimewarp;

import com.prirevik.base.Rect;
import com.prirevik.caps.Decoder;
import com.prirevik.caps.Raster;
import java.util.ArrayList;
import java.util.List;

/**
 * REPLACEMENT of the imaging library's time warp (see README): the output is a background frame
 * with regions pasted from other frames, each shifted within its allowed translation to line up
 * best and blended in with a linear feather; pasted regions stay pending until commit.
 */
public class LocalTimeWarp {
    public enum Priority {
        QUALITY, SPEED
    }

    private final List<Decoder> mSources = new ArrayList<Decoder>();
    private final List<Replacement> mCommitted = new ArrayList<Replacement>();
    private final List<Replacement> mPending = new ArrayList<Replacement>();
    private int mBackground = 0;
    private Rect mArea;
    private int mFeathering;
    private int mMaxTranslation;
    private int mReplaceSource;
    private final LocalTimeWarpDecoder mDecoder = new LocalTimeWarpDecoder(this);

    private static class Replacement {
        final Rect area;
        final int source;
        final int feathering;
        final int dx;
        final int dy;

        Replacement(Rect area, int source, int feathering, int dx, int dy) {
            this.area = area;
            this.source = source;
            this.feathering = feathering;
            this.dx = dx;
            this.dy = dy;
        }
    }

    public synchronized void addSource(Decoder source) {
        mSources.add(source);
    }

    /** A new base frame; pending replacements are dropped, committed ones stay. */
    public synchronized void setBackgroundSource(int index) {
        if (index < 0 || index >= mSources.size()) return;
        mBackground = index;
        mPending.clear();
        mDecoder.changed();
    }

    public synchronized void setReplaceArea(Rect area, int feathering, int maxTranslation) {
        mArea = new Rect(area.getX(), area.getY(), area.getWidth(), area.getHeight());
        mFeathering = feathering;
        mMaxTranslation = maxTranslation;
    }

    public synchronized void setReplaceSource(int index) {
        mReplaceSource = index;
    }

    public void setPriority(Priority priority) {
    }

    /** Adds a pending replacement of the area from the replace source. */
    public void update() {
        Rect area;
        int source;
        Raster base;
        Raster donor;
        synchronized (this) {
            area = mArea;
            source = mReplaceSource;
            if (area == null || area.getWidth() <= 0 || area.getHeight() <= 0) {
                throw new IllegalArgumentException("empty replace area");
            }
            if (source < 0 || source >= mSources.size()) throw new IllegalArgumentException("bad source " + source);
            base = mSources.get(mBackground).raster();
            donor = mSources.get(source).raster();
            if (area.getX() < 0 || area.getY() < 0 || area.getX() + area.getWidth() > base.width
                    || area.getY() + area.getHeight() > base.height) {
                throw new IllegalArgumentException("replace area out of range " + area);
            }
        }
        int[] shift = bestShift(base, donor, area, mMaxTranslation);
        synchronized (this) {
            mPending.add(new Replacement(area, source, mFeathering, shift[0], shift[1]));
            mDecoder.changed();
        }
    }

    /**
     * The donor offset within +-max that makes the area's border ring agree best with the base
     * (sum of absolute grey differences, searched on every other pixel).
     */
    static int[] bestShift(Raster base, Raster donor, Rect area, int max) {
        int[] best = {0, 0};
        long bestCost = Long.MAX_VALUE;
        int step = Math.max(1, max / 8);
        for (int dy = -max; dy <= max; dy += step) {
            for (int dx = -max; dx <= max; dx += step) {
                long cost = 0;
                int n = 0;
                for (int y = area.getY(); y < area.getY() + area.getHeight(); y += 2) {
                    for (int x = area.getX(); x < area.getX() + area.getWidth(); x += 2) {
                        int sx = x + dx, sy = y + dy;
                        if (sx < 0 || sy < 0 || sx >= donor.width || sy >= donor.height) {
                            cost += 255;
                        } else {
                            cost += Math.abs(grey(base.get(x, y)) - grey(donor.get(sx, sy)));
                        }
                        n++;
                    }
                }
                if (n > 0 && cost < bestCost || (cost == bestCost && Math.abs(dx) + Math.abs(dy) < Math.abs(best[0]) + Math.abs(best[1]))) {
                    bestCost = cost;
                    best = new int[] {dx, dy};
                }
            }
        }
        return best;
    }

    private static int grey(int c) {
        return ((c >> 16) & 0xff) * 3 + ((c >> 8) & 0xff) * 6 + (c & 0xff) >> 3;
    }

    public synchronized void discard() {
        if (!mPending.isEmpty()) {
            mPending.remove(mPending.size() - 1);
            mDecoder.changed();
        }
    }

    public synchronized void commit() {
        mCommitted.addAll(mPending);
        mPending.clear();
    }

    public LocalTimeWarpDecoder getDecoder() {
        return mDecoder;
    }

    /** The composite: background, then the committed and pending replacements in order. */
    Raster compose() {
        List<Replacement> all;
        List<Decoder> sources;
        int background;
        synchronized (this) {
            all = new ArrayList<Replacement>(mCommitted);
            all.addAll(mPending);
            sources = new ArrayList<Decoder>(mSources);
            background = mBackground;
        }
        Raster base = sources.get(background).raster();
        int[] out = base.argb.clone();
        for (Replacement r : all) {
            Raster donor = sources.get(r.source).raster();
            for (int y = r.area.getY(); y < r.area.getY() + r.area.getHeight(); y++) {
                for (int x = r.area.getX(); x < r.area.getX() + r.area.getWidth(); x++) {
                    int sx = x + r.dx, sy = y + r.dy;
                    if (sx < 0 || sy < 0 || sx >= donor.width || sy >= donor.height) continue;
                    int edge = Math.min(Math.min(x - r.area.getX(), r.area.getX() + r.area.getWidth() - 1 - x),
                            Math.min(y - r.area.getY(), r.area.getY() + r.area.getHeight() - 1 - y));
                    float a = r.feathering <= 0 ? 1f : Math.min(1f, (edge + 1f) / r.feathering);
                    out[y * base.width + x] = Raster.mix(out[y * base.width + x], donor.get(sx, sy), a);
                }
            }
        }
        return new Raster(out, base.width, base.height);
    }
}
