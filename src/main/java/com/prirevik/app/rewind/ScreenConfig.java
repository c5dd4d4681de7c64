/*
 * Holds a display size and a screen size set by callers, with width() and height() reporting the
 * display size.
 */
package com.prirevik.app.rewind;

public class ScreenConfig {
	private boolean mSame = true;
	private int mDisplayWidth;
	private int mDisplayHeight;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mMinScreenWidth;
	private int mMinScreenHeight;

	public void setDisplaySize(int w, int h) {
		mDisplayWidth = w;
		mDisplayHeight = h;
	}

	public int width() {
		return mDisplayWidth;
	}

	public int height() {
		return mDisplayHeight;
	}

	public void setScreenSize(int w, int h) {
		mScreenWidth = w;
		mScreenHeight = h;
	}

	/**
	 * Derives the screen size from the display-to-minimum ratios. Example: display 1080x1920 and
	 * minimum 540x800 give wq 2 and hq 2.4, so the screen becomes round(1080*2.4) = 2592 wide and
	 * 800 high.
	 */
	private void init() {
		float wq = ((float)mDisplayWidth) / mMinScreenWidth;
		float hq = ((float)mDisplayHeight) / mMinScreenHeight;
		if (wq == 1.0f && hq == 1.0f) {
			mScreenWidth = mDisplayWidth;
			mScreenHeight = mDisplayHeight;
		} else if (wq < hq) {
			mScreenWidth = Math.round(mDisplayWidth * hq);
			mScreenHeight = mMinScreenHeight;
		} else {
			mScreenWidth = mMinScreenWidth;
			mScreenHeight = Math.round(mMinScreenHeight * wq);
		}
	}
}
