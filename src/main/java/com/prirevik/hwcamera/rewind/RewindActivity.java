/*
 * Hosts a photo "rewind" viewer. onCreate first reads an optional key=value file from a preload
 * folder under DCIM and copies any preview, mode and image-count settings into the global Config.
 * It then builds the top bar, index selector and buttons, and packs them into a
 * RewindViewerConfig. It creates a manual or auto viewer and a RewindApp to drive it, then starts
 * loading images. Viewer callbacks and MyHandler messages update the UI afterwards: they hide the
 * progress dialog, show the buttons, and register a saved file with the media store before
 * finishing. Finishing and going back both delete the rewind folder on a background thread.
 */
package com.prirevik.hwcamera.rewind;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.hwcamera.Config;
import com.android.hwcamera.Exif;
import com.android.hwcamera.R;
import com.android.hwcamera.Storage;
import com.android.hwcamera.Util;
import com.android.hwcamera.hwui.RotateToast;
import com.prirevik.app.rewind.AutoFixViewer;
import com.prirevik.app.rewind.ManualRewindViewer;
import com.prirevik.app.rewind.RewindApp;
import com.prirevik.app.rewind.RewindViewer;
import com.prirevik.app.rewind.RewindViewerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Scanner;

public class RewindActivity extends Activity {
    private static final String TAG = "RewindActivity";

    /**
     * Intent extra keys read in init; when absent, quality defaults to 80 and the thumbnail to 160
     * by 120.
     */
    public static final String QUALITY_KEY = "quality_key";
    public static final String JPEG_THUMBNAIL_HEIGHT_KEY = "jpeg_thumbnail_height_key";
    public static final String JPEG_THUMBNAIL_WIDTH_KEY = "jpeg_thumbnail_width_key";
    /**
     * Message codes handled by MyHandler, which is handed to RewindApp so it can post them from
     * outside this class.
     */
    public static final int MSG_TAKE_PIC = 1;
    public static final int MSG_FINISH_APP = 2;
    public static final int DELETE_FOLDER = 3;
    public static final int LOAD_FAILED = 4;

    private RewindViewer mViewer;

    /**
     * Folder under the DCIM path that holds the optional config file and the images it names.
     */
    private static final String mRelPredefPath = "/Rewind_preload";
    private static final String CONFIG_FILENAME = "rewindconfig";

    /**
     * Defaults for the JPEG encoding.
     */
	private static final int DEFAULT_JPEG_QUALITY = 80;
	private static final int DEFAULT_JPEG_THUMBNAIL_WIDTH = 160;

    /**
     * The capture key in onKeyUp calls RewindApp.capture only while this is true.
     */
    private boolean mCapturingEnabled = false; // capture is disabled by default
    /**
     * Passed to RewindApp.setPreviewConfig together with mPreviewFormat, and only when
     * Config.previewEnabled is true.
     */
    private int mPreviewWidth = 1024;
    private int mPreviewHeight = 600;
    private int mPreviewFormat;

	private SurfaceView mRewindSurfaceView;

    private RewindViewerConfig mConfig;
    private Topbar mTopbar;
    private IndexSelector mIndexSelector;
    private RewindApp mRewindApp;
    private Button mSaveBtn;
    private Button mOkBtn;
    private Button mCancelBtn;
    private RotateToast mRotateToast;
	
 
	private int mJpegQuality;
	private int mJpegThumbnailHeight;
	private int mJpegThumbnailWidth;

	private FileConfig mFileConfig;

    private Handler mMyHandler = new MyHandler();
    private ProgressDialog mProgressDialog = null;

    /**
     * Set while a deletion thread is running; another thread that sees it set returns without
     * deleting.
     */
    private boolean mIsDeletingFiles = false;
    /**
     * Records that mReceiver was registered, so onDestroy unregisters it exactly once.
     */
    private boolean mDidRegister = false;

