package com.android.hwcamera;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import com.android.hwcamera.hwui.FlashImageView;
import com.android.hwcamera.hwui.PanoramaBar;
import com.android.hwcamera.hwui.Review;
import java.util.ArrayList;

public class Camera extends ActivityBase implements  View.OnClickListener,
    ShutterButton.OnShutterButtonListener,
    SurfaceHolder.Callback,
    Switcher.OnSwitchListener,
    LocationManager.Listener,
    FocusManager.Listener,
    View.OnTouchListener,
    ShutterButton.OnShutterButtonLongPressListener,
    HWExtCameraHandler.Listener,
    AutoFocusListener.OnAutoFocusListener,
    FlashImageView.OnFlashModeChangeListener,
    android.hardware.Camera.PreviewCallback {
    public static boolean mMediaServerDied = false;

    // Shooting modes: 1 panorama, 2 rewind, 4 HDR, 7 action/speed, 9 continuous capture
    private int mShootingMode = 0;
    private boolean mIsImageCaptureIntent;
    private ContentResolver mContentResolver;
    private ImageSaver mImageSaver;
    private long mCaptureStartTime;
    private LocationManager mLocationManager = null;

    public long mAutoFocusTime;
    private long mFocusStartTime;
    private boolean mPausing;
    private int mCameraId;

    private HwCamera mCameraDevice;
    private android.hardware.Camera.Parameters mParameters;
    private Handler mOpenCameraHandler;
    private PreviewFrameLayout mPreviewFrameLayout;
    private byte[] mJpegImageData;
    private boolean isSavePic = false;

    // Used to switch the notification LED
    private NotificationManager mNM;
    private PanoramaBar mPanoramaBar;
    // Orientation info
    private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private int mOrientationCompensation = 0;

    private Thumbnail mThumbnail;
    private RotateImageView mThumbnailView;
    private Animation mThumnailAnimation = null;
    // Camera state: 0 init, 1 idle, 3 snapshot in progress
    private int mCameraState = 0;

    private final ShutterCallback mShutterCallback = new ShutterCallback();
    private final PostViewPictureCallback mPostViewPictureCallback = new PostViewPictureCallback();
    private final RawPictureCallback mRawPictureCallback = new RawPictureCallback();
    private boolean mHdrSaveOrgPic = false;
    private boolean mGpsSignalState = false;
    private boolean mLocationState = false;
    private boolean mShowProcess = true;
    private int mReviewTime = 0;
    private Review mReview = null;
    private int mReviewOrientation = 270;
    private PictureRemaining.Key mPictureRemainingKey = null;
    private PictureRemaining mPictureRemaining = null;

    // Use the ImageCapture classs to manage capture procedure.
    private class ImageCapture {
        /**
         * Single entry point for a shot. State 3 rejects re-entry until the snapshot finishes, and
         * each mode branch sets how many saved pictures complete the capture before starting it.
         */
        private void capture() {
            if (mCameraState == 3) {
                Log.e("Camera", "Don't capture, it's " + "SNAPSHOT_IN_PROGRESS!");
                return;
            }
            // Set before any device call, so a second shutter press during setup is already
            // rejected.
            mCameraState = 3;
            mJpegImageData = null;
            // Panorama output is always stored unrotated; every other mode follows the last
            // rounded device orientation.
            if (mShootingMode == 1) {
                mParameters.setRotation(0);
            } else {
                Util.setRotationParameter(mParameters, mCameraId, mOrientation);
            }

            // Get Location information.
            Location loc = mLocationManager.getCurrentLocation();
            // GPS tags are written only while a signal is reported. mLocationState records whether
            // this shot carries them.
            if (mGpsSignalState) {
                Util.setGpsParameters(mParameters, loc);
                mLocationState = true;
            } else
                mLocationState = false;

            Util.setBlinkDetection(false);
            Util.stopFaceDetection();
            mHandler.sendEmptyMessage(12);
            mCaptureStartTime = java.lang.System.currentTimeMillis();
            if (mCaptureStartTime != 0) {
                String timeStamp = DateFormat.format("yyyy:MM:dd kk:mm:ss", mCaptureStartTime).toString();
                Log.i("Camera", "[Flow] Picture capture time : " + timeStamp);
            }
            // Must run after rotation and GPS are put into mParameters and before takePicture, or
            // the shot uses stale values.
            mCameraDevice.setParameters(mParameters);
            // if need save original picture and processed picture, we need
            // increase picturecount number
            // such as save original and mirror picture at the same time.
            mImageSaver.resetSavedPictureCnt(1);

            if (isBasedBurstShootMode(mShootingMode)) {
                int intervalMS = 0;
                // Action and rewind bursts are spaced 250 ms apart. Other burst modes use interval
                // 0.
                if (mShootingMode == 7 ||
                        mShootingMode == 2) {
                    intervalMS = 250;
                }

                Util.setBurstShootingInterval(intervalMS);
                Util.setBurstTotalCaptures(mMaxBurstPicNumber);
                // Every burst frame counts toward completion, so the thumbnail and the "all saved"
                // message wait for the last of mMaxBurstPicNumber frames.
                mImageSaver.resetSavedPictureCnt(mMaxBurstPicNumber);
                mCameraDevice.takePicture(mShutterCallback, null, null, new JpegPictureCallback(loc));
            } else if (mShootingMode == 4) {
                mShowProcess = true;

                // With the original kept, HDR writes two files per shot, so the batch ends after
                // the second save.
                mImageSaver.resetSavedPictureCnt((!mHdrSaveOrgPic) ? 1 : 2);
                if (Util.hasHwExtCamera()) {
                    //send ext message for taking picture
                    mCameraDevice.takePicture(null, null, null, new JpegPictureCallback(loc));
                } else {
                    mCameraDevice.takePicture(mShutterCallback, mRawPictureCallback, mPostViewPictureCallback, new JpegPictureCallback(loc));
                }
            } else if (mShootingMode == 9) {
                mShowProcess = true;
                mCameraDevice.takePicture(mShutterCallback, null, null, new JpegPictureCallback(loc));
            } else if (mShootingMode == 1) {
                int iMiniWidth = Util.transformDPtoPX(PanoramaBar.PANORAMA_MINI_PIC_HEIGHT,
                        Camera.this);
                Util.startPanorama(iMiniWidth,
                        6,
                        0.25F,
                        null,
                        new JpegPictureCallback(loc));
                    mHandler.sendEmptyMessage(15);
            } else {
                mCameraDevice.takePicture(mShutterCallback, mRawPictureCallback, mPostViewPictureCallback, new JpegPictureCallback(loc));
            }
            if (SystemProperties.get("ro.camera.support.led", "0").equals(
                    "1")) {
                LedLightManager.ledoff(mNM);
                LedLightManager.ledOn(mNM);
            }
            // can show the latest taken photo
            if (mReviewTime > 0) {
                // An unknown orientation keeps the previous review orientation, except on tablet
                // UI, where it falls back to 0.
                if (mOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    mReviewOrientation = mOrientation;
                } else if (Util.isTabletUI()) {
                    mReviewOrientation = 0;
                }
            }
        }
    }

    // Utility classes to manage image saving procedure.
    private static class SaveRequest {
        /**
         * One queued JPEG with everything storeImage needs. Values are captured when the request
         * is queued, not when it is written.
         */
        byte[] data;
        Location loc;
        int width;
        long dateTaken;
        int previewWidth;
    }

    /**
     * Background writer. Its queue is bounded at QUEUE_LIMIT, so producers block instead of
     * holding unlimited JPEG buffers.
     */
    private class ImageSaver extends Thread {
        // Queue limit
        private static final int QUEUE_LIMIT = 15;
        private int mSavedCnt = 0;
        // The real need saved picture Cnt
        private int mNeedSavedCnt = 0;

        private ArrayList<SaveRequest> mQueue;
        private boolean mStop;

        public ImageSaver() {
            mQueue = new ArrayList<SaveRequest>();
            start();
        }

        public void addImage(final byte[] data, Location loc, int width) {
            SaveRequest r = new SaveRequest();
            r.data = data;
            // The location is copied so later updates to the caller's object cannot change what
            // gets stored.
            r.loc = (loc == null) ? null : new Location(loc);
            r.width = width;
            r.dateTaken = java.lang.System.currentTimeMillis();
            r.previewWidth = mPreviewFrameLayout.getWidth();
            synchronized (this) {
                // Back-pressure: the calling thread waits here until the saver removes an entry
                // and calls notifyAll.
                while (mQueue.size() >= QUEUE_LIMIT) {
                    try {
                        Log.i("Camera", "ImageSaver warrning! queue "
                                + "is biger than " + QUEUE_LIMIT + "!waiting");
                        wait();
                    } catch (InterruptedException ex) {
                    }
                }
                mQueue.add(r);
                notifyAll(); // Tell saver thread there is new work to do.
            }
        }

        public void run() {
            while (true) {
                SaveRequest r;
                synchronized (this) {
                    if (mQueue.isEmpty()) {
                        isSavePic = false;
                        // No saver thread is saving ,notify the waiting thread
                        notifyAll();
                        if (mStop)
                            break;
                        try {
                            wait();
                        } catch (InterruptedException ex) {
                        }
                        continue;
                    }
                    // The head stays in the queue while it is written, so waitDone and finish keep
                    // waiting until the file is stored, not just dequeued.
                    r = mQueue.get(0);
                }
                long t1 = java.lang.System.currentTimeMillis();
                if (r.data != null) {
                    isSavePic = true;
                    storeImage(r.data, r.loc, r.width, r.dateTaken,
                            r.previewWidth);
                } else {
                    Log.e("Camera", "storeImage but jpeg data is null!");
                }
                long t2 = java.lang.System.currentTimeMillis();
                t2 = t2 - t1;
                Log.i("Camera", "[Flow] StoreImage total time= " + t2);
                synchronized (this) {
                    r.data = null;
                    // Removal and the count update happen under the lock, after the store, then
                    // wake both blocked producers and waitDone.
                    mQueue.remove(0);
                    mSavedCnt++;
                    notifyAll();
                }

                if (mQueue.size() == 0) {
                    isSavePic = false;
                    // The done message fires only when the queue is drained and the expected count
                    // for this capture has been reached.
                    if (mSavedCnt >= mNeedSavedCnt) {
                        Log.i("Camera", "[Flow] All Image saved!");
                        // All pictures saved
                        mHandler.sendEmptyMessage(24);
                    }
                }
            }
        }

        public void waitDone() {
            synchronized (this) {
                while (!mQueue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        public void finish() {
            // Drains first. mStop is checked only when the queue is empty, so every queued image
            // is written before the thread exits.
            waitDone();

            synchronized (this) {
                mStop = true;
                notifyAll();
            }
            try {
                join();
            } catch (InterruptedException ex) {
            }
        }

        public boolean isAllImageSaved() {
            return mQueue.isEmpty();
        }

        /**
         * Also clears mPicNum, so a new capture starts its HDR and burst numbering from zero.
         */
        public void resetSavedPictureCnt(int needSaveCnt) {
            mSavedCnt = 0;
            mPicNum = 0;
            mNeedSavedCnt = needSaveCnt;
        }

        public void updateThumbnail(Thumbnail thumbnail) {
            if (thumbnail != null) {
                mHandler.removeMessages(8);
                mThumbnail = thumbnail;
                mReview.setUri(thumbnail.getUri());
                mThumbnailView.setBitmap(mThumbnail.getBitmap());
            }
        }

        private void storeImage(final byte[] data, Location loc, int width,
                long dateTaken, int previewWidth) {
            String title;
            long t1 = System.currentTimeMillis();
            String filePath;
            boolean mIsNeedRecord;

            // Rewind and action frames go to their own folders with counter-based names and
            // mIsNeedRecord false. Example: action frame with mSavedCnt 3 is named "ACTION__03".
            if (2 == mShootingMode) {
                title = "LTWIMG_" + mSavedCnt;
                filePath = Storage.getRewindPath() + "/";
                mIsNeedRecord = false;
            } else if (7 == mShootingMode) {
                title = String.format("%s_%02d", "ACTION_", mSavedCnt);
                filePath = Storage.getActionPath() + "/";
                mIsNeedRecord = false;
            } else {
                title = Util.createJpegName(dateTaken);
                filePath = Storage.getCameraPath() + "/";
                mIsNeedRecord = true;
            }

            // Reset mPicNum when HDR takepicture end
            if ((4 == mShootingMode) && (2 == mPicNum)){
                mPicNum = 0;
            }
            int orientation = Exif.getOrientation(data);
            Uri uri = Storage.addImage(mContentResolver, filePath, title,
                    dateTaken, loc, orientation, data, mIsNeedRecord);
            long t2 = System.currentTimeMillis();
            if (data != null && mPictureRemainingKey != null) mPictureRemaining.setSizeOfOnePic(mPictureRemainingKey, data.length);

            t2 = t2 - t1;
            if (uri != null) {
                Util.broadcastNewPicture(Camera.this, uri);
            }
            Log.i("Camera", "[Flow] storeImage, write jpegdata to file time= " + t2);

            // mSavedCnt is incremented only after this method returns, so "needed - 1" means the
            // last picture of the batch. Example: a 5-frame burst builds its thumbnail once, on
            // the save where mSavedCnt is 4.
            if (uri != null && mSavedCnt >= mNeedSavedCnt - 1) {
                long t3 = System.currentTimeMillis();
                Thumbnail t = Thumbnail.createThumbnail(data,
                        orientation, 16, uri);
                long t4 = System.currentTimeMillis();
                t4 = t4 - t3;
                Log.i("Camera", "[Flow] storeImage, CreateThumbnail() time =" + t4);
                mThumbnail = t;
                requestUpdateThumbnail(t);
            }
        }
    }

    private final class ZoomListener implements android.hardware.Camera.OnZoomChangeListener {
        @Override
        public void onZoomChange(int value, boolean stopped, android.hardware.Camera camera) {
            Log.v("Camera3", "ZoomListener onZoomChange: value=" + value + ". stopped=" + stopped);
            mZoomValue = value;
            mParameters.setZoom(value);
            // Zoom state: 0 stopped, 1 started
            if (stopped && mZoomState != 0) {
                if (value != mTargetZoomValue) {
                    mCameraDevice.startSmoothZoom(mTargetZoomValue);
                    mZoomState = 1;
                } else {
                    mZoomState = 0;
                }
            }
        }
    }

    private static class DecodeBurstRequest {
        byte[] data;
        int width;
        int previewWidth;
    }

    /**
     * Decodes small preview bitmaps for burst frames off the UI thread. Same bounded-queue scheme
     * as ImageSaver.
     */
    private class DecodeThumbnailThread extends Thread {
        // Queue limit
        private static final int QUEUE_LIMIT = 15;
        private ArrayList<DecodeBurstRequest> mQueue;
        private boolean mStop;

        public DecodeThumbnailThread() {
            mQueue = new ArrayList<DecodeBurstRequest>();
            start();
        }

        public void addDecodeThumbnail(final byte[] data, int width) {
            DecodeBurstRequest r = new DecodeBurstRequest();
            r.data = data;
            r.width = width;
            r.previewWidth = mPreviewFrameLayout.getWidth();
            synchronized (this) {
                while (mQueue.size() >= QUEUE_LIMIT) {
                    try {
                        Log.w("Camera",
                                "Decode Thumbnail queue more than QUEUE_LIMIT: waitting!");
                        wait();
                    } catch (InterruptedException ex) {
                    }
                }
                mQueue.add(r);
                notifyAll();  //Tell DecodeThumbnailThread there is new work to do.
            }
        }

        @Override
        public void run() {
            while (true) {
                DecodeBurstRequest r;
                synchronized (this) {
                    if (mQueue.isEmpty()) {
                        notifyAll();
                        if (mStop)
                            break;
                        try {
                            wait();
                        } catch (InterruptedException ex) {
                        }
                        continue;
                    }
                    r = mQueue.get(0);
                }
                Long t1 = System.currentTimeMillis();
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                // Power-of-two sample size from picture width to preview width, capped at 8
                int reSize = (int) Math.ceil((double) r.width
                        / r.previewWidth);
                // Results are 1, 2, or 8. Example: width 4000 and preview 1080 give ceil 3.7 = 4,
                // which is above 3, so 8. Width 2000 gives 2. A zero width gives 0, which
                // BitmapFactory treats as 1.
                reSize = Integer.highestOneBit(reSize);
                if (reSize > 3) {
                    decodeOptions.inSampleSize = 8;
                } else {
                    decodeOptions.inSampleSize = reSize;
                }
                Bitmap bitmap = null;
                if (r.data != null) {
                    bitmap = BitmapFactory.decodeByteArray(r.data, 0, r.data.length, decodeOptions);
                    if (bitmap != null) {
                        bitmap = Util.rotate(bitmap, Exif.getOrientation(r.data));
                    }
                }
                Long t2 = System.currentTimeMillis();
                t2 = t2 - t1;
                Log.i("Camera", "DecodeThumbnail create bitmap time =" + t2 + " bitmap=" + bitmap);
                if (bitmap != null) {
                    Message msg = Message.obtain();
                    msg.what = 13;
                    msg.obj = bitmap;
                    // Front of queue, so the new thumbnail is shown ahead of other pending UI
                    // messages.
                    mHandler.sendMessageAtFrontOfQueue(msg);
                }
                synchronized (this) {
                    r.data = null;
                    // finish() may have cleared the queue while this request was decoding, so
                    // removal is guarded.
                    if (!mQueue.isEmpty()) {
                        mQueue.remove(0);
                    }
                    notifyAll();
                }
            }
        }

        public void waitDone() {
            synchronized (this) {
                while (!mQueue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        public void finish() {
            synchronized (this) {
                // Unlike ImageSaver.finish, pending decodes are dropped rather than drained.
                mQueue.clear();
                mStop = true;
                notifyAll();
            }
            try {
                join();
            } catch (InterruptedException ex) {
            }
        }

        public void updateBGAndThumbnailUI(Bitmap bitmap) {
            if (bitmap != null) {
                // Drops older queued thumbnail updates so only this bitmap is applied.
                mHandler.removeMessages(13);
                mThumbnailView.setBitmap(bitmap);
                mThumbnailView.setPressed(true);
                mThumbnailView.startAnimation(mThumnailAnimation);
            }
        }
    }

    /**
     * Handle orientation change related operations.
     */
    private class MyOrientationEventListener extends
            OrientationEventListener {

        boolean bFirstRun = true;

        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // We keep the last known orientation. So if the user first orient
            // the camera then point the camera to floor or sky, we still have
            // the correct orientation.
            if (orientation == ORIENTATION_UNKNOWN)
                return;
            if (mPanoramaBar != null) {
                mPanoramaBar.setOrientationEx(orientation);
            }
            mOrientation = Util.roundOrientation(orientation);
            // When the screen is unlocked, display rotation may change. Always
            // calculate the up-to-date orientationCompensation.
            int orientationCompensation = mOrientation
                    + Util.getDisplayRotation(Camera.this);
            // The zoom hint is shown once per listener instance, on the first known orientation.
            if (bFirstRun) {
                bFirstRun = false;
                makeFirstZoomHintToast(orientationCompensation);
            }
            if (mOrientationCompensation != orientationCompensation) {
                mOrientationCompensation = orientationCompensation;
                setOrientationIndicator(mOrientationCompensation);
                if (mIsImageCaptureIntent) {
                    setOrientationInvokeAfterCaptureEx(mOrientationCompensation);
                }
                // When idle, let the open-camera handler judge the definitive focus
                if (mCameraState == 1 && !mOpenCameraHandler.hasMessages(23)) {
                    Message msg = Message.obtain();
                    msg.what = 23;
                    msg.arg1 = mOrientationCompensation;
                    mOpenCameraHandler.sendMessage(msg);
                }
            }
        }
    }

    private class PanoramaBarListener implements PanoramaBar.Listeners {
        @Override
        public void onPanroamaStop(boolean bShot) {
            stopPanorama(bShot);
        }
    }

    private final Handler mHandler = new MainHandler();

    // Burst Shoot related definition
    private int mPicNum = 0;
    // Defined the max burst shoot number according to full size.
    private int mMaxBurstPicNumber = Config.BURST_MAX_NUMBER;

    //** For Zooming
    private int mTargetZoomValue; /* next zoom level has not reached yet */
    private int mZoomState = 0;
    private int mZoomValue;

    private final class AutoFocusCallback implements android.hardware.Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean focused, android.hardware.Camera camera) {
            // Results that arrive while pausing are ignored, so no state change happens after
            // pause begins.
            if (mPausing) {
                return;
            }
            
            mAutoFocusTime = System.currentTimeMillis() - mFocusStartTime;
            Log.i("Camera", "[Flow] AutoFocusCallback, AutoFocusTime=" + mAutoFocusTime);
                
            Message msg = Message.obtain();
            msg.what = 27;
            msg.obj = focused;
            // Handling goes through mHandler so focus results change camera state on the same
            // thread as other state changes.
            mHandler.sendMessage(msg); // need send message to deal with it, sync state
        }
    }

    private final class ErrorCallback implements android.hardware.Camera.ErrorCallback {
        @Override
        public void onError(int error, android.hardware.Camera camera) {
            switch (error) {
            case android.hardware.Camera.CAMERA_ERROR_SERVER_DIED:
                // Static flag set before finishing, so it is still true after this activity
                // instance is gone.
                mMediaServerDied = true;
                showCameraStoppedAndFinish();
                Log.v("Camera", "media server died");
                break;
            case android.hardware.Camera.CAMERA_ERROR_UNKNOWN:
                Log.d("Camera", "Camera Driver Error");
                showCameraStoppedAndFinish();
                break;
            }
        }
    }
    
}
