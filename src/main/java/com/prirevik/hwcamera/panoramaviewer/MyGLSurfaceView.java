/*
 * Turns touch, pinch and volume-key input into view changes on a panorama world and its renderer.
 * setWorld must run first, because it builds the OGLRenderer that every input handler calls. A
 * one-finger drag adds to the world's angles, a double tap toggles a smooth zoom toward the tapped
 * point, a pinch sets the zoom relative to its start, and lifting the finger starts a glider
 * effect. baseX and baseY hold the last touch position and are shared by dragging and the
 * tap-offset getters.
 */
package com.prirevik.hwcamera.panoramaviewer;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * GLSurfaceView that shows the panorama world and handles touch, pinch and key zooming.
 */
class MyGLSurfaceView extends GLSurfaceView implements ScaleGestureDetector.OnScaleGestureListener 
{    
    private OGLWorld world;
    private OGLRenderer renderer;
    private Handler mHandler = null;
    
    private long prevTouchTime;
	/**
	 * Angles saved at the last single tap; gliderRotY seeds the glider effect on release.
	 */
	private float gliderRotX, gliderRotY;
    
    private boolean zoomIn = false;
    
    /** Id of the primary pointer of the multi-touch sequence */
    private int primaryPointerId = 0;
    private boolean moveDisabled = false;
    
    private float gestureStartZoomAmount;
    private ScaleGestureDetector scaleGestureDetector;
    
    /**
     * Screen centre in pixels, against which the getters measure the last touch.
     */
    private float corrX;
    private float corrY;
    
    private float baseX;   
    private float baseY;

    private static final int REVIEW_SWITCH_MSG = 0x10; 
    
    public MyGLSurfaceView(Context context, AttributeSet attrs) 
    {
    	super(context, attrs);
    	
        DisplayMetrics metrics = new DisplayMetrics();
	    ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    corrX = metrics.widthPixels/2;
	    corrY = metrics.heightPixels/2;
	    baseX = corrX;
	    baseY = corrY;
	    Log.d("MyGLSurfaceView", "Metrics w = " + metrics.widthPixels + " h = " + metrics.heightPixels);
	    scaleGestureDetector = new ScaleGestureDetector(context, MyGLSurfaceView.this); 				
	}
    
    public float getCartesianX() {
    	// Horizontal offset of the last touch from the centre, positive left of it: centre 540 and
    	// a touch at 240 give 300.
    	return (corrX - baseX);
    }
    
    public float getCartesianY() {
    	// Vertical offset of the last touch from the centre, positive below it since screen y
    	// grows downward.
    	return (baseY - corrY);
    }
    
    public void setHandler(Handler handler) {
    	mHandler = handler;
    }
     
    public void setWorld(OGLWorld theWorld) 
    {
        world = theWorld;
        setupRenderer();
    }
    
    public void changeWorld(OGLWorld theWorld) 
    {
        // Reuses the existing renderer and only asks it to reinitialise, so setWorld must have
        // been called before.
        world = theWorld;
        renderer.setInit();
    }
    
    public void initWall() {
    	renderer.setInit();
    }
    
    private void setupRenderer() 
    {
    	/*
    	 * DEBUG_CHECK_GL_ERROR checks for a GL error after every GL call
    	 */
    	final int GL_CONF = DEBUG_CHECK_GL_ERROR;

    	setDebugFlags(GL_CONF);
        renderer = new OGLRenderer(world);
        setRenderer(renderer);
    }
    
