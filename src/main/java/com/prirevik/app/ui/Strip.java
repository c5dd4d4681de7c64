/*
 * Lays out, animates and hit-tests a row of items along a path supplied by a StripLayout, turning
 * drags into a scroll position that coasts, decelerates and snaps an item onto the layout's pivot.
 * onTouchEvent records drag deltas in a VelocityTrapper and on release hands a velocity to
 * update(), whose IDLE, MOVING and TRANSITING states advance mCurPos each frame, select the item
 * nearest the pivot when motion stops and auto-minimize after idle time. Switching between the
 * minimized and maximized layouts runs a timed transition that interpolates positions, sizes and
 * alphas by mTransParam. Drawing and hit tests read this same shared state.
 */
package com.prirevik.app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.prirevik.base.Size;

import java.util.Arrays;
import java.util.Vector;

/**
 * Strip is a special type of container that holds a number of top level
 * {@link Widget}s called Items. Strip handles a powerful layout framework
 * {@link StripLayout} and adds a number of different behaviors to the items
 * (slidable, clamped, continuous selection and cyclic)
 */
public class Strip extends Widget {
    private static final String TAG = "Strip";
    private static final float D_STOP = 1;
    /**
     * States of update(): IDLE checks for auto-minimize, MOVING coasts the scroll position,
     * TRANSITING interpolates toward mDstLayout.
     */
    protected static final int IDLE = 0, MOVING = 1, TRANSITING = 2;
    /**
     * Drag-and-drop progress of the pressed item: TOUCH_SELECTION_1 means the item follows the
     * finger toward a target, TOUCH_SELECTED that the finger has entered the target.
     */
    private static final int TOUCH_UP = 0, TOUCH_DOWN = 1, TOUCH_SELECTION_0 = 2, TOUCH_SELECTION_1 = 3, TOUCH_SELECTED = 4;
    /**
     * Time in ms for deceleration mAcc to bring mVelMax down to zero; the constructor derives
     * mVelMax from it.
     */
    private static final float T_STOP = 2000.f;
    /**
     * Slots indexed by item index; addItem may leave null slots when it pads up to a higher index.
     */
    Vector<Item> mItems = new Vector<Item>();
    /**
     * The same items in paint order: slot order, or with the selected item moved to the end so it
     * is painted on top.
     */
    Vector<Item> mDrawOrder = new Vector<Item>();
    protected StripLayout mLayout;
	private long mIdleTime = 0;
	/**
	 * Read when a transition ends: a queued entry with a different destination starts next instead
	 * of the transition finishing.
	 */
	private Vector<Transition> mQueuedTransitions = new Vector<Transition>();
	private long mT0;
	/**
	 * Non-null only while transiting; position, size, alpha and properties blend between mLayout
	 * and this layout.
	 */
	private StripLayout mDstLayout;
    private float mTransParam;
    private long mTransT0, mTransT1;
    private long mTransT;
    private StripLayout mMinLayout, mMaxLayout;
    private boolean mMaxModal;
    /**
     * mVelocity is in strip lengths per ms, since updateMotion multiplies it by elapsed time and
     * item count; mCurPos is the scroll offset in item units, kept wrapped or clamped by
     * updateIndex.
     */
    private float mVelocity, mCurPos;
    private float mLayouticLength;
    private float mTnScale = 1.f;
    private float mTnMaxScale = 0.5f;
    /**
     * Distance from the pivot, in items, within which items are enlarged; addItem sets it to a
     * quarter of the slot count.
     */
    private float mTnScaleMaxDist = 1.f;
    private Point mDownPoint = new Point(), mCurPoint = new Point();
    private Rect mCurRect = new Rect();
    private Rect mTouchTmpRect = new Rect();
    private Point mTouchTmpPoint = new Point();
    private Rect mBBox = new Rect(), mTmpBbox = new Rect();
    private Rect mFrameRect = new Rect();
	Size mCurSize = new Size();
	private Size mCurTmpSize = new Size();
    /**
     * Keeps the last 10 drag deltas and ignores samples older than 200 ms when estimating fling
     * velocity.
     */
    private VelocityTrapper mVelTrapper = new VelocityTrapper(10, 200);
    /**
     * The constructor replaces these initial values; the effective speeds are set there.
     */
    private float mVelStopLimit = 2.f * 0.0001f;
    private float mMinVel = mVelStopLimit / 2.0f;
    private float mVelStickines = 0.25f * mVelStopLimit;
    private float mVelMax = 0.00033333333f;
    private float mAcc = mVelStopLimit / T_STOP;
    protected int mState = IDLE;
    /**
     * Item under the finger at ACTION_DOWN, or null; cleared by beforeUp.
     */
    Item mDownItem = null;
    /**
     * True when a press that missed every item still counts as a touch on the strip (forced down
     * or bbox selection).
     */
    private boolean mTouchDown = false;
    Item mSelectedItem = null;
    /**
     * mSelectedOnDownItem remembers the selection at press time, because the press deselects;
     * mNextSelectedItem is the selection reapplied when a max transition ends.
     */
    private Item mSelectedOnDownItem = null, mNextSelectedItem = null;
    /**
     * Last item that was nearest the pivot or focused, used to count changes in mVisited.
     */
    private Item mPrevItem = null;
    /**
     * Set for a quick tap-fling onto the pressed item; motion then stops only when this item
     * reaches the pivot.
     */
    private Item mTargetItem = null;
    private Item mLastFocusedItem = null;
    /**
     * Number of times the item nearest the pivot changed since the press; 1 means the drag never
     * left the first item.
     */
    private int mVisited;
    private BgDrawer mBgDrawer;
    private int mTouchState = TOUCH_UP;
    private boolean mHasAnimItem = false;
    private Paint mPaint = new Paint(), mSelectedPaint = new Paint();
    private int mTxtDx = 5, mTxtDy = 10;
    private boolean mDrawTxt = false;
    private Paint mTxtPaint;
    private Paint mItemPaint = new Paint(); //Item transparent paint
    /**
     * Follow the layout alphas and are interpolated during transitions.
     */
    private int mItemAlpha = 255, mBgAlpha = 0;
    private Paint mBgPaint = new Paint();
    private Point mTransP0 = new Point(), mTransP1 = new Point();
    boolean mLocked = false; //Indicates that touch input is ignored
    /**
     * True when mDrawOrder matches mItems order, so privateSelectNone can skip rebuilding it.
     */
    private boolean mIdentityDrawOrder;

    public Strip(UiManager uiMgr) {
        super(uiMgr);
        
		mPaint.setStyle(Style.FILL);
        mPaint.setShadowLayer(5.f, -2.0f, -2.0f, Color.BLACK);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setAlpha(255);

        mTxtPaint = new Paint();
        mTxtPaint.setStrokeWidth(1.0f);
        mTxtPaint.setStyle(Style.STROKE);
        mTxtPaint.setShadowLayer(3.f, -2.0f, -2.0f, Color.BLACK);
        mTxtPaint.setAntiAlias(true);
        mTxtPaint.setColor(Color.WHITE);
        mTxtPaint.setAlpha(255);

        mSelectedPaint.setStyle(Style.STROKE);
        mSelectedPaint.setStrokeWidth(1.0f);
        mSelectedPaint.setShadowLayer(5.f, -2.0f, -2.0f, Color.BLACK);
        mSelectedPaint.setAntiAlias(true);
        mSelectedPaint.setColor(Color.BLACK);
        mSelectedPaint.setAlpha(255);
        
        mItemPaint.setStyle(Style.FILL);
        mItemPaint.setAntiAlias(true);
        mItemPaint.setColor(Color.WHITE);
        mItemPaint.setAlpha(128);

        
        mBgPaint.setStyle(Style.FILL);
        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(Color.argb(255, 100, 100, 100));
        mBgPaint.setAlpha(0);

        // Effective motion constants: mAcc is 5e-7 per ms, so mVelMax is 5e-7 * 2000 = 0.001 strip
        // per ms and a full-speed fling decays to zero in 2000 ms; stop limit 0.0002, minimum
        // speed 0.0001, stickiness 0.0002.
        mAcc = 0.0005f * 0.001f;
        mVelMax = mAcc * T_STOP;
        mVelStopLimit = 0.0002f;
        mMinVel = mVelStopLimit / 2.0f;
        mVelStickines = 2.0f * mMinVel;
        // Idle ms before updateIdle auto-minimizes.
        mMinimizeTime = 5000;
    }

