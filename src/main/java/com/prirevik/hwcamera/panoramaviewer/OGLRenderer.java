package com.prirevik.hwcamera.panoramaviewer;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the panorama's wall: on the first frame after setInit it uploads the texture slices the
 * provider makes and builds the wall, then each frame steps the smooth zoom and the glide and
 * draws the world from the eye.
 */
public class OGLRenderer implements GLSurfaceView.Renderer {
    private static final float SMOOTH_ZOOM_STEP = 0.1f;
    private static final float GLIDE_DECAY = 0.9f;

    private final OGLWorld mWorld;
    private int[] mTextures = new int[0];
    private boolean mInit = true;
    private boolean mSmoothZoom = false;
    private float mZoomTarget;
    private float mTurnTarget;
    private float mGlideVelocity = 0f;
    private float mAspect = 1f;

    public OGLRenderer(OGLWorld world) {
        mWorld = world;
    }

    /** The wall is built and the textures uploaded again on the next frame. */
    public synchronized void setInit() {
        mInit = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0f, 0f, 0f, 1f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        setInit();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        mAspect = height == 0 ? 1f : (float) width / height;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        float near = 0.05f;
        float top = near * (float) Math.tan(Math.toRadians(mWorld.cameraFov / 2));
        gl.glFrustumf(-top * mAspect, top * mAspect, -top, top, near, 100f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        boolean init;
        synchronized (this) {
            init = mInit;
            mInit = false;
        }
        if (init) buildWall(gl);
        step();
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        gl.glRotatef(mWorld.xAngle, 1f, 0f, 0f);
        gl.glRotatef(mWorld.yAngle, 0f, 1f, 0f);
        gl.glTranslatef(-mWorld.eyePosition.x, -mWorld.eyePosition.y, mWorld.getZoomAmount());
        mWorld.draw(gl, mTextures);
    }

    /** Uploads the texture slices, then lays out the wall on them. */
    private void buildWall(GL10 gl) {
        OGLTextureProvider provider = mWorld.textureProvider;
        PanoramaData data = provider.getPanoramaData();
        if (mTextures.length > 0) gl.glDeleteTextures(mTextures.length, mTextures, 0);
        mTextures = new int[data.bufferCount];
        gl.glGenTextures(mTextures.length, mTextures, 0);
        provider.resetBufferCount();
        for (int i = 0; i < mTextures.length && provider.createNextPanoramaBuffer(); i++) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[i]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, PanoramaData.TEXTURE_SIZE,
                    PanoramaData.TEXTURE_SIZE, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5,
                    provider.getSingleBufferFitToTexture());
        }
        data.introWall(0);
        data.isOnRendered = false;
    }

    /** One frame of the smooth zoom and of the glide. */
    private synchronized void step() {
        if (mSmoothZoom) {
            float zoom = mWorld.getZoomAmount();
            float next = zoom + Math.signum(mZoomTarget - zoom) * Math.min(SMOOTH_ZOOM_STEP, Math.abs(mZoomTarget - zoom));
            mWorld.yAngle += (mTurnTarget - mWorld.yAngle) * 0.3f;
            mWorld.setZoomAmount(next);
            if (Math.abs(mWorld.getZoomAmount() - mZoomTarget) < 1e-4f || next == zoom) mSmoothZoom = false;
        }
        if (mGlideVelocity != 0f) {
            mWorld.yAngle += mGlideVelocity;
            mWorld.ensureAnglesWithinLimits();
            mGlideVelocity *= GLIDE_DECAY;
            if (Math.abs(mGlideVelocity) < 0.01f) mGlideVelocity = 0f;
        }
    }

    /** Sets the zoom, or moves it by the amount when not absolute. */
    public synchronized void setAbsoluteZoom(float zoom, boolean absolute) {
        mSmoothZoom = false;
        mWorld.setZoomAmount(absolute ? zoom : mWorld.getZoomAmount() + zoom);
    }

    public synchronized float getZoomAmount() {
        return mWorld.getZoomAmount();
    }

    public synchronized boolean isSmoothZoomOngoing() {
        return mSmoothZoom;
    }

    /** Zooms in by half the way left, turning towards the point (screen pixels from the centre). */
    public synchronized void zoomSmoothIn(float x, float y) {
        mZoomTarget = Math.min(mWorld.getMaxZoom(), (mWorld.getZoomAmount() + mWorld.getMaxZoom()) / 2);
        mTurnTarget = mWorld.yAngle + x * 0.1f * mWorld.zoomStep;
        mSmoothZoom = true;
    }

    public synchronized void zoomSmoothOut() {
        mZoomTarget = mWorld.getMinZoom();
        mTurnTarget = 0f;
        mSmoothZoom = true;
    }

    /** The view goes on turning after a drag, from where it was when the finger came down. */
    public synchronized void enableGliderEffect(float startAngle, long frames) {
        mGlideVelocity = (mWorld.yAngle - startAngle) / Math.max(1, frames);
    }
}