	/**
	 * Implement onKeyDown to catch volume key events for zooming.
	 * @param keyCode Code of the pressed key.
	 * @param event Event specifying the key action type.
	 * @return True if the listener has consumed the event, false otherwise.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		int code = keyCode;
		boolean handled = false;

		switch (code) 
		{
			case KeyEvent.KEYCODE_VOLUME_UP: 
			{
				// Volume keys nudge the zoom by 0.05 either way; other keys return false so the
				// system still handles them.
				renderer.setAbsoluteZoom(0.05f, false);

				if (!zoomIn)
					zoomIn = true;

				handled = true;
				break;
			}

			case KeyEvent.KEYCODE_VOLUME_DOWN: 
			{                   
				renderer.setAbsoluteZoom(-0.05f, false);
				// Both keys leave zoomIn true, so the next double tap flips it to false and zooms
				// smoothly out.
				zoomIn = true;
				
				handled = true;
				break;
			}
		}		
		
		return handled;
	}
    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
    
    @Override
    public boolean onTouchEvent(MotionEvent me) 
    {    	
        float distX = 0, distY = 0;
        
        // If zoom animation is ongoing, disable touch handling to prevent forceful termination of animation
        if (!renderer.isSmoothZoomOngoing()) {
        	final int action = me.getAction();
        	// Bits above 8 of the action carry the pointer index.
        	final int pointerIndex = action >> 8;
        	
        	// Notify the scale gesture detector about the touch event
        	scaleGestureDetector.onTouchEvent(me);
        	
        	// During a pinch, dragging stays blocked until ACTION_UP so the fingers' motion does
        	// not also rotate the view.
        	if (scaleGestureDetector.isInProgress())
        		moveDisabled = true;
        	else if (action == MotionEvent.ACTION_DOWN) {
        		baseX = me.getX();
        		baseY = me.getY();
        		primaryPointerId = pointerIndex;
        		
        		long thisTime = System.currentTimeMillis();

        		// A second tap within 300 ms toggles the zoom
        		if ((thisTime - prevTouchTime) < 300) {
        			zoomIn = !zoomIn;

        			if (zoomIn) {
        				renderer.zoomSmoothIn(getCartesianX(), getCartesianY());
        			} else {
        				renderer.zoomSmoothOut();
        			}

        			// Clearing the time stops a third quick tap from counting as another double
        			// tap and skips the glider on release.
        			prevTouchTime = 0;
        		} else {
        			gliderRotX = world.xAngle;
        			gliderRotY = world.yAngle;
        			prevTouchTime = thisTime;

        			// Sent on each tap that is not the second of a double tap, when a handler is
        			// set.
        			if (mHandler != null)
        				mHandler.sendEmptyMessage(REVIEW_SWITCH_MSG);
        		}
        		
        	} else if (action == MotionEvent.ACTION_MOVE && pointerIndex == 0) {
        		// If single touch is in effect
        		if (!moveDisabled && me.getPointerCount() == 1) {
        			// Restart from the current location when the primary pointer has changed
        			int pointerId = me.getPointerId(0);
        			
        			if (pointerId != primaryPointerId) {
        				primaryPointerId = pointerId;
                		baseX = me.getX(); 
                		baseY = me.getY();
        			} else {
        				// Historical samples batched into this event are summed too, so a fast
        				// drag loses no movement between events.
        				for (int i = 0; i < me.getHistorySize(); i++) 
        				{
        					float x = me.getHistoricalX(i);
        					float y = me.getHistoricalY(i);
        							            
        					distX += x - baseX;
        					distY += y - baseY;	            
        					baseX = x;
        					baseY = y;
        				}
        				
        				distX += me.getX() - baseX;
        				distY += me.getY() - baseY;
        				baseX = me.getX();
        				baseY = me.getY();

        				// Pixel deltas are scaled by 0.25 and zoomStep: a 40-pixel horizontal drag
        				// with zoomStep 1 adds 10 to yAngle.
        				world.yAngle += 0.25f * distX * world.zoomStep;
        				world.xAngle += 0.25f * distY * world.zoomStep;
        				
        				world.ensureAnglesWithinLimits();
        			}
        		}
        	} else if (me.getAction() == MotionEvent.ACTION_UP) {
        		// At action_up, re-enable single touch scrolling
        		moveDisabled = false;
        		// Elapsed time since the tap divided by 60: a 600 ms touch gives 10.
        		if (prevTouchTime != 0)
        			renderer.enableGliderEffect(gliderRotY, (System.currentTimeMillis() - prevTouchTime) / 60);
        	}
        } 

        // Consuming every event keeps the following move and up events coming to this view.
        return true;
    }
    
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		detector.getCurrentSpan();
		detector.getPreviousSpan();
		// Because onScale returns false the detector keeps its previous span, so the factor is
		// cumulative since the gesture began.
		float factor = detector.getScaleFactor();
		final float baseZoomStep = 0.10f;
		float newZoom;

		// Growing adds (factor − 1) × 0.10 to the start zoom; shrinking inverts the factor for
		// symmetry, so 0.5 becomes 2 and removes 0.10.
		if (factor > 1) {
			newZoom = gestureStartZoomAmount + (factor - 1) * baseZoomStep;
			renderer.setAbsoluteZoom(newZoom, true);
		} else if (factor < 1) {
			factor = 1 / factor;
			newZoom = gestureStartZoomAmount - (factor - 1) * baseZoomStep;
			renderer.setAbsoluteZoom(newZoom, true);
		}

		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Snapshots the zoom so each onScale sets an absolute value relative to it; returning true
		// accepts the gesture.
		gestureStartZoomAmount = renderer.getZoomAmount();
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
}
