/*
 * Wraps a camera object that is either an android.hardware.Camera or an instance of an extension
 * camera class, and exposes the usual camera calls on it. Each call takes the lock on this wrapper
 * and runs checkThread. It then calls the Camera method directly or, for the extension object,
 * finds a public method of the same name (takePictureEx for takePicture) in a static list and
 * invokes it by reflection. The constructor fills that list through getHwExtCameraInstance.
 * Reflection failures are printed and swallowed, except IOException causes in the three methods
 * that declare IOException.
 */
package com.android.hwcamera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.ErrorCallback;
import android.hardware.Camera.OnZoomChangeListener;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HwCamera {
    private static final String TAG="HwCamera";
    /**
     * Holds either a Camera or an extension camera object. The instanceof test in each method
     * picks the path.
     */
    private Object mCamera;
    /**
     * Id of the constructing thread, compared by checkThread.
     */
    private long mThreadId;
    /**
     * checkThread throws only while this is true and the caller is on a thread other than the
     * owner.
     */
    private boolean mIsDead=false;
    private static Class<?> HwExtCameraClass=null;
    private static Object HwExtCameraInstance=null;
    /**
     * Public methods of the extension class, shared by every wrapper and scanned by name in
     * findMethod.
     */
    private static Method[] HwExtCameraMethodList=null;

    /**
     * Records the calling thread as owner and reloads the static method list, which replaces it
     * for every wrapper.
     */
    public HwCamera(Object camera) {
        mCamera=camera;
        mThreadId=Thread.currentThread().getId();
        getHwExtCameraInstance();
    }

    private void checkThread() {
        // Compares thread ids, so a call from the owning thread always passes.
        long cur=Thread.currentThread().getId();
        if(cur!=mThreadId){
            if(mIsDead){
                throw new RuntimeException("call cameraDevice in another thread!!!");
            }
        }
    }
    public static void getHwExtCameraInstance(){
        try {
                // Loads the class by name. getMethods returns its public methods, including
                // inherited ones, in no particular order.
                HwExtCameraClass=Class.forName("com.huawei.hwextcamera.HwExtCamera");
                HwExtCameraMethodList=HwExtCameraClass.getMethods();
        } catch (Exception e) {
            Log.e("HwCamera","Got oom exception ", e);
            e.printStackTrace();
        }
    }
    /**
     * A linear scan that returns the first method whose name matches, ignoring parameter types. An
     * overloaded name therefore resolves to whichever overload getMethods listed first. Returns
     * null and logs when no name matches.
     */
    public static Method findMethod(String name){
        for (int i=0;i<HwExtCameraMethodList.length;i++){
            if(HwExtCameraMethodList[i].getName().equals(name)){
                return HwExtCameraMethodList[i];
            }
        }
        Log.e("HwCamera","can't findMethod method="+name);
        return null;
    }
    public void release() {
        synchronized (this) {
            checkThread();
            // The instanceof test comes first in every method, so a wrapper around a Camera never
            // calls findMethod.
            if (mCamera instanceof Camera) {
                ((Camera) mCamera).release();
            } else {
                try {
                    // findMethod runs on every call, scanning the list again instead of caching
                    // the Method.
                    findMethod("release").invoke(mCamera);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Returns null when the extension call fails, since mParameters keeps its initial value after
     * a caught exception.
     */
    public Camera.Parameters getParameters() {
        Parameters mParameters=null;
        synchronized (this) {
            checkThread();
            if (mCamera instanceof Camera) {
                mParameters=((Camera) mCamera).getParameters();
            } else {
                try {
                    // The extension's result is cast to Camera.Parameters, so any other return
                    // type throws ClassCastException here, which these catch blocks do not handle.
                    mParameters=(Camera.Parameters)findMethod("getParameters").invoke(mCamera);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        return mParameters;
    }

    /**
     * Declares IOException so that reconnect failures surface on both paths. On the Camera path
     * the platform call throws it directly.
     */
    public void reconnect() throws IOException {
        synchronized (this) {
            checkThread();
            if (mCamera instanceof Camera) {
                ((Camera) mCamera).reconnect();
            } else {
                try {
                    // An IOException thrown by the extension arrives wrapped in
                    // InvocationTargetException and is unwrapped here and thrown to the caller.
                    findMethod("reconnect").invoke(mCamera);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof IOException) {
                        throw (IOException) e.getCause();
                    }
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * The same Camera.Parameters object is handed to either path without change.
     */
    public  void setParameters(Camera.Parameters mParameters) {
        synchronized (this) {
            checkThread();
            if (mCamera instanceof Camera) {
                ((Camera) mCamera).setParameters(mParameters);
            } else {
                try {
                    // invoke passes mParameters as the single argument. If the extension method
                    // takes other parameter types, invoke throws IllegalArgumentException, which
                    // is printed and ignored.
                    findMethod("setParameters").invoke(mCamera, mParameters);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

    }
    /**
     * The lock on this keeps a preview stop from interleaving with another call on the same
     * wrapper from a different thread.
     */
    public void stopPreview() {
        synchronized (this) {
            checkThread();
            if (mCamera instanceof Camera) {
                ((Camera) mCamera).stopPreview();
            } else {
                try {
                    findMethod("stopPreview").invoke(mCamera);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Follows the same lock-then-check order as every other call, so it cannot overlap a parameter
     * change made through this wrapper.
     */
    public void startPreview() {
        synchronized (this) {
            checkThread();
            if (mCamera instanceof Camera) {
                ((Camera) mCamera).startPreview();
            } else {
                try {
                    findMethod("startPreview").invoke(mCamera);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * The listener goes to the extension unchanged. If the extension method does not accept it,
     * invoke throws IllegalArgumentException, which is printed.
     */
    public void setZoomChangeListener(OnZoomChangeListener mZoomListener) {
        synchronized (this) {
            checkThread();
            if (mCamera instanceof Camera) {
                ((Camera) mCamera).setZoomChangeListener(mZoomListener);
            } else {
                try {
                    findMethod("setZoomChangeListener").invoke(mCamera,mZoomListener);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Registers a buffer-based preview callback; this wrapper offers no call for supplying the
     * buffers.
     */
    public void setPreviewCallbackWithBuffer(PreviewCallback object) {
        synchronized (this) {
            checkThread();
            if (mCamera instanceof Camera) {
                ((Camera) mCamera).setPreviewCallbackWithBuffer(object);
            } else {
                try {
                    findMethod("setPreviewCallbackWithBuffer").invoke(mCamera,object);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Declares IOException; on the Camera path the platform call throws it itself.
     */
    public void setPreviewTexture(SurfaceTexture surface) throws IOException {
        synchronized (this) {
            checkThread();
            if (mCamera instanceof Camera) {
                ((Camera) mCamera).setPreviewTexture(surface);
            } else {
                try {
                    // As with reconnect, an IOException from the extension is unwrapped and
                    // thrown.
                    findMethod("setPreviewTexture").invoke(mCamera,surface);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof IOException) {
                        throw (IOException) e.getCause();
                    }
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * For invoke the int is boxed to Integer, and it is unboxed again when the extension method
     * takes an int parameter.
     */
    public void setDisplayOrientation(int mOrientation) {
        synchronized (this) {
            checkThread();
            if (mCamera instanceof Camera) {
                ((Camera) mCamera).setDisplayOrientation(mOrientation);
            } else {
                try {
                    findMethod("setDisplayOrientation").invoke(mCamera,mOrientation);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * The target zoom value goes through the same boxing as in setDisplayOrientation.
     */
    public void startSmoothZoom(int mTargetZoomValue) {
        synchronized (this) {
            checkThread();
            if (mCamera instanceof Camera) {
                ((Camera) mCamera).startSmoothZoom(mTargetZoomValue);
            } else {
                try {
                    findMethod("startSmoothZoom").invoke(mCamera,mTargetZoomValue);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * The four callbacks are forwarded to either path in the same order.
     */
    public void takePicture(ShutterCallback mShutterCallback,
            PictureCallback mRawPictureCallback,
            PictureCallback mPostViewPictureCallback,
            PictureCallback jpegPictureCallback) {
        synchronized (this) {
            checkThread();
            if (mCamera instanceof Camera) {
                ((Camera) mCamera).takePicture(mShutterCallback,mRawPictureCallback,mPostViewPictureCallback,jpegPictureCallback);
            } else {
                try {
                    // The extension method has a different name from the wrapper's, so the lookup
                    // must use takePictureEx.
                    findMethod("takePictureEx").invoke(mCamera,mShutterCallback,mRawPictureCallback,mPostViewPictureCallback,jpegPictureCallback);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * On both paths the focus result arrives through the callback, not as a return value.
     */
    public void autoFocus(AutoFocusCallback mAutoFocusCallback) {
        synchronized (this) {
            checkThread();
            if (mCamera instanceof Camera) {
                ((Camera) mCamera).autoFocus(mAutoFocusCallback);
            } else {
                try {
                    findMethod("autoFocus").invoke(mCamera,mAutoFocusCallback);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Takes no arguments on either path, so the reflective invoke passes only the target object.
     */
    public void cancelAutoFocus() {
        synchronized (this) {
            checkThread();
            if (mCamera instanceof Camera) {
                ((Camera) mCamera).cancelAutoFocus();
            } else {
                try {
                    findMethod("cancelAutoFocus").invoke(mCamera);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Declares IOException; a failure from Camera.setPreviewDisplay propagates directly.
     */
    public  void setPreviewDisplay(SurfaceHolder mSurfaceHolder) throws IOException {
        synchronized (this){
            checkThread();
            if (mCamera instanceof Camera) {
                ((Camera) mCamera).setPreviewDisplay(mSurfaceHolder);
            } else {
                try {
                    // As with reconnect, an IOException from the extension is unwrapped and
                    // thrown.
                    findMethod("setPreviewDisplay").invoke(mCamera,mSurfaceHolder);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof IOException) {
                        throw (IOException) e.getCause();
                    }
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Camera errors reach the caller only through this callback, since failures of the reflective
     * calls are only printed.
     */
    public  void setErrorCallback(ErrorCallback mErrorCallback) {
        synchronized (this){
            checkThread();
            if (mCamera instanceof Camera) {
                ((Camera) mCamera).setErrorCallback(mErrorCallback);
            } else {
                try {
                    findMethod("setErrorCallback").invoke(mCamera,mErrorCallback);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public void setOneShotPreviewCallback(PreviewCallback cb){
        synchronized (this) {
            checkThread();
            if (mCamera instanceof Camera) {
                ((Camera) mCamera).setOneShotPreviewCallback(cb);
            } else {
                try {
                    findMethod("setOneShotPreviewCallback").invoke(mCamera,cb);
                    // Logged only after the extension call returns normally.
                    Log.i(TAG, "setOneShotPreviewCallback cb="+cb);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * A RuntimeException from the Camera path propagates to the caller. One thrown by the
     * extension arrives wrapped in InvocationTargetException and is printed.
     */
    public void lock(){
        synchronized (this) {
            checkThread();
            if (mCamera instanceof Camera) {
                ((Camera) mCamera).lock();
            } else {
                try {
                    findMethod("lock").invoke(mCamera);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Mirrors lock, with the same exception behaviour on each path.
     */
    public void unlock(){
        synchronized (this) {
            checkThread();
            if (mCamera instanceof Camera) {
                ((Camera) mCamera).unlock();
            } else {
                try {
                    findMethod("unlock").invoke(mCamera);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the underlying Camera: either the wrapped object itself or the extension's
     * getAndroidCamera result cast to Camera. Returns null if that reflective call fails.
     */
    public Camera getAndroidCamera(){
        Camera cameraSrv=null;
        synchronized (this) {
            checkThread();
            if (mCamera instanceof Camera) {
                cameraSrv=(Camera)mCamera;
            } else {
                try {
                    cameraSrv=(Camera)findMethod("getAndroidCamera").invoke(mCamera);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        return cameraSrv;
    }
}
