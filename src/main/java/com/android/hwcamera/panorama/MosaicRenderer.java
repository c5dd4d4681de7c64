/*
 * Declares static native entry points for a mosaic renderer; the static initializer loads the
 * jni_hw_mosaic library when the class is first initialized, before any of them can run.
 */
package com.android.hwcamera.panorama;

public class MosaicRenderer {
    public static native void setWarping(boolean warping);

    public static native void step();

    public static native int init();

    public static native void reset(int width, int height, boolean perspective);

    public static native void preprocess(float[] yuv);

    public static native void ready();

    public static native void transferGPUtoCPU();

    static {
        System.loadLibrary("jni_hw_mosaic");
    }
}
