package com.prirevik.caps.filter;

import com.prirevik.base.Size;
import com.prirevik.caps.Filter;
import com.prirevik.caps.Raster;
import com.prirevik.caps.Session;

/** REPLACEMENT (see README): mirrors the viewport. */
public class Flip extends Filter {
    private boolean mHorizontal;
    private boolean mVertical;

    public Flip(Session session) {
        super(session);
    }

    public void set(boolean horizontal, boolean vertical) {
        mHorizontal = horizontal;
        mVertical = vertical;
        mSession.addFilter(this);
    }

    public void commit() {
    }

    @Override
    public Size outputSize(Size input) {
        return input;
    }

    @Override
    public Raster apply(Raster in) {
        int[] out = new int[in.argb.length];
        for (int y = 0; y < in.height; y++) {
            for (int x = 0; x < in.width; x++) {
                out[y * in.width + x] = in.get(mHorizontal ? in.width - 1 - x : x, mVertical ? in.height - 1 - y : y);
            }
        }
        return new Raster(out, in.width, in.height);
    }
}
