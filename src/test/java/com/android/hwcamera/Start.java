package com.android.hwcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's part of a start (README, "Start"): it declares the device's cameras, starts one of the
 * app's screens with the intent the app itself sends for it, launches what the app starts and hands
 * results back, and writes a PNG of the top window.
 *
 * <pre>mvn -q test -Dtest=Start -Dstart.activity=camera -Dstart.input=DIR -Dstart.out=shot.png</pre>
 * start.activity: camera (the launcher's intent), capture (IMAGE_CAPTURE), rewind, action, panorama
 * (start.file names the picture). start.input is handed to the camera device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();

    @Test
    public void start() throws Exception {
        String what = System.getProperty("start.activity", "camera");
        String input = System.getProperty("start.input");
        if (input != null) System.setProperty("hwcamera.input", new File(input).getAbsolutePath());
        declareCameras();
        Intent intent = intentFor(what);
        if (!launch(intent)) return;
        settle(Long.getLong("start.millis", 3000));
        screenshot(new File(System.getProperty("start.out", "target/start.png")));
    }

    private static void declareCameras() {
        CameraInfo back = new CameraInfo();
        back.facing = CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        CameraInfo front = new CameraInfo();
        front.facing = CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    private static Intent intentFor(String what) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        switch (what) {
            case "camera":
                return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            case "capture":
                return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setPackage(pkg);
            case "rewind":
                return new Intent().setClassName(pkg, "com.prirevik.hwcamera.rewind.RewindActivity");
            case "action":
                return new Intent().setClassName(pkg, "com.prirevik.hwcamera.strobe.StrobeViewerActivity")
                        .putExtra("load", System.getProperty("start.file"));
            case "panorama":
                return new Intent("android.intent.gallery3dreview.action.VIEW",
                        Uri.parse("content://com.prirevik.csps.PanoramaWall/data?imgPath="
                                + System.getProperty("start.file") + "&FOV=" + System.getProperty("start.fov", "60")));
            default:
                throw new IllegalArgumentException("start.activity: " + what);
        }
    }

    /** Starts the activity that the intent resolves to in this app; false where it can't. */
    @SuppressWarnings("unchecked")
    private boolean launch(Intent intent) {
        ComponentName name = intent.getComponent();
        if (name == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("start: no activity of this app takes " + intent);
                return false;
            }
            name = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(name.getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("start stops here: " + name.getClassName() + " is not in the build yet");
            return false;
        }
        System.out.println("start: " + name.getShortClassName() + " with " + intent);
        mStack.add(Robolectric.buildActivity(cls, new Intent(intent).setComponent(name)).setup());
        return true;
    }

    /** Runs the main looper for the given time, launching started activities and returning results. */
    private void settle(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        while (!mStack.isEmpty() && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Activity top = mStack.get(mStack.size() - 1).get();
            ShadowActivity shadow = shadowOf(top);
            Intent next = shadow.getNextStartedActivity();
            if (next != null) {
                System.out.println("start: " + top.getLocalClassName() + " starts " + next);
                launch(next);
            } else if (top.isFinishing() && mStack.size() > 1) {
                mStack.remove(mStack.size() - 1).pause().stop().destroy();
                Activity caller = mStack.get(mStack.size() - 1).get();
                ShadowActivity.IntentForResult req = shadowOf(caller).peekNextStartedActivityForResult();
                if (req != null) {
                    shadowOf(caller).receiveResult(req.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
            }
        }
    }

    private void screenshot(File out) throws Exception {
        if (mStack.isEmpty()) return;
        View decor = mStack.get(mStack.size() - 1).get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("start: screenshot " + out.getAbsolutePath());
    }
}
