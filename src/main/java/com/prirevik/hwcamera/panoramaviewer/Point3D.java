/*
 * Holds three public, mutable float coordinates, built at zero, from three values or copied from
 * another point, and printed as a bracketed triple.
 */
package com.prirevik.hwcamera.panoramaviewer;

/** A point or a rotation in the panorama's world. */
public class Point3D {
    public float x;
    public float y;
    public float z;

    public Point3D() {
    }

    public Point3D(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Point3D(Point3D other) {
        this(other.x, other.y, other.z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
