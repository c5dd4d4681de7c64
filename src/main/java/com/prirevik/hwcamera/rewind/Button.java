/*
 * An image button whose show and hide calls post messages to a handler, so the visibility switch
 * between VISIBLE and GONE runs on the thread that created the button and may be requested from
 * other threads. It never reports itself busy.
 */
package com.prirevik.hwcamera.rewind;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.prirevik.app.rewind.ExtWidget;

public class Button extends ImageView implements ExtWidget {
	
	private static final int MSG_SHOW = 1, MSG_HIDE = 2;
	private MyHandler mHandler = new MyHandler();
	
	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void getRect(Rect dst) {
	}
	
	
	
	@Override
	public void show() {
		mHandler.sendEmptyMessage(MSG_SHOW);
	}
	
	@Override
	public void hide() {
		mHandler.sendEmptyMessage(MSG_HIDE);
	}
	
	@Override
	public boolean isBusy() {
		return false;
	}
	
	private class MyHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_SHOW:
				setVisibility(VISIBLE);
				break;
			case MSG_HIDE:
				setVisibility(GONE);
				break;
			}
		}
	}
}
