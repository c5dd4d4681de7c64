package com.prirevik.base;

/** REPLACEMENT of the imaging library's point (see README). */
public class Point {
    private int mX;
    private int mY;

    public Point() {
    }

    public Point(int x, int y) {
        mX = x;
        mY = y;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public void setX(int x) {
        mX = x;
    }

    public void setY(int y) {
        mY = y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && ((Point) o).mX == mX && ((Point) o).mY == mY;
    }

    @Override
    public int hashCode() {
        return mX * 31 + mY;
    }

    @Override
    public String toString() {
        return "(" + mX + "," + mY + ")";
    }
}
