package com.android.hwcamera.hwui;

/**
 * Rotatable defines the behavior of a UI component which can rotate itself.
 */
public interface Rotatable {
    /**
     * Implementations redraw their own content in the given orientation.
     */
    public void setOrientation(int orientation);
}
