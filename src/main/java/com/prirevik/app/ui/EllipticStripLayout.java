/*
 * Places strip items on an ellipse around a center, with the index taken as a fraction of a full
 * turn, and enables cycling. getDelta turns a drag between two points into a fraction of a turn,
 * taking the shorter way around. contains accepts touches in a ring one thumbnail wide on each
 * side of the path.
 */
package com.prirevik.app.ui;

import android.graphics.Point;

public class EllipticStripLayout extends StripLayout {
    private static final double TWO_PI = 2 * Math.PI;

    private Point mCenter;
    private int mRadiusX;
    private int mRadiusY;

    public EllipticStripLayout(int x, int y, int radX, int radY) {
        mCenter = new Point(x, y);
        mRadiusX = radX;
        mRadiusY = radY;
        mCyclic = true;
    }

    public EllipticStripLayout() {
        this(0, 0, 0, 0);
    }

    public void set(int x, int y, int radX, int radY) {
        mCenter = new Point(x, y);
        mRadiusX = radX;
        mRadiusY = radY;
    }

    @Override
    protected void getPosition(Item item, float index, Point pos) {
        // Index 0.25 gives a quarter turn, so the item lands at (centerX, centerY + radY).
        double angle = TWO_PI * index;
        pos.x = mCenter.x + (int)Math.round(Math.cos(angle) * mRadiusX);
        pos.y = mCenter.y + (int)Math.round(Math.sin(angle) * mRadiusY);
    }

    @Override
    protected double getDelta(Point start, Point end) {
        double start_angle = getAngle(start.x - mCenter.x, start.y - mCenter.y);
        double end_angle = getAngle(end.x - mCenter.x, end.y - mCenter.y);
        // When a raw delta exceeds half a turn it is wrapped. A start at 0.9 turns and an end at
        // 0.1 gives -0.8, which becomes +0.2.
        double delta = (end_angle - start_angle) / TWO_PI;
        double absDelta = Math.abs(delta);
        if (absDelta > 0.5) {
            delta = (delta < 0 ? 1 : -1) * (1 - absDelta);
        }
        return delta;
    }

    @Override
    protected boolean contains(Point pos) {
        float rx = pos.x - mCenter.x;
        float ry = pos.y - mCenter.y;

        // Check that the point lies in the elliptic ring around the layout path.
        float a0 = mRadiusX - mThumbDims.getWidth();
        float b0 = mRadiusY - mThumbDims.getHeight();
        float a1 = mRadiusX + mThumbDims.getWidth();
        float b1 = mRadiusY + mThumbDims.getHeight();

        rx = rx * rx;
        ry = ry * ry;
        float rx1 = rx;
        float ry1 = ry;
        rx = rx / (a0 * a0);
        ry = ry / (b0 * b0);
        rx1 = rx1 / (a1 * a1);
        ry1 = ry1 / (b1 * b1);
        return (rx + ry) >= 1f && (rx1 + ry1) <= 1f;
    }

    @Override
    protected Point getCenter() {
        return mCenter;
    }

    /**
     * Negates atan2 with x and y in swapped order, then adds a full turn to negative results, so
     * the angle is always in [0, 2π).
     */
    private final double getAngle(double x, double y) {
        double angle = -Math.atan2(x, y);
        if (angle < 0.0)
            angle += TWO_PI;
        return angle;
    }
}
