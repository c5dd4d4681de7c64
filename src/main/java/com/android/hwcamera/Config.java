/*
 * Holds app-wide constants and mutable static settings: capture mode ids, burst, rewind and action
 * picture counts, switches for preview, saving, background selection and preview callbacks, the
 * viewer package name and the active rewind mode. A static initializer adjusts burstSize for
 * certain Build.MODEL values and logs the model name once, when the class is first loaded.
 */
package com.android.hwcamera;

import android.os.Build;
import android.util.Log;

public class Config {
	public static final int MODE_CAMERA = 0;
	public static final int MODE_VIDEO = 1;
	public static final int MODE_REWIND = 2;
	public static final int MODE_PANORAMA = 3;
	public static final int MODE_ACTION = 4;
	
	/**
	 * Values for rewindMode, which starts as manual.
	 */
	public final static int REWIND_MANUAL = 0;
	public final static int REWIND_AUTO = 1;
	
	public final static String ACTION_TEMP_NAME = "ACTION_";
	public final static String LTW_TEMP_NAME = "LTWIMG_";
	
    // Burst limits
    public static int BURST_MAX_NUMBER = 10;

    // Rewind limits
    public static int REWIND_PIC_NUM = 5;
    
    public static int ACTION_PIC_NUM = 10;
    
    // Burst default/configured settings
    public static int burstSize = 5;
    
    public static int sampleNumn = 0;
    
    // Preview
    public static boolean previewEnabled = false;
    
    // Background selection
    public static boolean backgroundSelectionEnabled = true;
    
    // Save
    public static boolean saveEnabled = true;
    
    // Default Viewer
    public static String externalViewer = "com.prirevik.applications.TestOpenGL";
    
    // Preview callbacks
    public static boolean previewCallbacksEnabled = true;
    
    // Rewind mode
    public static int rewindMode = REWIND_MANUAL;

    private static final String TAG="config";
    
    static {
        // Initial burst size
    	
        if (Build.MODEL.equals("Blaze generic") || Build.MODEL.equals("Full Android on Blaze or SDP")) {
        	burstSize = 5;
        }else if(Build.MODEL.equals("myTouch_4G_Slide")){
        }
        Log.v(TAG, "Build.MODEL = " + Build.MODEL.toString());
    }
}
