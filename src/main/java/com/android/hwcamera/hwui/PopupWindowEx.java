package com.android.hwcamera.hwui;

import android.view.View;
import android.widget.PopupWindow;

/** The camera's popup window: a PopupWindow built from a content view and a size. */
public class PopupWindowEx extends PopupWindow {
    public PopupWindowEx(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }
}
