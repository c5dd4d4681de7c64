package com.android.hwcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.view.View;
import com.prirevik.hwcamera.rewind.RewindActivity;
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

/** The rewind jobs, from the camera's rewind burst on pictures with a face. */
@RunWith(RobolectricTestRunner.class)
public class RewindTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Host mHost;
    private Camera mCamera;

    @Before
    public void setUp() throws IOException {
        Host.declareCameras();
        Host.declareStorage();
        mHost = new Host();
        File input = mFolder.newFolder("input");
        for (int i = 0; i < Config.REWIND_PIC_NUM; i++) {
            writeFace(new File(input, "f" + i + ".png"), i);
        }
        System.setProperty("hwcamera.input", input.getPath());
        CaptureTest.setShootMode("group");
        mCamera = mHost.launchCamera();
    }

    /** Shoots the rewind burst and waits for the rewind screen to be ready. */
    private Activity openRewind() {
        mCamera.findViewById(R.id.shutter_button).performClick();
        mHost.settleUntil(() -> mHost.top() instanceof RewindActivity
                && mHost.top().findViewById(R.id.btn_save).isShown(), 30000);
        // The bullets take touches once the top bar's fade-in has ended.
        mHost.settle(500);
        return mHost.top();
    }

    @After
    public void tearDown() {
        mHost.finish();
        System.clearProperty("hwcamera.input");
        Config.rewindMode = Config.REWIND_MANUAL;
        Config.saveEnabled = true;
    }

    /** A still scene with a skin-coloured face whose mouth opens a little more in each frame. */
    static void writeFace(File file, int frame) throws IOException {
        writeFaces(file, new int[] {100}, new int[] {frame});
    }

    /** Faces whose left edges stand at the given x, each mouth open as far as its frame. */
    private static void writeFaces(File file, int[] lefts, int[] frames) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(60, 90, 130));
        Paint paint = new Paint();
        for (int i = 0; i < lefts.length; i++) {
            paint.setColor(Color.rgb(224, 172, 140));
            canvas.drawOval(lefts[i], 50, lefts[i] + 80, 160, paint);
            paint.setColor(Color.rgb(120, 40, 40));
            canvas.drawRect(lefts[i] + 25, 125, lefts[i] + 55, 128 + frames[i] * 4, paint);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static File[] saved() {
        return saved("DCIM_REW_");
    }

    private static File[] saved(String prefix) {
        File[] files = new File(Storage.getCameraPath()).listFiles((dir, name) -> name.startsWith(prefix));
        return files == null ? new File[0] : files;
    }

    @Test
    public void burstOpensWithItsFramesReady() {
        Activity rewind = openRewind();
        assertTrue(rewind instanceof RewindActivity);
        assertTrue(rewind.findViewById(R.id.btn_save).isShown());
        assertTrue(rewind.findViewById(R.id.topbar_layout).isShown());
    }

    @Test
    public void saveWritesThePictureReturnsFiveAndRemovesTheBurst() {
        Activity rewind = openRewind();
        rewind.findViewById(R.id.btn_save).performClick();
        mHost.settleUntil(() -> mHost.top() == mCamera, 20000);
        mHost.settle(1000);
        assertTrue(rewind.isFinishing());
        assertEquals(5, shadowOf(rewind).getResultCode());
        File[] saved = saved();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("DCIM_REW_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.jpg"));
        assertEquals(0, CaptureTest.jpegs(Storage.getRewindPath()).length);
        try (Cursor row = mCamera.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_data"}, "_data = ?", new String[] {saved[0].getPath()}, null)) {
            assertEquals(1, row.getCount());
        }
        // Back in the camera, the thumbnail shows the new picture, the only one in the MediaStore.
        assertEquals(mCamera, mHost.top());
        assertTrue(((RotateImageView) mCamera.findViewById(R.id.review_thumbnail)).getDrawable() != null);
    }

    @Test
    public void cancelLeavesWithoutAPicture() {
        Activity rewind = openRewind();
        rewind.findViewById(R.id.btn_cancel).performClick();
        mHost.settle(1000);
        assertTrue(rewind.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rewind).getResultCode());
        assertEquals(0, saved().length);
    }

    /** The saved picture's colour where the mouth of the last frame, open widest, reaches. */
    private int savedMouthBottom(Activity rewind) {
        rewind.findViewById(R.id.btn_save).performClick();
        mHost.settleUntil(() -> saved().length > 0 && mHost.top() == mCamera, 20000);
        android.graphics.Bitmap picture = android.graphics.BitmapFactory.decodeFile(saved()[0].getPath());
        return picture.getPixel(560, 560);
    }

    @Test
    public void bulletChoosesTheWholePictureFrame() {
        Activity rewind = openRewind();
        View bullets = rewind.findViewById(R.id.bullets);
        Host.tapAt(bullets, bullets.getWidth() - 1, bullets.getHeight() / 2);
        mHost.settle(1000);
        int c = savedMouthBottom(rewind);
        assertTrue(Integer.toHexString(c), Color.green(c) < 100);
    }

    /** A rewind config file with no image list leaves the burst's bullets to choose from. */
    @Test
    public void configWithoutAnImageListKeepsTheBullets() throws IOException {
        File config = new File(Storage.getDcimPath(), "Rewind_preload/rewindconfig");
        config.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(config)) {
            out.write("mode = manual\n".getBytes());
        }
        bulletChoosesTheWholePictureFrame();
    }

    @Test
    public void withSavingOffNoSaveButtonShows() {
        Config.saveEnabled = false;
        mCamera.findViewById(R.id.shutter_button).performClick();
        mHost.settleUntil(() -> mHost.top() instanceof RewindActivity
                && mHost.top().findViewById(R.id.btn_cancel).isShown(), 30000);
        mHost.settle(500);
        assertFalse(mHost.top().findViewById(R.id.btn_save).isShown());
    }

    /**
     * Taps the face (the picture fills the view's height at 4:3, centred), then the wheel, which
     * stands in the middle of the view, right of its centre: that turns it to the last frame; then
     * the given button. The screen takes the touches that no view takes.
     */
    private void editFace(Activity rewind, int button) {
        View view = rewind.findViewById(R.id.ltw_view);
        float pictureWidth = view.getHeight() * 4f / 3;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + (view.getWidth() - pictureWidth) / 2 + pictureWidth * 140 / 320;
        float y = at[1] + view.getHeight() * 105f / 240;
        tapScreen(rewind, x, y);
        mHost.settleUntil(() -> rewind.findViewById(R.id.btn_ok).isShown(), 10000);
        mHost.settle(500);
        tapScreen(rewind, at[0] + view.getWidth() / 2f + 40, at[1] + view.getHeight() / 2f);
        mHost.settle(1000);
        rewind.findViewById(button).performClick();
        mHost.settleUntil(() -> rewind.findViewById(R.id.btn_save).isShown(), 10000);
        mHost.settle(1000);
    }

    private static void tapScreen(Activity activity, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        activity.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        activity.onTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void wheelAndOkGiveTheFaceTheChosenFrame() {
        Activity rewind = openRewind();
        editFace(rewind, R.id.btn_ok);
        int c = savedMouthBottom(rewind);
        assertTrue(Integer.toHexString(c), Color.green(c) < 100);
    }

    @Test
    public void wheelAndCancelLeaveTheFace() {
        Activity rewind = openRewind();
        editFace(rewind, R.id.btn_cancel);
        assertFalse(rewind.isFinishing());
        int c = savedMouthBottom(rewind);
        assertTrue(Integer.toHexString(c), Color.green(c) > 150);
    }

    /**
     * The left face closes its mouth in the first frame only, the right one in the last: the
     * automatic picture takes each face from its own frame.
     */
    @Test
    public void automaticModeComposesAndSaves() throws IOException {
        File input = new File(System.getProperty("hwcamera.input"));
        for (int i = 0; i < Config.REWIND_PIC_NUM; i++) {
            writeFaces(new File(input, "f" + i + ".png"), new int[] {20, 220}, new int[] {i, 4 - i});
        }
        Config.rewindMode = Config.REWIND_AUTO;
        Activity rewind = openRewind();
        rewind.findViewById(R.id.btn_save).performClick();
        mHost.settleUntil(() -> mHost.top() == mCamera, 20000);
        assertEquals(5, shadowOf(rewind).getResultCode());
        File[] files = saved("DCIM_AUTO_REW_");
        assertEquals(1, files.length);
        Bitmap picture = android.graphics.BitmapFactory.decodeFile(files[0].getPath());
        // Every frame has a mouth open past y 130; the picture shows skin there on both faces.
        for (int x : new int[] {60 * 4, 260 * 4}) {
            int c = picture.getPixel(x, 130 * 4);
            assertTrue(Integer.toHexString(c), Color.green(c) > 150);
        }
    }
}
