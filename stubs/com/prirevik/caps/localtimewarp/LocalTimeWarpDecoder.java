package com.prirevik.caps.localtimewarp;

import com.prirevik.caps.Decoder;
import com.prirevik.caps.Raster;

/** REPLACEMENT (see README): the time warp's current composite, always up to date. */
public class LocalTimeWarpDecoder extends Decoder {
    private final LocalTimeWarp mWarp;

    LocalTimeWarpDecoder(LocalTimeWarp warp) {
        mWarp = warp;
    }

    void changed() {
        invalidate();
    }

    @Override
    protected Raster decode() {
        return mWarp.compose();
    }
}
