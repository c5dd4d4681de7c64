package com.prirevik.caps.filter;

import com.prirevik.base.Rect;
import com.prirevik.base.Size;
import com.prirevik.caps.Filter;
import com.prirevik.caps.Raster;
import com.prirevik.caps.Session;

/** REPLACEMENT (see README): keeps a rectangle of the viewport; effective from set on. */
public class Crop extends Filter {
    private Rect mRect;

    public Crop(Session session) {
        super(session);
    }

    public void set(Rect rect) {
        if (rect.getWidth() <= 0 || rect.getHeight() <= 0) throw new IllegalStateException("empty crop " + rect);
        mRect = rect;
        mSession.addFilter(this);
    }

    public void commit() {
        if (mRect == null) throw new IllegalStateException("crop not set");
    }

    public void abort() {
        mSession.removeFilter(this);
        mRect = null;
    }

    public boolean isSet() {
        return mRect != null;
    }

    @Override
    public Size outputSize(Size input) {
        return new Size(Math.min(mRect.getWidth(), input.getWidth() - Math.max(0, mRect.getX())),
                Math.min(mRect.getHeight(), input.getHeight() - Math.max(0, mRect.getY())));
    }

    @Override
    public Raster apply(Raster input) {
        return input.crop(mRect);
    }
}
