package com.android.hwcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * The shutter: pressing it reports focus (half press), releasing it reports a click, and a long
 * press is reported as well, before the click of its release.
 */
public class ShutterButton extends ImageView {
    public interface OnShutterButtonListener {
        void onShutterButtonFocus(ShutterButton button, boolean pressed);

        void onShutterButtonClick(ShutterButton button);
    }

    public interface OnShutterButtonLongPressListener {
        void onShutterButtonLongPressed();
    }

    private OnShutterButtonListener mListener;
    private boolean mOldPressed;

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnShutterButtonListener(OnShutterButtonListener listener) {
        mListener = listener;
    }

    public void setOnShutterButtonLongPressListener(final OnShutterButtonLongPressListener listener) {
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onShutterButtonLongPressed();
                return false;
            }
        });
    }

    /** A change of the pressed state is reported as focus, after the click of a release. */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        final boolean pressed = isPressed();
        if (pressed != mOldPressed) {
            if (!pressed) {
                // The click of a release comes before the focus report, so it is posted.
                post(new Runnable() {
                    @Override
                    public void run() {
                        callShutterButtonFocus(false);
                    }
                });
            } else {
                callShutterButtonFocus(true);
            }
            mOldPressed = pressed;
        }
    }

    private void callShutterButtonFocus(boolean pressed) {
        if (mListener != null) {
            mListener.onShutterButtonFocus(this, pressed);
        }
    }

    @Override
    public boolean performClick() {
        boolean result = super.performClick();
        if (mListener != null) {
            mListener.onShutterButtonClick(this);
        }
        return result;
    }
}
