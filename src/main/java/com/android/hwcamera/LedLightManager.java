/*
 * Drives the green notification LED by posting one notification under a fixed id. Each ledOn
 * overload works out the on and off durations in milliseconds and passes them to showNotification,
 * and ledoff cancels that same id. With a null manager nothing is posted or cancelled.
 */
package com.android.hwcamera;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.util.Log;

public class LedLightManager {
    private static final String TAG = "LedLightManager";

    /**
     * Notification id shared by showNotification and ledoff, so a new ledOn replaces the previous
     * pattern and ledoff removes it.
     */
    private static final int MOOD_NOTIFICATIONS = 1000;

    private static final int FLAG_CAMERA_LIGHT = 0x8000;

    private static final int MIN_PULSE = 50;

    private static final double SPEED_ACCELERATION = 2.5;

    public static void ledOn(NotificationManager mNotificationManager, int LedDiscretionFlag) {
        int ledOnMS = 0;
        int ledOffMS = 0;
        // The blink period grows with the square of the flag. A flag of 10 gives 50 + 10 * 10 *
        // 2.5 = 300 ms on and, below, 300 ms off; a flag of 0 gives the 50 ms minimum.
        ledOnMS = (int) (MIN_PULSE + LedDiscretionFlag * LedDiscretionFlag * SPEED_ACCELERATION);
        ledOffMS = ledOnMS;
        showNotification(mNotificationManager, ledOnMS, ledOffMS);
    }

    public static void ledOn(NotificationManager mNotificationManager) {
        // An on time of 1 ms with an off time of 0 asks Android to keep the LED lit steadily.
        int ledOnMS = 1;
        int ledOffMS = 0;
        showNotification(mNotificationManager, ledOnMS, ledOffMS);
    }

    public static void ledOn(NotificationManager mNotificationManager, int ledOnMS, int ledOffMS) {
        showNotification(mNotificationManager, ledOnMS, ledOffMS);
    }

    public static void ledoff(NotificationManager mNotificationManager) {
        if (null != mNotificationManager) {
            mNotificationManager.cancel(MOOD_NOTIFICATIONS);
        }
    }

    private static void showNotification(NotificationManager mNotificationManager, int ledOnMS,
            int ledOffMS) {
        Notification notification = new Notification(0, null, System.currentTimeMillis());
        notification.flags = FLAG_CAMERA_LIGHT;
        notification.ledARGB = Color.parseColor("#ff00ff00");
        notification.ledOnMS = ledOnMS;
        notification.ledOffMS = ledOffMS;
        Log.d(TAG, "Notification:" + notification + " ledOnMS:" + notification.ledOnMS
                + " ledOffMS:" + notification.ledOffMS);
        if (null != mNotificationManager) {
            mNotificationManager.notify(MOOD_NOTIFICATIONS, notification);
        }
    }

}
