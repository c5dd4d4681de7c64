package com.android.hwcamera;

/** The camera device could not be opened or used. */
public class CameraHardwareException extends Exception {
    public CameraHardwareException(Throwable t) {
        super(t);
    }
}
