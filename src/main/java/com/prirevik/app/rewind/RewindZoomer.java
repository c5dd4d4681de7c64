/*
 * Works out where and how large a zoomed magnifier view of one tracked face should be when it is
 * swapped between a background and a foreground image. Callers first call set() to store the image
 * indices, track id and face rectangle, then zoomTo(), which fills the fields in a fixed order:
 * the replace area from the tracker, the translation and feathering limits, the zoom rectangle,
 * and finally the lens rectangle built from that zoom rectangle. The session converts the
 * reference rectangle into the corrected view, and the RectTracker supplies per-image rectangles
 * and offsets.
 */
package com.prirevik.app.rewind;

import android.graphics.Point;
import android.graphics.Rect;

import com.prirevik.app.ui.Layout;
import com.prirevik.base.Size;

public class RewindZoomer {
	private RewindSession mSession;
	private RectTracker mRectTracker;
	
 	private int mFeathering;
	private int mBgIndex;
	private int mFgIndex;
	private int mCurId;
	private int mMaxTranslation;
	private int mNumImages;
	private Rect mCurFaceRect = new Rect();
	
	// Wanted sizes and positions
	private Size mMagnifierMaxSize = new Size();
	private Point mMagnifierPos = new Point();

	// External settings
	private Size mScreenDims = new Size();
	private float mFaceRectScale = 1.f;
	private boolean mFixedMagniferPos = true;
	private boolean mFixedMagniferSize = true;
	
	// Calculated settings (from external ones and internal)
	private float mZoomRectFactor = 3.5f;
	private Size mMaxZoomSize = new Size();

	// Calculated settings
	private Rect mCurZoomRect = new Rect();
	private Rect mReplaceArea = new Rect();
	private com.prirevik.base.Rect mMagPreviewRect = new com.prirevik.base.Rect();
	
	private Rect mLensRect = new Rect();

	/**
	 * The image count is read once here and later bounds the first-to-last offset in
	 * calculateMaxTranslation.
	 */
	public RewindZoomer(RewindSession session, RectTracker rectTracker) {
		mSession = session;
		mRectTracker = rectTracker;
		mNumImages = rectTracker.numImages();
	}
	
	/**
	 * Copies faceRect into an owned rect, so the caller may reuse its own; this must run before
	 * zoomTo, which reads all four values.
	 */
	public void set(int bgIndex, int fgIndex, int id, Rect faceRect) {
		mBgIndex = bgIndex;
		mFgIndex = fgIndex;
		mCurFaceRect.set(faceRect);
		mCurId = id;
	}
	
	/**
	 * Order matters: setupLens reads mCurZoomRect, so the zoom rect must be stored before the lens
	 * is built.
	 */
	public void zoomTo() {
		// Calculate values
		Rect enlargedReplaceArea = new Rect();
		enlargedReplaceArea.set(mRectTracker.getSafeEnlargedRect(mBgIndex, mCurId));
		setReplaceArea(enlargedReplaceArea);
		
		setupRewindParams(mBgIndex, mFgIndex, mCurId);

		Rect zoomRect = new Rect();
		setupZoomRect(mBgIndex, mFgIndex, zoomRect);
		mCurZoomRect.set(zoomRect);
		setupLens();
	}
	
	/**
	 * The lens starts at the face rect and is resized to the zoom rect, or to the fixed magnifier
	 * size; a fixed size also centers it on screen, and a fixed position then moves its top-left
	 * corner to mMagnifierPos, overriding that centering.
	 */
	private void setupLens() {
		mLensRect.set(mCurFaceRect);
		Size magSize = new Size(mCurZoomRect.width(), mCurZoomRect.height());
		if (mFixedMagniferSize) {
			magSize = mMagnifierMaxSize.clone();
		}
		Layout.resizeRect(mLensRect, magSize.getWidth(), magSize.getHeight());
		
		// Center face here on screen
		if (mFixedMagniferSize) {
			Layout.centerRect(mLensRect, mScreenDims.getWidth(), mScreenDims.getHeight());
		}
		if (mFixedMagniferPos) {
			mLensRect.offsetTo(mMagnifierPos.x, mMagnifierPos.y);
		}
	}
	