    /**
     * Sets the flag directly, without the idle reset and layout preparation that show() does.
     */
    public void setVisibility(boolean vis) {
    	mVisible = vis;
    }
    
    /**
     * Selects item at index {@code index}
     * @param index - index of the item to select
     */
    public void select(int index) {
        // Vector.get throws ArrayIndexOutOfBoundsException outside 0..size-1; a null slot ends in
        // privateSelectNone.
        privateSelect(mItems.get(index));
        // Moves mCurPos so the selected item sits at the pivot of a slidable layout, or onto the
        // middle slot otherwise, before the layout is told.
        updatePositionForSelected(mSelectedItem, mLayout);
        mLayout.onSelected();
    }

    /**
     * 
     *  {@inheritDoc}
     */
	@Override
	public void show() {
		// Only a hidden strip is reset: motion goes idle and the idle clock restarts so
		// auto-minimize counts from the moment of showing.
		if (!mVisible) {
			mState = IDLE;
			mIdleTime = SystemClock.uptimeMillis();
			mLayout.prepareShowing();
		}
		super.show();
	}	
	    
	    /**
	     * {@inheritDoc}
	     */
    @Override
    public void hide() {
    	// A pending transition is committed at once by adopting its destination, and per-item
    	// offset animations are dropped so nothing resumes mid-flight.
    	if (mVisible) {
    		mVelocity = 0;
    		mState = IDLE;
    		if (mDstLayout != null) {
    			selectedLayout(mDstLayout);
    		}
    		mDstLayout = null;
    		
    		for (Item tn : mItems) {
    			tn.mAnim = null;
    			tn.mOffsetPos = null;
    		}
    	}
    	super.hide();
    }
    
    /**
     * Switches layout instantly. The layout is responsible for painting the
     * background.
     * 
     * @param layout - the layout to use
     */
    public void setLayout(StripLayout layout) {
        // The layout keeps a back reference; no transition or alpha update happens here.
        mLayout = layout;
        mLayout.mStrip = this;
    }

    /**
     * Sets minimized and maximized layout for the strip
     */
    public void setMinMaxLayouts(StripLayout min, StripLayout max, boolean modal, long transT) {
        mMinLayout = min;
        mMaxLayout = max;
        mMinLayout.mStrip = this;
        mMaxLayout.mStrip = this;
        mMaxModal = modal;
        // A modal max layout also enables deselect-on-down for the top widget through the shared
        // configuration.
        if (mMaxModal) {
        	mCfg.mOnTopDeselectOnDown = true;
        }
        mTransT = transT;
    }
    
    /**
     * Sets the extended bounding rectangles used in minimized and maximied
     * layout
     */
    public void setBgRects(Rect min, Rect max) {
        // Requires setMinMaxLayouts first, since both layouts are dereferenced.
        mMinLayout.mExtendedArea.set(min);
        mMaxLayout.mExtendedArea.set(max);
        //Set bg drawer
        mBgDrawer = new BgDrawer(min, max);
    }
    
	public StripLayout getLayout() {
		return mLayout;
	}
	
	public void setLocked(boolean locked) {
		mLocked = locked;
	}
    
    public void minimize() {
		// When not already in state -1, a slidable layout first selects the item nearest the
		// pivot, then a visible strip transitions and a hidden one swaps layouts directly. A
		// running transition blocks the switch, but super.minimize() is still called.
		if (mMinMaxState != -1) {
			if (mMinLayout != null && mLayout != mMinLayout && mState != TRANSITING) {
	    		if (mLayout.mSlidable) {
					privateSelect(closestItem());
				}
				if (mVisible) {
					transitionTo(mMinLayout, mTransT);
				} else {
					mLayout = mMinLayout;
				}
			    if (mMaxModal) {
			    	mUiMgr.removeModal(this);
			    }
			}
			super.minimize();
		} else if (!mVisible) {
			selectedLayout(mMinLayout);
		}
    }
    
    public void maximize() {
    	if (mMinMaxState != 1) {
			if (mMaxLayout != null && mLayout != mMaxLayout && mState != TRANSITING) {
				// Positions the selection for the max layout first, by making that layout current
				// only for the duration of setPostionFor.
				setPostionFor(mMaxLayout, mSelectedItem);
				if (mVisible) {
					transitionTo(mMaxLayout, mTransT);
				} else {
					mLayout = mMaxLayout;
				}
				if (mMaxModal) {
			    	mUiMgr.putOnTop(this);
			    }
			}
			super.maximize();
		} else if (!mVisible) {
			// Same positioning as above, then the max layout is adopted without animation.
			setPostionFor(mMaxLayout, mSelectedItem);
			selectedLayout(mMaxLayout);
		}
	}
    
    /**
     * Adds item to strip at the given index
     * 
     * @param tn - Item to add
     * @param index - index of the item
     */
    public void addItem(int index, Item tn) {
		synchronized (mItems) {
	    	Log.d(TAG, "addItem " + index);
		    // An index in range replaces the slot; past the end it pads with nulls, e.g. with 2
		    // items addItem(4, x) adds nulls at 2 and 3, then x at 4.
		    if (index < mItems.size()) {//Overwrite
		    	mItems.set(index, tn);
		    	Log.d(TAG, "Setting at " + index);
		    } else {//otherwise, pad with null up to index
		    	while(mItems.size() < index) {
		    		mItems.add(null);
		    		Log.d(TAG, "Adding null at " + index);
		    	}
		    	mItems.add(tn);
		    }
		    tn.mStrip = this;
		    tn.mIndex = index;
	
	        // Renumbers each non-null item's offset and index to its slot and counts every slot,
	        // null ones included, into mLayouticLength.
	        mLayouticLength = 0;
	        for (int i = 0; i < mItems.size(); i++) {
	        	if (mItems.get(i) != null) {
	        		mItems.get(i).mOffset = i;
	        		mItems.get(i).mIndex = i;
	        	}
	        	mLayouticLength += 1;
	        }
	        mTnScaleMaxDist = (float) mItems.size() / 4.f; //quarter of tot items
	        // Any selection-based ordering is discarded; the draw order becomes slot order.
	        mDrawOrder.clear();
			for (Item tmpItem : mItems) {
				mDrawOrder.add(tmpItem);
			}
			mIdentityDrawOrder = true;
		}
    }
    
    /**
     * @param index - the index to collect item from
     * @return the item at index
     */
    public Item getItem(int index) {
        return mItems.get(index);
    }

    /**
     * Clears all items
     */
    public void reset() {
        mItems.clear();
        privateSelectNone();
        mDrawOrder.clear();
    }
    
