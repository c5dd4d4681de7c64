package com.prirevik.app.ui;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.prirevik.base.Size;

import java.util.Vector;

public abstract class Widget
{
	protected UiManager mUiMgr;
	protected Widget mParent;
	protected Widget mContainer;
	protected Vector<Widget> mChildren = new Vector<Widget>();
	protected Widget mPopupChild;
	protected Widget mPopupParent;

	private Object mObj; // associated object

	protected static final int MINIMIZED = -1, MEDIUM = 0, MAXIMIZED = 1;
	protected boolean mVisible = false;
	protected boolean mDirty = false;
	protected boolean mInteractible = true;
	
	protected Vector<Widget> mDNDTrgs;
	
	protected class Config
	{
		// if mouse cursor goes out rect area the window is automatically closed
		protected boolean mHideOnOut = false;
		
		// TODO: turn into Widget::Magnifier::Config?
		protected boolean mBringToFrontWhenMaximized = false; // bring image magnifier window to front when maximized

		// turn this widget on top and absolute input priority when pressed:
		// TODO: move to Magnifier::Config
		protected boolean mOnTopDeselectOnDown = false;
	}
	
	// put member vars of Magnifier::Config here for now:
	protected int mMinMaxState = MEDIUM; // -1, 0, 1 for min, med, max
	/**
	 * -1 leaves the time unset.
	 */
	protected long mMinimizeTime = -1; // time in ms for which the thumbnail remains min'ed before disappearing
	protected Rect mPrevBBox = new Rect();

	
	protected Config mCfg = new Config();
	
	// bounding box of mere interaction area: such that the interior points are used in drawing
	void boundingBox(Rect bbox)
	{
		Size si = mUiMgr.dims();
		bbox.set(0, 0,si.getWidth(), si.getHeight());
	}
	
	void recycle()
	{
	}
	

	// TODO: add as a Config to all widgets instead?
	boolean onOut()
	{
		if (mCfg.mHideOnOut && mVisible)
		{
			hide();
			return true;			
		}
		return false;
	}
	
	// determines whether widget can receive any input from user:
	boolean isInteractible()
	{
		// Hidden widgets receive no input, whatever mInteractible says.
		return mVisible && mInteractible;
	}
	
	void setClean()
	{
		mDirty = false;
	}
	
	// closer distance between point coords (x,y) and object's interior means smaller return value
	// TODO: make protected
	float distance(int x, int y)
	{
		// Float.MAX_VALUE means this widget is never closer than any other.
		return Float.MAX_VALUE;
	}

	/**
	 * Every widget registers with the manager on construction. mgr must be non-null, and its dims
	 * start mPrevBBox as the full screen.
	 */
	public Widget(UiManager mgr)
	{
		mUiMgr = mgr;
		mPrevBBox.set(0, 0,mUiMgr.dims().getWidth(), mUiMgr.dims().getHeight());
		mUiMgr.addWidget(this);
	}
	
	public boolean isMoving()
	{
		return false;
	}
	
	/**
	 * Shows children after this widget, recursively.
	 */
	public void show()
	{
		mUiMgr.show(this);
		
		for (Widget c : mChildren)
			c.show();
	}
	
	// TODO: create an explicit method for setting this config:
	public void showOnTop(boolean deselectOnDown)
	{
		mCfg.mOnTopDeselectOnDown = deselectOnDown;
		mUiMgr.putOnTop(this);
		
		show();
	}
	
	/**
	 * Also hides the popup child, which show does not show again.
	 */
	public void hide()
	{
		mUiMgr.hide(this);
		mUiMgr.removeModal(this);
		mVisible = false;
		
		for (Widget c : mChildren)
			c.hide();
		
		if (mPopupChild != null)
			mPopupChild.hide();
	}
	
	public void setInteractible(boolean isInteractible)
	{
		mInteractible = isInteractible;
	}
	
	// TODO: normalize: children are absolute (have unique topmost priority)?
	public void addChild(Widget child)
	{
		mChildren.add(child);
		mUiMgr.putUnder(this, child);
	}
	
	
	// set the popupmenu as one's child
	public void setPopupChild(Widget popup)
	{
		mPopupChild = popup;
		mUiMgr.putUnder(this, popup);
		
	}
	
	
	// TODO: integrate/include this into UIManager
	public void setContainer(Widget container)
	{
		mContainer = container;
	}

	// TODO: create explicit method for setting this config:
	public void setBringToFrontWhenMaximized(boolean bring)
	{
		mCfg.mBringToFrontWhenMaximized = bring;
	}
	
	public void setRect(Rect rect)
	{
		// implement on subclass
	}
	
	// time in ms for which the thumbnail remains min'ed before disappearing
	// TODO: this shouldn't be here:
	public void setMinimizeTime(long time_ms)
	{
		mMinimizeTime = time_ms;
	}
	
	public void minimize()
	{
		mMinMaxState = MINIMIZED;
		
		// TODO: trigger hiding mechanism
	}
	
	public void maximize()
	{
		mMinMaxState = MAXIMIZED;
	}
	
	public boolean isMinimized()
	{
		return mMinMaxState == MINIMIZED;
	}
	
	public boolean isMaximized()
	{
		return mMinMaxState == MAXIMIZED;
	}
	
	public boolean isVisible()
	{
		return mVisible;
	}
	
	public boolean isDirty()
	{
		return mDirty;
	}
	
	/**
	 * By default the area is empty.
	 */
	public void getArea(Rect rect)
	{
		rect.setEmpty();
	}
	
	public void setObject(Object obj)
	{
		mObj = obj;
	}
	
	public Object getObject()
	{
		return mObj;
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		return false;
	}
	
	public void update(long dt_ms)
	{
		// TO BE  OVERRIDDEN
	}
	
	public void draw(Canvas canvas)
	{
		// TO BE OVERRIDDEN
	}
	
	
	boolean getDNDEnabled() // whether or not the widget can be converted to figure into drag and drop operat.
	{
		return mDNDTrgs != null && !mDNDTrgs.isEmpty();
	}
	
	public void setDragAndDropTarget(Widget dndTrg)	// set dnd target
	{
		// Replaces any earlier list, so a widget has at most one drag and drop target.
		mDNDTrgs = new Vector<Widget>();
		mDNDTrgs.add(dndTrg);
	}
	
	/**
	 * Call only after a target was set, since mDNDTrgs is null until then; getDNDEnabled checks
	 * this. The comparison is strict, so it returns null when every target reports
	 * Float.MAX_VALUE, as the default dndDistance does.
	 */
	Widget getDNDTarget(Point p) // get the closest dnd target
	{
		float dMin = Float.MAX_VALUE;
		Widget trg = null;
		
		for (Widget w : mDNDTrgs)
		{
			float d = w.dndDistance(p);
			
			if (d < dMin)
			{
				trg = w;
				dMin = d;
			}
		}
		
		return trg;
	}
	
	// distance from point p for purposes of drag and drop:
	float dndDistance(Point p)
	{
		return Float.MAX_VALUE;
	}

	// returns if p is within boundary to which drag and drop tgt ability entails
	// where can any dragged thing be dropped
	boolean dndContains(Point p)
	{
		return false;
	}
	
}
