/*
 * Gathers the camera's static helpers around state that initialize sets once: the context, the
 * tablet flag, the file-name formatter and the touch area. Device extension features go through
 * callExt. It finds a same-named method with HwCamera.findMethod and invokes it on CameraHolder's
 * extension object, so these calls give null, or the caller's default, when there is no extension
 * or the call fails. The geometry helpers convert between display rotation, sensor orientation and
 * the driver's -1000..1000 focus coordinates. createJpegName keeps shared counters and is
 * synchronized.
 */
package com.android.hwcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Static helpers of the camera: device access, display geometry, settings look-ups, bitmaps, and
 * the shoot controls that the device extension (the object HwCamera wraps when it is there) takes.
 */
public class Util {
    private static final String TAG = "Util";
    /**
     * Set once by initialize from the smallest screen width.
     */
    private static boolean sIsTabletUI;
    private static Context sContext;
    private static SimpleDateFormat sImageFileNamer;
    /**
     * The time of the first picture in the current second and how many pictures followed it; only
     * createJpegName uses these.
     */
    private static long sLastDate;
    private static int sSameSecondCount;
    /**
     * One rectangle, reused and refilled by calValidTouchFocusArea.
     */
    private static Rect sValidTouchArea = new Rect();
    /**
     * Only the exposure getters read this; while it is null they return 0.
     */
    private static HwCamera sCameraDevice;

    private Util() {
    }

    /**
     * Must run before isTabletUI, createJpegName or calValidTouchFocusArea, since they read the
     * state set here. A smallest width of 600dp or more counts as a tablet.
     */
    public static void initialize(Context context) {
        sContext = context;
        sIsTabletUI = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        sImageFileNamer = new SimpleDateFormat(context.getString(R.string.image_file_name_format));
        calValidTouchFocusArea();
    }

    // ---- device ----

    public static HwCamera openCamera(Activity activity, int cameraId)
            throws CameraHardwareException, CameraDisabledException {
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        // Checks device policy before touching the hardware, so a camera disabled by an
        // administrator throws CameraDisabledException instead of being opened. Passing null asks
        // about all admins.
        if (dpm != null && dpm.getCameraDisabled(null)) {
            throw new CameraDisabledException();
        }
        return CameraHolder.instance().open(cameraId);
    }

    public static void setCameraDevice(HwCamera device) {
        sCameraDevice = device;
    }

    public static void setHWExtCameraHandler(Handler handler) {
        callExt("setHWExtCameraHandler", handler);
    }

    public static boolean hasHwExtCamera() {
        return CameraHolder.instance().getExtCamera() != null;
    }

    /** Calls the same-named method of the device extension; null when there is none. */
    private static Object callExt(String name, Object... args) {
        Object ext = CameraHolder.instance().getExtCamera();
        if (ext == null) return null;
        try {
            // Lookup failures, invoke failures and exceptions thrown inside the extension all land
            // in the catch, so callers only ever see null.
            Method method = HwCamera.findMethod(name);
            return method == null ? null : method.invoke(ext, args);
        } catch (Exception e) {
            Log.e(TAG, "extension call " + name + " failed", e);
            return null;
        }
    }

    private static int extInt(String name, int defaultValue) {
        Object value = callExt(name);
        // The cast unboxes, so the extension method has to return an Integer. No result at all
        // gives the default.
        return value == null ? defaultValue : (Integer) value;
    }

    @SuppressWarnings("unchecked")
    private static List<String> extList(String name) {
        // No extension, or a failed call, gives null rather than an empty list, so callers must
        // check for null.
        return (List<String>) callExt(name);
    }

    // ---- device and UI info ----

    public static boolean isTabletUI() {
        return sIsTabletUI;
    }

    public static boolean isBuildVersionAboveICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isPanoramaSupportedByPrirevik() {
        return hasHwExtCamera();
    }

    public static int getDelayTime(int millis) {
        return millis;
    }

