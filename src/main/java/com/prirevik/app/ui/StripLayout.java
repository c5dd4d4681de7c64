package com.prirevik.app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.prirevik.base.Size;

import java.util.HashMap;
import java.util.Vector;

/**
 * Base layout class. Subclasses implement the position and appearance of items.
 *
 */public abstract class StripLayout {
	// Some predefined property keys, see mBoolProps, mPaintProps
	public static final String KEY_BBOX = "bbox";
	public static final String KEY_BBOX_SELECTION = "bbox_selection";
	public static final String KEY_DRAG_ALL = "drag_all";
	public static final String KEY_DRAG_SELECTED = "drag_selected";

	// properties
	protected int mBgColor;																// background color, mDrawBgColor
	/**
	 * Null until setThumbnailSize is called, and each call replaces the object. Layouts that size
	 * boxes from it need it set first.
	 */
	protected Size mThumbDims;															// thumbnail dimensions
	protected boolean mCyclic;															// true if the strip is cyclic
	protected float mPivot;																// pivot, scaling point
	protected float mSize;																// strip size
	protected boolean mClamped = true;													// true if the strip cannot be outscrolled
	/**
	 * These defaults suit a sliding, selectable strip. Subclasses such as StackedLayout turn flags
	 * off in their constructor.
	 */
	protected boolean mIndicateSelected = true,											// indicate selection if any, not all layouts support this
	 	mScaleFromPivot = true,															// if item transform should be take place with pivot as origin
		mContinuousSelection = false,													// if selection changes when going out of focus 
		mSelectByBBox = false,															// if eligibility is indicated as per bounding-box, or by distance impl
		mSlidable = true, 																// set to false to make a layout immovable
		mSelectable = true, 															// set to false to make item selection non-allowed
		mDrawFrame = false; 															// if frame should be drawn
	protected int mAlpha = 255;															// alpha channel, mDrawFrame
	protected int mBgAlpha = 0;															// alpha channel color background color, mDrawBgColor
	protected boolean mDrawBgColor = false;												// if background color should be drawn
	
	/**
	 * Looked up by key strings such as the KEY_ constants above; setBoolProp overwrites any
	 * existing value for a key.
	 */
	protected HashMap<String, Boolean> mBoolProps = new HashMap<String, Boolean>();		// boolean properties, mKey
	protected HashMap<String, Paint> mPaintProps= new HashMap<String, Paint>();		// paint properties (see mDrawFrame)
	
	// predefs
	protected Strip mStrip;
	protected Rect mExtendedArea = new Rect();
	
	// state
	protected Vector<LayoutItem> mItems = new Vector<LayoutItem>();					// component items
	/**
	 * Set by prepareShowing from the item offsets and mPivot.
	 */
	protected float mMinOffset, mMaxOffset;												// minimum and maximum offset of all items combined
	
	/** Whether the layout is animating by itself; layouts that do say so. */
	public boolean isMoving() { return false; }

	protected void setSize(float size) { mSize = size; }
	protected float size() { return mSize; }
	protected void setCyclic(boolean cyclic) { mCyclic = cyclic; }
	protected boolean isCyclic() { return mCyclic; }
	public void setContinuousSelection(boolean value) { mContinuousSelection = value; }
	
	/**
	 * Specifies a thumbnail size for this layout. 
	 * @param width Width
	 * @param height Height
	 */
	public void setThumbnailSize(int width, int height) { mThumbDims = new Size(width, height); }
	/**
	 * @return The thumbnail size
	 */
	public Size thumbnailSize() { return mThumbDims; }
	
	/**
	 * Sets a pivot, an fixed absolute offset from an item. Used when scaling needs to be map into
	 * absolute offsets
	 * @param pivot Pivot (offset)
	 */
	public void setPivot(float pivot) { mPivot = pivot; }
	
	/**
	 * Sets a boolean property. A property can be applied by a layout upon, f ex, calculation of a bonding box.
	 * @param key Key see public fields for pre-defined properties as example 
	 * @param val true or false
	 */
	public void setBoolProp(String key, boolean val) {
		mBoolProps.put(key, val);
	}
	
	/**
	 * Creates a layout item at the specified index with the specified offset. The layout item
	 * will carry the a representation of the item on the layout's "track", i.e. the layout
	 * formula as a function of offset.
	 * @param index Item's index
	 * @param offset Offset on layout's 'track'.
	 */
	public void setIndex(int index, float offset) {
		while(mItems.size() <= index) mItems.add(new LayoutItem());
		// The list has just grown to cover index, so setIndex(3) on an empty list adds four
		// entries. Gap entries keep index 0, offset 0 and visible true until they are set.
		mItems.get(index).mIndex = index;
		mItems.get(index).mOffset = offset;
	}

	/**
	 * Indicates if the strip is allowed to select another item
	 * @param selectable true if item selection should be allowed, false if not
	 */
	public void setSelectable(boolean selectable) {
		mSelectable = selectable;
	}
	
	/**
	 * Indicates if the strip is possible to drag or not.
	 * @param slidable true if sliding is possible, false if not
	 */
	public void setSlidable(boolean slidable) {
		mSlidable = slidable;
	}
	
	/**
	 * Indicates if each item transformation should take place from the pivot
	 * @param scaleFromPivot true if scaling should take place from pivot, i.e. each item's 
	 * 		width and height multiplied by a scale factor
	 */
	public void setScaleFromPivot(boolean scaleFromPivot) { 
		mScaleFromPivot = scaleFromPivot;
	}
	
	/**
	 * @param index Index of item
	 * @return The offset of this item
	 */
	protected float getOffset(int index) { 
		return mItems.get(index).mOffset;  
	}
	
	/**
	 * @param index Index of item
	 * @return <tt>true</tt> if the item is currently visible
	 */
	protected boolean isVisible(int index) {
		// Subclasses may add conditions on top of this flag, as StackedLayout does.
		return mItems.get(index).mVisible; 
	}
	
	/**
	 * Gets the normalized strip coordinate of item given its real-world coordinate on the strip. For a normal x-axis based strip, 
	 * the real-world coordinate is simply the x-axis coordinate. Other strips performing "turnovers" such as wheel layouts use y-coordinates as well.
	 * However, for all strips normalized offset is the surrounding bounding box width as calculated from the real-world coordinate.
	 * The surrounding bounding box is defined as the outer rectangle, perpendicular to the strip's 'global axis'. For instance,
	 * in case of a wheel strip, an arc among several items is a closed circular arc that have a global axis as radiant outwards from the center of the wheel. 
	 * relative strip coordinate. The relative coordinate allows a strip to define its rendering of an item as an interpolation between item coordinates.
	 * 
	 * @param item Item to position
	 * @param relCoord The relative strip coordinate, that can be either higher or lower than the item's actual coordinate
	 * @param position Destination for resulting normalized item coordinate
	 */
	protected abstract void getPosition(Item item, float relCoord, Point position);
	
	/**
	 * Gets the delta transformation
	 * @param a First strip coordinate
	 * @param b Second strip coordinate (usually origin)
	 * @return The delta between the two in coordinate system of this strip 
	 */
	protected abstract double getDelta(Point a, Point b);
	
	/**
	 * Prepares the layout for showing 
	 */
	protected void prepareShowing() {
		// Infinite seeds let any real offset win. Example: offsets 0, 100 and 200 with pivot 50
		// give mMinOffset -150 and mMaxOffset 50. With no items the seeds survive, leaving
		// mMinOffset positive infinity and mMaxOffset negative infinity.
		float minOffset = Float.POSITIVE_INFINITY, maxOffset = Float.NEGATIVE_INFINITY;
		for(Item iterItem : mStrip.mItems) {
			// getOffset can be overridden. StackedLayout returns 0 for every index, which
			// collapses both limits to the pivot.
			minOffset = Math.min(minOffset, getOffset(iterItem.mIndex));
			maxOffset = Math.max(maxOffset, getOffset(iterItem.mIndex));
		}
		mMinOffset = mPivot - maxOffset + minOffset;
		mMaxOffset = mPivot - minOffset;
	}
	
	/**
	 * Invoked when a selected item has entered the focus sphere.
	 */
	protected void onSelected() {
	}

	/**
	 * Let the layout handle touch events
	 * @param ev Touch event
	 * @return true if handled, false if unhandled
	 */
	protected boolean onTouchEvent(MotionEvent ev) {
		// Returns false unless a subclass consumes the event.
		return false;
	}

	/**
	 * Draws the background to which items will be drawn
	 * @param canvas Canvas
	 */
	protected void drawBackground(Canvas canvas) {
	}
	
	/**
	 * Draws the overlay to which items will be drawn
	 * @param canvas Canvas
	 */
	protected void drawForeground(Canvas canvas) {
	}
	
	/**
	 * Draws an item.
	 * @param item Item to draw
	 * @param canvas Canvas to draw on
	 * @param cachedRect Cached rect
	 * @param selectedPaint Paint object to use for current item
	 */
	protected void drawItem(Item item, Canvas canvas, Rect cachedRect, Paint selectedPaint) {
		item.draw(canvas, cachedRect, selectedPaint);
	}
	
	/**
	 * Draws an item's frame, if any.
	 * @param item Item to draw frame for
	 * @param canvas Canvas to draw on
	 * @param cachedRect Cached rect
	 * @param selected true if the item is selected
	 */
	protected void drawItemFrame(Item item, Canvas canvas, Rect cachedRect, boolean selected) {
		item.drawFrame(canvas, cachedRect, selected);
	}
	
	/**
	 * Update the layout
	 * @param t Current time
	 */
	protected void update(long t) {
	}

	/**
	 * @return The center point of this strip
	 */
	protected abstract Point getCenter();
	
	/**
	 * Wraps an index to be within the range of the item list
	 * @param unwrapped The unwrapped index
	 * @return The wrapped index
	 */
	protected final float wrapIndex(float unwrapped) {
		float wrapped = unwrapped;
		// Non-cyclic strips return the index unchanged. Cyclic strips wrap once by the strip size:
		// with size 5, 5.5 becomes 0.5 and -0.5 becomes 4.5. Values more than one full length out
		// stay out of range.
		if(isCyclic() == false) {
			if(mClamped) {
			}
		} else {
			if(unwrapped >= mStrip.size()) 
				wrapped -= mStrip.size();
			if(unwrapped < 0)
				wrapped += mStrip.size();
		}
		return wrapped;
	}

	/**
	 * Calculates if the layout references a point to an item
	 * @param pt Point to inspect
	 * @return true if item is contained, false if not
	 */
	protected boolean contains(Point pt) {
		// Returns false for every point unless a subclass overrides it.
		return false;
	}
	
	/**
	 * Calculates the absolute distance from the the origin to a given point
	 * @param pt Point to inspect
	 * @return The absolute distance 
	 */
	protected float distance(Point pt) {
		// Euclidean distance from getCenter; a point 3 right of and 4 below the center gives 5.
		Point center = getCenter();
		float dx = pt.x-center.x;
		float dy = pt.y-center.y;
		return (float)Math.sqrt(dx*dx+dy*dy);
	}
	
	/**
	 * Increase a specified rectangle with some layout-dependent amount. This method is typically used
	 * in order to increase the rectangle boundaries of for instance corner draw configurations
	 * @param rect Rectangle to increase
	 */
	protected void increaseBoundingBox(Rect rect) {
	}

	/**
	 * Per-index layout state. Entries are created by setIndex and addressed by the item's index in
	 * the strip.
	 */
	protected class LayoutItem {
		protected int mIndex = 0;
		protected boolean mVisible = true;
		protected float mOffset = 0;
	}
}
