package com.prirevik.caps.face;

import com.prirevik.base.Rect;

/** STAND-IN of the imaging library's face (see README). */
public class Face {
    private final int mId;
    private final Rect mRect;
    private final int mSmile;
    private final int mBlink;
    private final boolean mEyes;

    Face(int id, Rect rect, int smile, int blink, boolean eyes) {
        mId = id;
        mRect = rect;
        mSmile = smile;
        mBlink = blink;
        mEyes = eyes;
    }

    public int getId() {
        return mId;
    }

    public Rect getFaceRect() {
        return new Rect(mRect.getX(), mRect.getY(), mRect.getWidth(), mRect.getHeight());
    }

    public int getSmilePercent() {
        return mSmile;
    }

    public int getBlinkPercent() {
        return mBlink;
    }

    /** The eyes sit in the upper part of the face, a quarter of its width each. */
    public Rect getLeftEyeRect() {
        return mEyes ? part(0.2f, 0.3f) : null;
    }

    public Rect getRightEyeRect() {
        return mEyes ? part(0.55f, 0.3f) : null;
    }

    public Rect getMouthRect() {
        return null;
    }

    public Rect getNoseRect() {
        return null;
    }

    private Rect part(float x, float y) {
        return new Rect(mRect.getX() + Math.round(mRect.getWidth() * x), mRect.getY() + Math.round(mRect.getHeight() * y),
                mRect.getWidth() / 4, mRect.getHeight() / 6);
    }
}
