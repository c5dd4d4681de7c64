/*
 * Application subclass whose onCreate only calls through to the platform's.
 */
package com.prirevik.hwcamera.strobe;

import android.app.Application;

public class StrobeApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
