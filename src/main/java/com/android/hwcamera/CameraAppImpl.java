/*
 * Application object that owns a background thread for camera work. onCreate initializes Util and
 * starts the thread; once its looper is ready, a single OpenCameraHandler is built on it, and
 * other code posts message codes to that handler. Each message becomes a call on the Camera
 * activity registered through setCameraActivityInfo, which is cleared after PREPARE_QUIT_CAMERA.
 * The class also keeps a flag saying whether the zoom hint should still be shown.
 */
package com.android.hwcamera;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.List;

public class CameraAppImpl extends Application {
    private static final String TAG = "CameraAppImpl";
    private Camera mCameraActivity;
    private Handler mOpenCameraHandler;
    private boolean mFirstZoomHint = true;

    /**
     * onLooperPrepared runs on the new thread before it starts looping, so the handler is created
     * as soon as the looper exists rather than on a caller's first request.
     */
    HandlerThread mOpenCameraThread = new HandlerThread("CameraOpenThread") {

        @Override
        public void onLooperPrepared() {
            getOpenCameraHandler();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Util.initialize(this);
        mFirstZoomHint = true;
        // Starting the thread here, before any activity runs, lets getOpenCameraHandler find a
        // live thread, because HandlerThread.getLooper returns null for a thread that has not been
        // started.
        mOpenCameraThread.start();
    }

    public void setCameraActivityInfo(Camera camera) {
        mCameraActivity = camera;
    }

    public boolean isCameraActivityInfoNull() {
        return (mCameraActivity == null);
    }

    /** Made once; getLooper waits for the thread's looper, so a caller never gets null. */
    public synchronized Handler getOpenCameraHandler() {
        // synchronized stops the thread callback and an outside caller from both seeing null and
        // each building a handler.
        if (mOpenCameraHandler == null) {
            mOpenCameraHandler = new OpenCameraHandler(mOpenCameraThread.getLooper());
        }
        return mOpenCameraHandler;
    }

    public boolean isTimeToZoomHint() {
        return mFirstZoomHint;
    }

    /**
     * Sets the flag that isTimeToZoomHint reads; apart from onCreate, this is the only way to turn
     * the flag back on.
     */
    public void resetMakeZoomHint(boolean bMake) {
        mFirstZoomHint = bMake;
    }

    /**
     * The code goes in msg.what. Boolean flags travel in arg1, where 1 means true and any other
     * value false. Object payloads in msg.obj must match the casts below: SurfaceHolder, String or
     * List.
     */
    class OpenCameraHandler extends Handler {

        public static final int OPEN_CAMERA = 1;
        public static final int CLOSE_CAMERA = 2;
        public static final int START_PREVIEW = 3;
        public static final int STOP_PREVIEW = 4;
        public static final int INIT_ZOOM = 5;
        public static final int PREPARE_QUIT_CAMERA = 6;
        public static final int CAPTURE_PICTURE = 7;
        public static final int SET_PREVIEW_DISPLAY = 8;
        public static final int SET_DISPLAY_ORIENTATION = 9;
        public static final int SET_SHOOTMODE = 10;
        public static final int START_FACE_DETECTION = 11;
        public static final int STOP_FACE_DETECTION = 12;
        public static final int SET_CAMERA_PARAMRTERS = 13;
        public static final int SWITCH_CAMERA = 14;
        public static final int SET_CAMERA_PARAMETERS_WHEN_IDLE = 15;
        public static final int CANCEL_AUTO_FOCUS = 16;
        public static final int START_AUTO_FOCUS = 17;
        public static final int SET_FACE_AREAS = 18;
        public static final int CANCEL_TAKE_PANORAMA = 19;
        public static final int PREAPARE_GOTO_VIDEO = 20;
        public static final int STOP_PANORAMA = 21;
        public static final int START_CONTINIOUSAUTOFOCUS = 22;
        public static final int SET_FACE_ORIENTATION = 23;
        public static final int RESET_FOCUS_AREA = 24;

        OpenCameraHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "---handleMessage msg=" + msg.what);
            // Reached when a message arrives before setCameraActivityInfo or after
            // PREPARE_QUIT_CAMERA has cleared the activity; the message is then only logged and
            // dropped.
            if (mCameraActivity == null) {
                Log.e(TAG, "Can't reach here!!");
            } else {
                // Only OPEN_CAMERA and START_PREVIEW may run on a released camera. Every other
                // code is dropped silently, so callers cannot rely on it being handled after
                // release.
                if (msg.what != START_PREVIEW && msg.what != OPEN_CAMERA) {
                    if (mCameraActivity.isCameraReleased()) {
                        return;
                    }
                }
                switch(msg.what) {
                case OPEN_CAMERA:
                    mCameraActivity.openCameraDevice();
                    break;
                case CLOSE_CAMERA:
                    mCameraActivity.closeCamera();
                    break;
                case START_PREVIEW:
                    mCameraActivity.restartPreview();
                    break;
                case STOP_PREVIEW:
                    mCameraActivity.stopPreview();
                    break;
                case INIT_ZOOM:
                    mCameraActivity.initializeZoom();
                    break;
                case PREPARE_QUIT_CAMERA:
                    mCameraActivity.prepareQuitCamera();
                    // Clearing the activity sends every later message into the error branch above
                    // until a new activity is registered.
                    setCameraActivityInfo(null);
                    break;
                case CAPTURE_PICTURE:
                    mCameraActivity.doCapture();
                    break;
                case SET_PREVIEW_DISPLAY:
                    mCameraActivity.setPreviewDisplay((SurfaceHolder) msg.obj);
                    break;
                case SET_DISPLAY_ORIENTATION:
                    mCameraActivity.setDisplayOrientation();
                    break;
                case SET_SHOOTMODE:
                    mCameraActivity.doUpdateShootingMode((String) msg.obj);
                    break;
                case START_FACE_DETECTION:
                    boolean isStatusBarVisible = (msg.arg1 == 1) ? true : false;
                    mCameraActivity.startFaceDetection(isStatusBarVisible);
                    break;
                case STOP_FACE_DETECTION:
                    mCameraActivity.stopFaceDetection();
                    break;
                case SET_CAMERA_PARAMRTERS:
                    mCameraActivity.setCameraParameters(msg.arg1);
                    break;
                case SWITCH_CAMERA:
                    mCameraActivity.doSwitchCamera();
                    break;
                case SET_CAMERA_PARAMETERS_WHEN_IDLE:
                    // SET_CAMERA_PARAMRTERS passes only arg1, while this idle variant passes both
                    // arg1 and arg2 through.
                    mCameraActivity.doSetCameraParameters(msg.arg1, msg.arg2);
                    break;
                case CANCEL_AUTO_FOCUS:
                    boolean keepAFLock = (msg.arg1 == 1) ? true : false;
                    mCameraActivity.cancelSensorAutoFocus(keepAFLock);
                    break;
                case START_AUTO_FOCUS:
                    mCameraActivity.doStartAutoFocus(msg.obj);
                    break;
                case SET_FACE_AREAS:
                    List listposition = (List) msg.obj;
                    mCameraActivity.setFaceArea(listposition);
                    break;
                case RESET_FOCUS_AREA:
                    mCameraActivity.setFaceArea(null);
                    break;
                case CANCEL_TAKE_PANORAMA:
                    mCameraActivity.doCancelPanorama();
                    break;
                case PREAPARE_GOTO_VIDEO:
                    // Entering video turns the zoom hint off, so isTimeToZoomHint returns false
                    // until resetMakeZoomHint(true) is called.
                    mFirstZoomHint = false;
                    mCameraActivity.resetParametersCompensation();
                    break;
                case STOP_PANORAMA:
                    boolean isDelay = (msg.arg1 == 1) ? true : false;
                    // Goes to Util rather than to the activity, but is still subject to the
                    // released-camera check above.
                    Util.stopPanorama(isDelay);
                    break;
                case START_CONTINIOUSAUTOFOCUS:
                    mCameraActivity.startContiniousAutoFocus();
                    break;
                case SET_FACE_ORIENTATION:
                    mCameraActivity.doSetFaceOrientation(msg.arg1);
                    break;
                default:
                    break;
                }
            }
        }

    }

}
