package com.prirevik.caps.speedview;

import com.prirevik.base.Point;
import com.prirevik.base.Rect;
import com.prirevik.caps.screen.Screen;

/** REPLACEMENT (see README): a zoom of a screen about a point, drawn at a time of the animation. */
public class Animation {
    private final Screen mScreen;
    private float mZoom = 1f;
    private Point mCentre = new Point();

    public Animation(Screen screen) {
        mScreen = screen;
    }

    public void beginZoom(float zoom, Point centre) {
        mZoom = zoom;
        mCentre = centre;
    }

    /** At time t in [0, 1] the zoom is 1 + (zoom - 1) t about the centre. */
    public void updateScreen(float t, float t2) {
        float zoom = 1 + (mZoom - 1) * t;
        Rect v = mScreen.getSession().getViewport();
        int w = Math.round(v.getWidth() / zoom), h = Math.round(v.getHeight() / zoom);
        mScreen.setZoomRect(new Rect(mCentre.getX() - w / 2, mCentre.getY() - h / 2, w, h));
        mScreen.draw();
    }
}
