/*
 * Interpolates framework and library rectangles by the same linear formula, rounding each result
 * to whole pixels.
 */
package com.prirevik.app.ui;

/** Rectangles between two others, for animations: each edge at a + (b - a) t. */
public class AnimUtils {
    public static void interpolateRects(android.graphics.Rect a, android.graphics.Rect b, float t,
            android.graphics.Rect out) {
        // Left going from 0 to 100 at t 0.25 gives 25; a t outside 0..1 extrapolates.
        out.set(Math.round(a.left + (b.left - a.left) * t), Math.round(a.top + (b.top - a.top) * t),
                Math.round(a.right + (b.right - a.right) * t), Math.round(a.bottom + (b.bottom - a.bottom) * t));
    }

    public static void interpolateRects(com.prirevik.base.Rect a, com.prirevik.base.Rect b, float t,
            com.prirevik.base.Rect out) {
        // The library rectangle is interpolated by position and size, which keeps its edges linear
        // too.
        out.setX(Math.round(a.getX() + (b.getX() - a.getX()) * t));
        out.setY(Math.round(a.getY() + (b.getY() - a.getY()) * t));
        out.setWidth(Math.round(a.getWidth() + (b.getWidth() - a.getWidth()) * t));
        out.setHeight(Math.round(a.getHeight() + (b.getHeight() - a.getHeight()) * t));
    }
}
