package com.prirevik.caps;

import com.prirevik.base.Iterator;
import com.prirevik.base.Rect;
import com.prirevik.base.Size;
import java.util.ArrayList;
import java.util.List;

/** REPLACEMENT of the imaging library's session (see README): a decoder and its filters. */
public class Session {
    private Decoder mDecoder;
    private final List<Filter> mFilters = new ArrayList<Filter>();
    private byte[] mExif;

    public Session(Decoder decoder) {
        mDecoder = decoder;
    }

    public Decoder getDecoder() {
        return mDecoder;
    }

    public void setDecoder(Decoder decoder) {
        mDecoder = decoder;
    }

    public synchronized Rect getViewport() {
        Size size = mDecoder.getDimensions();
        for (Filter f : mFilters) size = f.outputSize(size);
        return new Rect(0, 0, size.getWidth(), size.getHeight());
    }

    /** The viewport's pixels. */
    public Raster raster() {
        List<Filter> filters;
        synchronized (this) {
            filters = new ArrayList<Filter>(mFilters);
        }
        Raster raster = mDecoder.raster();
        for (Filter f : filters) raster = f.apply(raster);
        return raster;
    }

    public Iterator render(final Encoder encoder) {
        return new Iterator(() -> {
            encoder.encode(this);
            return null;
        });
    }

    public synchronized void addFilter(Filter filter) {
        if (!mFilters.contains(filter)) mFilters.add(filter);
    }

    public synchronized void removeFilter(Filter filter) {
        mFilters.remove(filter);
    }

    public synchronized void removeAllFilters() {
        mFilters.clear();
    }

    public synchronized void removeLastFilter() {
        if (!mFilters.isEmpty()) mFilters.remove(mFilters.size() - 1);
    }

    /** The APP1 segment that JPEG renders of this session carry. */
    public void setExif(byte[] app1) {
        mExif = app1;
    }

    public byte[] getExif() {
        return mExif;
    }
}
