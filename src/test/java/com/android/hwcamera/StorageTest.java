/*
 * Robolectric tests that set up cameras and a storage state through Host, launch the camera
 * activity, let it settle and then check what it shows about storage and where it saves. The
 * declarations and any preference are set before launchCamera, and tearDown finishes the host
 * after every test.
 */
package com.android.hwcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Where pictures go, and the hints and count that tell the user about the room left. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Host mHost = new Host();

    @After
    public void tearDown() {
        mHost.finish();
    }

    @Test
    public void remainingCountShowsWhenRoomIsShort() {
        Host.declareCameras();
        // 40L << 20 is 40 MiB free on mounted media, small enough that the remaining-shots count
        // must appear and lie between 1 and 19.
        Host.declareStorage(40L << 20, Environment.MEDIA_MOUNTED);
        Camera camera = mHost.launchCamera();
        mHost.settle(1500);
        TextView remaining = (TextView) camera.findViewById(R.id.camera_state_remain_text);
        assertTrue(remaining.isShown());
        int count = Integer.parseInt(remaining.getText().toString());
        assertTrue(String.valueOf(count), count > 0 && count < 20);
    }

    @Test
    public void cardLocationWithoutACardFallsBackToThePhoneWithAHint() {
        Host.declareCameras();
        // 8L << 30 is 8 GiB, but the card is marked removed, so the card location chosen below
        // cannot be used.
        Host.declareStorage(8L << 30, Environment.MEDIA_REMOVED);
        // The commit happens before launchCamera so the activity reads the card location when it
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.android.hwcamera_preferences",
                Context.MODE_PRIVATE).edit().putString("pref_camera_save_location_key", "memorycard").commit();
        Camera camera = mHost.launchCamera();
        mHost.settle(1500);
        // The hint shown last; a later hint (the zoom hint) reuses the same toast.
        assertEquals(camera.getString(R.string.no_sdcard_store_internal_local), Storage.getmStrongeHint());
        assertTrue(Storage.getCameraPath(), Storage.getCameraPath().startsWith(
                Environment.getExternalStorageDirectory().getPath()));
    }
}
