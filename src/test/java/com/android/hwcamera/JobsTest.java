/*
 * Drives the camera screen through Host, one user job per test, and checks the outcome as .jpg
 * files in the camera folder, camera device parameters, shown views, started intents or activity
 * results. setUp calls Host's declare steps before building the Host, writes three input pictures
 * and a faces.txt beside them, and names that folder in the hwcamera.input system property. Each
 * test writes its settings, launches, then acts with clicks, taps or keys, with settle calls
 * between steps that give the screen time to respond. tearDown finishes the host and clears the
 * property.
 */
package com.android.hwcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.hwcamera.hwui.FocusIndicatorView;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The camera screen's jobs, each from the user's action to its result. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so files from one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Host mHost;

    @Before
    public void setUp() throws IOException {
        Host.declareCameras();
        Host.declareStorage();
        mHost = new Host();
        File input = mFolder.newFolder("input");
        // Three pictures, p0 to p2, all one flat colour, matching the three names in faces.txt.
        for (int i = 0; i < 3; i++) {
            CaptureTest.writePicture(new File(input, "p" + i + ".png"), Color.rgb(40, 90, 200));
        }
        // One face in each picture, driver coordinates: smiling in p1 and p2, eyes shut in p0.
        Files.write(new File(input, "faces.txt").toPath(), ("p0.png 7 -300 -300 100 100 20 90\n"
                + "p1.png 7 -300 -300 100 100 80 10\np2.png 7 -300 -300 100 100 90 10\n").getBytes());
        // The property holds the per-test folder path and is cleared in tearDown, so no later test
        // in the same JVM sees it.
        System.setProperty("hwcamera.input", input.getPath());
    }

    @After
    public void tearDown() {
        // The host is finished before the property is cleared, so it still names the folder while
        // the screen shuts down.
        mHost.finish();
        System.clearProperty("hwcamera.input");
    }

    /**
     * commit writes synchronously, so the value is stored before the next launch; every test here
     * writes its settings before launchCamera.
     */
    static void setting(String key, String value) {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.android.hwcamera_preferences_0", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    /**
     * With up false only ACTION_DOWN is sent, which leaves the key held down.
     */
    private static void key(Activity activity, int code, boolean up) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        if (up) activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * list returns null when the folder does not exist, which counts as zero; only names ending in
     * .jpg count.
     */
    private static int pictures() {
        String[] names = new File(Storage.getCameraPath()).list((dir, name) -> name.endsWith(".jpg"));
        return names == null ? 0 : names.length;
    }

    @Test
    public void cameraKeyTakesAPicture() {
        Camera camera = mHost.launchCamera();
        key(camera, KeyEvent.KEYCODE_CAMERA, true);
        mHost.settle(1500);
        assertEquals(1, pictures());
    }

    @Test
    public void halfPressFocusesAndShowsTheResult() {
        setting("pref_camera_auto_focusmode_key", "off");
        Camera camera = mHost.launchCamera();
        // The focus key goes down and stays down: a half press.
        key(camera, KeyEvent.KEYCODE_FOCUS, false);
        mHost.settle(300);
        // The focus request is checked 300 ms in, and the focused art a further 500 ms later.
        assertTrue(shadowOf(camera.mCameraDevice.getAndroidCamera()).hasRequestedAutoFocus());
        mHost.settle(500);
        FocusIndicatorView indicator = (FocusIndicatorView) camera.findViewById(R.id.focus_indicator);
        // Drawable instances differ between calls, so the check compares the resource id each
        // drawable was created from.
        assertEquals(shadowOf(camera.getResources().getDrawable(R.drawable.ic_focus_focused)).getCreatedFromResId(),
                shadowOf(indicator.getBackground()).getCreatedFromResId());
    }

    @Test
    public void volumeKeysZoomInAndOutAfterTheirHint() {
        Camera camera = mHost.launchCamera();
        // The zoom hint toast is already up right after launch; its text is read from the message
        // view inside the toast.
        assertEquals(camera.getString(R.string.zoom_hint_toast), ((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.message)).getText().toString());
        key(camera, KeyEvent.KEYCODE_VOLUME_UP, true);
        mHost.settle(300);
        key(camera, KeyEvent.KEYCODE_VOLUME_UP, true);
        mHost.settle(300);
        // The expected values make each press one zoom step from 0: two ups give 2, then one down
        // gives 1.
        assertEquals(2, camera.mCameraDevice.getParameters().getZoom());
        key(camera, KeyEvent.KEYCODE_VOLUME_DOWN, true);
        mHost.settle(300);
        assertEquals(1, camera.mCameraDevice.getParameters().getZoom());
    }

    @Test
    public void flashIconCyclesTheFlashMode() {
        Camera camera = mHost.launchCamera();
        // Each click on the flash icon moves on one mode: auto, then on, then off.
        assertEquals("auto", camera.mCameraDevice.getParameters().getFlashMode());
        camera.findViewById(R.id.camera_flash_image).performClick();
        mHost.settle(300);
        assertEquals("on", camera.mCameraDevice.getParameters().getFlashMode());
        camera.findViewById(R.id.camera_flash_image).performClick();
        mHost.settle(300);
        assertEquals("off", camera.mCameraDevice.getParameters().getFlashMode());
    }

    @Test
    public void thumbnailOpensTheLastPictureInAViewer() {
        Camera camera = mHost.launchCamera();
        camera.findViewById(R.id.shutter_button).performClick();
        mHost.settle(1500);
        camera.findViewById(R.id.review_thumbnail).performClick();
        mHost.settle(300);
        // started records the intents the host has started, with the newest last.
        Intent view = mHost.started.get(mHost.started.size() - 1);
        assertEquals("com.android.camera.action.REVIEW", view.getAction());
        // The path without its last segment must equal the images URI path, e.g.
        // /external/images/media/5 gives /external/images/media, so the viewer gets one row of the
        // images table.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath(), view.getData().getPath()
                .substring(0, view.getData().getPath().lastIndexOf('/')));
    }

    @Test
    public void reviewShowsThePictureAndDeletesIt() {
        // A 5000 ms review time keeps the review up for the checks below.
        setting("pref_camera_review_key", "5000");
        Camera camera = mHost.launchCamera();
        camera.findViewById(R.id.shutter_button).performClick();
        mHost.settle(1500);
        assertTrue(camera.findViewById(R.id.review_image).isShown());
        assertTrue(camera.findViewById(R.id.review_layout).isShown());
        camera.findViewById(R.id.review_delete_button).performClick();
        mHost.settle(500);
        // Zero .jpg files means the picture file itself is gone, not just the review screen.
        assertEquals(0, pictures());
    }

    @Test
    public void reviewSetsThePictureAsWithTheChosenApp() {
        // Declaring an app for ACTION_ATTACH_DATA gives the chooser list an entry at position 0.
        Host.declareApp(Intent.ACTION_ATTACH_DATA, "org.example.wallpaper.Set");
        setting("pref_camera_review_key", "5000");
        Camera camera = mHost.launchCamera();
        camera.findViewById(R.id.shutter_button).performClick();
        mHost.settle(1500);
        camera.findViewById(R.id.review_setas_button).performClick();
        mHost.settle(300);
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.review_list_style);
        // The row view comes from the list's own adapter, so the click reaches the item handler
        // just as a user's tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        mHost.settle(300);
        Intent set = mHost.started.get(mHost.started.size() - 1);
        assertEquals(Intent.ACTION_ATTACH_DATA, set.getAction());
        assertEquals("image/jpeg", set.getStringExtra("mimeType"));
        // The data URI must resolve to a row whose _data file is really on disk.
        try (Cursor row = camera.getContentResolver().query(set.getData(), new String[] {"_data"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(new File(row.getString(0)).exists());
        }
    }

    @Test
    public void selfTimerCountsDownThenShootsAndBackCancelsIt() {
        // With a 2000 ms timer: "2" at 100 ms, "1" at 1100 ms with no picture yet, and one picture
        // by 3100 ms.
        setting("pref_camera_timer_key", "2000");
        Camera camera = mHost.launchCamera();
        camera.findViewById(R.id.shutter_button).performClick();
        mHost.settle(100);
        TextView counter = (TextView) camera.findViewById(R.id.counter_down_time);
        assertTrue(counter.isShown());
        assertTrue(camera.findViewById(R.id.camera_preview).isShown());
        assertEquals("2", counter.getText().toString());
        mHost.settle(1000);
        assertEquals("1", counter.getText().toString());
        assertEquals(0, pictures());
        mHost.settle(2000);
        assertEquals(1, pictures());

        // A second countdown, cancelled by back at 100 ms; 3000 ms later there is still one
        // picture and the screen is still open.
        camera.findViewById(R.id.shutter_button).performClick();
        mHost.settle(100);
        key(camera, KeyEvent.KEYCODE_BACK, true);
        mHost.settle(3000);
        assertEquals(1, pictures());
        assertFalse(camera.isFinishing());
    }

    @Test
    public void imageCaptureIntentReturnsThePictureInline() {
        // Setting the package makes the capture intent resolve to this app's camera.
        Activity camera = mHost.launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .setPackage("com.android.hwcamera"));
        mHost.settle(1000);
        camera.findViewById(R.id.shutter_button).performClick();
        mHost.settle(1500);
        camera.findViewById(R.id.btn_ok).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // Without EXTRA_OUTPUT the picture comes back as a Bitmap in the "data" extra, and no .jpg
        // is left in the camera folder.
        Bitmap data = shadowOf(camera).getResultIntent().getParcelableExtra("data");
        assertNotNull(data);
        assertEquals(0, pictures());
    }

    @Test
    public void imageCaptureIntentWritesToTheGivenOutput() throws IOException {
        // newFile creates an empty file, so a length above zero shows the picture was written into
        // it.
        File out = mFolder.newFile("out.jpg");
        Activity camera = mHost.launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .setPackage("com.android.hwcamera").putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out)));
        mHost.settle(1000);
        camera.findViewById(R.id.shutter_button).performClick();
        mHost.settle(1500);
        camera.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(out.length() > 0);
    }

    @Test
    public void gridLinesFollowTheirSetting() {
        setting("pref_camera_grid_key", "on");
        Camera camera = mHost.launchCamera();
        assertTrue(camera.findViewById(R.id.gridLines).isShown());
    }

    @Test
    public void optionsMenuItemGoesToRewindAndTheSwitchToVideo() {
        Camera camera = mHost.launchCamera();
        // The options menu is built directly on a MenuBuilder, and its item at position 0 is the
        // one expected to lead to rewind.
        com.android.internal.view.menu.MenuBuilder menu = new com.android.internal.view.menu.MenuBuilder(camera);
        assertTrue(camera.onCreateOptionsMenu(menu));
        assertTrue(menu.performItemAction(menu.getItem(0), 0));
        // Rewind is started for a result with REWIND_RESULT_CODE as the request code.
        assertEquals(Camera.REWIND_RESULT_CODE, shadowOf(camera).getNextStartedActivityForResult().requestCode);
        Host.tap(camera.findViewById(R.id.camera_switch));
        mHost.settle(300);
        // The switch starts the video camera through an intent and finishes this screen.
        assertTrue(mHost.started.stream().anyMatch(i -> MediaStore.INTENT_ACTION_VIDEO_CAMERA.equals(i.getAction())));
        assertTrue(camera.isFinishing());
    }

    @Test
    public void hdrKeepsTheOriginalWhenAsked() {
        setting("pref_camera_shootmode_key", "hdr");
        setting("pref_camera_hdr_save_mode", "on");
        mHost.launchCamera().findViewById(R.id.shutter_button).performClick();
        mHost.settle(2000);
        // Two files: the HDR picture and, with save mode on, the original kept beside it.
        assertEquals(2, pictures());
    }

    @Test
    public void smileShotWaitsForTheSmileAndFacesShowWithTheBlinkIcon() {
        setting("pref_camera_shootmode_key", "smile");
        setting("pref_camera_facedetection_key", "on");
        Camera camera = mHost.launchCamera();
        assertTrue(camera.findViewById(R.id.face_view).isShown());
        assertTrue(camera.findViewById(R.id.camera_state_blink).isShown());
        // The face (driver -300,-300..100,100) stands on the preview, turned a quarter, at 45..65%
        // of its width and 35..55% of its height; its green frame (the art keeps a margin) is drawn round it there.
        View preview = camera.findViewById(R.id.camera_preview);
        // The preview's offset in the window turns preview coordinates into screen-bitmap
        // coordinates.
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        int[] frame = new int[4];
        assertTrue(mHost.settleUntil(() -> {
            Bitmap screen = mHost.screen();
            // Reset on every try so that no match from an earlier frame survives; -1 also lets the
            // max below start from any x.
            java.util.Arrays.fill(frame, -1);
            for (int y = 0; y < preview.getHeight(); y++) {
                for (int x = 0; x < preview.getWidth(); x++) {
                    int c = screen.getPixel(at[0] + x, at[1] + y);
                    // Counts only strongly green pixels: green at least 180, red and blue at most
                    // 100.
                    if (Color.green(c) < 180 || Color.red(c) > 100 || Color.blue(c) > 100) continue;
                    // Rows are scanned top down, so frame[1] is the first matched row and frame[3]
                    // the last, while frame[0] and frame[2] are the smallest and largest matched
                    // x.
                    if (frame[0] < 0 || x < frame[0]) frame[0] = x;
                    if (frame[1] < 0) frame[1] = y;
                    frame[2] = Math.max(frame[2], x);
                    frame[3] = y;
                }
            }
            // settleUntil keeps trying for up to 5000 ms and is true once any green pixel has been
            // found.
            return frame[0] >= 0;
        }, 5000));
        // Each edge is allowed 5 pixels either way, e.g. on a preview 1000 wide the left edge must
        // fall at 445 to 455 and the right at 645 to 655.
        assertEquals(preview.getWidth() * 0.45, frame[0], 5);
        assertEquals(preview.getHeight() * 0.35, frame[1], 5);
        assertEquals(preview.getWidth() * 0.65, frame[2], 5);
        assertEquals(preview.getHeight() * 0.55, frame[3], 5);
        camera.findViewById(R.id.shutter_button).performClick();
        mHost.settle(300);
        // No picture 300 ms after the shutter, and at least one within the following 3000 ms.
        assertEquals(0, pictures());
        mHost.settle(3000);
        assertTrue(pictures() >= 1);
    }

    @Test
    public void smileShotAfterATapOnTheFaceWaitsForThatFacesSmile() {
        setting("pref_camera_shootmode_key", "smile");
        setting("pref_camera_facedetection_key", "on");
        Camera camera = mHost.launchCamera();
        View preview = camera.findViewById(R.id.camera_preview);
        mHost.settle(500);
        // The face stands at 45..65% of the preview's width and 35..55% of its height; it does not
        // smile yet, and smiles from the next picture on.
        Host.tapAt(preview, preview.getWidth() * 0.55f, preview.getHeight() * 0.45f);
        camera.findViewById(R.id.shutter_button).performClick();
        mHost.settle(300);
        assertEquals(0, pictures());
        mHost.settle(3000);
        assertTrue(pictures() >= 1);
    }

    @Test
    public void tapOnThePreviewFocusesThere() {
        setting("pref_camera_auto_focusmode_key", "off");
        Camera camera = mHost.launchCamera();
        Host.tap(camera.findViewById(R.id.camera_preview));
        mHost.settle(300);
        android.hardware.Camera device = camera.mCameraDevice.getAndroidCamera();
        assertTrue(shadowOf(device).hasRequestedAutoFocus());
        // The tap sets exactly one focus area.
        assertEquals(1, camera.mCameraDevice.getParameters().getFocusAreas().size());
    }

    @Test
    public void shutterAfterATapOnThePreviewTakesThePictureOnceFocused() {
        Camera camera = mHost.launchCamera();
        // The shutter is pressed straight after the tap with no settle in between; one picture
        // must still come within 1500 ms.
        Host.tap(camera.findViewById(R.id.camera_preview));
        camera.findViewById(R.id.shutter_button).performClick();
        mHost.settle(1500);
        assertEquals(1, pictures());
    }

    @Test
    public void backClosesTheOpenPanelBeforeLeaving() {
        Camera camera = mHost.launchCamera();
        camera.findViewById(R.id.panelHandle).performClick();
        mHost.settle(500);
        // The first back closes the open top panel and leaves the screen up; the second, sent at
        // once, finishes it.
        key(camera, KeyEvent.KEYCODE_BACK, true);
        mHost.settle(1500);
        assertFalse(((com.android.hwcamera.hwui.SuperPanel) camera.findViewById(R.id.topPanel)).isOpen());
        assertFalse(camera.isFinishing());
        key(camera, KeyEvent.KEYCODE_BACK, true);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void imageCaptureIntentRetakesAndCancels() {
        Activity camera = mHost.launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .setPackage("com.android.hwcamera"));
        mHost.settle(1000);
        camera.findViewById(R.id.shutter_button).performClick();
        mHost.settle(1500);
        // Retake brings the shutter back without ending the activity; cancel then finishes it with
        // RESULT_CANCELED.
        camera.findViewById(R.id.btn_retake).performClick();
        mHost.settle(500);
        assertFalse(camera.isFinishing());
        assertTrue(camera.findViewById(R.id.shutter_button).isShown());
        camera.findViewById(R.id.shutter_button).performClick();
        mHost.settle(1500);
        camera.findViewById(R.id.btn_cancel).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }

    @Test
    public void imageCaptureIntentWithCropAsksForTheCropAndForwardsItsResult() {
        Activity camera = mHost.launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .setPackage("com.android.hwcamera").putExtra("crop", "circle"));
        mHost.settle(1000);
        camera.findViewById(R.id.shutter_button).performClick();
        mHost.settle(1500);
        camera.findViewById(R.id.btn_ok).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult crop =
                shadowOf(camera).getNextStartedActivityForResult();
        assertEquals("com.android.hwcamera.action.CROP", crop.intent.getAction());
        // The "circle" crop extra becomes "true" under circleCrop in the crop request.
        assertEquals("true", crop.intent.getExtras().getString("circleCrop"));
        // receiveResult hands the crop result back to the camera, which must finish with that
        // result's "data" extra unchanged.
        shadowOf(camera).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", "cropped"));
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals("cropped", shadowOf(camera).getResultIntent().getStringExtra("data"));
    }

    @Test
    public void gpsTagsThePictureWithTheFix() throws IOException {
        android.location.LocationManager locations = RuntimeEnvironment.getApplication()
                .getSystemService(android.location.LocationManager.class);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // This test writes the GPS setting to "com.android.hwcamera_preferences", not the file
        // that setting() uses.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.android.hwcamera_preferences",
                Context.MODE_PRIVATE).edit().putString("pref_camera_gps_key", "on").commit();
        Camera camera = mHost.launchCamera();
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(-2.25);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix is given time to arrive before the GPS signal icon is checked.
        shadowOf(locations).simulateLocation(fix);
        mHost.settle(300);
        assertTrue(camera.findViewById(R.id.gps_signal_true).isShown());
        camera.findViewById(R.id.shutter_button).performClick();
        mHost.settle(1500);
        try (android.database.Cursor row = camera.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"latitude", "longitude", "_data"},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            // The row's columns must hold the fix, and the file's EXIF must carry the same
            // latitude within 1e-4.
            assertEquals(48.5, row.getDouble(0), 1e-6);
            assertEquals(-2.25, row.getDouble(1), 1e-6);
            float[] latLong = new float[2];
            assertTrue(new android.media.ExifInterface(row.getString(2)).getLatLong(latLong));
            assertEquals(48.5, latLong[0], 1e-4);
        }
    }

    @Test
    public void turningGpsOnWithLocationOffAsksToOpenTheLocationSettings() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        Camera camera = mHost.launchCamera();
        camera.findViewById(R.id.panelHandle).performClick();
        mHost.settle(500);
        camera.findViewById(R.id.firstPanelItem).performClick();
        mHost.settle(500);
        // The settings row is found by its visible title.
        Host.tap(SettingsTest.rowTitled(camera, "GPS tag"));
        mHost.settle(500);
        android.widget.PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(camera.getString(R.string.gps_attention_dialog_info), ((TextView) dialog.getContentView()
                .findViewById(R.id.dialogsummary)).getText().toString());
        dialog.getContentView().findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void lowLightShootsOnePictureBehindAProgressDialog() {
        setting("pref_camera_shootmode_key", "lowlight");
        mHost.launchCamera().findViewById(R.id.shutter_button).performClick();
        mHost.settle(1500);
        assertEquals(1, pictures());
        // The saving dialog must have shown during the save and be gone afterwards.
        CaptureTest.assertSavingDialogCameAndWent(mHost);
    }

    @Test
    public void tapOnADetectedFaceFocusesOnThatFace() {
        setting("pref_camera_facedetection_key", "on");
        setting("pref_camera_auto_focusmode_key", "off");
        Camera camera = mHost.launchCamera();
        com.android.hwcamera.hwui.FaceInfo face = new com.android.hwcamera.hwui.FaceInfo();
        // The same rectangle as in faces.txt, so the tap goes to where that face is drawn on
        // screen.
        face.setFaceRect(new android.graphics.Rect(-300, -300, 100, 100));
        android.graphics.Rect onScreen = ((com.android.hwcamera.hwui.FaceView) camera.findViewById(R.id.face_view))
                .transformFaceCoordinate(face);
        Host.tapAt(camera.findViewById(R.id.camera_preview), onScreen.centerX(), onScreen.centerY());
        mHost.settle(300);
        java.util.List<android.hardware.Camera.Area> areas = camera.mCameraDevice.getParameters().getFocusAreas();
        // The focus area must be the face's own driver rectangle, mapped back from the screen tap.
        assertEquals(new android.graphics.Rect(-300, -300, 100, 100), areas.get(0).rect);
    }

    @Test
    public void distortionChosenInItsStripReachesTheDevice() {
        Camera camera = mHost.launchCamera();
        camera.findViewById(R.id.panelHandle).performClick();
        mHost.settle(500);
        camera.findViewById(R.id.secondPanelItem).performClick();
        mHost.settle(500);
        ((android.view.ViewGroup) camera.findViewById(R.id.galleryexs)).findViewById(1).performClick();
        mHost.settle(500);
        assertEquals("bigface", camera.mCameraDevice.getParameters().get("distortion"));
    }

    @Test
    public void backClosesTheReviewBeforeLeaving() {
        setting("pref_camera_review_key", "5000");
        Camera camera = mHost.launchCamera();
        camera.findViewById(R.id.shutter_button).performClick();
        mHost.settle(1500);
        assertTrue(camera.findViewById(R.id.review_image).isShown());
        key(camera, KeyEvent.KEYCODE_BACK, true);
        mHost.settle(300);
        assertFalse(camera.findViewById(R.id.review_image).isShown());
        assertFalse(camera.isFinishing());
    }

    @Test
    public void backDuringAPanoramaSweepCancelsItAndStays() {
        setting("pref_camera_shootmode_key", "panorama");
        Camera camera = mHost.launchCamera();
        camera.findViewById(R.id.shutter_button).performClick();
        // Back comes 700 ms into the sweep; 5000 ms later there is no picture, no intent has been
        // started and the screen is still up.
        mHost.settle(700);
        key(camera, KeyEvent.KEYCODE_BACK, true);
        mHost.settle(5000);
        assertFalse(camera.isFinishing());
        assertEquals(0, pictures());
        assertTrue(mHost.started.isEmpty());
    }

    @Test
    public void backWhileWaitingForASmileStopsWaitingAndStays() {
        setting("pref_camera_shootmode_key", "smile");
        setting("pref_camera_facedetection_key", "on");
        Camera camera = mHost.launchCamera();
        camera.findViewById(R.id.shutter_button).performClick();
        mHost.settle(300);
        // Back comes while the camera waits for a smile; 3000 ms later no picture was taken and
        // the activity is still open.
        key(camera, KeyEvent.KEYCODE_BACK, true);
        mHost.settle(3000);
        assertFalse(camera.isFinishing());
        assertEquals(0, pictures());
    }
}
