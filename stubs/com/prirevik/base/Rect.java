package com.prirevik.base;

/** REPLACEMENT of the imaging library's rectangle (see README): x, y, width, height, by value. */
public class Rect {
    private int mX;
    private int mY;
    private int mWidth;
    private int mHeight;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setX(int x) {
        mX = x;
    }

    public void setY(int y) {
        mY = y;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public Size getDimensions() {
        return new Size(mWidth, mHeight);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Rect)) return false;
        Rect r = (Rect) o;
        return r.mX == mX && r.mY == mY && r.mWidth == mWidth && r.mHeight == mHeight;
    }

    @Override
    public int hashCode() {
        return ((mX * 31 + mY) * 31 + mWidth) * 31 + mHeight;
    }

    @Override
    public String toString() {
        return "Rect(" + mX + "," + mY + " " + mWidth + "x" + mHeight + ")";
    }
}
