package com.android.hwcamera.hwui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Holds the focus indicator; FocusManager places it with its RelativeLayout margins. */
public class RotateLayout extends FrameLayout {
    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
