/*
 * Checks the panorama viewer on one wide picture. Setup writes a 3000×400 JPEG under external
 * storage and inserts a MediaStore row for it. It then opens the viewer with the camera's VIEW
 * intent, which carries the file path and FOV in the data URI and the row as the "uri" extra. The
 * drawing test reads the GL calls recorded by the Host: glCalls holds per-name counts and glFrame
 * holds the latest frame's calls. The share test checks that the row reaches the sent intent, and
 * the delete test checks that the file and row are gone.
 */
package com.android.hwcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The panorama viewer's jobs, on a wide picture opened with the intent the camera sends. */
@RunWith(RobolectricTestRunner.class)
public class PanoramaTest {
    private Host mHost;
    private File mPicture;
    private Uri mRow;
    private Activity mViewer;

    @Before
    public void setUp() throws IOException {
        // Both declare calls come before the Host is built, so the cameras and storage exist when
        // it starts.
        Host.declareCameras();
        Host.declareStorage();
        mHost = new Host();
        mPicture = new File(Environment().getPath(), "DCIM/Camera/IMG_pano.jpg");
        // The DCIM/Camera folders may not exist yet, and FileOutputStream fails without its parent
        // folder.
        mPicture.getParentFile().mkdirs();
        Bitmap wide = Bitmap.createBitmap(3000, 400, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.rgb(120, 160, 90));
        try (OutputStream out = new FileOutputStream(mPicture)) {
            wide.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put("_data", mPicture.getPath());
        values.put("_display_name", mPicture.getName());
        // The returned row Uri is what share must send and what delete must empty.
        mRow = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        mViewer = mHost.launch(new Intent("android.intent.gallery3dreview.action.VIEW",
                Uri.parse("content://com.prirevik.csps.PanoramaWall/data?imgPath=" + mPicture.getPath()
                        + "&FOV=159.0")).putExtra("uri", mRow));
        // Gives the viewer time to load the picture and draw, so glCalls and glFrame hold a frame
        // before any test reads them.
        mHost.settle(1500);
    }

    private static File Environment() {
        return android.os.Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDown() {
        mHost.finish();
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** An argument of the n-th call of a GL method in the latest frame: the view's own come first. */
    private float frameArg(String name, int n, int arg) {
        for (Object[] call : mHost.glFrame) {
            if (call[0].equals(name) && n-- == 0) return (Float) ((Object[]) call[1])[arg];
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void wallIsBuiltOnTextureSlicesAndDragAndZoomMoveTheView() {
        // The picture must be uploaded as exactly three texture images, not one and not per frame.
        assertEquals(3, (int) mHost.glCalls.get("glTexImage2D"));
        assertTrue(mHost.glCalls.get("glDrawElements") > 0);
        float zoom = frameArg("glTranslatef", 0, 2);
        // The viewer gives the wall the focus, so the volume keys reach it.
        View wall = mViewer.findViewById(R.id.myglview);
        wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        mHost.settle(100);
        // The third glTranslatef argument is the depth, so a volume-up press must move it by more
        // than 1e-6.
        assertNotEquals(zoom, frameArg("glTranslatef", 0, 2), 1e-6f);
        float angle = frameArg("glRotatef", 1, 0);
        // A 120-pixel drag sent in two moves with no ACTION_UP; the view must rotate while the
        // finger is still down.
        touch(wall, MotionEvent.ACTION_DOWN, 100, 200);
        touch(wall, MotionEvent.ACTION_MOVE, 160, 200);
        touch(wall, MotionEvent.ACTION_MOVE, 220, 200);
        mHost.settle(100);
        assertNotEquals(angle, frameArg("glRotatef", 1, 0), 1e-6f);
    }

    @Test
    public void shareOffersTheAppsThatTakeThePicture() {
        Host.declareApp(Intent.ACTION_SEND, "org.example.share.Send");
        mViewer.findViewById(R.id.review_share_button).performClick();
        mHost.settle(300);
        // The share list opens as a PopupWindow, so it is read from the application shadow rather
        // than from the activity.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.review_list_style);
        // Exactly one app was declared for ACTION_SEND, so one entry proves the list is built from
        // the apps that take the intent.
        assertEquals(1, list.getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(mRow, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteRemovesThePictureAndItsRowAndLeaves() {
        mViewer.findViewById(R.id.review_delete_button).performClick();
        mHost.settle(500);
        assertFalse(mPicture.exists());
        // The query on the deleted row must still return a cursor, with zero rows.
        try (android.database.Cursor row = mViewer.getContentResolver().query(mRow, null, null, null, null)) {
            assertEquals(0, row.getCount());
        }
        assertTrue(mViewer.isFinishing());
    }
}
