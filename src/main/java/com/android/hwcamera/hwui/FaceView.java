package com.android.hwcamera.hwui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.android.hwcamera.R;
import com.android.hwcamera.Util;

/**
 * Draws a frame around each detected face. Faces come in the driver's coordinates (-1000..1000);
 * they are mapped onto a frame of the preview's shape (setScale, turned with the display
 * orientation) scaled to fit this view and centred in it, which is where the preview shows.
 */
public class FaceView extends View {
    // A face whose centre moves by more than this share of its width asks for a new focus.
    private static final float MOVE_THRESHOLD = 0.2f;

    private FaceInfo[] mFaces;
    private int mDisplayOrientation;
    private boolean mMirror;
    private int mScaleWidth;
    private int mScaleHeight;
    private final Matrix mMatrix = new Matrix();
    private final Drawable mFaceIndicator;

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFaceIndicator = context.getResources().getDrawable(R.drawable.ic_focus_face_focused);
    }

    public void setFaces(FaceInfo[] faces) {
        mFaces = faces;
        invalidate();
    }

    public void setDisplayOrientation(int orientation) {
        mDisplayOrientation = orientation;
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    public void setScale(int width, int height) {
        mScaleWidth = width;
        mScaleHeight = height;
    }

    public void resume() {
        invalidate();
    }

    public void clear() {
        mFaces = null;
        invalidate();
    }

    /** True when the focus face is another face, or the same one moved or resized. */
    public boolean isNeedFocus(FaceInfo previous, FaceInfo current) {
        if (current == null) return false;
        if (previous == null || previous.getFaceId() != current.getFaceId()
                || previous.rect.isEmpty()) {
            return true;
        }
        float limit = MOVE_THRESHOLD * Math.max(1, previous.rect.width());
        return Math.abs(previous.rect.centerX() - current.rect.centerX()) > limit
                || Math.abs(previous.rect.centerY() - current.rect.centerY()) > limit
                || Math.abs(previous.rect.width() - current.rect.width()) > limit;
    }

    public RectF transformFaceCoordinateICS(FaceInfo face) {
        int width = mScaleWidth > 0 ? mScaleWidth : getWidth();
        int height = mScaleHeight > 0 ? mScaleHeight : getHeight();
        boolean rotated = mDisplayOrientation % 180 != 0;
        int previewWidth = rotated ? Math.min(width, height) : width;
        int previewHeight = rotated ? Math.max(width, height) : height;
        float scale = Math.min(getWidth() / (float) previewWidth, getHeight() / (float) previewHeight);
        int frameWidth = Math.round(previewWidth * scale);
        int frameHeight = Math.round(previewHeight * scale);
        Util.prepareMatrix(mMatrix, mMirror, mDisplayOrientation, frameWidth, frameHeight);
        mMatrix.postTranslate((getWidth() - frameWidth) / 2f, (getHeight() - frameHeight) / 2f);
        RectF rect = new RectF(face.rect);
        mMatrix.mapRect(rect);
        return rect;
    }

    public Rect transformFaceCoordinate(FaceInfo face) {
        Rect rect = new Rect();
        Util.rectFToRect(transformFaceCoordinateICS(face), rect);
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mFaces == null) return;
        for (FaceInfo face : mFaces) {
            if (face == null || face.rect.isEmpty()) continue;
            mFaceIndicator.setBounds(transformFaceCoordinate(face));
            mFaceIndicator.draw(canvas);
        }
    }
}