    /**
	 * Method called on activity creation
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        Log.d(TAG, "model = " + Build.MODEL);
        // Window features must be requested before setContentView, which init calls later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        int w = wm.getDefaultDisplay().getWidth();
        int h = wm.getDefaultDisplay().getHeight();
        Log.d(TAG, String.format("Window = %dx%d", w, h));

        // A missing or unreadable file throws here, which leaves mFileConfig null and Config
        // unchanged.
        try {
            mFileConfig = new FileConfig(predefPath(), CONFIG_FILENAME);
            Log.d(TAG, String.format("Read config from '%s'", mFileConfig.filename()));
            // The Set flags let only keys actually present in the file override the Config
            // defaults.
            if (mFileConfig.mPreviewEnabledSet) {
                Config.previewEnabled = mFileConfig.mPreviewEnabled;
            }
            if (mFileConfig.mRewindModeSet) {
                Config.rewindMode = mFileConfig.mRewindMode;
            }
            // Kept if the file has no "images" line. setPredefinedImages may replace it later, and
            // its final check requires it to equal the image count.
            if (mFileConfig.numImages() > 0) {
                Config.burstSize = mFileConfig.numImages();
            }
        } catch (IOException e) {
            Log.d(TAG, "Failed to read config file. No worries, ignoring.");
            mFileConfig = null;
        }

		// Runs after Config is updated, because init sizes the index selector and picks the viewer
		// type from Config values.
		init();

        if (mRewindApp != null) {
            mRewindApp.onCreate(savedInstanceState);
        }

        // The progress dialog shown here stays up until MSG_TAKE_PIC, MSG_FINISH_APP or onPause
        // hides it.
        loadImages();
        
        installIntentFilter();
    }
    
    private void installIntentFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_CHECKING);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media intents carry a file: URI, so the filter matches them only when this data scheme
        // is added.
        filter.addDataScheme("file");
        registerReceiver(mReceiver, filter);
        mDidRegister = true;
    }

    private void setProgressBarVisible(boolean visible) {
        if (visible) {
            // Each call with true creates a new dialog and stores it; a call with false cancels
            // the stored one and clears the reference.
            mProgressDialog = new ProgressDialog(this, R.style.progress_dialog);
            mProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            // The layout is set after show(), because ProgressDialog installs its own layout when
            // it is first shown and would replace one set earlier.
            mProgressDialog.setContentView(R.layout.progress_dialog);
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

	@Override
	public void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart");
	}

	@Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        mRewindApp.resume();
    }

	@Override
	public void onPause() {
		super.onPause();
        // Dismissing here keeps the dialog window from outliving the paused activity.
        setProgressBarVisible(false);
        
        System.gc();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();

        // unregisterReceiver throws for a receiver that is not registered, so the flag guards the
        // call.
        if (mDidRegister) {
            unregisterReceiver(mReceiver);
            mDidRegister = false;
        }

        mRewindApp.destroy();
        
        System.gc();
	}

    private void init() {
    	setContentView(R.layout.rewind);

    	// The JPEG settings come from the launching intent and are used only by saveRewind.
    	mJpegQuality = getIntent().getIntExtra(QUALITY_KEY, DEFAULT_JPEG_QUALITY);
    	mJpegThumbnailWidth = getIntent().getIntExtra(JPEG_THUMBNAIL_WIDTH_KEY, DEFAULT_JPEG_THUMBNAIL_WIDTH);
    	mJpegThumbnailHeight = getIntent().getIntExtra(JPEG_THUMBNAIL_HEIGHT_KEY, 120);

		// Stuff that is used for both auto and manual fix mode
		mRewindSurfaceView = (SurfaceView) findViewById(R.id.ltw_view);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
        // The views must be found before initRewind, because createViewerConfig copies these
        // references into the viewer config.
        mTopbar = (Topbar) findViewById(R.id.topbar_layout);
        mTopbar.setListener(new MyTopbarListener());

        mIndexSelector = (IndexSelector) findViewById(R.id.bullets);
        mIndexSelector.setTopbar(mTopbar);
        mIndexSelector.setIndexListener(new MyIndexListener());
        // One bullet per burst image; initRewind raises this to burstSize + 1 in auto mode, for
        // example 6 bullets for a burst of 5.
        mIndexSelector.setNumberOfItems(Config.burstSize);
        if (!Config.backgroundSelectionEnabled) {
            mIndexSelector.setVisibility(View.INVISIBLE);
        }

        MyOnClickListener listener = new MyOnClickListener();

        mSaveBtn = (Button) findViewById(R.id.btn_save);
        mSaveBtn.setOnClickListener(listener);
        // All three buttons start hidden; onFaceDetecionComplete shows cancel, and shows save when
        // saving is enabled.
        mSaveBtn.hide();
        
        mOkBtn = (Button) findViewById(R.id.btn_ok);
        mOkBtn.setOnClickListener(listener);
        mOkBtn.hide();
        
        mCancelBtn = (Button) findViewById(R.id.btn_cancel);
        mCancelBtn.setOnClickListener(listener);
        mCancelBtn.hide();

		initRewind();

        Bitmap diodOn = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_diod_on);
        Bitmap diodOff = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_diod_off);
        // The off bitmap is passed first and the on bitmap second.
        mIndexSelector.setCheckBitmaps(diodOff, diodOn);


        mTopbar.setActivity(this);
    }

    private void initRewind() {
		// Create the configuration for our rewind-viewer from Config values
        mConfig = createViewerConfig();

        // Create an instance of the specific rewind-viewer (0 = manual, 1 = auto)
        switch (mConfig.mMode) {
			// The mode comes from Config.rewindMode, copied into the config at the end of
			// createViewerConfig; 0 and 1 match the "manual" and "auto" values of the config
			// file's mode key. Any other value throws out of onCreate.
			case 0: mViewer = new ManualRewindViewer(mRewindSurfaceView); break;
			case 1: mViewer = new AutoFixViewer(mRewindSurfaceView);
				mIndexSelector.setNumberOfItems(Config.burstSize+1);
				break; 
			default: throw new IllegalArgumentException("Unsupported mode.");
        }

        // Create the application that handles the viewer
        mRewindApp = new RewindApp(this, null, Config.previewEnabled,
                Config.burstSize, mConfig);

        // Initialize the application with the viewer
		mRewindApp.init(getApplicationContext(), this, null, mRewindSurfaceView, mViewer);
        // The callback reports face detection and saving, and the handler receives the MSG_ codes.
        mRewindApp.setCallback(new MyRewindViewerCallback());
        mRewindApp.setRewindActivityHandler(mMyHandler);
        if (Config.previewEnabled) {
            mRewindApp.setPreviewConfig(mPreviewWidth, mPreviewHeight, mPreviewFormat);
        }
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The same RewindApp receives the saved Bundle again in onCreate.
        if (mRewindApp != null) {
            mRewindApp.onSaveInstanceState(outState);
        }
    }

    private RewindViewerConfig createViewerConfig() {
        RewindViewerConfig viewerCfg = new RewindViewerConfig();

        viewerCfg.topBar = mTopbar;
        viewerCfg.indexSelector = mIndexSelector;
        viewerCfg.commitButton = mOkBtn;
        viewerCfg.cancelButton = mCancelBtn;
        
        // Without save enabled, saveButton is left unset on the viewer config.
        if (Config.saveEnabled) {
            viewerCfg.saveButton = mSaveBtn;
        }
        Bitmap wheelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rewind_wheel);
        Log.d(TAG, " " + wheelBitmap.getWidth() + "x" + wheelBitmap.getHeight());
        Bitmap wheelIndic = BitmapFactory.decodeResource(getResources(), R.drawable.btn_portrait_circle_controlpot_pressed);
        Log.d(TAG, " " + wheelIndic.getWidth() + "x" + wheelIndic.getHeight());
        viewerCfg.wheelBitmap = wheelBitmap;
        viewerCfg.wheelIndicatorBitmap = wheelIndic;
        
        // Fixed wheel geometry, passed to the viewer as relative values.
        viewerCfg.relCenter = new PointF(0.5f, 0.5f);
        viewerCfg.relR = 0.42f;
        viewerCfg.relRimW = 0.06285714f;
        viewerCfg.indicatorY = 0.8424242f;
        viewerCfg.indicatorExtraY = 0.057142857f;

        // jobbingBitmap, decoded without density scaling
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDensity = 0;
        opt.inTargetDensity = 0;
        Bitmap jobbingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progress_wait_spinner, opt);

        viewerCfg.jobbingBitmap = jobbingBitmap;

        // Set up the predefined images
        setPredefinedImages(viewerCfg);
        viewerCfg.mMode =Config.rewindMode;
        return viewerCfg;
    }

    private void setPredefinedImages(RewindViewerConfig viewerCfg) {
    	
        System.out.print("setPredefinedImages E");
    	String dstDir = Storage.getRewindPath();
        // Only the sampleNumn 0 list uses these absolute paths in the rewind folder; the other
        // lists give bare file names.
        final String fname_pre = dstDir + "/LTWIMG_";
        final String fname_post = ".jpg";

        if (Config.sampleNumn == 0) {
	        String[] img4M = {
	        		fname_pre + "0" + fname_post,
	        		fname_pre + "1" + fname_post,
	        		fname_pre + "2" + fname_post,
	        		fname_pre + "3" + fname_post,
	        		fname_pre + "4" + fname_post
	        };
	        viewerCfg.predefinedImages = img4M;
	        viewerCfg.predefinedSizes = null;
	
	        // This list always holds five names, so Config.burstSize becomes 5; lists 1 and 2
	        // leave it unchanged and pass the final check only when it is already 5.
	        Config.burstSize = viewerCfg.predefinedImages.length;
        }else if (Config.sampleNumn == 1){
        	String[] img300K = {
	        		"LTWIMG_640x480_00.jpg",
	        		"LTWIMG_640x480_01.jpg",
	        		"LTWIMG_640x480_02.jpg",
	        		"LTWIMG_640x480_03.jpg",
	        		"LTWIMG_640x480_04.jpg"};
	        
	        viewerCfg.predefinedImages = img300K;
	        // Each list entry is paired with a size in bytes at the same index.
	        viewerCfg.predefinedSizes = new int[] {70712, 70728, 70631, 70509, 71705};
            
        }else if (Config.sampleNumn == 2){
        	String[] jpgUnkown = {
	        		"LTWIMG_P_2796x1864_00.jpg",
	        		"LTWIMG_P_2796x1864_01.jpg",
	        		"LTWIMG_P_2796x1864_02.jpg",
	        		"LTWIMG_P_2796x1864_03.jpg",
	        		"LTWIMG_P_2796x1864_04.jpg"};
	        
	        viewerCfg.predefinedImages = jpgUnkown;
	        viewerCfg.predefinedSizes = new int[] {847376, 833048, 827250, 849848, 844993};
        }


        // Is there a configuration file at the path?
        if (mFileConfig != null && mFileConfig.mImgs != null && mFileConfig.mImgs.length > 0) {
            viewerCfg.predefinedImages = mFileConfig.mImgs;
            viewerCfg.predefinedSizes = null;
            Config.burstSize = mFileConfig.mImgs.length;
        }

        // Checks that every path agrees on the count; for example, sampleNumn 1 with a burst size
        // of 4 gives 4 != 5 and throws, aborting onCreate.
        if (Config.burstSize != viewerCfg.predefinedImages.length) {
            Log.v(TAG, "Config.burstSize = " + Config.burstSize);
            Log.v(TAG, "predefinedImages.length = " + viewerCfg.predefinedImages.length);
            throw new IllegalArgumentException("burst size != # images");
        }
    }
    
    private String predefPath() {
    	return Storage.getDcimPath() + mRelPredefPath;
    }

    /**
     * Configuration file reader.
     * 
     * <code> 
     * # This is a comment
     * preview = off
     * images = entropyA.jpg, entropyB.jpg, entropyC.jpg, * ,...
     * burstSize = 5
     * </code>
     * 
     */
    private static class FileConfig {
    	// File details
    	private String mName;
    	private String mPath;

