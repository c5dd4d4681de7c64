package com.prirevik.caps;

import com.prirevik.base.Size;

/** REPLACEMENT of the imaging library's image source (see README): decoded once, then shared. */
public abstract class Decoder {
    private Raster mRaster;

    /** Produces the full-size pixels. */
    protected abstract Raster decode();

    public synchronized Raster raster() {
        if (mRaster == null) mRaster = decode();
        return mRaster;
    }

    /** Forgets decoded pixels, for a source whose content changes. */
    protected synchronized void invalidate() {
        mRaster = null;
    }

    public Size getDimensions() {
        Raster r = raster();
        return new Size(r.width, r.height);
    }
}
