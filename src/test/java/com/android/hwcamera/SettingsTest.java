/*
 * Checks the camera's settings panel and where a choice ends up. Each setting is checked both in
 * the per-camera SharedPreferences file "com.android.hwcamera_preferences_<id>" and in the
 * parameters of the open camera device. The helpers drive the panel like a user: open it from the
 * handle, pick a page item, then click a row or strip entry. A row is found by walking the
 * TextViews beneath it. Every test launches the camera itself, so a test may seed preferences
 * first and make launch read them.
 */
package com.android.hwcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.PopupWindow;
import com.android.hwcamera.hwui.SuperPanel;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings jobs: the panel, a chosen setting reaching the device, defaults, per-camera settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Host mHost;

    @Before
    public void setUp() {
        Host.declareCameras();
        Host.declareStorage();
        mHost = new Host();
    }

    @After
    public void tearDown() {
        mHost.finish();
    }

    /**
     * Camera 0 is the first camera; the switch test expects camera 1's file to stay free of camera
     * 0's keys.
     */
    private static SharedPreferences local(int cameraId) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.android.hwcamera_preferences_" + cameraId, Context.MODE_PRIVATE);
    }

    /**
     * Depth-first, with a view's own text added before its children's; the same list is filled and
     * returned, so a caller can start it with a new list inline.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * List.contains uses equals, so the title must match a TextView's whole text exactly. Rows are
     * searched only among the direct children of advice_settings.
     */
    static View rowTitled(Camera camera, String title) {
        ViewGroup rows = (ViewGroup) camera.findViewById(R.id.advice_settings);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i), new ArrayList<>()).contains(title)) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /** Opens the panel on its first page and taps the row with the title. */
    private void tapSettingsRow(Camera camera, String title) {
        // Each 500 ms settle lets the panel animation finish before the next view is clicked.
        camera.findViewById(R.id.panelHandle).performClick();
        mHost.settle(500);
        camera.findViewById(R.id.firstPanelItem).performClick();
        mHost.settle(500);
        Host.tap(rowTitled(camera, title));
        mHost.settle(500);
    }

    private void chooseEffect(Camera camera, int index) {
        camera.findViewById(R.id.panelHandle).performClick();
        mHost.settle(500);
        camera.findViewById(R.id.thirdPanelItem).performClick();
        mHost.settle(500);
        ((ViewGroup) camera.findViewById(R.id.galleryexs)).findViewById(index).performClick();
        mHost.settle(500);
    }

    @Test
    public void panelOpensWithItsRowsAndClosesFromTheHandle() {
        Camera camera = mHost.launchCamera();
        SuperPanel panel = (SuperPanel) camera.findViewById(R.id.topPanel);
        camera.findViewById(R.id.panelHandle).performClick();
        mHost.settle(500);
        assertTrue(panel.isOpen());
        camera.findViewById(R.id.firstPanelItem).performClick();
        mHost.settle(500);
        List<String> rows = texts(camera.findViewById(R.id.advice_settings), new ArrayList<>());
        assertTrue(rows.toString(), rows.contains("Scene mode") && rows.contains("Self-timer")
                && rows.contains("Restore defaults"));
        camera.findViewById(R.id.fourthPanelItem).performClick();
        mHost.settle(500);
        android.widget.ViewFlipper pages = (android.widget.ViewFlipper) camera.findViewById(R.id.viewFlipper);
        assertEquals(R.id.radiolist, pages.getCurrentView().getId());
        // The fourth page must show the radio list with ten choices.
        assertEquals(10, ((android.widget.ListView) pages.getCurrentView()).getCount());
        camera.findViewById(R.id.panelHandle).performClick();
        // Closing is given a longer settle than opening before the panel's state is read.
        mHost.settle(1500);
        assertFalse(panel.isOpen());
    }

    @Test
    public void effectChosenInTheStripIsStoredAndReachesTheDevice() {
        Camera camera = mHost.launchCamera();
        chooseEffect(camera, 1);
        assertEquals("mono", local(0).getString("pref_camera_coloreffect_key", null));
        assertEquals("mono", camera.mCameraDevice.getParameters().getColorEffect());
    }

    @Test
    public void restoreDefaultsAsksThenPutsTheSettingsBack() {
        // commit writes synchronously, so the camera launched next reads these values at start.
        local(0).edit().putString("pref_camera_coloreffect_key", "mono")
                .putString("pref_camera_timer_key", "5000").commit();
        Camera camera = mHost.launchCamera();
        tapSettingsRow(camera, "Restore defaults");
        PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(dialog);
        // Tapping the row only opens the dialog; nothing is reset until OK.
        assertEquals("mono", local(0).getString("pref_camera_coloreffect_key", null));
        dialog.getContentView().findViewById(R.id.dialog_btn_ok).performClick();
        mHost.settle(500);
        // A reset removes the keys rather than writing default values into them.
        assertFalse(local(0).contains("pref_camera_coloreffect_key"));
        assertFalse(local(0).contains("pref_camera_timer_key"));
        assertEquals("none", camera.mCameraDevice.getParameters().getColorEffect());
    }

    @Test
    public void eachCameraKeepsItsOwnSettingsAndTheChosenCameraSurvivesARestart() {
        Camera camera = mHost.launchCamera();
        chooseEffect(camera, 1);
        camera.findViewById(R.id.camera_switch_image).performClick();
        mHost.settle(1500);
        // After the switch, the device is camera 1, which has no stored effect and so shows
        // "none".
        assertEquals("none", camera.mCameraDevice.getParameters().getColorEffect());
        assertEquals("mono", local(0).getString("pref_camera_coloreffect_key", null));
        assertFalse(local(1).contains("pref_camera_coloreffect_key"));
        mHost.finish();
        camera = mHost.launchCamera();
        // The camera chosen before finishing is the one read back after the relaunch, and index 1
        // must be the front-facing camera.
        assertEquals(1, CameraSettings.readPreferredCameraId(new ComboPreferences(camera)));
        assertEquals(android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT,
                CameraHolder.instance().getCameraInfo()[1].facing);
    }

    @Test
    public void exposureBarSetsTheCompensationOfTheChosenValue() {
        Camera camera = mHost.launchCamera();
        tapSettingsRow(camera, "Image adjustment");
        android.widget.SeekBar bar = (android.widget.SeekBar) camera.findViewById(R.id.Image_Exposure_seekbar);
        // The device goes from -4 to 4 steps of 0.5 EV; the bar counts whole EV from -2.
        bar.setProgress(300);
        mHost.settle(500);
        // Three whole EV up from -2 gives the stored "1", and 1 EV at 0.5 EV per step gives the
        // device value 2.
        assertEquals("1", local(0).getString("pref_camera_exposure_key", null));
        assertEquals(2, camera.mCameraDevice.getParameters().getExposureCompensation());
    }
}
