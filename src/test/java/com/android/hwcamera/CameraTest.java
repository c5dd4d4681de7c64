package com.android.hwcamera;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private Host mHost;

    @Before
    public void setUp() {
        Host.declareCameras();
        Host.declareStorage();
        mHost = new Host();
    }

    @Test
    public void launchOpensTheCameraAndShowsTheScreenWithThePreview() {
        Camera camera = mHost.launchCamera();
        assertNotNull(camera.mCameraDevice);
        for (int id : new int[] {R.id.shutter_button, R.id.review_thumbnail, R.id.camera_flash_image,
                R.id.camera_switch_image, R.id.panelHandle, R.id.camera_preview}) {
            assertTrue(camera.findViewById(id).isShown());
        }
        // Without input pictures the device's preview frames are its plain frame, sky in the middle.
        // The device draws on its own thread, so the screen is looked at until the frame is there.
        View preview = camera.findViewById(R.id.camera_preview);
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        assertTrue(mHost.settleUntil(() -> Color.rgb(70, 110, 150) == mHost.screen()
                .getPixel(at[0] + preview.getWidth() / 2, at[1] + preview.getHeight() * 3 / 4), 10000));
    }
}
