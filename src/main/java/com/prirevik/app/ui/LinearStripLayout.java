/*
 * Lays strip items out along the straight segment from mP0 to mP1, where a fractional index from 0
 * to 1 runs from one end to the other. getDelta turns a pointer movement into an index change by
 * projecting it onto the segment and dividing by the segment's length. set must be called first,
 * because it sets the endpoints and mGeomLength.
 */
package com.prirevik.app.ui;

import android.graphics.Point;

public class LinearStripLayout extends StripLayout {
	private Point mP0 = new Point();
	private Point mP1 = new Point();

	private float mGeomLength;

	private float[] mVec0 = new float[2];
	private float[] mVec1 = new float[2];

	public LinearStripLayout() {
		mCyclic = false;
	}

	public void set(int x0, int y0, int x1, int y1) {
		mP0.x = x0;
		mP0.y = y0;
		mP1.x = x1;
		mP1.y = y1;

		initDiffVector(mP0, mP1, mVec0);
		mGeomLength = vectorLength(mVec0);
	}

	@Override
	protected void getPosition(Item item, float index, Point pos) {
		// This is linear interpolation: with P0 (0,0), P1 (100,0) and index 0.25, the result is
		// (25,0). Indices outside 0..1 extrapolate beyond the ends.
		float x = (1.0f - index)*mP0.x + (index)*mP1.x;
		float y = (1.0f - index)*mP0.y + (index)*mP1.y;
		pos.set(Math.round(x), Math.round(y));
	}

	@Override
	protected double getDelta(Point p0, Point p1) {
		// project p0p1 on p0p1 geom
		initDiffVector(mP0, mP1, mVec0);
		initDiffVector(p0, p1, mVec1);

		// A move of 50 px along a 200 px segment gives 0.25, a perpendicular move gives 0, and a
		// move against the segment gives a negative value.
		float d = projectOnVector(mVec1, mVec0);

		return d / mGeomLength;
	}

	private final void initDiffVector(Point p0, Point p1, float[] vec) {
		vec[0] = p1.x - p0.x;
		vec[1] = p1.y - p0.y;
	}

	private final float vectorLength(float[] vec) {
		return (float)Math.sqrt(vec[0]*vec[0] + vec[1]*vec[1]);
	}
	/**
	 * project u onto v (proj = u*v/|v|).
	 * @param u
	 * @param v
	 * @return
	 */
	private final float projectOnVector(float u[], float v[]) {
		float vLength = vectorLength(v);
		return (u[0]*v[0] + u[1]*v[1]) / vLength;
	}

	@Override
	protected Point getCenter() {
		// Returns a new Point at the segment's midpoint.
		Point c = new Point();
		c.x = Math.round((mP0.x + mP1.x)*0.5f);
		c.y = Math.round((mP0.y + mP1.y)*0.5f);
		return c;
	}
}
