package com.huawei.hwextcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the device's camera extension, the class that HwCamera loads by name (see README).
 * It is not the device's code: it wraps the host's android.hardware.Camera for parameters, preview
 * and focus, and does the device's part of the shooting modes on input pictures.
 *
 * Pictures come from the folder named by the system property "hwcamera.input" (its .jpg/.jpeg/.png
 * files by name, one per shot, in turn from the first each time the camera is opened), re-encoded as JPEG at the picture size of the current
 * Parameters, with the EXIF orientation and GPS position the Parameters ask for. Without the
 * property each shot is a plain generated frame. The preview display shows the pictures in turn,
 * two seconds each, turned by the display orientation; a file "faces.txt" beside them gives the
 * faces that face detection finds in each, one a line:
 * {@code <picture> <id> <left> <top> <right> <bottom> <smile> <blink>}, the rectangle in driver
 * coordinates (-1000..1000).
 */
public class HwExtCamera {
    public static final String INPUT_PROPERTY = "hwcamera.input";
    private static final int MSG_FACES_DETECTED_DATA = 257;
    private static final int MSG_PANORAMA_TRACKER = 258;
    private static final int MSG_PANORAMA_DIRECTION = 259;
    private static final int MSG_PANORAMA_INTERMEDIATE_CAPTURE = 262;
    private static final int MSG_F2A_JPEG_PROCESS_BEGIN = 263;
    private static final int PREVIEW_FRAME_INTERVAL = 200;
    private static final int FRAMES_PER_PICTURE = 10;
    private static final int PANORAMA_STEP_INTERVAL = 300;
    private static final int PROCESSING_TIME = 300;
    private static final int FOCUSING_TIME = 300;
    /** The token of the capture's posts, which cancelTakePictureEx drops. */
    private static final Object CAPTURE = new Object();

    private int mNextPicture = 0;

    private final Camera mCamera;
    private final Handler mCameraHandler;
    private Handler mExtHandler;
    private String mShootingMode = "single";
    private int mBurstInterval = 0;
    private int mBurstCount = 1;
    private boolean mHdr = false;
    private boolean mHdrSaveOriginal = false;
    private boolean mFaceDetection = false;
    private boolean mSmileDetection = false;
    private boolean mBlinkDetection = false;
    private boolean mPreviewing = false;
    private SurfaceHolder mPreviewDisplay;
    private int mDisplayOrientation = 0;
    private Camera.PreviewCallback mOneShotPreviewCallback;
    private final List<File> mPanoramaShots = new ArrayList<File>();
    private int mPanoramaMaxShots = 0;
    private PictureCallback mPanoramaCallback;
    private Runnable mFocusResult;

    public HwExtCamera(Camera camera) {
        mCamera = camera;
        Looper looper = Looper.myLooper();
        mCameraHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        Parameters p = camera.getParameters();
        p.set("picture-size-values", "1280x960,640x480,1280x720");
        p.setPictureSize(1280, 960);
        p.set("preview-size-values", "640x480,320x240,1280x720");
        p.set("flash-mode-values", "auto,on,off");
        p.set("whitebalance-values", "auto,incandescent,daylight,fluorescent,cloudy-daylight");
        p.set("effect-values", "none,mono,sepia,negative,solarize,posterize,aqua");
        p.set("scene-mode-values", "auto,night,portrait,landscape,sports");
        p.set("antibanding-values", "auto,50hz,60hz,off");
        p.set("focus-mode-values", "auto,continuous-picture,infinity");
        p.set("max-exposure-compensation", 4);
        p.set("min-exposure-compensation", -4);
        p.set("exposure-compensation-step", "0.5");
        p.set("zoom-supported", "true");
        p.set("max-zoom", 4);
        p.set("zoom-ratios", "100,150,200,250,300");
        p.set("max-num-focus-areas", 1);
        p.set("max-num-metering-areas", 1);
        p.setFlashMode("auto");
        p.setWhiteBalance("auto");
        p.setColorEffect("none");
        p.setSceneMode("auto");
        p.setAntibanding("auto");
        p.setFocusMode("auto");
        p.set("horizontal-view-angle", "60");
        p.set("vertical-view-angle", "45");
        camera.setParameters(p);
    }

