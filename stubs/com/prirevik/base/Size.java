package com.prirevik.base;

/** REPLACEMENT of the imaging library's size (see README): a mutable width and height. */
public class Size {
    private int mWidth;
    private int mHeight;

    public Size() {
    }

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    @Override
    public Size clone() {
        return new Size(mWidth, mHeight);
    }

    /** Shrinks, keeping this aspect, until it fits inside the bound; never enlarges. */
    public void shrinkToAspect(Size bound) {
        if (mWidth <= bound.mWidth && mHeight <= bound.mHeight) return;
        float scale = Math.min((float) bound.mWidth / mWidth, (float) bound.mHeight / mHeight);
        mWidth = Math.max(1, Math.round(mWidth * scale));
        mHeight = Math.max(1, Math.round(mHeight * scale));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Size && ((Size) o).mWidth == mWidth && ((Size) o).mHeight == mHeight;
    }

    @Override
    public int hashCode() {
        return mWidth * 31 + mHeight;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
