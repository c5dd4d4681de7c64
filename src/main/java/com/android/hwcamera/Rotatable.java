/*
 * Declares one callback that receives an orientation as an int.
 */
package com.android.hwcamera;

public interface Rotatable {
    public void setOrientation(int orientation);
}
