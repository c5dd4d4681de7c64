package com.android.hwcamera;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): starts one of the app's screens with the intent the app itself sends for
 * it, under the Host, and writes a PNG of the top window.
 *
 * <pre>mvn -q test -Dtest=Start -Dstart.activity=camera -Dstart.input=DIR -Dstart.out=shot.png</pre>
 * start.activity: camera (the launcher's intent), capture (IMAGE_CAPTURE), panorama (start.file
 * names the picture). start.input is handed to the camera device stand-in.
 * start.steps: what the user does, in turn, e.g. click:shutter_button,key:CAMERA,key:BACK.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String input = System.getProperty("start.input");
        if (input != null) System.setProperty("hwcamera.input", new File(input).getAbsolutePath());
        Host.declareCameras();
        Host.declareStorage();
        Host host = new Host();
        if (host.launch(intentFor(System.getProperty("start.activity", "camera"))) == null) return;
        long millis = Long.getLong("start.millis", 3000);
        host.settle(millis);
        for (String step : System.getProperty("start.steps", "").split(",")) {
            if (step.isEmpty()) continue;
            host.step(step);
            host.settle(millis);
        }
        host.screenshot(new File(System.getProperty("start.out", "target/start.png")));
        host.finish();
    }

    private static Intent intentFor(String what) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        switch (what) {
            case "camera":
                return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            case "capture":
                return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setPackage(pkg);
            case "panorama":
                return new Intent("android.intent.gallery3dreview.action.VIEW",
                        Uri.parse("content://com.prirevik.csps.PanoramaWall/data?imgPath="
                                + System.getProperty("start.file") + "&FOV=" + System.getProperty("start.fov", "60")));
            default:
                throw new IllegalArgumentException("start.activity: " + what);
        }
    }
}
