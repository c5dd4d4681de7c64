/*
 * Public, mutable settings for a rewind viewer: a manual or automatic mode, the widgets and index
 * selector it uses, wheel and indicator bitmaps with their relative geometry, and parallel lists
 * of predefined images and sizes.
 */
package com.prirevik.app.rewind;

import android.graphics.Bitmap;
import android.graphics.PointF;

public class RewindViewerConfig {
	public static final int REWIND_MANUAL = 0;
	public static final int REWIND_AUTO = 1;
	
	/**
	 * Starts manual, with REWIND_AUTO as the other defined value.
	 */
	public int mMode = REWIND_MANUAL;
	public ExtWidget saveButton;	
	public ExtWidget topBar;
	public ExtWidget sideBar;
	public ExtWidget shutterButton;	
	public ExtWidget commitButton;
	public ExtWidget cancelButton;
	public ExtIndexSelector indexSelector;
	public Bitmap wheelBitmap;
	public Bitmap wheelIndicatorBitmap;
	public PointF relCenter;
	public float relR;
	public float relRimW;
	public String[] predefinedImages;
	public int[] predefinedSizes;
	public Bitmap jobbingBitmap;
	public float indicatorY = 0.8424242f;
	public float indicatorExtraY = 2f/35f;
}
