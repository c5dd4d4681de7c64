/*
 * Wraps an Image as a drawable item. The constructor copies the image's pixels into an RGB_565
 * bitmap, which serves as both the normal and the selected bitmap, and the reported width and
 * height come from that bitmap. drawFrame paints a frame around the item's rect using paints from
 * the item config, such as those createDefaultConfig builds.
 */
package com.prirevik.app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.prirevik.base.Image;
import com.prirevik.base.Size;

/**
 * An item with thumbnail image data and selectable frame.
 * 
 */
public class Thumbnail extends Item {
	/**
	 * Constructor for thumbnail item
	 * @param thumbnail Thumbnail image
	 * @param itemCfg Configuration
	 */
	public Thumbnail(Image thumbnail, ItemConfig itemCfg) {
		super(itemCfg);
		// srcSize is only read when thumbnail is non-null, so a null image skips both bitmap steps
		// below.
		Size srcSize = thumbnail != null ? thumbnail.getDimensions() : null;
		// A bitmap that is already present is reused rather than replaced.
		if(mBitmap == null && thumbnail != null )
			mBitmap = Bitmap.createBitmap(srcSize.getWidth(), srcSize.getHeight(), Bitmap.Config.RGB_565);
		if(mBitmap != null && thumbnail != null) {
			mBitmap.copyPixelsFromBuffer(thumbnail.asBuffer());
			// Sharing one bitmap means selected and unselected rendering show the same pixels.
			mSelectedBitmap = mBitmap;
		}
	}
	public Thumbnail(Image thumbnail) {
		this(thumbnail, null);
	}
	
	public void setImage(Image thumbnail) {
		Size srcSize = thumbnail.getDimensions();
		if(mBitmap == null && 
				mBitmap.getWidth() == srcSize.getWidth() && 
				mBitmap.getWidth() != srcSize.getWidth()) {
		}
	}
	
	@Override
	public int getWidth() {
		return mBitmap.getWidth();
	}
	
	@Override
	public int getHeight() {
		return mBitmap.getHeight();
	}

	@Override
	void drawFrame(Canvas canvas, Rect cachedRect, boolean selected) {
		if(mConfig != null && mConfig.mFramePaint != null) {
			mRect.set(cachedRect);
			// Negative insets grow the rect, so a 100x80 item gets a 110x90 frame, or 120x100 when
			// selected.
			int inset = -5;
			if(selected) {
				inset = -10;
			}
			mRect.inset(inset, inset);
			canvas.drawRect(mRect, mConfig.mFramePaint);
			
			if(selected && mConfig.mSelectedPaint != null) {
				// The selection stroke sits 2 px inside the enlarged frame, which is 8 px outside
				// the item.
				mRect.inset(2, 2);
				canvas.drawRect(mRect, mConfig.mSelectedPaint);
			}
		}
	}
	
	/**
	 * @return A default dropshadow configuration
	 */
	public static ItemConfig createDefaultConfig() {
	    // Frames are filled white with a drop shadow, and the selection outline is a 1 px black
	    // stroke.
	    ItemConfig itemCfg = new ItemConfig();
	    // apply drop shadow on thumbnails
	    itemCfg.mFramePaint = new Paint();
	    itemCfg.mFramePaint.setStyle(Paint.Style.FILL);
	    itemCfg.mFramePaint.setShadowLayer(5, -2, 2, Color.BLACK);
	    itemCfg.mFramePaint.setAntiAlias(true);
	    itemCfg.mFramePaint.setColor(Color.WHITE);
	    itemCfg.mFramePaint.setAlpha(255);
	    
	    itemCfg.mSelectedPaint = new Paint();
	    itemCfg.mSelectedPaint.setStyle(Paint.Style.STROKE);
	    itemCfg.mSelectedPaint.setStrokeWidth(1);
	    itemCfg.mSelectedPaint.setShadowLayer(5, -2, 2, Color.BLACK);
	    itemCfg.mSelectedPaint.setAntiAlias(true);
	    itemCfg.mSelectedPaint.setColor(Color.BLACK);
	    itemCfg.mSelectedPaint.setAlpha(255);	    
		
	    return itemCfg;
	}
}
