package com.prirevik.base;

/** REPLACEMENT of the imaging library's colour (see README): alpha, red, green, blue. */
public class Color {
    private final int mArgb;

    public Color(int alpha, int red, int green, int blue) {
        mArgb = (alpha & 0xff) << 24 | (red & 0xff) << 16 | (green & 0xff) << 8 | (blue & 0xff);
    }

    /** As an Android colour int. */
    public int toArgb() {
        return mArgb;
    }
}
