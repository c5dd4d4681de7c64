/*
 * Each test calls shootAction, which writes Config.ACTION_PIC_NUM pictures of a blue scene with a
 * red block and shoots them in action mode from a camera launched through Host. It returns
 * whatever is on top once the strobe viewer shows thumbnails or the camera is back. The tests
 * check that state: objects over the block's row, saving with and without a writable camera
 * folder, the hint after a still burst, and the thumbnails' tap and long press.
 */
package com.android.hwcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.prirevik.hwcamera.strobe.StrobeViewerActivity;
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
import org.robolectric.RuntimeEnvironment;

/** The action-shot jobs, from the camera's action burst on pictures of a moving block. */
@RunWith(RobolectricTestRunner.class)
public class ActionTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    /**
     * Created in shootAction rather than in a setup method, so every test calls shootAction before
     * tearDown finishes it.
     */
    private Host mHost;

    @After
    public void tearDown() {
        mHost.finish();
        System.clearProperty("hwcamera.input");
    }

    /** Shoots an action burst of a still scene, with a red block moving across it or not at all. */
    private Activity shootAction(boolean moving) throws IOException {
        Host.declareCameras();
        Host.declareStorage();
        mHost = new Host();
        File input = mFolder.newFolder("input");
        // The block's left edge is at 20 + 28i, so frame 0 covers x 20 to 44 and frame 3 covers
        // 104 to 128. With moving false every frame has it at 20, so nothing moves. Its rows 110
        // to 150 centre on row 130, which the tests sample.
        for (int i = 0; i < Config.ACTION_PIC_NUM; i++) {
            Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.rgb(90, 140, 200));
            Paint paint = new Paint();
            paint.setColor(Color.rgb(230, 40, 40));
            int x = moving ? 20 + i * 28 : 20;
            canvas.drawRect(x, 110, x + 24, 150, paint);
            try (OutputStream out = new FileOutputStream(new File(input, String.format("a%02d.png", i)))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        System.setProperty("hwcamera.input", input.getPath());
        CaptureTest.setShootMode("action");
        Camera camera = mHost.launchCamera();
        camera.findViewById(R.id.shutter_button).performClick();
        // Until the viewer shows its objects, or has gone back to the camera.
        mHost.settleUntil(() -> mHost.top() instanceof StrobeViewerActivity && ((ViewGroup) mHost.top()
                .findViewById(R.id.BottomBarContent)).getChildCount() > 0
                || mHost.top() == camera && !mHost.started.isEmpty(), 30000);
        mHost.settle(1000);
        // The viewer after a moving burst, the camera after a still one.
        return mHost.top();
    }

    @Test
    public void burstOpensWithEachMovingObjectOverItsPlaceAndAThumbnail() throws IOException {
        Activity viewer = shootAction(true);
        assertTrue(viewer instanceof StrobeViewerActivity);
        assertEquals(Config.ACTION_PIC_NUM,
                ((ViewGroup) viewer.findViewById(R.id.BottomBarContent)).getChildCount());
        // On screen, each object's copy stands in the block's row of the picture shown under it.
        ImageView image = viewer.findViewById(R.id.MainImageView);
        // The drawable's bounds mapped through the image matrix give where the picture lies inside
        // the view's padding, in shown pixels.
        RectF picture = new RectF(image.getDrawable().getBounds());
        image.getImageMatrix().mapRect(picture);
        int[] at = new int[2];
        image.getLocationOnScreen(at);
        // Row 130 of the 240-pixel input is the block's centre, scaled to the shown height and
        // moved down by the view's screen top, its padding and the picture's top; a picture shown
        // 480 high puts the row 260 pixels below its top.
        float rowCentre = at[1] + image.getPaddingTop() + picture.top + picture.height() * 130 / 240;
        ViewGroup frame = viewer.findViewById(R.id.FrameLayout);
        for (int i = 0; i < frame.getChildCount(); i++) {
            View object = frame.getChildAt(i);
            if (object.getTag() == null) continue;
            object.getLocationOnScreen(at);
            // Each object's vertical centre must lie within 3 pixels of that row.
            assertEquals(rowCentre, at[1] + object.getHeight() / 2f, 3);
        }
    }

    @Test
    public void saveWritesThePictureWithTheObjectsAndReturnsSix() throws IOException {
        Activity viewer = shootAction(true);
        viewer.findViewById(R.id.SaveButton).performClick();
        mHost.settleUntil(() -> !(mHost.top() instanceof StrobeViewerActivity), 20000);
        assertTrue(viewer.isFinishing());
        assertEquals(6, shadowOf(viewer).getResultCode());
        File[] saved = new File(Storage.getCameraPath()).listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        assertEquals(0, CaptureTest.jpegs(Storage.getActionPath()).length);
        // The block of a late frame stands in the picture over the sky: red where the sky was.
        assertTrue(new android.media.ExifInterface(saved[0].getPath()).hasThumbnail());
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        int red = 0;
        for (int x = 0; x < picture.getWidth(); x += 4) {
            // Every fourth pixel along row 130 of 240, scaled to the saved height, is tested: the
            // sky, rgb(90, 140, 200), fails the red test and the block, rgb(230, 40, 40), passes.
            int c = picture.getPixel(x, picture.getHeight() * 130 / 240);
            if (Color.red(c) > 180 && Color.blue(c) < 100) red++;
        }
        // About width / 4 samples are taken, so more than a quarter of them must be red; a width
        // of 1280 gives 320 samples and needs over 80 red.
        assertTrue("red samples " + red, red > picture.getWidth() / 4 / 4);
    }

    /** A file where the camera folder should be: the save fails, and the result says so. */
    @Test
    public void saveThatCannotWriteStaysAndDoesNotReturnSix() throws IOException {
        Activity viewer = shootAction(true);
        File folder = new File(Storage.getCameraPath());
        // The real folder is moved aside and an empty file is made at its path, so the save finds
        // a file where it would write.
        assertTrue(folder.renameTo(new File(folder.getParent(), "Moved")));
        new FileOutputStream(folder).close();
        viewer.findViewById(R.id.SaveButton).performClick();
        mHost.settle(5000);
        assertFalse(viewer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
    }

    @Test
    public void burstWithoutAMovingObjectSaysSoAndLeaves() throws IOException {
        // The viewer has shown its hint and gone back to the camera.
        assertTrue(shootAction(false) instanceof Camera);
        // The toast's text is read from its message view and compared with the no_action string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_action),
                ((android.widget.TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView()
                        .findViewById(R.id.message)).getText().toString());
        assertEquals(0, CaptureTest.jpegs(Storage.getCameraPath()).length);
    }

    @Test
    public void tappingAThumbnailHidesItsObjectAndTappingAgainShowsIt() throws IOException {
        Activity viewer = shootAction(true);
        ViewGroup thumbnails = (ViewGroup) viewer.findViewById(R.id.BottomBarContent);
        android.view.View thumbnail = thumbnails.getChildAt(3);
        android.view.View object = viewer.findViewById(R.id.FrameLayout).findViewWithTag(thumbnail.getTag());
        // Visibility before the taps: the first tap must change it and the second bring it back,
        // each after half a second.
        int shown = object.getVisibility();
        thumbnail.performClick();
        mHost.settle(500);
        assertTrue(object.getVisibility() != shown);
        thumbnail.performClick();
        mHost.settle(500);
        assertEquals(shown, object.getVisibility());
    }

    @Test
    public void longPressingAThumbnailMakesItsFrameTheBackground() throws IOException {
        Activity viewer = shootAction(true);
        ViewGroup thumbnails = (ViewGroup) viewer.findViewById(R.id.BottomBarContent);
        android.view.View thumbnail = thumbnails.getChildAt(2);
        assertTrue(thumbnail.performLongClick());
        mHost.settle(1000);
        // The thumbnail's background must now come from btn_action_focused, and its object must
        // stay on screen.
        assertEquals(R.drawable.btn_action_focused, shadowOf(thumbnail.getBackground()).getCreatedFromResId());
        assertTrue(viewer.findViewById(R.id.FrameLayout).findViewWithTag(thumbnail.getTag()).isShown());
    }
}