    // ---- the host camera ----

    public Camera getAndroidCamera() {
        return mCamera;
    }

    public void release() {
        cancelAutoFocus();
        stopPreview();
        cancelTakePictureEx();
        stopFaceDetection();
        mCamera.release();
    }

    public Parameters getParameters() {
        return mCamera.getParameters();
    }

    public void setParameters(Parameters parameters) {
        mCamera.setParameters(parameters);
    }

    public void reconnect() throws IOException {
        mCamera.reconnect();
    }

    public void lock() {
        mCamera.lock();
    }

    public void unlock() {
        mCamera.unlock();
    }

    public void startPreview() {
        mCamera.startPreview();
        mPreviewing = true;
        mCameraHandler.removeCallbacks(mPreviewFrame);
        mCameraHandler.post(mPreviewFrame);
    }

    public void stopPreview() {
        mPreviewing = false;
        mCameraHandler.removeCallbacks(mPreviewFrame);
        mCamera.stopPreview();
    }

    public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        mCamera.setPreviewDisplay(holder);
        mPreviewDisplay = holder;
    }

    public void setPreviewTexture(SurfaceTexture surface) throws IOException {
        mCamera.setPreviewTexture(surface);
    }

    public void setDisplayOrientation(int degrees) {
        mCamera.setDisplayOrientation(degrees);
        mDisplayOrientation = degrees;
    }

    public void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        mCamera.setPreviewCallbackWithBuffer(callback);
    }

    /** The next preview frame goes to the callback. */
    public void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        mOneShotPreviewCallback = callback;
    }

    public void setZoomChangeListener(Camera.OnZoomChangeListener listener) {
        mCamera.setZoomChangeListener(listener);
    }

    public void startSmoothZoom(int value) {
        mCamera.startSmoothZoom(value);
    }

    public void setErrorCallback(Camera.ErrorCallback callback) {
        mCamera.setErrorCallback(callback);
    }

    /** Like a device, answers each request that is not cancelled: focused, after a short time. */
    public void autoFocus(final Camera.AutoFocusCallback callback) {
        mCamera.autoFocus(callback);
        mCameraHandler.removeCallbacks(mFocusResult);
        mFocusResult = new Runnable() {
            public void run() {
                callback.onAutoFocus(true, mCamera);
            }
        };
        mCameraHandler.postDelayed(mFocusResult, FOCUSING_TIME);
    }

    public void cancelAutoFocus() {
        mCameraHandler.removeCallbacks(mFocusResult);
        mCamera.cancelAutoFocus();
    }

    // ---- capture ----

    public void setHWExtCameraHandler(Handler handler) {
        mExtHandler = handler;
    }

    public void setShootingMode(String mode) {
        mShootingMode = mode;
    }

    public void clearShootMode() {
        mShootingMode = "single";
    }

    public void setBurstShootingInterval(int intervalMs) {
        mBurstInterval = intervalMs;
    }

    public void setBurstTotalCaptures(int count) {
        mBurstCount = count;
    }

    public void setHdrMode(String mode, Parameters parameters) {
        mHdr = "on".equals(mode);
    }

    public void setHdrSaveMode(boolean saveOriginal, Parameters parameters) {
        mHdrSaveOriginal = saveOriginal;
    }

    /**
     * One shot: a burst delivers its count of pictures spaced by its interval, HDR one picture or
     * two with the original kept, any other mode one.
     */
    public void takePictureEx(final ShutterCallback shutter, PictureCallback raw,
            PictureCallback postView, final PictureCallback jpeg) {
        final int count = "burst".equals(mShootingMode) ? mBurstCount
                : (mHdr && mHdrSaveOriginal ? 2 : 1);
        final int interval = "burst".equals(mShootingMode) ? mBurstInterval : 0;
        final Parameters parameters = mCamera.getParameters();
        // HDR and low light pictures are processed on the device, which says when it starts; the
        // processing takes a moment.
        final boolean processed = "hdr".equals(mShootingMode) || "lowlight".equals(mShootingMode);
        if (processed) sendExt(MSG_F2A_JPEG_PROCESS_BEGIN, null);
        for (int i = 0; i < count; i++) {
            final boolean first = i == 0;
            mCameraHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (first && shutter != null) shutter.onShutter();
                    if (jpeg != null) jpeg.onPictureTaken(takeJpeg(parameters), mCamera);
                }
            }, CAPTURE, (long) i * interval + (processed ? PROCESSING_TIME : 0));
        }
    }

    public void cancelTakePictureEx() {
        mCameraHandler.removeCallbacksAndMessages(CAPTURE);
        mPanoramaCallback = null;
    }

    private byte[] takeJpeg(Parameters parameters) {
        File[] inputs = inputPictures();
        Bitmap source = null;
        if (inputs.length > 0) {
            source = BitmapFactory.decodeFile(inputs[mNextPicture % inputs.length].getPath());
            mNextPicture++;
        }
        Camera.Size size = parameters.getPictureSize();
        return encode(source == null ? plainFrame(size.width, size.height)
                : Bitmap.createScaledBitmap(source, size.width, size.height, true), parameters);
    }

    private static Bitmap plainFrame(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(70, 110, 150));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(200, 170, 90));
        canvas.drawRect(0, height * 2 / 3f, width, height, paint);
        return frame;
    }

    /** JPEG at the Parameters' quality, with their rotation and GPS position in its EXIF. */
    private static byte[] encode(Bitmap bitmap, Parameters parameters) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, parameters.getJpegQuality() > 0
                ? parameters.getJpegQuality() : 90, out);
        try {
            File file = File.createTempFile("shot", ".jpg");
            try {
                Files.write(file.toPath(), out.toByteArray());
                ExifInterface exif = new ExifInterface(file.getPath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation(
                        parameters.getInt("rotation"))));
                String latitude = parameters.get("gps-latitude");
                String longitude = parameters.get("gps-longitude");
                if (latitude != null && longitude != null) {
                    double lat = Double.parseDouble(latitude);
                    double lon = Double.parseDouble(longitude);
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toDms(lat));
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat >= 0 ? "N" : "S");
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toDms(lon));
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon >= 0 ? "E" : "W");
                }
                exif.saveAttributes();
                return Files.readAllBytes(file.toPath());
            } finally {
                file.delete();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Degrees as EXIF's degrees/minutes/seconds rationals. */
    private static String toDms(double value) {
        value = Math.abs(value);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        int milliSeconds = (int) Math.round((value - minutes) * 60000);
        return degrees + "/1," + minutes + "/1," + milliSeconds + "/1000";
    }

    private static int exifOrientation(int rotation) {
        switch ((rotation + 360) % 360) {
            case 90: return ExifInterface.ORIENTATION_ROTATE_90;
            case 180: return ExifInterface.ORIENTATION_ROTATE_180;
            case 270: return ExifInterface.ORIENTATION_ROTATE_270;
            default: return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    private static File inputFolder() {
        String folder = System.getProperty(INPUT_PROPERTY);
        return folder == null ? null : new File(folder);
    }

    private static File[] inputPictures() {
        File folder = inputFolder();
        File[] files = folder == null ? null : folder.listFiles((dir, name) ->
                name.toLowerCase().matches(".*\\.(jpg|jpeg|png)"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    // ---- faces ----

    public void startFaceDetection() {
        mFaceDetection = true;
    }

    public void stopFaceDetection() {
        mFaceDetection = false;
    }

    public void setSmileDetection(boolean on) {
        mSmileDetection = on;
    }

    public void setBlinkDetection(boolean on) {
        mBlinkDetection = on;
    }

    public void setFaceOrientation(int orientation) {
    }

    /**
     * The preview shows the input pictures in turn, each for FRAMES_PER_PICTURE frames, and with
     * face detection on each frame posts the faces that faces.txt gives for its picture.
     */
    private final Runnable mPreviewFrame = new Runnable() {
        private int mFrame = 0;
        private File mShown;
        private Bitmap mPicture;

        @Override
        public void run() {
            if (!mPreviewing) return;
            File[] inputs = inputPictures();
            File picture = inputs.length > 0 ? inputs[mFrame++ / FRAMES_PER_PICTURE % inputs.length] : null;
            if (mPicture == null || picture != null && !picture.equals(mShown)) {
                mShown = picture;
                mPicture = picture == null ? plainFrame(640, 480) : BitmapFactory.decodeFile(picture.getPath());
            }
            drawPreview(mPicture);
            Camera.PreviewCallback callback = mOneShotPreviewCallback;
            if (callback != null) {
                mOneShotPreviewCallback = null;
                callback.onPreviewFrame(nv21(mPicture), mCamera);
            }
            if (mFaceDetection && mExtHandler != null && picture != null) {
                mExtHandler.obtainMessage(MSG_FACES_DETECTED_DATA, faces(picture.getName())).sendToTarget();
            }
            mCameraHandler.postDelayed(this, PREVIEW_FRAME_INTERVAL);
        }
    };

    /** The frame at the preview size in NV21, the preview callbacks' format. */
    private byte[] nv21(Bitmap frame) {
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        int[] argb = new int[w * h];
        Bitmap.createScaledBitmap(frame, w, h, true).getPixels(argb, 0, w, 0, 0, w, h);
        byte[] yuv = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            int r = Color.red(argb[i]), g = Color.green(argb[i]), b = Color.blue(argb[i]);
            yuv[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            int x = i % w, y = i / w;
            if (x % 2 == 0 && y % 2 == 0) {
                int vu = w * h + y / 2 * w + x;
                yuv[vu] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                yuv[vu + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            }
        }
        return yuv;
    }

    /** The frame on the preview display, turned by the display orientation, filling it. */
    private void drawPreview(Bitmap frame) {
        SurfaceHolder display = mPreviewDisplay;
        Canvas canvas = display == null || frame == null ? null : display.lockCanvas();
        if (canvas == null) return;
        Matrix matrix = new Matrix();
        matrix.setRotate(mDisplayOrientation, frame.getWidth() / 2f, frame.getHeight() / 2f);
        RectF turned = new RectF(0, 0, frame.getWidth(), frame.getHeight());
        matrix.mapRect(turned);
        Matrix fill = new Matrix();
        fill.setRectToRect(turned, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), Matrix.ScaleToFit.FILL);
        matrix.postConcat(fill);
        canvas.drawBitmap(frame, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        display.unlockCanvasAndPost(canvas);
    }

    private Bundle[] faces(String picture) {
        List<Bundle> faces = new ArrayList<Bundle>();
        File file = new File(inputFolder(), "faces.txt");
        if (file.exists()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    String[] f = line.trim().split("\\s+");
                    if (f.length < 8 || !f[0].equals(picture)) continue;
                    Bundle face = new Bundle();
                    face.putInt("id", Integer.parseInt(f[1]));
                    face.putParcelable("rect", new Rect(Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                            Integer.parseInt(f[4]), Integer.parseInt(f[5])));
                    face.putInt("smileScore", mSmileDetection ? Integer.parseInt(f[6]) : 0);
                    face.putInt("blinkScore", mBlinkDetection ? Integer.parseInt(f[7]) : 0);
                    faces.add(face);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return faces.toArray(new Bundle[faces.size()]);
    }

    // ---- panorama ----

    /**
     * Sweeps through the input pictures, one shot a step, reporting where the view is and which
     * way it goes; stopPanorama delivers the shots placed side by side.
     */
    public void startPanorama(int miniWidth, int maxShots, float overlap, PictureCallback jpeg) {
        mPanoramaShots.clear();
        mPanoramaMaxShots = maxShots;
        mPanoramaCallback = jpeg;
        mCameraHandler.postDelayed(new Runnable() {
            int mStep = 0;

            @Override
            public void run() {
                if (mPanoramaCallback == null || mPanoramaShots.size() >= mPanoramaMaxShots) return;
                File[] inputs = inputPictures();
                if (inputs.length > 0) mPanoramaShots.add(inputs[mNextPicture++ % inputs.length]);
                Bundle offset = new Bundle();
                // A mini picture is 4:3, miniWidth across the sweep; each step moves by its
                // length along the sweep less the overlap.
                offset.putInt("offx", mStep * (int) (miniWidth * 4 / 3 * (1 - overlap)));
                offset.putInt("offy", 0);
                sendExt(MSG_PANORAMA_TRACKER, offset);
                if (mStep == 1) {
                    Bundle direction = new Bundle();
                    direction.putString("direction", "Right");
                    sendExt(MSG_PANORAMA_DIRECTION, direction);
                }
                sendExt(MSG_PANORAMA_INTERMEDIATE_CAPTURE, null);
                mStep++;
                mCameraHandler.postDelayed(this, CAPTURE, PANORAMA_STEP_INTERVAL);
            }
        }, CAPTURE, 0);
    }

    public void stopPanorama(boolean keepShot) {
        final PictureCallback jpeg = mPanoramaCallback;
        mPanoramaCallback = null;
        if (!keepShot || jpeg == null) return;
        sendExt(MSG_F2A_JPEG_PROCESS_BEGIN, null);
        final Parameters parameters = mCamera.getParameters();
        mCameraHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                jpeg.onPictureTaken(encode(stitch(parameters.getPictureSize().height), parameters), mCamera);
            }
        }, CAPTURE, 0);
    }

    public void cancelPanorama() {
        mPanoramaCallback = null;
        mPanoramaShots.clear();
    }

    private Bitmap stitch(int height) {
        List<Bitmap> shots = new ArrayList<Bitmap>();
        int width = 0;
        for (File file : mPanoramaShots) {
            Bitmap shot = BitmapFactory.decodeFile(file.getPath());
            if (shot == null) continue;
            shot = Bitmap.createScaledBitmap(shot, shot.getWidth() * height / shot.getHeight(), height, true);
            shots.add(shot);
            width += shot.getWidth();
        }
        if (shots.isEmpty()) return plainFrame(height * 3, height);
        Bitmap panorama = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(panorama);
        int left = 0;
        for (Bitmap shot : shots) {
            canvas.drawBitmap(shot, left, 0, null);
            left += shot.getWidth();
        }
        return panorama;
    }

    private void sendExt(int what, Object obj) {
        if (mExtHandler != null) mExtHandler.obtainMessage(what, obj).sendToTarget();
    }

    // ---- the device's settings ----

    public String getKey(String name) {
        switch (name) {
            case "KEY_HUAWEI_ISO": return "iso";
            case "KEY_HUAWEI_CONTRAST": return "contrast";
            case "KEY_HUAWEI_BRIGHTNESS": return "brightness";
            case "KEY_HUAWEI_SATURATION": return "saturation";
            default: return null;
        }
    }

    public List<String> getSupportedShootModeValues() {
        return Arrays.asList("single", "hdr", "smile", "beauty", "burst", "panorama", "action",
                "group", "zsl", "lowlight");
    }

    public List<String> getSupportedDistortionValues() {
        return Arrays.asList("none", "bigface", "bignose", "widesmile");
    }

    public List<String> getSupportedContrastDegrees() {
        return Arrays.asList("0", "1", "2", "3", "4");
    }

    public List<String> getSupportedBrightnessDegrees() {
        return getSupportedContrastDegrees();
    }

    public List<String> getSupportedSaturationDegrees() {
        return getSupportedContrastDegrees();
    }

    public int getMinContrast() {
        return -2;
    }

    public int getContrastStep() {
        return 1;
    }

    public int getMinBrightness() {
        return -2;
    }

    public int getBrightnessStep() {
        return 1;
    }

    public int getMinSaturation() {
        return -2;
    }

    public int getSaturationStep() {
        return 1;
    }

    public boolean getRedEyeReductionSupported() {
        return true;
    }

    public void setRedEyeReduction(boolean on) {
        setParameter("redeye-reduction", on ? "enable" : "disable");
    }

    public void setDistortionValue(String value) {
        setParameter("distortion", value);
    }

    public void setTouchPosition(int x, int y) {
        setParameter("touch-index-af", x + "x" + y);
    }

    public void setSilentOption(boolean silent) {
        setParameter("silent-shutter", silent ? "on" : "off");
    }

    private void setParameter(String key, String value) {
        Parameters p = mCamera.getParameters();
        p.set(key, value);
        mCamera.setParameters(p);
    }
}
