package com.android.hwcamera;

/** The device policy has disabled the camera. */
public class CameraDisabledException extends Exception {
}