    public static int getDisplayRotation(Activity activity) {
        // Maps the display's Surface rotation constant to degrees; ROTATION_0 and anything else
        // give 0.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }

    /**
     * Degrees the preview must turn for a display rotation, based on the sensor orientation of
     * cameraId. cameraId must index CameraHolder's info array.
     */
    public static int getDisplayOrientation(int degrees, int cameraId) {
        CameraInfo info = CameraHolder.instance().getCameraInfo()[cameraId];
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored, so the sum is negated: sensor 270 at display
            // rotation 90 gives (360 - 0) % 360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: sensor 90 gives 90 at rotation 0 and 0 at rotation 90.
        return (info.orientation - degrees + 360) % 360;
    }

    public static void setCameraDisplayOrientation(Activity activity, int cameraId, HwCamera camera) {
        // Uses the display rotation at the time of the call, so the result holds only until the
        // display turns.
        camera.setDisplayOrientation(getDisplayOrientation(getDisplayRotation(activity), cameraId));
    }

    public static int roundOrientation(int orientation) {
        // For non-negative input this rounds to the nearest multiple of 90: 44 gives 0, 46 gives
        // 90, and 350 gives 360, which wraps to 0.
        return ((orientation + 45) / 90 * 90) % 360;
    }

    public static int transformDPtoPX(float dp, Context context) {
        // Adding 0.5 before truncating rounds the result: 16dp at density 1.5 gives 24.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // ---- settings ----

    public static int getHWConfigValue(ContentResolver resolver, String name, int defaultValue) {
        return Settings.System.getInt(resolver, name, defaultValue);
    }

    public static boolean getConfigValue(ContentResolver resolver, String name, int defaultValue) {
        // Any non-zero setting counts as true, and the int default goes through the same test.
        return Settings.System.getInt(resolver, name, defaultValue) != 0;
    }

    /** The device's name for a vendor parameter; null when the device has none. */
    public static String getKey(String name) {
        return (String) callExt("getKey", name);
    }

    // ---- extension shoot controls ----

    public static void setShootingMode(String mode) {
        callExt("setShootingMode", mode);
    }

    public static void clearShootMode() {
        callExt("clearShootMode");
    }

    public static void cancelTakePictureEx() {
        callExt("cancelTakePictureEx");
    }

    public static void setBurstShootingInterval(int intervalMs) {
        callExt("setBurstShootingInterval", intervalMs);
    }

    public static void setBurstTotalCaptures(int count) {
        callExt("setBurstTotalCaptures", count);
    }

    public static void startPanorama(int miniWidth, int maxShots, float overlap, Object reserved,
            PictureCallback jpegCallback) {
        callExt("startPanorama", miniWidth, maxShots, overlap, jpegCallback);
    }

    public static void stopPanorama(boolean keepShot) {
        callExt("stopPanorama", keepShot);
    }

    public static void cancelPanorama() {
        callExt("cancelPanorama");
    }

    public static void startFaceDetection() {
        callExt("startFaceDetection");
    }

    public static void stopFaceDetection() {
        callExt("stopFaceDetection");
    }

    public static void setBlinkDetection(boolean on) {
        callExt("setBlinkDetection", on);
    }

    public static void setSmileDetection(boolean on) {
        callExt("setSmileDetection", on);
    }

    public static void setFaceOrientation(int orientation) {
        callExt("setFaceOrientation", orientation);
    }

    public static void setHdrMode(String mode, Parameters parameters) {
        callExt("setHdrMode", mode, parameters);
    }

    public static void setHdrSaveMode(boolean saveOriginal, Parameters parameters) {
        callExt("setHdrSaveMode", saveOriginal, parameters);
    }

    public static boolean getRedEyeReductionSupported() {
        // Boolean.TRUE.equals turns a missing extension or a failed call into false.
        return Boolean.TRUE.equals(callExt("getRedEyeReductionSupported"));
    }

    public static void setRedEyeReduction(boolean on) {
        callExt("setRedEyeReduction", on);
    }

    public static void setDistortionValue(String value) {
        callExt("setDistortionValue", value);
    }

    public static List<String> getSupportedDistortionValues() {
        // Null when the extension is absent or does not answer.
        return extList("getSupportedDistortionValues");
    }

    public static void setTouchPosition(int x, int y) {
        callExt("setTouchPosition", x, y);
    }

    public static void setSilentOption(android.hardware.Camera camera, boolean silent) {
        callExt("setSilentOption", silent);
    }

    // ---- parameters ----

    public static void setRotationParameter(Parameters parameters, int cameraId, int orientation) {
        int rotation = 0;
        // An unknown orientation leaves the rotation at 0.
        if (orientation != android.view.OrientationEventListener.ORIENTATION_UNKNOWN) {
            CameraInfo info = CameraHolder.instance().getCameraInfo()[cameraId];
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                // Front sensor 270 with the device at 90 gives (270 - 90 + 360) % 360 = 180. The
                // back camera adds instead, so 90 + 90 also gives 180.
                rotation = (info.orientation - orientation + 360) % 360;
            } else {
                rotation = (info.orientation + orientation) % 360;
            }
        }
        parameters.setRotation(rotation);
    }

    public static void setGpsParameters(Parameters parameters, Location loc) {
        // Clearing first keeps an earlier fix out of this picture. The timestamp is set to now, in
        // seconds, even when no location follows.
        parameters.removeGpsData();
        parameters.setGpsTimestamp(System.currentTimeMillis() / 1000);
        if (loc == null) return;
        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        // Latitude and longitude both exactly 0 are treated as no fix.
        if (lat == 0 && lon == 0) return;
        parameters.setGpsLatitude(lat);
        parameters.setGpsLongitude(lon);
        parameters.setGpsProcessingMethod(loc.getProvider().toUpperCase());
        parameters.setGpsAltitude(loc.hasAltitude() ? loc.getAltitude() : 0);
        // Location time is in milliseconds and setGpsTimestamp takes seconds. A zero time keeps
        // the current time set above.
        if (loc.getTime() != 0) parameters.setGpsTimestamp(loc.getTime() / 1000);
    }

    // ---- image adjustment ----

    public static int getContrastStep() {
        // When no extension answers, the defaults apply: step 1 and minimum -100.
        return extInt("getContrastStep", 1);
    }

    public static int getMinContrast() {
        return extInt("getMinContrast", -100);
    }

    public static int getBrightnessStep() {
        return extInt("getBrightnessStep", 1);
    }

    public static int getMinBrightness() {
        return extInt("getMinBrightness", -100);
    }

    public static int getSaturationStep() {
        return extInt("getSaturationStep", 1);
    }

    public static int getMinSaturation() {
        return extInt("getMinSaturation", -100);
    }

    public static List<String> getSupportedShootModeValues() {
        return extList("getSupportedShootModeValues");
    }

    public static List<String> getSupportedContrastDegrees() {
        return extList("getSupportedContrastDegrees");
    }

    public static List<String> getSupportedBrightnessDegrees() {
        return extList("getSupportedBrightnessDegrees");
    }

    public static List<String> getSupportedSaturationDegrees() {
        return extList("getSupportedSaturationDegrees");
    }

    public static int getMinExposureCompensation() {
        // Returns 0 until setCameraDevice supplies a device. Each call reads the parameters
        // afresh.
        return sCameraDevice == null ? 0 : sCameraDevice.getParameters().getMinExposureCompensation();
    }

    public static int getMaxExposureCompensation() {
        return sCameraDevice == null ? 0 : sCameraDevice.getParameters().getMaxExposureCompensation();
    }

    public static float getExposureCompensationStep() {
        return sCameraDevice == null ? 0 : sCameraDevice.getParameters().getExposureCompensationStep();
    }

    // ---- touch focus ----

    /** Touches anywhere on the current display may focus. */
    public static void calValidTouchFocusArea() {
        DisplayMetrics metrics = sContext.getResources().getDisplayMetrics();
        sValidTouchArea.set(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean isTouchFocusAreaValid(MotionEvent event) {
        // Rect.contains excludes the right and bottom edges, so a touch at x equal to widthPixels
        // is rejected.
        return sValidTouchArea.contains((int) event.getX(), (int) event.getY());
    }

    public static int clamp(int x, int min, int max) {
        // Assumes min <= max; with min above max, max is returned.
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    /**
     * Order matters: mirror, then rotate, then scale the 2000-unit range to the view and move the
     * origin to its centre. Example: point (1000, 0), unmirrored at orientation 0 in a 2000x1000
     * view, maps to (2000, 500), the right edge at mid-height.
     */
    public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
            int viewWidth, int viewHeight) {
        // Driver areas run from -1000 to 1000; this maps them onto the view.
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    public static void rectFToRect(RectF rectF, Rect rect) {
        // Math.round rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2.
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    /**
     * Centres the focus area on the tapped point in driver coordinates and gives it the preview's
     * aspect, so it covers a square on screen; null when that is the area already.
     */
    public static Rect optmizeFocusAreaRect(Rect rect, Point point, float aspect) {
        int halfWidth = rect.width() / 2;
        // Width 200 at aspect 4/3 gives halfWidth 100 and halfHeight round(75) = 75.
        int halfHeight = Math.round(halfWidth / aspect);
        // Clamping keeps the whole rectangle inside -1000..1000. A tap at x 950 with halfWidth 100
        // is moved to 900, giving left 800 and right 1000.
        int x = clamp(point.x, -1000 + halfWidth, 1000 - halfWidth);
        int y = clamp(point.y, -1000 + halfHeight, 1000 - halfHeight);
        Rect result = new Rect(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
        // Null lets the caller skip resetting an area that has not changed.
        return result.equals(rect) ? null : result;
    }

    // ---- misc ----

    public static boolean isUriValid(Uri uri, ContentResolver resolver) {
        if (uri == null) return false;
        // A null cursor or no rows means the item is gone. try-with-resources closes the cursor
        // and skips a null one.
        try (Cursor cursor = resolver.query(uri, new String[] {"_id"}, null, null, null)) {
            return cursor != null && cursor.getCount() > 0;
        } catch (RuntimeException e) {
            Log.e(TAG, "Can't query " + uri, e);
            return false;
        }
    }

    public static void stopFMRadioPlay(Context context) {
        context.sendBroadcast(new Intent("android.intent.action.FM").putExtra("state", 0));
    }

    public static void showErrorAndFinish(Activity activity, int msgId) {
        showFatalErrorAndFinish(activity, activity.getString(R.string.camera_error_title),
                activity.getString(msgId));
    }

    public static void showFatalErrorAndFinish(final Activity activity, String title, String message) {
        // The OK button finishes the activity, and setCancelable(false) makes it the only way out
        // of the dialog.
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        };
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, buttonListener)
                .show();
    }

    public static void fadeIn(View view) {
        // Views that are already visible are left alone, so repeated calls do not restart the
        // fade.
        if (view.getVisibility() == View.VISIBLE) return;
        view.setVisibility(View.VISIBLE);
        Animation animation = new AlphaAnimation(0F, 1F);
        animation.setDuration(400);
        view.startAnimation(animation);
    }

    public static void fadeOut(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        Animation animation = new AlphaAnimation(1F, 0F);
        animation.setDuration(400);
        view.startAnimation(animation);
        // Visibility becomes GONE at once, so layout and visibility checks see the view hidden
        // while the 400 ms fade runs.
        view.setVisibility(View.GONE);
    }

    public static Bitmap rotate(Bitmap b, int degrees) {
        // Multiples of 360, and null, return the input unchanged.
        if (degrees % 360 != 0 && b != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
            Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            // createBitmap may return the same bitmap, so the original is recycled only when a new
            // copy exists. After that the caller must use the returned bitmap.
            if (b != b2) {
                b.recycle();
                b = b2;
            }
        }
        return b;
    }

    public static Bitmap makeBitmap(byte[] jpegData, int maxNumOfPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, so no pixels are allocated before the sample size is
        // chosen.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        // Data that does not decode has no size, and the method returns null.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int sampleSize = 1;
        // Doubles the sample size until the pixel count fits: 4000x3000 (12,000,000) with a limit
        // of 3,000,000 stops at 2, giving 2000x1500. The long product keeps large sizes from
        // overflowing int.
        while ((long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) > maxNumOfPixels) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
    }

    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            // Every Throwable from close is swallowed, errors included.
            c.close();
        } catch (Throwable t) {
            // do nothing
        }
    }

    /** A name from the date, with _1, _2, ... for further pictures in the same second. */
    public static synchronized String createJpegName(long dateTaken) {
        String result = sImageFileNamer.format(new Date(dateTaken));
        // Compares whole seconds. With sLastDate 5100, pictures at 5400 and 5900 get _1 and _2,
        // and 6000 starts a new second with no suffix. sLastDate stays at the first picture of
        // each second.
        if (dateTaken / 1000 == sLastDate / 1000) {
            sSameSecondCount++;
            result += "_" + sSameSecondCount;
        } else {
            sLastDate = dateTaken;
            sSameSecondCount = 0;
        }
        return result;
    }

    public static void broadcastNewPicture(Context context, Uri uri) {
        // Broadcasts ACTION_NEW_PICTURE with the image URI as its data, for any receiver listening
        // for new camera pictures.
        context.sendBroadcast(new Intent(android.hardware.Camera.ACTION_NEW_PICTURE, uri));
    }
}
