package com.prirevik.app.rewind;

import android.graphics.Rect;

/** A widget of the rewind screen that lives in the activity's layout rather than on the surface. */
public interface ExtWidget {
    void show();

    void hide();

    /** True while it is shown or fading, when it takes touches. */
    boolean isBusy();

    /** Its area on the screen. */
    void getRect(Rect rect);
}
