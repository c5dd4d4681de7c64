package com.android.hwcamera;

import android.hardware.Camera.CameraInfo;
import android.util.Log;

/**
 * The device's camera inventory, and the one open camera. Where the device has an extension
 * (HwCamera's extension class), the opened camera is handed to it and HwCamera wraps the extension;
 * otherwise HwCamera wraps the plain android.hardware.Camera.
 */
public class CameraHolder {
    private static final String TAG = "CameraHolder";
    private static final String EXT_CAMERA_CLASS = "com.huawei.hwextcamera.HwExtCamera";
    private static CameraHolder sHolder;

    private final int mNumberOfCameras;
    private final CameraInfo[] mInfo;
    private int mBackCameraId = -1;
    private int mFrontCameraId = -1;
    private HwCamera mCameraDevice;
    private Object mExtCamera;

    public static synchronized CameraHolder instance() {
        if (sHolder == null) {
            sHolder = new CameraHolder();
        }
        return sHolder;
    }

    private CameraHolder() {
        mNumberOfCameras = android.hardware.Camera.getNumberOfCameras();
        mInfo = new CameraInfo[mNumberOfCameras];
        for (int i = 0; i < mNumberOfCameras; i++) {
            mInfo[i] = new CameraInfo();
            android.hardware.Camera.getCameraInfo(i, mInfo[i]);
            if (mBackCameraId == -1 && mInfo[i].facing == CameraInfo.CAMERA_FACING_BACK) {
                mBackCameraId = i;
            }
            if (mFrontCameraId == -1 && mInfo[i].facing == CameraInfo.CAMERA_FACING_FRONT) {
                mFrontCameraId = i;
            }
        }
    }

    public int getNumberOfCameras() {
        return mNumberOfCameras;
    }

    public CameraInfo[] getCameraInfo() {
        return mInfo;
    }

    public int getBackCameraId() {
        return mBackCameraId;
    }

    public int getFrontCameraId() {
        return mFrontCameraId;
    }

    /** The device extension around the open camera, or null. */
    Object getExtCamera() {
        return mExtCamera;
    }

    public synchronized HwCamera open(int cameraId) throws CameraHardwareException {
        if (mCameraDevice != null) {
            release();
        }
        android.hardware.Camera camera;
        try {
            camera = android.hardware.Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "fail to connect Camera", e);
            throw new CameraHardwareException(e);
        }
        if (camera == null) {
            throw new CameraHardwareException(new RuntimeException("no camera " + cameraId));
        }
        try {
            mExtCamera = Class.forName(EXT_CAMERA_CLASS)
                    .getConstructor(android.hardware.Camera.class).newInstance(camera);
        } catch (ClassNotFoundException e) {
            mExtCamera = null;
        } catch (ReflectiveOperationException e) {
            camera.release();
            throw new CameraHardwareException(e);
        }
        mCameraDevice = new HwCamera(mExtCamera != null ? mExtCamera : camera);
        return mCameraDevice;
    }

    public synchronized void release() {
        if (mCameraDevice == null) return;
        mCameraDevice.release();
        mCameraDevice = null;
        mExtCamera = null;
    }
}
