/*
 * Each test shoots the three solid-colour input pictures written in setUp with a camera launched
 * through Host, then waits for the saved JPEGs or the started intents that it checks, either
 * through launchAndShoot or with its own wait. The shoot mode is set before the launch, and
 * tearDown finishes every screen and clears the input property before the next test. The static
 * helpers are package-visible, and ActionTest uses setShootMode and jpegs.
 */
package com.android.hwcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The capture jobs, from the shutter to the saved pictures, on input pictures. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Host mHost;

    @Before
    public void setUp() throws IOException {
        Host.declareCameras();
        Host.declareStorage();
        mHost = new Host();
        File input = mFolder.newFolder("input");
        // Three 64 by 48 pictures with red 200 and blue 30, and green 40, 100 and 160 for i = 0, 1
        // and 2.
        for (int i = 0; i < 3; i++) {
            writePicture(new File(input, "p" + i + ".png"), Color.rgb(200, 40 + 60 * i, 30));
        }
        System.setProperty("hwcamera.input", input.getPath());
    }

    @After
    public void tearDown() {
        mHost.finish();
        System.clearProperty("hwcamera.input");
    }

    /**
     * A picture of one colour; PNG ignores the quality of 100, being lossless.
     */
    static void writePicture(File file, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void setShootMode(String mode) {
        // Writes the shoot-mode preference through JobsTest; each test here calls it before
        // launching.
        JobsTest.setting("pref_camera_shootmode_key", mode);
    }

    /** Shoots, and lets the app run until the expected pictures are in the folder. */
    private Camera launchAndShoot(String folder, int pictures) {
        Camera camera = mHost.launchCamera();
        camera.findViewById(R.id.shutter_button).performClick();
        // At least that many files ends the wait, so extra files still pass; half a second more
        // lets the work after the last file run.
        mHost.settleUntil(() -> jpegs(folder).length >= pictures, 20000);
        mHost.settle(500);
        return camera;
    }

    static File[] jpegs(String folder) {
        File[] files = new File(folder).listFiles((dir, name) -> name.endsWith(".jpg"));
        // listFiles gives null for a folder that is not there, so callers get an empty array and
        // can always take its length.
        return files == null ? new File[0] : files;
    }

    @Test
    public void singleShotSavesTheInputPictureWithItsRowAndThumbnail() {
        Camera camera = launchAndShoot(Storage.getCameraPath(), 1);
        File[] saved = jpegs(Storage.getCameraPath());
        assertEquals(1, saved.length);
        // The name is IMG_, eight digits, an underscore, six digits, then .jpg.
        assertTrue(saved[0].getName(), saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(1280, picture.getWidth());
        int pixel = picture.getPixel(640, 480);
        // Red 200 and green 40 are the first input picture's, allowed 8 off for JPEG loss; the
        // picture is saved 1280 wide from a 64-wide input.
        assertEquals(200, Color.red(pixel), 8);
        assertEquals(40, Color.green(pixel), 8);
        // The media provider set up by declareStorage must hold a row with the saved file's path
        // and name.
        try (Cursor row = camera.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_data", "_display_name"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(saved[0].getPath(), row.getString(0));
            assertEquals(saved[0].getName(), row.getString(1));
        }
        assertNotNull(((RotateImageView) camera.findViewById(R.id.review_thumbnail)).getDrawable());
        // Held upright, the back camera (mounted at 90 degrees) tags the picture to turn 90.
        assertEquals(90, Exif.getOrientation(readAll(saved[0])));

        // The thumbnail is kept across a restart.
        mHost.finish();
        // By the time every screen is finished the thumbnail file is in the files folder, and a
        // second launch shows a thumbnail again.
        assertTrue(new File(camera.getFilesDir(), "last_image_thumb").isFile());
        Camera again = mHost.launchCamera();
        assertNotNull(((RotateImageView) again.findViewById(R.id.review_thumbnail)).getDrawable());
    }

    private static byte[] readAll(File file) {
        try {
            // Wraps the checked exception so the call fits inside an assertion.
            return java.nio.file.Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void burstSavesTenPicturesBehindASavingDialog() {
        setShootMode("burst");
        launchAndShoot(Storage.getCameraPath(), Config.BURST_MAX_NUMBER);
        assertEquals(Config.BURST_MAX_NUMBER, jpegs(Storage.getCameraPath()).length);
        assertSavingDialogCameAndWent(mHost);
    }

    static void assertSavingDialogCameAndWent(Host host) {
        // Dialogs shown so far; the wait ends once none is showing, and at least one of them must
        // have been a ProgressDialog.
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        host.settleUntil(() -> shown.stream().noneMatch(android.app.Dialog::isShowing), 20000);
        assertTrue(shown.stream().anyMatch(d -> d instanceof android.app.ProgressDialog));
        assertTrue(shown.stream().noneMatch(android.app.Dialog::isShowing));
    }

    @Test
    public void rewindBurstGoesToTheRewindScreen() {
        setShootMode("group");
        Camera camera = launchAndShoot(Storage.getRewindPath(), Config.REWIND_PIC_NUM);
        assertEquals(Config.REWIND_PIC_NUM, jpegs(Storage.getRewindPath()).length);
        // A rewind burst saves to the rewind folder, and the camera folder stays empty.
        assertEquals(0, jpegs(Storage.getCameraPath()).length);
        mHost.settleUntil(() -> !mHost.started.isEmpty(), 20000);
        // The next activity started for a result must be the rewind screen, named by its class
        // name string, with REWIND_RESULT_CODE.
        ShadowActivity.IntentForResult started = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(Camera.REWIND_RESULT_CODE, started.requestCode);
        assertEquals("com.prirevik.hwcamera.rewind.RewindActivity", started.intent.getComponent().getClassName());
    }

    @Test
    public void actionBurstGoesToTheActionScreenWithItsFolder() {
        setShootMode("action");
        Camera camera = launchAndShoot(Storage.getActionPath(), Config.ACTION_PIC_NUM);
        assertEquals(Config.ACTION_PIC_NUM, jpegs(Storage.getActionPath()).length);
        // The app moves on 500 ms after the last save is done, which comes after the file.
        mHost.settleUntil(() -> !mHost.started.isEmpty(), 20000);
        ShadowActivity.IntentForResult started = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(Camera.ACTION_RESULT_CODE, started.requestCode);
        // LOAD_EXTRA carries the action folder's path to the next screen.
        assertEquals(Storage.getActionPath(), started.intent.getStringExtra(Camera.LOAD_EXTRA));
    }

    @Test
    public void panoramaSweepSavesAWidePictureAndOpensTheViewer() {
        setShootMode("panorama");
        Camera camera = mHost.launchCamera();
        camera.findViewById(R.id.shutter_button).performClick();
        // There is no file count to wait on here: the wait ends at the first started intent, and
        // the panorama must be saved by then.
        mHost.settleUntil(() -> mHost.started.size() > 0, 20000);
        File[] saved = jpegs(Storage.getCameraPath());
        assertEquals(1, saved.length);
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        assertTrue(picture.getWidth() > 2 * picture.getHeight());
        // The latest intent started is the viewer's; it carries the file's path as imgPath and the
        // field of view as FOV, 159 within 0.01.
        Intent viewer = mHost.started.get(mHost.started.size() - 1);
        assertEquals("android.intent.gallery3dreview.action.VIEW", viewer.getAction());
        assertEquals(saved[0].getPath(), viewer.getData().getQueryParameter("imgPath"));
        assertEquals(159f, Float.parseFloat(viewer.getData().getQueryParameter("FOV")), 0.01f);
    }
}
