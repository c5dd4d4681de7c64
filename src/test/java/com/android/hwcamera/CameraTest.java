package com.android.hwcamera;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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
    public void launchOpensTheCameraAndShowsTheScreen() {
        Camera camera = mHost.launchCamera();
        assertNotNull(camera.mCameraDevice);
        for (int id : new int[] {R.id.shutter_button, R.id.review_thumbnail, R.id.camera_flash_image,
                R.id.camera_switch_image, R.id.panelHandle, R.id.camera_preview}) {
            assertTrue(camera.findViewById(id).isShown());
        }
    }
}