    	// Parsed values
    	private boolean mPreviewEnabled;
        /**
         * Full paths built from the "images" key. The field is null when there is no such line, or
         * when a wildcard names a folder that is not a directory.
         */
        private String[] mImgs;
        private int mRewindMode;
        
        /**
         * The preview flag is set even when the value is neither on nor off. For example, "preview
         * = maybe" leaves mPreviewEnabled false and so turns preview off.
         */
        private boolean mPreviewEnabledSet = false;
        private boolean mRewindModeSet = false;
    	
    	private FileConfig(String path, String name) throws IOException {
    		mPath = path;
    		mName = name;
    		// The same folder path is later prefixed to each listed image name.
    		fromFile(mPath + "/" + mName);
    	}
    	
    	private void fromFile(String filename) throws IOException {
    		Log.d(TAG, "Reading config from " + filename);
    		// FileInputStream throws FileNotFoundException, an IOException, when the file is
    		// absent; onCreate catches it.
    		Scanner scan = new Scanner(new FileInputStream(filename));
    		try {
        		while (scan.hasNextLine()) {
        			String line = scan.nextLine();
	                // Splits on "=" together with its surrounding spaces, and only lines that give
	                // exactly two fields are used. For example, "preview = off" gives ["preview",
	                // "off"]. Lines without "=", lines with an empty value, or lines with leading
	                // spaces before the key are skipped, and so are comment lines, unless "#" is
	                // followed by a known key. When a key repeats, the last line wins.
	                String[] fields = line.split("\\s*[=]\\s*");
	                if (fields.length == 2) {
                        // This is a key=value pair
	                	if (fields[0].equalsIgnoreCase("preview")) {
                            mPreviewEnabledSet = true;
	                		if (fields[1].equalsIgnoreCase("off")) {
	                			Log.d(TAG, "* Disabling preview.");
	                			mPreviewEnabled = false;
	                		} else if (fields[1].equalsIgnoreCase("on")) {
	                			Log.d(TAG, "* Enabling preview.");
	                			mPreviewEnabled = true;
	                		}
	                	} else if (fields[0].equalsIgnoreCase("images")) {
	                		// Parse list of image names
	                        String[] imgs = fields[1].split("\\s*[,]\\s*");
	                        // A lone "*" or "all" takes every JPEG in the config folder. Otherwise
	                        // "a.jpg, b.jpg" becomes the config folder path plus "/a.jpg" and
	                        // "/b.jpg", in the order listed.
	                        if (imgs.length == 1 && (imgs[0].equalsIgnoreCase("*") || imgs[0].equalsIgnoreCase("all"))) {
	                            // A wildcard is specified. Include all JPEGs at the path
	                        	mImgs = allJpegs(mPath);
                        	} else {
	                        	mImgs = new String[imgs.length];
	                        	for (int i = 0; i < imgs.length; i++) {
	                        		mImgs[i] = mPath + "/" + imgs[i];
	                        	}
	                        }	
	                	} else if (fields[0].equalsIgnoreCase("BurstSize")) {
	                		// Ignored
	                	} else if (fields[0].equalsIgnoreCase("mode")) {
	                		// "auto" maps to 1 and "manual" to 0, matching the switch in
	                		// initRewind. Any other value is only logged and leaves the mode
	                		// unset.
	                		if (fields[1].equalsIgnoreCase("auto")) {
                                mRewindMode = 1;
                                mRewindModeSet = true;
	                			Log.w(TAG, String.format("Rewind mode = '%s'", fields[1]));
                            } else if (fields[1].equalsIgnoreCase("manual")) {
                                mRewindMode = 0;
                                mRewindModeSet = true;
	                			Log.w(TAG, String.format("Rewind mode = '%s'", fields[1]));
                            } else {
                                Log.w(TAG, String.format("Illegal rewind mode: '%s'", fields[1]));
                            }
	                	}
                    }
        		}	
    		} finally {
    			scan.close();
    		}
    	}
    	
