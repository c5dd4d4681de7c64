/*
 * Robolectric tests of the imaging classes in com.prirevik on small synthetic scenes: a grey field
 * with 24-pixel coloured blocks at known places. They check that JPEG decode and encode, crop,
 * screen transforms and zoom, time warp, strobe object finding and blending, viewfinder tracking
 * and face detection each put the blocks where the geometry says. Pixel checks go through pixel()
 * and near(), which allow for JPEG and scaling error rather than demanding exact colours.
 */
package com.prirevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import com.prirevik.base.Buffer;
import com.prirevik.base.Image;
import com.prirevik.base.Iterator;
import com.prirevik.base.Point;
import com.prirevik.base.Rect;
import com.prirevik.base.Size;
import com.prirevik.caps.Decoder;
import com.prirevik.caps.Session;
import com.prirevik.caps.autorama.ViewfinderTracker;
import com.prirevik.caps.codec.decoder.ImageDecoder;
import com.prirevik.caps.codec.decoder.JpegDecoder;
import com.prirevik.caps.codec.encoder.ImageEncoder;
import com.prirevik.caps.codec.encoder.JpegEncoder;
import com.prirevik.caps.face.FaceCollection;
import com.prirevik.caps.face.FaceDetector;
import com.prirevik.caps.face.FaceDetectorFactory;
import com.prirevik.caps.filter.Crop;
import com.prirevik.caps.localtimewarp.LocalTimeWarp;
import com.prirevik.caps.screen.Screen;
import com.prirevik.caps.strobe.Strobe;
import com.prirevik.stream.BufferStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the imaging-library replacement that the rewind, action and panorama jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ImagingTest {
    /** A grey scene with a coloured block at (x, y), 24 pixels square. */
    private static Bitmap scene(int w, int h, int x, int y, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(100, 100, 100));
        Paint paint = new Paint();
        paint.setColor(color);
        // The right and bottom edges are x + 24 and y + 24, so the block spans 24 pixels each way
        // from (x, y).
        canvas.drawRect(x, y, x + 24, y + 24, paint);
        return bitmap;
    }

    private static Decoder decoder(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // The pixels are copied row by row with stride w into one array, so the Image gets the
        // same row-major layout that pixel() indexes.
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        Image image = new Image(new Size(w, h), Image.Config.RGBA8888);
        image.setArgb(argb);
        return new ImageDecoder(image);
    }

    private static int pixel(Image image, int x, int y) {
        // Row-major index: on a 100-wide image, (31, 45) is element 45 * 100 + 31 = 4531.
        return image.getArgb()[y * image.getDimensions().getWidth() + x];
    }

    private static boolean near(int c, int expected) {
        // Each of red, green and blue must be within 23 of the expected value, and alpha is
        // ignored, which absorbs JPEG and scaling drift.
        return Math.abs(Color.red(c) - Color.red(expected)) < 24 && Math.abs(Color.green(c) - Color.green(expected)) < 24
                && Math.abs(Color.blue(c) - Color.blue(expected)) < 24;
    }

    @Test
    public void jpegDecodedCroppedScreenedAndReencodedKeepsItsPixelsInPlace() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        scene(400, 300, 200, 100, Color.RED).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // The decoder is only read from getObject after step(0) has run the iterator.
        Iterator create = JpegDecoder.create(new BufferStream(new Buffer(jpeg.toByteArray()), 0));
        create.step(0);
        Session session = new Session((Decoder) create.getObject());
        assertEquals(new Rect(0, 0, 400, 300), session.getViewport());
        // Rects here are x, y, width, height: the crop starts at (150, 50), so the red block drawn
        // at (200, 100) sits at (50, 50) in the 200x150 viewport, spanning 50..74.
        new Crop(session).set(new Rect(150, 50, 200, 150));
        assertEquals(new Rect(0, 0, 200, 150), session.getViewport());

        // A 100x100 screen fits the 200x150 crop at half size, 12.5 pixels of black above and below.
        Image screenImage = new Image(new Size(100, 100), Image.Config.RGB_565);
        Screen screen = new Screen(session, screenImage);
        screen.draw();
        // (62, 65) lies inside the block; at scale 0.5 it maps to x = 31 and y = 32.5 plus the
        // 12.5-pixel top band, which gives 45.
        Point block = screen.transformFromSessionViewport(new Point(62, 65));
        assertEquals(new Point(31, 45), block);
        assertTrue(near(pixel(screenImage, 31, 45), Color.RED));
        // (50, 5) falls in the black band above the scaled crop.
        assertEquals(Color.BLACK, pixel(screenImage, 50, 5));
        // The inverse transform must give back the viewport point exactly.
        assertEquals(new Point(62, 65), screen.transformToSessionViewport(block));

        // Zoomed to the block's rectangle, the block fills the screen.
        screen.setZoomRect(new Rect(50, 50, 24, 24));
        screen.draw();
        assertTrue(near(pixel(screenImage, 10, 50), Color.RED));

        Buffer out = new Buffer(0);
        // The cropped 200x150 session is encoded to JPEG in out and then decoded again below, so
        // the test checks that the crop survives a round trip.
        session.render(new JpegEncoder(new BufferStream(out, 0), new Size(200, 150))).step(0);
        Iterator again = JpegDecoder.create(new BufferStream(out, 0));
        again.step(0);
        Image decoded = new Image(new Size(200, 150), Image.Config.RGBA8888);
        new Session((Decoder) again.getObject()).render(new ImageEncoder(decoded)).step(0);
        // (62, 62) is inside the block at 50..74 in crop coordinates, and (10, 10) lies outside it
        // on the grey field.
        assertTrue(near(pixel(decoded, 62, 62), Color.RED));
        assertTrue(near(pixel(decoded, 10, 10), Color.rgb(100, 100, 100)));
    }

    @Test
    public void timeWarpPastesTheOtherFramesRegionAndDiscardDropsIt() {
        Decoder base = decoder(scene(120, 80, 10, 10, Color.RED));
        Decoder donor = decoder(scene(120, 80, 60, 30, Color.BLUE));
        LocalTimeWarp warp = new LocalTimeWarp();
        warp.addSource(base);
        warp.addSource(donor);
        // The replace area covers x 50..90 and y 20..60, which contains the donor's blue block at
        // 60..84 by 30..54 and leaves the base's red block at 10..34 untouched.
        warp.setReplaceArea(new Rect(50, 20, 40, 40), 0, 0);
        warp.setReplaceSource(1);
        warp.update();
        Decoder result = warp.getDecoder();
        int w = 120;
        // Index 40 * 120 + 70 is (70, 40), inside both the replace area and the blue block; (20,
        // 20) is inside the base's red block.
        assertTrue(near(result.raster().argb[40 * w + 70], Color.BLUE));
        assertTrue(near(result.raster().argb[20 * w + 20], Color.RED));
        warp.discard();
        // After discard, (70, 40) shows the base frame again, which has only grey there.
        assertTrue(near(result.raster().argb[40 * w + 70], Color.rgb(100, 100, 100)));
    }

    @Test
    public void strobeFindsTheMovingBlockInEachFrameAndBlendsTheChosenOnes() {
        Strobe strobe = new Strobe();
        // Block x positions are 10, 46, 82, 118 and 154, a 36-pixel step wider than the 24-pixel
        // block, so no two frames' blocks overlap.
        for (int i = 0; i < 5; i++) strobe.addSession(new Session(decoder(scene(200, 60, 10 + i * 36, 20, Color.RED))));
        strobe.analyze();
        for (int i = 0; i < 5; i++) {
            Rect[] objects = strobe.getObjects(i);
            assertEquals(1, objects.length);
            assertEquals(new Rect(10 + i * 36, 20, 24, 24), objects[0]);
        }
        // Only frame 1 has weight 1. Its block spans x 46..70 and y 20..44, so (50, 30) is red,
        // while (20, 30), where only frame 0's zero-weight block lies, stays grey.
        for (int i = 0; i < 5; i++) strobe.setBlendValue(i, i == 1 ? 1f : 0f);
        strobe.blend(4);
        int[] blended = strobe.getDecoder().raster().argb;
        assertTrue(near(blended[30 * 200 + 50], Color.RED));
        assertTrue(near(blended[30 * 200 + 20], Color.rgb(100, 100, 100)));
    }

    @Test
    public void trackerRecoversAKnownShift() {
        Size size = new Size(160, 120);
        ViewfinderTracker tracker = new ViewfinderTracker(size);
        Image first = new Image(size, Image.Config.RGB_565);
        Image second = new Image(size, Image.Config.RGB_565);
        int[] a = new int[160 * 120], b = new int[160 * 120];
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 160; x++) {
                a[y * 160 + x] = Color.rgb((x * 7 + y * 3) % 256, (x * x + y) % 256, (y * 11) % 256);
                // The second frame at (x, y) copies the first at (x + 8, y + 4), clamped at the
                // edges, so its content moves 8 left and 4 up; the expected delta is therefore
                // (-8, -4), and the first frame tracked gives (0, 0).
                int sx = Math.min(159, x + 8), sy = Math.min(119, y + 4);
                b[y * 160 + x] = Color.rgb((sx * 7 + sy * 3) % 256, (sx * sx + sy) % 256, (sy * 11) % 256);
            }
        }
        first.setArgb(a);
        second.setArgb(b);
        assertEquals(new Point(0, 0), tracker.track(first).getTranslationDelta());
        assertEquals(new Point(-8, -4), tracker.track(second).getTranslationDelta());
    }

    @Test
    public void faceStandInFindsSkinRegionsAndKeepsTheirIds() {
        FaceDetector detector = FaceDetectorFactory.getFaceDetector(true, 4);
        int skin = Color.rgb(224, 172, 140);
        Image frame = new Image(new Size(200, 120), Image.Config.RGB_565);
        // One skin block comes from scene() at 30..54 and a second is drawn at 130..154, so one
        // face lies left of x = 100 and one right of it.
        Bitmap one = scene(200, 120, 30, 30, skin);
        Canvas canvas = new Canvas(one);
        Paint paint = new Paint();
        paint.setColor(skin);
        canvas.drawRect(130, 40, 154, 64, paint);
        int[] argb = new int[200 * 120];
        one.getPixels(argb, 0, 200, 0, 0, 200, 120);
        frame.setArgb(argb);
        FaceCollection faces = detector.detectFaces(frame);
        assertEquals(2, faces.getSize());
        // The order of detected faces is not assumed, so the left face is found by its x.
        int left = faces.getFaceAt(0).getFaceRect().getX() < 100 ? 0 : 1;
        int leftId = faces.getFaceAt(left).getId();
        FaceCollection again = detector.detectFaces(frame);
        int leftAgain = again.getFaceAt(0).getFaceRect().getX() < 100 ? 0 : 1;
        // The same region must keep its id on a second detection, and the two faces must have
        // different ids.
        assertEquals(leftId, again.getFaceAt(leftAgain).getId());
        assertTrue(again.getFaceAt(0).getId() != again.getFaceAt(1).getId());
    }
}
