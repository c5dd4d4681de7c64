/*
 * Connects the motion controller to focusing: when the controller reports the device has come to
 * rest, it either pauses the controller after a successful continuous-AF face state change, or,
 * without continuous AF, marks the controller as focusing and starts a focus through
 * onShutterDown.
 */
package com.android.hwcamera;

import android.util.Log;

public class AutoFocusListener implements CameraAutoFocusController.OnCameraAutoFocusControllerListener {
    private static final String TAG ="AutoFocusListener";
    public interface OnAutoFocusListener {
        public boolean isNeedFocus();
    }
    
    private OnAutoFocusListener mOnAutoFocusListener = null;
    private FocusManager mFocusManager = null;
    private CameraAutoFocusController mAFController = null;
    
    public AutoFocusListener(FocusManager focusManager,
            CameraAutoFocusController AFController) {
        mFocusManager = focusManager;
        mAFController = AFController;
    }
    
    public void setListener(OnAutoFocusListener listener) {
        mOnAutoFocusListener = listener;
    }
    
    @Override
    public void onAutoFocus() {
        if (mFocusManager.isCAFSupported()) {
            if (mFocusManager.setFocusStateCAFFace()) {
                mAFController.pause();
            }
        } else {
            // Without continuous AF, call onShutterDown()
            // to start the focus.
            if (mOnAutoFocusListener.isNeedFocus() && mFocusManager.canDoFocus()) {
                Log.i(TAG,"G-Sensor onAutoFocus()");
                mAFController.setAfFocuingState();
                mFocusManager.onShutterDown();
            }
        }
    }
}
