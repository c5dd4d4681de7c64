/*
 * Holds a label and an icon fixed at construction and hands them back unchanged.
 */
package com.android.hwcamera.hwui;

import android.graphics.drawable.Drawable;

/** A tile's label and icon. */
public class IconText {
    private final String mText;
    private final Drawable mIcon;

    public IconText(String text, Drawable icon) {
        mText = text;
        mIcon = icon;
    }

    public String getText() {
        return mText;
    }

    public Drawable getIcon() {
        return mIcon;
    }
}