	private void setupRewindParams(int bgIndex, int fgIndex, int id) {		
		mMaxTranslation = calculateMaxTranslation(bgIndex, fgIndex, id);
		mFeathering = calculateFeathering(mCurFaceRect);
	}

	/**
	 * The reference rect is the face rect when both indices match, or the tracker's rect for this
	 * id in the foreground image; a negative id or a missing tracker rect falls back to the face
	 * rect.
	 */
	private void setupZoomRect(int bgIndex, int fgIndex, Rect dstZoomRect) {
		// Find a reference rectangle for zoom factor. 
		// This is important as it must match replace area size.
		Rect replaceArea = null;
		com.prirevik.base.Rect replaceAreaCAPS = new com.prirevik.base.Rect();
		if (bgIndex == fgIndex) {
			replaceArea = new Rect(mCurFaceRect);
		} else if (bgIndex != fgIndex && mCurId >= 0) {
			// Use rect from fg image for zoom reference
			replaceArea = mRectTracker.getRectById(fgIndex, mCurId);
		}
		if (replaceArea == null) {
			replaceArea = new Rect(mCurFaceRect);
		}
		Rect zoomRect = new Rect();
		com.prirevik.base.Rect capsRect = new com.prirevik.base.Rect();
		
		// Transform replace area. Remember, zoom rect is in corrected view.
		Geom.rectToRect(replaceArea, replaceAreaCAPS);
		transformReplaceArea(replaceAreaCAPS, replaceAreaCAPS);
		Geom.rectToRect(replaceAreaCAPS, replaceArea);

		Geom.rectToRect(replaceAreaCAPS, zoomRect);
		Layout.resizeRect(zoomRect, mZoomRectFactor);
		// Squares the scaled rect on its larger side, so the zoom area keeps its width and height
		// equal before the screen-size limit is applied.
		int wh = Math.max(zoomRect.width(), zoomRect.height());		
		Layout.resizeRect(zoomRect, wh, wh);
		Layout.ensureRectMaxSize(zoomRect, mScreenDims, mMaxZoomSize);
		
		// Set rect for magnifier
		Geom.rectToRect(zoomRect, capsRect);
		// The same square is kept as the magnifier preview rect, in the base rect type.
		Geom.setRect(capsRect, mMagPreviewRect);
		
		// Feed to outer world
		if (dstZoomRect != null) {
			dstZoomRect.set(zoomRect);
		}
	}

	private void setReplaceArea(Rect rect) {
		mReplaceArea.set(rect);
	}
	
	private void transformReplaceArea(com.prirevik.base.Rect src, com.prirevik.base.Rect dst) {
		mSession.transformReplaceArea(src, dst);
	}

	/**
	 * Zero when the background and foreground images are the same; otherwise the largest of the
	 * per-axis center shift of this id's rect between the two images, the absolute first-to-last
	 * image offset on each axis, and 50. Example: centers (100,200) and (130,190) give 30; offsets
	 * 12 and 40 raise it to 40; the floor lifts it to 50.
	 */
	private int calculateMaxTranslation(int bgIndex, int fgIndex, int id) {
		int maxTranslation = 0;
		
		if (bgIndex != fgIndex) {
			Rect r0 = mRectTracker.getRectById(bgIndex, id);
			Rect r1 = mRectTracker.getRectById(fgIndex, id);
	
			if (r0 != null && r1 != null) {
				float dx = Math.abs((float)r1.exactCenterX() - r0.exactCenterX());
				float dy = Math.abs((float)r1.exactCenterY() - r0.exactCenterY());
				maxTranslation = Math.round(Math.max(dx, dy));
			}
			
			// Override with min translation
			int xTransl = Math.abs(mRectTracker.deltaX(0, mNumImages-1));
			int yTransl = Math.abs(mRectTracker.deltaY(0, mNumImages-1));
			maxTranslation = Math.max(maxTranslation, xTransl);
			maxTranslation = Math.max(maxTranslation, yTransl);
			maxTranslation = Math.max(maxTranslation, 50);
		}
		
		return maxTranslation;
	}
	
	/**
	 * Half the larger side divided by mFaceRectScale, rounded: a 120x80 face with scale 1 gives
	 * 60.
	 */
	private int calculateFeathering(Rect r) {
		int feathering = Math.round(Math.max(r.width(), r.height()) / ((float)2 * mFaceRectScale));
		return feathering;
	}
}
