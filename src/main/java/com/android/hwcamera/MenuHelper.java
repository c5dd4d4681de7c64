/*
 * Launches the app's other shooting screens and builds the menu entry that switches between them.
 * gotoMode picks a route by mode. The rewind and action screens are named by class and started for
 * a result with Camera's request codes, and the action screen also gets the storage path for
 * action shots. Video, panorama and the default still camera go out as intents through
 * startImplicit, which adds the no-animation flag and logs, rather than throws, when no activity
 * answers.
 */
package com.android.hwcamera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Starts the other shooting screens (Config.MODE_*). The rewind and action screens of this app
 * are started for a result; video and the separate panorama module go out as implicit intents.
 */
public class MenuHelper {
    private static final String TAG = "MenuHelper";
    private static final String REWIND_ACTIVITY = "com.prirevik.hwcamera.rewind.RewindActivity";
    private static final String ACTION_ACTIVITY = "com.prirevik.hwcamera.strobe.StrobeViewerActivity";
    public static final String ACTION_PANORAMA = "com.android.hwcamera.action.PANORAMA";

    /**
     * Only the label depends on mode: video and rewind have their own strings, and any other mode
     * gets the camera label. The click always runs r and returns true, so the menu treats it as
     * handled.
     */
    public static void addSwitchModeMenuItem(Menu menu, int mode, final Runnable r) {
        int labelId;
        switch (mode) {
            case Config.MODE_VIDEO:
                labelId = R.string.switch_to_video_lable;
                break;
            case Config.MODE_REWIND:
                labelId = R.string.switch_to_rewind_label;
                break;
            default:
                labelId = R.string.switch_to_camera_lable;
                break;
        }
        menu.add(labelId).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                r.run();
                return true;
            }
        });
    }

    public static void gotoMode(int mode, Activity activity) {
        switch (mode) {
            case Config.MODE_REWIND:
                // setClassName(Context, String) takes the package from the activity, so the named
                // class has to belong to this app.
                activity.startActivityForResult(new Intent().setClassName(activity, REWIND_ACTIVITY),
                        Camera.REWIND_RESULT_CODE);
                break;
            case Config.MODE_ACTION:
                activity.startActivityForResult(new Intent().setClassName(activity, ACTION_ACTIVITY)
                        .putExtra(Camera.LOAD_EXTRA, Storage.getActionPath()),
                        Camera.ACTION_RESULT_CODE);
                break;
            case Config.MODE_VIDEO:
                gotoVideoMode(activity);
                break;
            case Config.MODE_PANORAMA:
                startImplicit(activity, new Intent(ACTION_PANORAMA));
                break;
            default:
                startImplicit(activity, new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
                break;
        }
    }

    public static void gotoVideoMode(Activity activity) {
        startImplicit(activity, new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA));
    }

    /**
     * Catching ActivityNotFoundException keeps a device without a matching handler from crashing
     * the camera; the failure shows only in the log.
     */
    private static void startImplicit(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity for " + intent, e);
        }
    }
}
