package com.android.hwcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * The camera/video switch: a tap on it, or on a view added with addTouchView, asks the listener
 * to change to the other side; the switch moves only when the listener agrees.
 */
public class Switcher extends ImageView implements View.OnTouchListener {
    public interface OnSwitchListener {
        // Returns true if the listener agrees that the switch can be changed.
        public boolean onSwitchChanged(Switcher source, boolean onOff);
    }

    private OnSwitchListener mListener;
    private boolean mSwitch = false;

    public Switcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwitch(boolean onOff) {
        if (mSwitch == onOff) return;
        mSwitch = onOff;
        setImageLevel(onOff ? 1 : 0);
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        mListener = listener;
    }

    public void addTouchView(View v) {
        v.setOnTouchListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return onTouch(this, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!isEnabled()) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean onOff = !mSwitch;
            if (mListener == null || mListener.onSwitchChanged(this, onOff)) {
                setSwitch(onOff);
            }
        }
        return true;
    }
}