    	private String[] allJpegs(String path) {
    		String[] jpegs = null;
    		File folder = new File(path);
    		// Returns null when the path is not a directory, so numImages reports 0 and the sample
    		// list stays in use.
    		if (folder.isDirectory()) {
    			FilenameFilter jpegFilter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						String lcase = filename.toLowerCase();
						// The extension match ignores case, so "X.JPG" and "y.Jpeg" both pass.
						return lcase.endsWith(".jpg") || lcase.endsWith(".jpeg");
					}
    			};
    			String[] names = folder.list(jpegFilter);
                // Sorted by plain string order, so "IMG10.jpg" comes before "IMG2.jpg"; this order
                // becomes the burst order.
                Arrays.sort(names);
    			jpegs = new String[names.length];
    			for (int i = 0; i < names.length; i++) {
    				jpegs[i] = folder.getPath() + "/" + names[i];  
    			}
    		}
    		
    		return jpegs;
    	}
    	
    	private String filename() {
    		return mPath + "/" + mName;
    	}
    	
    	private int numImages() {
    		return mImgs != null ? mImgs.length : 0;
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // RewindApp gets the first chance at each key, and the activity sees only keys it does not
        // consume.
        if (mRewindApp.onKeyDown(keyCode, event)) {
            return true;
        }
    	return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mRewindApp.onKeyUp(keyCode, event)) {
            return true;
        }

        switch (keyCode) {
            // The A and B keys are consumed with no action.
            case KeyEvent.KEYCODE_A :
            case KeyEvent.KEYCODE_B :
                break;
            case KeyEvent.KEYCODE_2 :
                // Capture key
                if (mCapturingEnabled) {
                    mRewindApp.capture();
                }
                break; 
            case KeyEvent.KEYCODE_1 :
                // Save key
            	if (Config.saveEnabled) {
                    
            		saveRewind();
            	}
                break;
            default :
                return super.onKeyUp(keyCode, event);
        }
        
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With short-circuit evaluation, RewindApp sees the event only when the default handling
        // returns false.
        return super.onTouchEvent(event) || mRewindApp.onTouchEvent(event);
    }
    private class MyTopbarListener implements Topbar.TopbarListener {
        @Override
        public void onLoadClick() {
            // Resets the viewer state before reloading, which shows the progress dialog again.
            mRewindApp.reset();
            loadImages();
        }
    }

    private void loadImages() {
        setProgressBarVisible(true);
        mRewindApp.loadImages();

    }
    
    private class MyIndexListener implements IndexSelector.IndexListener {
        @Override
        public void onIndexFocused(int index) {
        	// Focusing and selecting a bullet both switch the viewer's background to that index.
        	mViewer.selectBackground(index);
        }

        @Override
        public void onIndexSelected(int index) {
        	mViewer.selectBackground(index);
        }
    }

    private class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	if (v == mSaveBtn) {
                // The progress dialog goes up before the work starts; a later MSG_TAKE_PIC or
                // MSG_FINISH_APP hides it.
                setProgressBarVisible(true);
        		saveRewind();
        	} else if (v == mOkBtn) {
                setProgressBarVisible(true);
                mViewer.commit();
            } else if (v == mCancelBtn) {
                Log.d("kangwei", "mCancelBtn clicked");
                // The viewer's cancel state decides whether cancel steps back inside the viewer or
                // finishes the activity through the handler.
                if (mViewer.getCancelState()) {
                    mViewer.manualBackPressed();
                    Log.d("kangwei", "manualBackPressed");
                } else {
                    mMyHandler.sendEmptyMessage(MSG_FINISH_APP);
                }
        	}
        }
    }
    
    private void saveRewind() {
        if (Config.saveEnabled) {
        	final File cameraDir = new File(Storage.getCameraPath());
    		// Creates the folder and any missing parents before RewindApp writes into it.
    		if (!cameraDir.exists()) {
    			cameraDir.mkdirs();
    		}
    		
    		final long dateTaken = System.currentTimeMillis();
    		// Auto mode (1) prefixes file names with AUTO_REW, and every other mode uses REW.
    		final String title = (Config.rewindMode == 1) ? "AUTO_REW" : "REW";
    		
    		// The name changes only once per second, so two saves within the same second produce
    		// the same path.
    		final String fileNameNoExt = "DCIM_" + title + "_" + DateFormat.format("yyyy-MM-dd_kk.mm.ss", dateTaken).toString();
    		
    		final String fileNameWithExt = fileNameNoExt + ".jpg";
    		final String filePath = cameraDir.getPath() + "/" + fileNameWithExt;
    		
    		// RewindApp writes the JPEG and reports the file through the onSaved callback.
    		mRewindApp.saveRewind(filePath, mJpegQuality, mJpegThumbnailWidth, mJpegThumbnailHeight);
    	}
    }

    /**
     * Inserts the saved image into the MediaStore.
     */
    private void addToMediaStore(String path) {
        try {
            int orientation = 0;
            File file = new File(path);
            String title = file.getName();

            // Maps the four recognized EXIF values to degrees; for example, a missing tag reads as
            // the default 0, which is not ORIENTATION_NORMAL (1), so it falls to the default case
            // and stays 0.
            if(Util.isBuildVersionAboveICS()) {
                ExifInterface exif = new ExifInterface(path);
                if (exif != null) {
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                }
                // We only recognize a subset of orientation tag values
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        orientation = 0;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation = 270;
                        break;

                    default:
                        // Other values are kept as read
                        break;
                }
            } else {
                byte[] jpegData = new byte[(int) file.length()];
                if (jpegData != null) {
                    orientation = Exif.getOrientation(jpegData);
                }
            }

            // Insert into MediaStore.

            title = title.subSequence(0, title.lastIndexOf(".")).toString();
            long sizeInBytes = file.length();

            ContentValues values = new ContentValues(7);
            values.put(MediaStore.Images.ImageColumns.TITLE, title);
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
            values.put(MediaStore.Images.ImageColumns.DATA, path);
            values.put(MediaStore.Images.ImageColumns.SIZE, sizeInBytes);

            // An IOException from ExifInterface skips this insert entirely.
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        } catch (IOException ex) {
            // failed to read EXIF data, the image is not inserted
            ex.printStackTrace();
        }
    }

    private class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mConnection;
        private String mPath;
        private String mMimeType;

        public MediaScannerNotifier(Context context, String filePath, String mimeType) {
            mPath = filePath;
            mMimeType = mimeType;
            // Scanning is asynchronous: connect() leads to onMediaScannerConnected, which starts
            // the scan, and onScanCompleted closes the connection.
            mConnection = new MediaScannerConnection(context, this);
            mConnection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            mConnection.scanFile(mPath, mMimeType);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mConnection.disconnect();
            Log.d(TAG, "MediaStore informed.");
        }
    }

    @Override
    public void onBackPressed() {
        // The deletion thread is started before the default back handling finishes the activity,
        // so it may still be running afterwards.
        deleteFolderSilently();
        super.onBackPressed();
    }

    private void deleteFolderSilently() {
        // Deletion runs off the UI thread, so a call returns before the files are gone.
        Thread deleteTask = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!mIsDeletingFiles) {
                    mIsDeletingFiles = true;

                    Storage.delAllFile(Storage.getRewindPath());

                    mIsDeletingFiles = false;
                }
            }
        });

        deleteTask.start();
    }

    /**
     * Handler for messages from RewindApp
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FINISH_APP:
                    // Drops any queued duplicate finish request, for example one posted by cancel
                    // after onSaved has already posted one.
                    removeMessages(MSG_FINISH_APP);
                    deleteFolderSilently();
                    setProgressBarVisible(false);
                    finish();
                    break;
                case DELETE_FOLDER:
                    deleteFolderSilently();
                    break;
                // Load failure finishes without deleting the rewind folder, unlike MSG_FINISH_APP.
                case LOAD_FAILED:
                    finish();
                    break;
                case MSG_TAKE_PIC:
                    Log.e("ManualRewindViewer", "mRotateProgress.hideWaitDialog()");
                    setProgressBarVisible(false);
            }

        }
    };

    private class MyRewindViewerCallback implements RewindViewer.RewindViewerCallback {
        @Override
        public void onNewFaceUpdated() {

        }

        @Override
        public void onFaceDetecionComplete(final int imagesAdded) {
            // Run on a UI thread!!
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Marks the bullet at the index given by imagesAdded as checked.
                    mIndexSelector.check(imagesAdded);
                    mTopbar.show();
                    // As in createViewerConfig, the save button is used only while saving is on.
                    if (Config.saveEnabled) {
                        mSaveBtn.show();
                    }
                    mCancelBtn.show();
                }
            });
        }

        @Override
        public void onAllImagesAdded() {
            System.out.print("onAllImagesAdded");
        }

        @Override
        public void onSaved(String filename) {
            Log.d(TAG, "Image saved. Informing MediaStore...");
            // The scanner request and the direct MediaStore insert below both run for the same
            // file.
            new MediaScannerNotifier(getApplicationContext(), filename, "image/jpeg");
        	
            addToMediaStore(filename);

            Intent returnIntent = getIntent();
            // The caller receives result code 5 along with the original intent. The activity then
            // finishes through the handler, which also clears the rewind folder.
            RewindActivity.this.setResult(5, returnIntent);
            RewindActivity.this.mMyHandler.sendEmptyMessage(MSG_FINISH_APP);
        }

        @Override
        public void onExit() {
        }
    }
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Of all the registered media actions, only eject and unmount act, and they finish the
            // activity only when saving goes to the SD card.
            if (action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                if (Storage.isSaveToSDCard()) {
                    finish();
                }
            }
        }
    };}
