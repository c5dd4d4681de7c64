package com.prirevik.caps;

import com.prirevik.base.Size;

/** Part of the imaging-library REPLACEMENT (see README): a step of a Session's filter chain. */
public abstract class Filter {
    protected final Session mSession;

    protected Filter(Session session) {
        mSession = session;
    }

    public abstract Size outputSize(Size input);

    public abstract Raster apply(Raster input);
}
