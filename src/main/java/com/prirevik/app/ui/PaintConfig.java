package com.prirevik.app.ui;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Javabean to facilitate storing/setting Paint properties.
 *
 */
public class PaintConfig {

	public boolean mAntiAlias;
	public Paint.Style mStyle;
	public int mColor = Color.BLACK;
	public int mAlpha = 255;
	public float mStrokeWidth;
	
	public int mShadowColor;
	public float mShadowR = 0.0f;
	public float mShadowDx;
	public float mShadowDy;
	
	/** Horizontal inset applied by inset(Rect). */
	public int mInsetDx = 0;
	/** Vertical inset applied by inset(Rect). */
	public int mInsetDy = 0;
	
	/**
	 * Convenient method for setting the color with 4 values, alpha, red, green, blue
	 * @param a
	 * @param r
	 * @param g
	 * @param b
	 */
	public void setColor(int a, int r, int g, int b){
		mColor = Color.argb(a, r, g, b);
	}
	
	/**
	 * Convenience method for setShadowLayer
	 * @param r
	 * @param dx
	 * @param dy
	 * @param color
	 */
	public void setShadowLayer(float r, float dx, float dy, int color){
		this.mShadowR = r;
		this.mShadowDx = dx;
		this.mShadowDy = dy;
		this.mShadowColor = color;
	}
	
	/**
	 * Sets the properties of this PaintConfig on the given Paint (shadows,
	 * antialias, styles, colors etc.).
	 * @param paint
	 */
	public void apply(Paint paint) {
		paint.setAntiAlias(mAntiAlias);
		paint.setStyle(mStyle);
		// Stroke width is applied only for STROKE; other styles keep the paint's current width.
		if(mStyle == Paint.Style.STROKE){
			paint.setStrokeWidth(mStrokeWidth);
		}
		// Always applied, so a zero radius removes any shadow layer the paint had.
		paint.setShadowLayer(mShadowR, mShadowDx, mShadowDy, mShadowColor);
		paint.setColor(mColor);
		// Runs after setColor so it overrides the color's alpha. A negative mAlpha keeps the alpha
		// from mColor.
		if(mAlpha >= 0){
			paint.setAlpha(mAlpha);
		}
	}

	/**
	 * Positive insets shrink r and negative ones grow it.
	 */
	public void inset(Rect r){
		r.inset(mInsetDx, mInsetDy);
	}

	/**
	 * Grows r outward so it covers the shadow, any negative insets and half the stroke.
	 */
	public void increaseRect(Rect r){
		int insetX = 0, insetY = 0;
		if (mShadowR > 0) {
			// The margin is the shadow offset plus its radius plus 5 px. Example: dx 3 and radius
			// 4 give ceil(12) = 12.
			insetX = (int)Math.ceil(Math.abs(mShadowDx) + mShadowR + 5.0f);
			insetY = (int)Math.ceil(Math.abs(mShadowDy) + mShadowR + 5.0f);
		}
		if (mInsetDx < 0) {
			insetX = Math.max(insetX, -mInsetDx);
		}
		if (mInsetDy < 0) {
			insetY = Math.max(insetY, -mInsetDy);
		}
		if (mStyle == Paint.Style.STROKE) {
			// The stroke adds to the larger of the shadow and inset margins. Example: stroke 3
			// adds 2.
			insetX += Math.ceil(mStrokeWidth * 0.5f);
			insetY += Math.ceil(mStrokeWidth * 0.5f);
		}
		r.inset(-insetX, -insetY);
	}

	public PaintConfig(){
		mAlpha = 255;
		mShadowR = 0.0f;
		mInsetDx = 0;
		mInsetDy = 0;
	}
}