    /**
     * Transits to layout {@code layout} during time {@code t} ms. Calls on the layout:
     * prepareShowing().
     * @param layout
     * @param t - transition time time in ms
     */
    public void transitionTo(StripLayout layout, long t) {
		// Requests during a running transition are dropped, not queued; otherwise the fling stops
		// and the transition starts now.
		synchronized (mQueuedTransitions) {
			//No transition while transiting
			if (mState != TRANSITING) {
				mVelocity = 0;
				prepareTransition(layout, t);
			}
		}
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	boolean consumed;
    	// Hidden or locked strips clear touch state and let the event pass on.
    	if (!mVisible || mLocked) {
    		beforeUp();
    		consumed = false;
    	} else {
			int x = Math.round(event.getX());
			int y = Math.round(event.getY());
			// Mid-transition, only a press that began on an item is consumed and its point kept;
			// others are released.
			if (mState == TRANSITING) {
				//During a transition only the down point is tracked
				if (mDownItem == null) {
					beforeUp();
					consumed = false;
				} else {
					consumed = true;
					mDownPoint.set(x, y);
				}
			} else {
				// Refreshes offset animations so the hit tests below use current positions.
				if (mHasAnimItem) {
					updateAnims(SystemClock.uptimeMillis());
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mTargetItem = null;
					// Hit-tests in slot order, so with overlapping items the lower index wins even
					// if another is painted on top.
					mDownItem = itemFromPoint(x, y);
					if (mUiMgr.isForcedDown()) {
						mTouchDown = true;
					} else {
						if (mDownItem == null) {
							// With bbox_selection, a press missing every item still counts if it
							// falls inside the last drawn background panel or the items' bounding
							// box.
							if (getBoolProp("bbox_selection")) {
								mTouchDown = true;
								getBBox();
								if (mBgDrawer != null && mBgDrawer.mLastDrawn.contains(x, y)) {
									mTouchDown = true;
								} else if (mBBox.contains(x, y)) {
									mTouchDown = true;
								} else {
									mTouchDown = false;
								}
							}
						}
					}
					if (mDownItem == null && !mTouchDown) {
						beforeUp();
						return false;
					}
				} else if (mDownItem == null && !mTouchDown) {
					beforeUp();
					return false;
				}
				
				mUiMgr.requestDraw();
				// The layout gets the event first; when it consumes it, only touch bookkeeping and
				// the selection reset run here.
				if (mLayout.onTouchEvent(event)) {
					consumed = true;
					updateTouch(event);
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN : {
							mSelectedOnDownItem = mSelectedItem;
							privateSelectNone();
		    				break;
		    			}
		    			case MotionEvent.ACTION_MOVE : {
		    				break;
		    			}
		    			case MotionEvent.ACTION_UP : {
		    				beforeUp();
		    				break;
		    			}
		    			default : {
		    				break;
		    			}
		    		}
				} else {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN : {
							onDown(x, y);
							break;
						}
						case MotionEvent.ACTION_MOVE : {
							mTouchTmpPoint.x = x;
							mTouchTmpPoint.y = y;
							
							//No motion occurs
							if (mTouchTmpPoint.x == mDownPoint.x && mTouchTmpPoint.y == mDownPoint.y) {
								break;
							}
							if (mLayout.mSlidable) {
								//Scroll
								double d = mLayout.getDelta(mDownPoint, mTouchTmpPoint);
								mDownPoint.set(mTouchTmpPoint.x, mTouchTmpPoint.y);
								mVelTrapper.add((float)d, SystemClock.uptimeMillis());
								boolean updatePos = true; //Indicates that normal motion may get triggered
								if (getDNDEnabled()) {//The item can be used in Drag'n'drops
									// Drag-and-drop starts only when the pressed item was already
									// selected at press, is still nearest the pivot and the drag
									// has not passed another item.
									if (mDownItem == mSelectedOnDownItem && closestItem() == mDownItem && mVisited == 1) {
										Widget dndTrg = getDNDTarget(mTouchTmpPoint);
										getPathPosition(mDownItem, mCurPoint);
										float minDND = dndTrg.dndDistance(mCurPoint);
										float dd = dndTrg.dndDistance(mTouchTmpPoint);
										mLayout.contains(mTouchTmpPoint);
										// If the finger is nearer the target than the item's path
										// position, the item sticks to the finger (blend 0) and
										// scrolling is suppressed; TOUCH_SELECTED stays once
										// reached even if the finger leaves the target.
										if (dd < minDND) {
											setBlendPoint(mDownItem, mTouchTmpPoint, 0);
											if (dndTrg.dndContains(mTouchTmpPoint)) {
												mTouchState = TOUCH_SELECTED;
											} else {
												if (mTouchState != TOUCH_SELECTED) {
													mTouchState = TOUCH_SELECTION_1;
												}
											}
											updatePos = false;
										} else if (mDownItem.mOffsetPos != null) {
											// Finger moved back: the item is drawn halfway between
											// finger and path and the drop state returns to
											// TOUCH_DOWN.
											setBlendPoint(mDownItem, mTouchTmpPoint, 0.5f);
											mTouchState = TOUCH_DOWN;
										}
									} else {
										// Any other drag cancels the item's offset so it is drawn
										// on its path again.
										mDownItem.mOffsetPos = null;
										mDownItem.mAnim = null;
										mTouchState = TOUCH_DOWN;
									}
								}
								
								// Scrolls by delta times item count, e.g. a delta of 0.1 over 20
								// items moves mCurPos by 2 items.
								if (updatePos && mTouchState != TOUCH_SELECTION_1 && mTouchState != TOUCH_SELECTED) {
									mCurPos = updateIndex(mCurPos + (float)d * mItems.size());
									updateVisited();
								}
							} else {
								// Non-slidable layouts with continuous selection select whichever
								// item center is nearest the finger as it moves.
								if (mLayout.mContinuousSelection && mLayout.mSelectable) {
									Item tn = closestItemFromPoint(x, y);
									focusItemOnTouchNonSlidable(tn);
								}
							}
							break;
						}
		    			case MotionEvent.ACTION_UP : {
							mTouchTmpPoint.x = x;
							mTouchTmpPoint.y = y;

		    				// Releasing inside the drop target reports the drop and hides the
		    				// strip.
		    				if (getDNDEnabled() && mTouchState == TOUCH_SELECTED) {
		    					Log.d(TAG, "SELECTED!!!");
		    					mUiMgr.onDND(this, mDownItem, getDNDTarget(mTouchTmpPoint));
		    					hide();
		    				}
		    				// An item left off its path animates back over 200 ms, continuing from
		    				// its current blend if it already has an animation.
		    				if (mDownItem != null && mDownItem.mOffsetPos != null) {
		    					if (mDownItem.mAnim == null) {
		    						mDownItem.mAnim = new Interpolation();
		    						mDownItem.mAnim.startTimed(200);
		    					} else {
		    						mDownItem.mAnim.startTimed(200, mDownItem.mAnim.param());
		    					}
		    					mHasAnimItem = true;
		    				}
							// Slidable: the last step is sampled, the fling velocity computed and
							// the state set to MOVING so update() coasts from now on.
							if (mLayout.mSlidable) {
								double d = mLayout.getDelta(mDownPoint, mTouchTmpPoint);
								mVelTrapper.add((float)d, SystemClock.uptimeMillis());
								//Velocity is ajusted if we stopped
								updateVisited();
								calculateVelocity();
								mVelTrapper.reset();
								mState = MOVING;
			    				mT0 = SystemClock.uptimeMillis();
				    			beforeUp();
							} else {
				    			beforeUp();
								// Non-slidable: selects the item nearest the release point,
								// falling back to the last focused item and then to the item
								// selected at press.
								if (mLayout.mSelectable) {
									Item tn = closestItemFromPoint(x, y);
									if (tn == null) {
										tn = mPrevItem;
									}
									if (tn == null) {
										tn = mSelectedOnDownItem;
									}
									privateSelect(tn);
									if (tn != null) {
										mUiMgr.onIndexSelected(this, tn.mIndex);
									}
								}
							}
		    				break;
		    			}
		    			default : {
		    				break;
		    			}
		    		}
					consumed = true;
				}
			}
    	}
		return consumed;
	}
    
    /**
     * Derives the release velocity. A quick release (at most one item visited, under 300 ms,
     * nearest item unchanged since press) flings at full speed and makes the pressed item
     * mTargetItem. Otherwise a zero velocity or a drop gesture becomes a minimum push by the
     * nearest item's offset sign, the result is capped at mVelMax, and a speed below stickiness
     * becomes mMinVel in the direction that reaches the nearest item sooner.
     */
    private void calculateVelocity() {
    	mVelocity = mVelTrapper.get();
    	Item closest = closestItem();
    	//Special case
    	long tTot = mVelTrapper.totalTime();

		if (mVisited <= 1 && closest == mSelectedOnDownItem && mDownItem != null && tTot < 300) {
    		float d = signedPivotDist(mDownItem.index()) / mItems.size();
    		// The fling takes the opposite sign of the pressed item's signed pivot distance.
    		float dirSign = ((d < 0) ? -1 : 1);
    		mTargetItem = mDownItem;
    		Log.d(TAG, " down item = " + ((mDownItem.mIndex) + 1));
    		mVelocity = -dirSign * mVelMax;
    	} else {
	    	if (mVelocity == 0 || mTouchState == TOUCH_SELECTION_1 || mTouchState == TOUCH_SELECTED) {
	    		float d = signedPivotDist(closest.index());
	    		mVelocity = (d >= 0) ? mMinVel : -mMinVel;
	    	}
	    	
	    	mVelocity = clampV(mVelocity);

	    	if (Math.abs(mVelocity) < mVelStickines) {
	    		// dt and db are how far the nearest item must travel forward and backward; ties go
	    		// forward, e.g. 0.3 forward versus 0.7 back gives +mMinVel.
	    		float dt = directedPivotDist(closest.index(), 1);
	    		float db = directedPivotDist(closest.index(), -1);
	    		if (dt <= db) {
	    			mVelocity = mMinVel;
	    		} else {
	    			mVelocity = -mMinVel;
	    		}
	    	}
    	}
    }

	/**
	 * Returns the first item in slot order whose rectangle contains the point, or null;
	 * mTouchTmpPoint and mTouchTmpRect are overwritten as scratch.
	 */
	private Item itemFromPoint(int x, int y) {
		Item fromPoint = null;
		for(Item tn : mItems) {
			getItemRect(tn, mTouchTmpPoint, mTouchTmpRect);
			if (mTouchTmpRect.contains(x, y)) {
				fromPoint = tn;
				break;
			}
		}
		return fromPoint;
	}
	
    /**
     * Closest distance from center of items to x, y (in case x, y is not
     * contained in any item)
     */	
	private Item closestItemFromPoint(int x, int y) {
		// Compares squared distances to each item center, so no square root is needed.
		float dMin = Float.MAX_VALUE;
		Item tnMin = null;
		for(Item tn : mItems) {
			getItemRect(tn, mTouchTmpPoint, mTouchTmpRect);
			float dx = x - mTouchTmpPoint.x; 
			float dy = y - mTouchTmpPoint.y;
			float d = dx * dx + dy * dy;
			if (d < dMin) {
				dMin = d;
				tnMin = tn;
			}
		}
		return tnMin;
	}

	/**
	 * Bookkeeping when the layout consumed the event: a press resets drop state, visit count and
	 * animation flag and remembers the selection.
	 */
	private void updateTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN :
			mTouchState = TOUCH_DOWN;
			mSelectedOnDownItem = mSelectedItem;
			mVisited = 0;
			mHasAnimItem = false;
			break;
		case MotionEvent.ACTION_MOVE :
			break;
		case MotionEvent.ACTION_UP :
			mTouchState = TOUCH_UP;
			break;
		}
	}

	/**
	 * Press on the strip itself: stops coasting, starts the velocity sampler at this time and
	 * clears the selection, which release restores or replaces.
	 */
	private void onDown(int x, int y) {
		mVelTrapper.start(SystemClock.uptimeMillis());
		mVelocity = 0;
		mState = IDLE;
		mDownPoint.x = x;
		mDownPoint.y = y;
		mSelectedOnDownItem = mSelectedItem;
		privateSelectNone();
		mPrevItem = null;
		mVisited = 0;
		mTouchState = TOUCH_DOWN;
		mHasAnimItem = false;
	}

	/**
	 * Ends the touch; the idle clock restarts here only when idle, otherwise onStop restarts it
	 * once motion ends.
	 */
	private void beforeUp() {
		mDownItem = null;
		mLastFocusedItem = null;
		mTouchDown = false;
		mTouchState = TOUCH_UP;
		if (mState == IDLE) {
			mIdleTime = SystemClock.uptimeMillis();
		}
	}

	/**
	 * Paints background, optional bbox, background panel, items in draw order, optional 1-based
	 * index labels, then foreground; layout background and foreground are skipped during
	 * transitions.
	 */
	public void draw(Canvas canvas) {
		if (mVisible) {
			if (mDstLayout == null) {
				mLayout.drawBackground(canvas);
			}
			if (getPaintProp("bbox") != null) {
				getBBox();
				canvas.drawRect(mBBox, getPaintProp("bbox"));
			}
			if (mBgDrawer != null) {
				// The max panel also serves transitions, where it interpolates toward the
				// destination area.
				if (mState == TRANSITING || mMinMaxState == 1) {
					mBgDrawer.drawMax(canvas);
				} else {
					mBgDrawer.drawMin(canvas);
				}
			}

			for(Item tn : mDrawOrder) {
				if(isVisible(tn.mIndex)) {
					getItemRect(tn, mCurPoint, mCurRect);
					boolean selected = (tn == mSelectedItem) && mLayout.mIndicateSelected;
					if (mLayout.mDrawFrame) {
						mLayout.drawItemFrame(tn, canvas, mCurRect, selected);
					}
					mItemPaint.setAlpha(mItemAlpha);
					mLayout.drawItem(tn, canvas, mCurRect, mItemPaint);
					if (mDrawTxt) {
						canvas.drawText(""+(tn.mIndex+1), mCurRect.left + mTxtDx, mCurRect.top + mTxtDy, mTxtPaint);
					}
				}
			}
			if (mDstLayout == null) {
				mLayout.drawForeground(canvas);
			}
		}
	}
	
	/**
	 * Also true while the max layout is shown with auto-minimize on, since the idle check runs
	 * only inside update().
	 */
	public boolean isMoving() {
		for (Item tn : mItems) {
			if (tn.isMoving()) {
				return true;
			}
		}
		return mVelocity != 0 || mState == TRANSITING || mHasAnimItem || mLayout.isMoving() || (mLayout == mMaxLayout && mMinimizeTime > 0);
	}
	
	public boolean isTransiting() {
		return mState == TRANSITING;
	}

	/**
	 * Per-frame driver: layout and item animations first, then the step for the current state,
	 * then a redraw request.
	 */
	public void update(long t) {
		mLayout.update(t);
		for (Item tn : mItems) {
			if (tn.isMoving()) {
				tn.update(t);
			}
		}
		
		switch (mState) {
			case IDLE :
				updateIdle();
				break;
			case MOVING :
				updateMotion();
				break;
			case TRANSITING :
				updateTransition();
				break;
		}
		mUiMgr.requestDraw();
	}

	public void updateMotion() {
		final long t1 = SystemClock.uptimeMillis();
		final long t = t1 - mT0;
        // t is ms since the previous frame, e.g. velocity 0.001 for 16 ms with 20 items moves 0.32
        // items.
        final float delta = mVelocity * t * mItems.size();

		final float vSign = mVelocity < 0 ? -1  : 1;
		float newPos = updateIndex(mCurPos + delta);

		float minDist;
		boolean stop = false;
		boolean updateVelocity = true;
		
		final float size = mItems.size();
		// Nearest item ahead in the direction of motion and how far it still has to go to reach
		// the pivot.
		Item closest = closestItemDirect(vSign);
		minDist = directedPivotDist(closest.index(), vSign);
		updateAnims(t1);
		
		
		// A tap-fling stops only once its target is the item ahead and this step would carry it
		// past the pivot, where its directed distance would grow.
		if (mTargetItem != null) {
			//Special case, only stop when mTargetItem has reached mPivot
			if (closest != mTargetItem) {
				stop = false;
			} else {
				float newClosestDist = directedPivotDist(wrapIndex(getOffset(closest.mIndex) + newPos), vSign);
				stop = (newClosestDist > minDist);
			}
			updateVelocity = false;
		} else if (Math.abs(mVelocity) < mVelStopLimit) {
			float newClosestDist = directedPivotDist(wrapIndex(getOffset(closest.mIndex) + newPos), vSign);
			stop = (newClosestDist > minDist);
			updateVelocity = false;
		}

		// Snap: advances exactly the remaining distance so the item lands on the pivot.
		if (stop) {
			mVelocity = 0;
			mCurPos = updateIndex(mCurPos + vSign * minDist);
		} else {
			mCurPos = newPos;
		}
		
		// A clamped, non-cyclic strip halts at its offset limits.
		if (borderReached() && !stop) {
			mVelocity = 0;
			Log.d(TAG, "STOP");
		}
		
		// Linear deceleration of mAcc per ms that never crosses zero; skipped while snapping or
		// seeking a target so those keep their speed.
		if (updateVelocity) {
			if (mVelocity >= 0) {
				mVelocity -= mAcc * t;
				if (mVelocity < 0) {
					mVelocity = 0;
				}
			} else {
				mVelocity += mAcc * t;
				if (mVelocity > 0) {
					mVelocity = 0;
				}
			}
		}
		mT0 = t1;

        closestItem();
        // Once stopped, the nearest item becomes selected and is reported; while moving nothing
        // stays selected.
        if (mVelocity == 0) {
        	privateSelect(closestItem());
        	mState = IDLE;
			onStop();
        } else {
        	privateSelectNone();
        }

        updateVisited();
        
        if (mVelocity == 0 && mSelectedItem != null) {
        	mUiMgr.onIndexSelected(this, mSelectedItem.mIndex);
        }
	}

	private void updateTransition() {
		long t = SystemClock.uptimeMillis();
		long delta = t - mTransT0;
		// E.g. 150 ms into a 300 ms transition gives 0.5, and an alpha going from 255 to 0 rounds
		// to 128.
		mTransParam = (float) delta / (float)(mTransT1 - mTransT0);
		mItemAlpha = Math.round((1.f - mTransParam) * mLayout.mAlpha + mTransParam * mDstLayout.mAlpha);
		mBgAlpha = Math.round((1.f - mTransParam) * mLayout.mBgAlpha + mTransParam * mDstLayout.mBgAlpha);
		// After the end time either a queued transition to another layout starts, or the
		// destination is adopted and the min/max state finalized; a min transition of a popup also
		// hides it.
		if (t > mTransT1) {
			mTransParam = 1;
			t = mTransT1;
			synchronized (mQueuedTransitions) {
				if (mQueuedTransitions.size() > 0 && mQueuedTransitions.get(0).mDst != mDstLayout) {
					Transition trans = mQueuedTransitions.get(0);
					mQueuedTransitions.remove(0);
					prepareTransition(trans.mDst, trans.mT);
				} else {
					mState = IDLE;
					selectedLayout(mDstLayout);
					if (mDstLayout == mMaxLayout) {
						privateSelect(mNextSelectedItem);
						super.maximize();
					} else if (mDstLayout == mMinLayout) {
						super.minimize();
						if (mPopupParent != null) {
							hide();
						}
					}
					mLayout.mStrip = this;
					mDstLayout = null;
					mUiMgr.requestDraw();
				}
				onStop();
			}
		}
	}

	/**
	 * Auto-minimizes after mMinimizeTime ms without touch since mIdleTime, unless the min layout
	 * is already shown.
	 */
	private void updateIdle() {
		if (mMinLayout != null && mLayout != mMinLayout && mMinimizeTime > 0 && !mTouchDown && mTouchState == TOUCH_UP) {
			long t = SystemClock.uptimeMillis();
			long dt = t - mIdleTime;
			if (dt >= mMinimizeTime) {
				minimize();
			}
		}
	}
	
	/**
	 * Advances each item offset animation; one whose param reaches 1 drops the item's offset
	 * point. mHasAnimItem ends true only if some animation is not done.
	 */
	private void updateAnims(long t) {
		boolean hasAnimItem = false;
		for (Item iterTn : mItems) {
			if (iterTn.mAnim != null) {
				iterTn.mAnim.update(t);
				if (!iterTn.mAnim.done()) {
					hasAnimItem = true;
				}
				if (iterTn.mAnim.param() >= 1.f) {
					iterTn.mAnim = null;
					iterTn.mOffsetPos = null;
				}
			}
		}
		mHasAnimItem = hasAnimItem;
	}

	/**
	 * @return Index to selected item, -1 if none is selected
	 */
	public int getSelected() {
		return mSelectedItem == null ? - 1: mSelectedItem.mIndex;
	}

	/**
	 * A negative inset grows the item box by 20 px per side; the max panel rect is added and the
	 * top raised 2 px more before the layout may enlarge it.
	 */
	void boundingBox(Rect bbox) {
		getBBox(bbox, -20, -20);
		if (mBgDrawer != null) {
			bbox.union(mBgDrawer.mMaxRect);
			bbox.top -= 2;
		}
		mLayout.increaseBoundingBox(bbox);
    }

	public void getArea(Rect r) {
		// Cleared first, since getBBox only unions into r.
		r.setEmpty();
		getBBox(r, -20, -20);
	}
	
	float size() {
		return mItems.size();
	}

	float curPos() {
		return mCurPos;
	}

    private float ddDist(Point p) {
        return mLayout.distance(p);
    }
    
	/**
	 * Rectangle centered on the item position, e.g. a 40 by 20 item at (100, 50) gives (80, 40,
	 * 120, 60); pos receives the center as a side output.
	 */
	private void getItemRect(Item tn, Point pos, Rect rect) {
		getPosition(tn, pos);
		getItemSize(tn, mCurSize);
		final int w = Math.round(mCurSize.getWidth() * 0.5f);
		final int h = Math.round(mCurSize.getHeight() * 0.5f);
		final int x0 = pos.x - w;
		final int y0 = pos.y - h;
		final int x1 = pos.x + w;
		final int y1 = pos.y + h;
		rect.set(x0, y0, x1, y1);
	}

	/**
	 * True only for clamped, non-cyclic layouts sitting at or beyond an offset limit.
	 */
	private final boolean borderReached() {
		return !mLayout.isCyclic() && mLayout.mClamped &&
			   (mCurPos >= mLayout.mMaxOffset || mCurPos <= mLayout.mMinOffset) ;
	}
	
	/**
	 * Counts a visit each time the item nearest the pivot changes and, with continuous selection
	 * and no tap target, reports it as focused.
	 */
	private final void updateVisited() {
        final Item item = closestItem();
		if (mPrevItem != item) {
			mVisited++;
			mPrevItem = item;
			
			if (mLayout.mContinuousSelection && mTargetItem == null) {
				mUiMgr.onIndexFocused(this, item.mIndex);
			}
		}
	}
	
	/**
	 * Non-slidable counterpart: the item under the finger is selected as well as counted and
	 * reported.
	 */
	private final void focusItemOnTouchNonSlidable(Item item) {
		if (item != null && mPrevItem != item) {
			privateSelect(item);
			mVisited++;
			mPrevItem = item;
			
			if (mLayout.mContinuousSelection && mTargetItem == null) {
				mUiMgr.onIndexFocused(this, item.mIndex);
			}
		}
	}

	/**
	 * Recomputed from current item rects; stays empty when there are no items.
	 */
	private final void getBBox() {
		mBBox.setEmpty();
        if (!mItems.isEmpty()) {
    		getBBox(mBBox, 0, 0);
        }
	}
	
	/**
	 * Unions into bbox without clearing it, then insets; a negative dx or dy enlarges.
	 */
	final void getBBox(Rect bbox, int dx, int dy) {
        if (!mItems.isEmpty()) {
        	for (int i = 0; i < mItems.size(); i++) {
        		getItemRect(mItems.get(i), mCurPoint, mCurRect);
                bbox.union(mCurRect);
	        }
            bbox.inset(dx, dy);
        }
	}

	final float wrapIndex(float offset) {
		return mLayout.wrapIndex(offset);
	}

	/**
	 * Only button layouts report a distance: the squared distance from the items' box center, or
	 * Float.MAX_VALUE beyond the box's squared diagonal, e.g. a 30 by 40 box accepts up to 2500.
	 */
	float distance(int x, int y) {
		if (mLayout instanceof ButtonLayout)
		{
			getBBox();
			float dx = x - mBBox.centerX();
			float dy = y - mBBox.centerY();
			float d0 = dx * dx + dy * dy;
			float d1 = (mBBox.width() * mBBox.width() + mBBox.height() * mBBox.height());
			if (d0 <= d1) {
				return d0;
			}
		}
		return Float.MAX_VALUE;
	}

	/**
	 * Clamped non-cyclic layouts clamp to the layout's offset range; cyclic ones wrap by one
	 * length, e.g. with 20 items 20.5 becomes 0.5 and -0.3 becomes 19.7. Only one length is added
	 * or removed, so input is expected within one length of the range.
	 */
	private final float updateIndex(float index) {
		if (!mLayout.isCyclic()) {
			if (mLayout.mClamped) {
				index = index >= mLayout.mMaxOffset ? mLayout.mMaxOffset : index;
				index = index < mLayout.mMinOffset ? mLayout.mMinOffset : index;
			}
		} else {
			if (index >= mItems.size()) {
				index -= mItems.size();
			}
			if (index < 0) {
				index += mItems.size();
			}
		}
		return index;
	}

	/**
	 * Scroll offset that puts the item on the pivot: pivot minus the item's layout offset, wrapped
	 * or clamped.
	 */
	private final float pivotPosition(Item tn) {
		float wrapped = updateIndex(mLayout.mPivot - getOffset(tn.mIndex));
		return wrapped;
	}

	/**
	 * Absolute distance in item units; cyclic layouts take the shorter way round, e.g. 10 items,
	 * pivot 2, index 9: 7 versus 3 gives 3.
	 */
	private final float pivotDist(float index) {
		float d = Math.abs(index - mLayout.mPivot);
		if (mLayout.isCyclic()) {
			float dd = mItems.size() - d;
			d = Math.min(d, dd);
		}
		return d;
	}

	/**
	 * Negative offsets in a cyclic layout become minus the long way round, e.g. 10 items, pivot 5,
	 * index 3: -2 becomes -8.
	 */
	private final float signedPivotDist(float index) {
		float d = index - mLayout.mPivot;
		if (mLayout.isCyclic()) {
			if (d < 0) {
				d = -(mItems.size() + d);
			}
		}
		return d;
	}

	/**
	 * Distance the item must travel in direction v to reach the pivot. Non-cyclic items on the
	 * wrong side get 2 * size forward or Float.MAX_VALUE backward so they never win a minimum;
	 * cyclic ones wrap, e.g. 10 items, pivot 5, forward, index 7 gives 5 + 10 - 7 = 8.
	 */
	private final float directedPivotDist(float index, float v) {
		final float size = mItems.size(); 
		float d;
		if (!mLayout.isCyclic()) {
			if (v >= 0) {
				if (index <= mLayout.mPivot) {
					d = mLayout.mPivot - index;
				} else {
					d = 2 * size;
				}
			} else {
				if (index >= mLayout.mPivot) {
					d = index - mLayout.mPivot;
				} else {
					d = Float.MAX_VALUE;
				}
			}
		} else {
			if (v >= 0) {
				if (index <= mLayout.mPivot) {
					d = mLayout.mPivot - index;
				} else {
					d = mLayout.mPivot + size - index;
				}
			} else {
				if (index >= mLayout.mPivot) {
					d = index - mLayout.mPivot;
				} else {
					d = index + size - mLayout.mPivot;
				}
			}
		}
		return d;
	}

	/**
	 * Only interactible items count; returns null when none are.
	 */
	protected final Item closestItem() {
		float dMin = Float.MAX_VALUE;
		Item tnMin = null;
		for(Item iterItem : mItems) {
			if (iterItem.mInteractible) {
				final float index = iterItem.index();
				final float d = pivotDist(index);
				if (d < dMin) {
					dMin = d;
					tnMin = iterItem;
				}
			}
		}
		return tnMin;
	}
	
	/**
	 * Like closestItem, but measured in the direction of motion.
	 */
	private final Item closestItemDirect(float v) {
		float dMin = Float.MAX_VALUE;
		Item tnMin = null;
		for(Item iterItem : mItems) {
			if (iterItem.mInteractible) {
				final float d = directedPivotDist(iterItem.index(), v);
				if (d < dMin) {
					dMin = d;
					tnMin = iterItem;
				}
			}
		}
		return tnMin;
	}
	
	/**
	 * E.g. with mVelMax 0.001, 0.003 becomes 0.001 and -0.004 becomes -0.001.
	 */
	private final float clampV(float v) {
		return v >= 0 ? Math.min(v, mVelMax) : Math.max(v, -mVelMax);
	}

	private final void selectClosestItem() {
		Item tn = closestItem();
		if (tn != null) {
			mCurPos = updateIndex(mLayout.mPivot + getOffset(tn.mIndex));
			privateSelect(tn);
		} else {
			mCurPos = 0;
			privateSelectNone();
		}
	}

    /**
     * Moves the new selection to the end of mDrawOrder so it paints over its neighbours; null
     * falls through to privateSelectNone.
     */
    private void privateSelect(Item tn) {
    	if (tn == null) {
    		privateSelectNone();
    	} else {
	        if (mSelectedItem != null) {
	        	mSelectedItem.setSelected(false);
	        }
	        mSelectedItem = tn;
	        mSelectedItem.setSelected(true);
			mDrawOrder.clear();
			for (Item tmpItem : mItems) {
				if (tmpItem != mSelectedItem) {
					mDrawOrder.add(tmpItem);
				}
			}
			mDrawOrder.add(mSelectedItem);
        	mIdentityDrawOrder = false;
    	}
    }
    
    private void privateSelectNone() {
        if (mSelectedItem != null) {
        	mSelectedItem.setSelected(false);
        }
        mSelectedItem = null;
        
        if (!mIdentityDrawOrder) {
        	mDrawOrder.clear();
			for (Item tmpItem : mItems) {
				mDrawOrder.add(tmpItem);
			}
			mIdentityDrawOrder = true;
        }
    }    
    
	private final float distance(Item tn0, Item tn1) {
		float d = (tn0 == tn1 ? 0 : tn1.index() - tn0.index());
		if (mLayout.isCyclic() && d < 0) {
			d = -(mItems.size() + d);
		}
		return d;
	}

	/**
	 * Pins the item's drawn position to p with blend d: 0 draws exactly at p, 0.5 halfway between
	 * p and the path position, as getPosition computes.
	 */
	private final void setBlendPoint(Item tn, Point p, float d) {
		if (tn.mOffsetPos == null) {
			tn.mOffsetPos = new Point();
		}
		if (tn.mAnim == null) {
			tn.mAnim = new Interpolation(d);
		}
		tn.mAnim.setConstant(d);
		mDownItem.mOffsetPos.set(p.x, p.y);
	}

	/**
	 * Outside transitions the item's index over the item count is the path parameter. During a
	 * transition the destination position comes from the item's destination offset plus mCurPos,
	 * and both are blended by mTransParam; an item with a start position then applies its own
	 * animation.
	 */
	private void getPathPosition(Item tn, Point pos) {
		if (mDstLayout == null) {
			float index = tn.index() / mItems.size();
			mLayout.getPosition(tn, index, pos);
		} else {
			float offset0 = tn.index() / mItems.size();
			float offset1 = mCurPos;
			float offset2 = mDstLayout.wrapIndex(mDstLayout.getOffset(tn.mIndex) + offset1) / mItems.size(); 
			mLayout.getPosition(tn, offset0, mTransP0);
			mDstLayout.getPosition(tn, offset2, mTransP1);
			pos.x = Math.round((1 - mTransParam) * mTransP0.x + mTransParam * mTransP1.x);
			pos.y = Math.round((1 - mTransParam) * mTransP0.y + mTransParam * mTransP1.y);
		}
		if (tn.mStartPos != null) {
			tn.animationPos(pos);
		}
	}
	
	/**
	 * Blends the pinned point toward the path by the animation parameter s, e.g. pinned x 100,
	 * path x 0, s 0.25 gives 75; without an animation the pinned point is used as is.
	 */
	private void getPosition(Item tn, Point pos) {
		getPathPosition(tn, pos);
		if (tn.mOffsetPos != null && tn.mAnim != null) {
			final float s = tn.mAnim.param();
			pos.x = Math.round((1 - s) * tn.mOffsetPos.x + pos.x * s);
			pos.y = Math.round((1 - s) * tn.mOffsetPos.y + pos.y * s);
		} else if (tn.mOffsetPos != null) {
			pos.x = tn.mOffsetPos.x;
			pos.y = tn.mOffsetPos.y;
        }
	}

	/**
	 * Thumbnail size scaled by distance from the pivot, blended toward the destination layout's
	 * size during a transition.
	 */
	private void getItemSize(Item tn, Size size) {
		size.setWidth(mLayout.mThumbDims.getWidth());
		size.setHeight(mLayout.mThumbDims.getHeight());	
		scaleItemSize(tn, size, mLayout);
		if (mDstLayout != null) {
			mCurTmpSize.setWidth(mDstLayout.mThumbDims.getWidth());
			mCurTmpSize.setHeight(mDstLayout.mThumbDims.getHeight());
			scaleItemSize(tn, mCurTmpSize, mDstLayout);
			float w = (1.f - mTransParam) * size.getWidth() + mTransParam * mCurTmpSize.getWidth();
			float h = (1.f - mTransParam) * size.getHeight() + mTransParam * mCurTmpSize.getHeight();
			size.setWidth(Math.round(w));
			size.setHeight(Math.round(h));
		}
		if (tn.mStartSize != null) {
			tn.animationSize(size);
		}
	}
	
	private void scaleItemSize(Item tn, Size size, StripLayout layout) {
		float f = sizeFactor(layout, tn);
		int w = Math.round((float)size.getWidth() * f);
		int h = Math.round((float)size.getHeight() * f);
		size.setWidth(w);
		size.setHeight(h);
	}

	/**
	 * Items within mTnScaleMaxDist of the pivot grow linearly up to 1 + mTnMaxScale at the pivot,
	 * e.g. 8 items (max distance 2) at distance 0.5: df 0.75, factor 1.375.
	 */
	private final float sizeFactor(StripLayout layout, Item tn) {
		float factor = mTnScale;
		float index = tn.index();
		float d = pivotDist(index);
		if (d < mTnScaleMaxDist && layout.mScaleFromPivot) {
			float df = (mTnScaleMaxDist - d) / mTnScaleMaxDist;
			factor *= 1.0f + (df * mTnMaxScale);
		}
		return factor;
	}

	float getOffset(int i) {
		return mLayout.getOffset(i);
	}

	/**
	 * Restarts the idle clock so auto-minimize counts from the end of motion.
	 */
	private final void onStop() {
		mIdleTime = SystemClock.uptimeMillis();
	}

	/**
	 * During a transition an item visible in either layout is drawn.
	 */
	private final boolean isVisible(int i) {
		return mDstLayout == null ? mLayout.isVisible(i) : mLayout.isVisible(i) || mDstLayout.isVisible(i);
	}

	/**
	 * During a transition a flag set in either layout counts as set.
	 */
	private final boolean getBoolProp(String prop) {
		boolean val = false;
		if (mDstLayout == null) {
			val = mLayout.mBoolProps.containsKey(prop) && mLayout.mBoolProps.get(prop);
		} else {
			boolean srcVal = mLayout.mBoolProps.containsKey(prop) && mLayout.mBoolProps.get(prop);
			boolean trgVal = mDstLayout.mBoolProps.containsKey(prop) && mDstLayout.mBoolProps.get(prop);
			val = srcVal || trgVal;
		}
		return val;
	}
	
	/**
	 * The source layout's paint wins over the destination's when both define the key.
	 */
	private final Paint getPaintProp(String prop) {
		Paint p = null;
		if (mDstLayout == null) {
			p = mLayout.mPaintProps.containsKey(prop) ? mLayout.mPaintProps.get(prop) : null;
		} else {
			if (mLayout.mPaintProps.containsKey(prop) || mDstLayout.mPaintProps.containsKey(prop)) {
				p = mLayout.mPaintProps.containsKey(prop) ? mLayout.mPaintProps.get(prop) : mDstLayout.mPaintProps.get(prop);
			}
		}
		return p;
	}	
	
	/**
	 * Swaps mLayout temporarily because pivotPosition and the selection code read it; the original
	 * is restored, leaving mCurPos and the selection changed.
	 */
	private final void setPostionFor(StripLayout layout, Item selected) {
		StripLayout old = mLayout; 
		mLayout = layout;
		privateSelect(selected);
		mLayout.prepareShowing();
		updatePositionForSelected(selected, layout);
		mLayout.onSelected();
		mLayout = old;
	}
	
	/**
	 * Adopts a layout and its alphas without animating.
	 */
	private final void selectedLayout(StripLayout layout) {
		mLayout = layout;
		mItemAlpha = mLayout.mAlpha;
		mBgAlpha = mLayout.mBgAlpha;
	}

	/**
	 * Slidable layouts leave mCurPos alone when nothing is selected; others center on the middle
	 * slot, e.g. 7 items use slot 3.
	 */
	private final void updatePositionForSelected(Item selected, StripLayout layout) {
		if (layout.mSlidable) {
			if (mSelectedItem != null) {
	    		mCurPos = pivotPosition(mSelectedItem);
			}
	    } else {
	    	Item trg = mItems.get(mItems.size() / 2);
	    	mCurPos = pivotPosition(trg);
	    }
	}

	/**
	 * Keeps the current selection to reapply when a max transition ends, and records start and end
	 * uptime for updateTransition.
	 */
	private final void prepareTransition(StripLayout layout, long t) {
		mNextSelectedItem = mSelectedItem;
		mDstLayout = layout;
		mDstLayout.mStrip = this;
		mDstLayout.prepareShowing();
		mState = TRANSITING;
		mTransT0 = SystemClock.uptimeMillis();
		mTransT1 = mTransT0 + t;
		mTransParam = 0;
		mDstLayout.onSelected();
	}
	
    /**
     * Transition
     *
     */
    protected class Transition {
    	StripLayout mDst;
    	long mT;
    	private Transition(StripLayout dst, long t) {
    		mDst = dst;
    		mT = t;
    	}
    }
    
	/**
	 * Keeps the latest drag deltas and their timestamps newest-first; mTimes has one extra slot so
	 * delta i spans mTimes[i+1] to mTimes[i].
	 */
	private class VelocityTrapper {
		private float[] mDeltas;
		private float mTotDist;
		private long[] mTimes;
		private long mTotTime;
		private long mAdded;
		private long mTimeThreshold = 100;
		
		private VelocityTrapper(int size, long t) {
			mDeltas = new float[size];
			mTimes = new long[size + 1];
			mTimeThreshold = t;
			reset();
		}
		
		private void reset() {
			Arrays.fill(mDeltas, 0);
			Arrays.fill(mTimes, 0);
			mAdded = 0;
			mTotDist = 0;
			mTotTime = 0;
		}
		
		/**
		 * Sets the press time as the baseline so the first add measures its interval from the
		 * press.
		 */
		private void start(long t) {
			mTimes[0] = t;
		}
		
		/**
		 * Shifts both arrays by one, dropping the oldest, and accumulates total distance and time.
		 */
		private void add(float d, long t) {
			for (int i = mDeltas.length - 1; i > 0; i--) {
				mDeltas[i] = mDeltas[i - 1];
			}
			mDeltas[0] = d;	
			for (int i = mTimes.length - 1; i > 0; i--) {
				mTimes[i] = mTimes[i - 1];
			}
			mTimes[0] = t;
			mAdded++;
			mTotDist += d;
			mTotTime += mTimes[0] - mTimes[1];
		}
		
		/**
		 * Sums per-sample velocities (delta over its interval) for samples whose age from the
		 * newest is within mTimeThreshold, e.g. 0.01 over 10 ms plus 0.02 over 20 ms gives 0.002.
		 * Zero-length intervals add nothing, and the result is 0 when the last counted age is
		 * zero.
		 */
		private float get() {
			if (mAdded == 0) {
				return 0;
			}
			float d = 0;
			long dt = 0;
			float v = 0;
			int n = (int) Math.min(mAdded, mDeltas.length);
			for (int i = 0; i < n; i++) {
				long tt = (mTimes[0] - mTimes[i + 1]);
				if (tt > mTimeThreshold) {
					break;
				}
				dt = tt;
				d += mDeltas[i];
				if (mTimes[i] > mTimes[i + 1]) {
					v += (mDeltas[i] / (mTimes[i] - mTimes[i + 1]));
				}
			}

			if (dt == 0) {
				v = 0;
			}
			return v;
		}
		
		private long totalTime() {
			return mTotTime;
		}
	}
	
	/**
	 * Draws the rounded background panel: a fixed min rect, or, for max and transitions, a rect
	 * animated from the items area toward the layout's extended area; mLastDrawn keeps what was
	 * drawn for touch hit tests.
	 */
	private class BgDrawer {
    	private Rect mMinRect = new Rect();
    	private Rect mMaxRect = new Rect();
    	private Rect mRect = new Rect();
    	private RectF mDrawRectF = new RectF();
    	private Rect mCurRect = new Rect();
    	private Rect mCurMinRect = new Rect();
    	private Paint mOutlinePaint = new Paint(), mFillPaint = new Paint(), mInteriorFillPaint = new Paint(); 
    	private Rect mLastDrawn = new Rect();
		private BgDrawer(Rect min, Rect max) {
        	mMinRect.set(min);
        	mMaxRect.set(max);
        	mOutlinePaint.setStyle(Style.STROKE);
        	mOutlinePaint.setStrokeWidth(1.0f);
        	mOutlinePaint.setAntiAlias(true);
        	mOutlinePaint.setColor(Color.BLACK);
        	mOutlinePaint.setAlpha(255);

        	mFillPaint.setStyle(Style.FILL);
        	mFillPaint.setStrokeWidth(1.0f);
        	mFillPaint.setAntiAlias(true);
        	mFillPaint.setColor(Color.argb(255, 60, 60, 60));
        	mFillPaint.setAlpha(160);
        	
        	mInteriorFillPaint.setStyle(Style.FILL);//Outputed alpha set upon rendering
        	mInteriorFillPaint.setStrokeWidth(1.0f);
        	mInteriorFillPaint.setAntiAlias(true);
        	mInteriorFillPaint.setColor(Color.argb(255, 60, 60, 60));
		}
		
		/**
		 * Outside transitions param is forced to 1, so the panel is exactly the current layout's
		 * extended area.
		 */
		private void update(float param) {
        	getArea(mRect);
        	mCurMinRect.set(mRect);
        	Rect trg;
        	if (mDstLayout != null) {
        		mCurMinRect.union(mLayout.mExtendedArea);
        		trg = mDstLayout.mExtendedArea;
        	} else {
        		trg = mLayout.mExtendedArea;
        		param = 1;
        	}
        	AnimUtils.interpolateRects(mCurMinRect, trg, param, mCurRect);
		}
		
		/**
		 * Fill and outline, then the items area filled with the item alpha so it fades with
		 * transitions.
		 */
		private void drawMax(Canvas canvas) {
			update(mTransParam);
        	mDrawRectF.set(mCurRect);
        	canvas.drawRoundRect(mDrawRectF, 10.f, 10.f, mFillPaint);
        	canvas.drawRoundRect(mDrawRectF, 10.f, 10.f, mOutlinePaint);
        	mDrawRectF.set(mRect);
        	mInteriorFillPaint.setAlpha(mItemAlpha);
        	canvas.drawRoundRect(mDrawRectF, 10.f, 10.f, mInteriorFillPaint);
        	mLastDrawn.set(mCurRect);
		}

		private void drawMin(Canvas canvas) {
        	mDrawRectF.set(mMinRect);
        	canvas.drawRoundRect(mDrawRectF, 10.f, 10.f, mFillPaint);
        	canvas.drawRoundRect(mDrawRectF, 10.f, 10.f, mOutlinePaint);
        	mLastDrawn.set(mMinRect);
		}
	}
}
