package com.prirevik.hwcamera.panoramaviewer;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The panorama's world: the wall's shapes, and the eye that looks at them. The eye stands on the
 * z axis at lookAtRadius - zoomAmount from the wall (which is at z = -lookAtRadius), turned by
 * xAngle and yAngle degrees. The first zoom amount set, which shows the whole wall, is the least
 * zoom; the eye comes no closer than a fifth of the radius.
 */
public class OGLWorld {
    public final OGLTextureProvider textureProvider;
    public Point3D eyePosition = new Point3D();
    public float lookAtRadius = 1f;
    public float xAngle = 0f;
    public float yAngle = 0f;
    /** How far a drag turns the view: less the closer the eye. */
    public float zoomStep = 1f;
    /** The camera's vertical field of view, in degrees. */
    public final float cameraFov;
    private float mZoomAmount;
    private Float mMinZoom;
    private final List<Shape> mShapes = new ArrayList<Shape>();

    public OGLWorld(float cameraFov, OGLTextureProvider textureProvider) {
        this.cameraFov = cameraFov;
        this.textureProvider = textureProvider;
    }

    public synchronized void setZoomAmount(float zoomAmount) {
        if (mMinZoom == null) mMinZoom = zoomAmount;
        mZoomAmount = Math.max(mMinZoom, Math.min(getMaxZoom(), zoomAmount));
        zoomStep = eyeDistance() / (lookAtRadius - mMinZoom);
        ensureAnglesWithinLimits();
    }

    public synchronized float getZoomAmount() {
        return mZoomAmount;
    }

    public float getMinZoom() {
        return mMinZoom == null ? 0f : mMinZoom;
    }

    public float getMaxZoom() {
        return lookAtRadius * 0.8f;
    }

    /** The eye's distance to the wall. */
    public float eyeDistance() {
        return lookAtRadius - mZoomAmount;
    }

    /** At the least zoom the whole wall shows and the view cannot turn; closer, it turns further. */
    public synchronized void ensureAnglesWithinLimits() {
        if (mMinZoom == null) return;
        float freedom = 1f - zoomStep;
        float yLimit = 60f * freedom;
        float xLimit = 20f * freedom;
        yAngle = Math.max(-yLimit, Math.min(yLimit, yAngle));
        xAngle = Math.max(-xLimit, Math.min(xLimit, xAngle));
    }

    public synchronized void clearShape() {
        mShapes.clear();
    }

    public synchronized void addShape(Shape shape) {
        mShapes.add(shape);
    }

    /** Draws the wall, each shape with the GL texture of its 1-based texture index. */
    public synchronized void draw(GL10 gl, int[] textures) {
        for (Shape shape : mShapes) {
            if (shape.textureIndex > 0 && shape.textureIndex <= textures.length) {
                shape.textureId = textures[shape.textureIndex - 1];
            }
            shape.draw(gl);
        }
    }

    public synchronized int shapeCount() {
        return mShapes.size();
    }
}
