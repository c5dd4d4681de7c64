package com.android.hwcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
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
    public void launchOpensTheCameraAndShowsTheScreen() {
        Camera camera = mHost.launchCamera();
        assertNotNull(camera.mCameraDevice);
        for (int id : new int[] {R.id.shutter_button, R.id.review_thumbnail, R.id.camera_flash_image,
                R.id.camera_switch_image, R.id.panelHandle, R.id.camera_preview}) {
            assertEquals(View.VISIBLE, camera.findViewById(id).getVisibility());
        }
    }
}
