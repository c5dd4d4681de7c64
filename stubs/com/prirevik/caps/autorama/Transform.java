package com.prirevik.caps.autorama;

import com.prirevik.base.Point;

/** REPLACEMENT (see README): where a tracked frame sits against the first one. */
public class Transform {
    private final Point mDelta;

    Transform(Point delta) {
        mDelta = delta;
    }

    public Point getTranslationDelta() {
        return mDelta;
    }
}
