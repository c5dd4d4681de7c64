/*
 * Inflates a top bar layout and fades it in and out with two animations, hiding it after a
 * timeout. mState (IDLE, FADING_IN, FADING_OUT) coordinates the animation listeners, the delayed
 * handler message that triggers the fade-out, and show and hide calls from outside. Becoming
 * visible starts a fade-in that also arms the timeout; a hide during a fade-in is deferred until
 * it ends, and a finished fade-out sets the view GONE.
 */
package com.prirevik.hwcamera.rewind;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.hwcamera.R;
import com.prirevik.app.rewind.ExtWidget;

public class Topbar extends RelativeLayout implements ExtWidget, Timeoutable {
	private static final String TAG = "Topbar";
	
	private ImageView mLoadButton; 
	/**
	 * Delay in milliseconds before the bar fades out after a fade-in or scheduleTimeout.
	 */
	private long mTimeout = 10000;
	private int[] mXy = new int[2];
	private Activity mActivity = null;
	private TopbarListener mListener;
	private final static int MSG_FADE_IN = 9;
    private final static int MSG_FADE_OUT = 10;
    /**
     * Set when a fade-out is asked for during a fade-in; the fade-in's end handler then runs it.
     */
    private boolean mFadeOutRequest = false;
    
    private MyHandler mHandler = new MyHandler();

    private static final int IDLE = 0; // not fading
    private static final int FADING_IN = 1;
    private static final int FADING_OUT = 2;
    
    private int mState = IDLE;
	
	private Animation mFadeInAnimation, mFadeOutAnimation;

	public Topbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		 LayoutInflater li = (LayoutInflater) getContext()
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    li.inflate(R.layout.layout_topbar, this);
	    
	    mFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.topbar_fadein);
	    mFadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.topbar_fadeout);
	    
	    mFadeInAnimation.setAnimationListener(new MyFadeInListener());
	    mFadeOutAnimation.setAnimationListener(new MyFadeOutListener());
		
	}
	
	public void setActivity(Activity activity) {
		this.mActivity = activity;
	}
	
	public void setListener(TopbarListener listener) {
		this.mListener = listener;
	}
	
	@Override
	public void setTimeout(long time) {
		this.mTimeout = time;
	}
	
	@Override
	public boolean isBusy() {
		// True only when fully shown with no fade running; IndexSelector accepts touches only
		// then.
		return getVisibility() == VISIBLE && mState == IDLE;
	}
	
	@Override
	public void scheduleTimeout() {
		this.delayedFadeOut(mTimeout);
	}

	@Override
	public void cancelPendingTimeout() {
		mHandler.removeMessages(MSG_FADE_OUT);
	}
	
	private void fadeOut() {
		// Does nothing while hidden or already fading out.
		if(getVisibility() == VISIBLE) {
			if(mState == IDLE) {
				doFadeOut();
			} else if(mState == FADING_IN) {
				mFadeOutRequest = true;
			}
		}	
	}
	
	private void fadeIn() {
		mState = FADING_IN;
		startAnimation(mFadeInAnimation);
		delayedFadeOut(mTimeout);
	}
	
	private void doFadeOut() {
		mState = FADING_OUT;
		startAnimation(mFadeOutAnimation);	
	}
	
	private void delayedFadeOut(long timeout) {
		// Removing first keeps at most one fade-out pending, so each call restarts the countdown.
		mHandler.removeMessages(MSG_FADE_OUT);
		Message msg = mHandler.obtainMessage(MSG_FADE_OUT);
		mHandler.sendMessageDelayed(msg, timeout);
	}	
	
	@Override
	public void show() {
		// The fade-in starts from onVisibilityChanged, not here, unless the bar is fading out.
		if(mState == FADING_OUT) {
			// During a fade-out the view is still VISIBLE, so setVisibility would change nothing
			// and no visibility callback would start the fade-in.
			fadeIn();
		} else {
			setVisibility(VISIBLE);	
		}
	}

	@Override
	public void hide() {
		fadeOut();
	}
	
	@Override
	public void getRect(Rect dst) {
		// Screen coordinates, not relative to the parent.
		this.getLocationOnScreen(mXy);
		dst.left = mXy[0];
		dst.top = mXy[1];
		dst.right  = dst.left + getWidth();
		dst.bottom = dst.top  + getHeight();
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		Log.d(TAG, "PreviewBarLayout: onVisibilityChanged");
		// The callback also fires when an ancestor's visibility changes; only the bar's own change
		// starts a fade-in.
		if(changedView == Topbar.this) {
			switch(visibility) {
			case VISIBLE:
				fadeIn();
				break;
			}
		}
		super.onVisibilityChanged(changedView, visibility);
	}
	
	private class MyFadeInListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
			Log.d(TAG, "onAnimationStart");
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Log.d(TAG, "onAnimationEnd");
			mState = IDLE;
			if(mFadeOutRequest) {
				mFadeOutRequest = false;
				fadeOut();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	private class MyFadeOutListener implements Animation.AnimationListener {
		
		@Override
		public void onAnimationStart(Animation animation) {
			Log.d(TAG, "onAnimationStart");
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Log.d(TAG, "onAnimationEnd");
			// A fade-in started during the fade-out has changed mState, so the bar stays visible
			// in that case.
			if(mState == FADING_OUT) {
				setVisibility(GONE);
				mState = IDLE;
			}
		}		

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
	
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_FADE_OUT:
				fadeOut();
				break;
			}
		}
	}
	
	public interface TopbarListener {
		
		public void onLoadClick();
	}
}
