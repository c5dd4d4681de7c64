package com.prirevik.app.rewind;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.android.hwcamera.Storage;
import com.prirevik.base.Buffer;
import com.prirevik.base.Image;
import com.prirevik.base.Iterator;
import com.prirevik.base.Size;
import com.prirevik.caps.Rotation;
import com.prirevik.caps.codec.decoder.JpegDecoder;
import com.prirevik.stream.BufferStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Wraps and delegates the functionality of the camera used by the plugin. 
 * It handles preview, enables capturing and merging into a ltw image using SourceManager
 * and supports saving to file.
 */
public class RewindApp 
{
	/**
	 * This interface simplifies communication with the camera interface class for capturing and display a preview as well
	 */
	public static interface CameraInterface 
	{
		/**
		 * Starts the preview.
		 */
		boolean startPreview(boolean force);
		/**
		 * Starts the camera without starting the preview.
		 */		
		void startWithoutPreview();
		/**
		 * Stop the preview if running.
		 */
		boolean stopPreview();
		/**
		 * Release the camera.
		 */
		void release();
		
		/** 
		 * Takes a burst of jpegs.
		 */
		public void takeBurst();
		/**
		 * Gets the postview image.
		 * @return The postview image, null if none is available
		 */
		public byte[] getPostview();
		/**
		 * Checks whether the preview is running.
		 * @return true if the preview is running.
		 */
		public boolean previewRunning();
	}
	
	private static final String DATA_KEY0 = "data_key_0";
	private static final String DATA_KEY1 = "data_key_1";
	private static final String DATA_KEY2 = "data_key_2";
	private static final String DATA_KEY3 = "data_key_3";
	private static final String DATA_KEY4 = "data_key_4";
	
	private static final int	ADD_JPEG	= 1;
	private static final int	SHOW_MERGE	= 2;
	private final String TAG = "RewindApp";
	
	private Context	mContext;

	/// The dimensions of the preview
	private	int	mPreviewWidth;
	private	int	mPreviewHeight;
	/// The pixel config of the preview
	private Image.Config mPreviewConfig;
	
	private	boolean	mIsRunning = false;
	private boolean mCapturing = false;
	private	boolean	mPreviewEnabled = false;
	/// The index of the image to display in the background
	private	int	mBgIndex;
	/// The index of the image to display in the foreground
	private	int	mFgIndex;
	/// The preview surface view
	private	SurfaceView	mPreviewSurfaceView;
	private	SurfaceHolder mPreviewSurfaceHolder;
	/// The surface view for the rewind merge image
	private SurfaceView	mRewindSurfaceView;
	/// Holder of the rewind surface view
	private SurfaceHolder mRewindSurfaceHolder;
	/// The surface view currently in use
	private	SurfaceView	mCurSurfaceView;

	/// Handles callbacks.
	private PreviewSurfaceCallback mPreviewSurfaceCallback = new PreviewSurfaceCallback();
	/// Handles callbacks.
	private RewindSurfaceCallback mRewindSurfaceCallback = new RewindSurfaceCallback();
	
	/// Responsible for displaying postview and merged image
	private	RewindViewer mViewer;
	
	/// The width of the display
	private	int	mDisplayWidth;
	/// The height of the display
	private	int	mDisplayHeight;
	/// The burst size to use
	private	int	mBurstSize;
	
	///Handles callbacks to the camera.
	private	CameraInterface	mCameraInterface;
	private JpegLoader mJpegLoader;
	private ToUiHandler mToUiHandler = new ToUiHandler();
	/** A handler implementation for receiving data from worker threads.
	 */
	private class ToUiHandler extends Handler 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case ADD_JPEG:
					// Images arrive only while the current task is Loading or Capturing; in any
					// other state the buffer is dropped and never reaches a SourceManager.
					if(mCurTask.acceptsImages())
					{
						//check if we are in the right state for receiving images
						if(mSrcMgr == null)
						{
							// The SourceManager is created lazily by the first accepted JPEG, so
							// thumbnail size and display size are taken from whatever is known at
							// that moment.
							createSourceManager();
						}
						mSrcMgr.addJpeg((Buffer)msg.obj);
						// The equality test fires exactly once, when the burst count is reached.
						// Rewinding does not accept images, so any later buffers are ignored.
						if(mSrcMgr.size() == mBurstSize)
						{
							switchTask(new Rewinding());
						}

					}
					break;
				case SHOW_MERGE: 
				{
					// Mode 1 is the only mode that shows the merging text and hides the shutter
					// button. privateCapture posts this message with a delay.
					if(mConfig.mMode == 1)
					{
						mViewer.clearDisplay("Merging...");
						if(mConfig.shutterButton != null)
						{
							mConfig.shutterButton.hide();
						}	
					}
					break;
				}
			}
		}
	}
	
	@SuppressWarnings("unused")
	private class MyRewindViewerCallback implements RewindViewer.RewindViewerCallback {
		
		public void onAllImagesAdded()
		{
			// This switch runs only in mode 1, where images come through the viewer rather than
			// through addJpeg. Rewinding.beforeSwitching throws unless the current task is Loading
			// or Capturing.
			if(mConfig.mMode == 1)
				switchTask(new Rewinding());
			
			if(mRewindCallback != null) 
				mRewindCallback.onAllImagesAdded();
		}
		public void onFaceDetecionComplete(int action)
		{
			if(mConfig.indexSelector != null)
			{
				mConfig.indexSelector.selectIndex(action);
			}
			if(mConfig.topBar != null)
			{
				mConfig.topBar.show();	
			}
			
			if(mRewindCallback != null) 
				mRewindCallback.onFaceDetecionComplete(action);
		}
		
		public void onExit()
		{
			if(mRewindCallback != null) 
				mRewindCallback.onExit();
		}
		
		public void onSaved(String s)
		{
			if(mRewindCallback != null) 
				mRewindCallback.onSaved(s);
		}
		
		public void onNewFaceUpdated()
		{
			// The message code is passed as given to the activity handler.
			// setRewindActivityHandler must have been called first, because mActivityHandler is
			// used without a null check.
			Message msg = new Message();
			msg.what = 1;
			mActivityHandler.sendMessage(msg);
		}
	}
	// Replacing JPEG by JPEG option
	 private AutoSession		mAutoReplacer;	
	
	/**
	 * The JPEG data bytes used in Rewind App.
	 */
	private final ArrayList<byte[]> mJpegData = new ArrayList<byte[]>(5);

//IMAGE LOADER	
	/**
	 * A task for loading the predefined images in the background
	 */
	private class JpegLoader extends AsyncTask<Integer, Integer, Integer> 
	{
		@SuppressWarnings("static-access")
		@Override
		protected Integer doInBackground(Integer... message) 
		{
			// A non-null predefinedSizes means predefinedImages are asset names. Otherwise they
			// are file paths. The constructor ensures both arrays have the same length.
			if(mConfig.predefinedSizes != null)
			{
				loadFromAssets(mConfig.predefinedImages, mConfig.predefinedSizes);
			}else{
				loadFromSD(mConfig.predefinedImages);
			}
			return new Integer(0);
		}
		
		private void loadFromSD(String[] files)
		{
			System.gc();
			byte[] buffer = null;
			// As in loadFromAssets, cancellation from destroy() is checked between files.
			for(int i = 0;i<files.length && !isCancelled();++i)
			{
				String s = files[i];
				File f = new File(s);
				int size = (int)f.length();
				FileInputStream in = null;
				
				Log.d("RewindApp", "Loading "+s);
				try {
					in = new FileInputStream(f);
					// The read buffer is reused across files and grows only when a file does not
					// fit. It grows to 1.2 times the needed size, so a 100000 byte file allocates
					// 120000 bytes and later files up to that length reuse the array.
					if(buffer == null || buffer.length < size)
					{
						buffer = new byte[(int)(1.2f*size)];
					}
					in.read(buffer, 0, size);
					ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, size);
					Buffer bb = new Buffer(byteBuffer);
					addJpeg(bb);
				} catch (IOException e) {
					Log.d("RewindApp", "Exception loading "+f.toString(), e);
					// A failed file is skipped and the activity is notified with the code given
					// here. Loading continues with the next file.
					mActivityHandler.sendEmptyMessage(4);
				}finally
				{
					if(in != null)
					{
						try 
						{
							in.close();
						} catch (IOException e) 
						{
							Log.d(TAG, "Exception when closing input stream!");
							Log.d(TAG, "Ex:", e);
						}
					}
				}
				System.gc();
			}
		}
		
		private void loadFromAssets(String[] files, int[] sizes)
		{
			System.gc();
			byte[] buffer = null;
			AssetManager assets = mContext.getAssets();
			// Cancellation from destroy() is checked only between files, so a file already being
			// read is still added.
			for(int i = 0;i<files.length && !isCancelled();++i)
			{
				String s = files[i];
				File f = new File(s);
				InputStream in = null;
				
				Log.d("RewindApp", "Loading "+s);
				try {
					in = assets.open(s);
					// The expected byte count comes from sizes[i], not from the asset, so each
					// entry must match its file at the same index.
					int size = (int)sizes[i];
					if(buffer == null || buffer.length < size)
					{
						buffer = new byte[(int)(1.2f*size)];
					}
					in.read(buffer);
					// Only the first size bytes are this file's; the rest is padding or an earlier file's.
					Buffer bb = new Buffer(ByteBuffer.wrap(buffer, 0, size));
					addJpeg(bb);
				} catch (IOException e) {
				}finally
				{
					if(in != null)
					{
						try 
						{
							in.close();
						} catch (IOException e) 
						{
							Log.d(TAG, "Exception when closing input stream!");
							Log.d(TAG, "Ex:", e);
						}
					}
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Integer result) {

		}
	}
	
	private Vector<ByteBuffer> mJpegs;
	
	/**
	 * Those are  the states used by RewindApp.
	 */
	private abstract class State 
	{
		protected void beforeSwitching() 
		{
		}
		protected void start() 
		{
		}
		protected void end() 
		{
		}
		
		protected void surfaceChanged(SurfaceView surface) 
		{
		}
		
		/**
		 * By default BACK is consumed only when preview is enabled, which leaves onKeyUp to handle
		 * the reset.
		 */
		protected boolean onKeyDown(int keyCode,KeyEvent event) {
			return
				keyCode == KeyEvent.KEYCODE_BACK && mPreviewEnabled;
		}
		 
		protected boolean onKeyUp(int keyCode,KeyEvent event) {
			if(keyCode == KeyEvent.KEYCODE_BACK && mPreviewEnabled)
			{
				reset();
				// Which startup state comes next depends on the surface that reported last. If the
				// rewind surface is current, the preview surface can be shown at once. Otherwise
				// the switch waits for the rewind surface to report.
				if(mCurSurfaceView == mRewindSurfaceView) {
					// Don't have to wait for the preview surface to finish 
					switchTask(new StartingUpPreview());
				} else {
					// Will have to wait for the preview surface to finish  
					switchTask(new PendingPreviewStartUp());
				}
				return true;
			} else {
				return false;
			} 
		}
		
        protected boolean acceptsImages() { return false; } 		
	}	
	
	/**
	 * An abstract subclass of {@link State} that accepts images.
	 */
	private abstract class ReceivingImages extends State {
		protected boolean acceptsImages() {
			return true;
		}	
	}
	
	/**
	 * Rewinding state, may only be entered from loading or capturing.
	 */
	private class Rewinding extends State
	{
		@Override
		protected void beforeSwitching() {
			// Entering Rewinding from any other state throws. Because switchTask calls this before
			// end(), the current task is left unchanged when it throws.
			if(!(mCurTask instanceof Loading) && !(mCurTask instanceof Capturing)) {
				throw new IllegalStateException("Current task not load or capture!");
			}
		}

		@Override
		protected void start() {
		}

		@Override
		protected void surfaceChanged(SurfaceView surface) {
		}
	}
	
	/**
	 * Previewing state, returns keydown and key up status as false
	 */
	private class Previewing extends State 
	{
		protected void start() 
		{
			startPreview();
			hideTopbar();
		}
		protected boolean onKeyDown(int keyCode,KeyEvent event) {
			return false;
		}
		 
		protected boolean onKeyUp(int keyCode,KeyEvent event) {
			return false;
		}
	}
	
	/**
	 * Starting the camera preview when other surface is used. This implies that
	 * we need to wait for the other surface to be destroyed. 
	 */
	private class PendingPreviewStartUp extends State {
		@Override
		protected void surfaceChanged(SurfaceView surface) {
			// Only a change on the rewind surface moves on to StartingUpPreview. Preview surface
			// changes leave this state pending.
			if(surface == mRewindSurfaceView) {
				switchTask(new StartingUpPreview());          
			}
			hideTopbar();
		}

		@Override
		protected boolean onKeyDown(int keyCode, KeyEvent event) {
			return keyCode == KeyEvent.KEYCODE_BACK;
		}

		@Override
		protected boolean onKeyUp(int keyCode, KeyEvent event) {
			return keyCode == KeyEvent.KEYCODE_BACK;
		}
	}
	
	/**
	 * Responsible for switching surface,
	 *
	 */
	private class StartingUpNoPreview extends State {
		 @Override
		protected void start() { 
      setViewVisibilities(View.VISIBLE, View.INVISIBLE);
		} 
		
		@Override
		protected void surfaceChanged(SurfaceView surface) {
			if(surface==mPreviewSurfaceView && mPreviewSurfaceView!=null) {
				mCameraInterface.startWithoutPreview();
			}
		}

	}
	
	/**
	 * Responsible for switching between surfaces
	 *
	 */
	private class StartingUpPreview extends State 
	{
		@Override
		protected void start() { 
			
      		setViewVisibilities(View.VISIBLE, View.INVISIBLE); 
			hideTopbar();
		}
		 
		@Override
		protected void surfaceChanged(SurfaceView surface) {
			// The camera preview is started only after the preview surface has reported a size,
			// via Previewing.start.
			if(surface==mPreviewSurfaceView && mPreviewSurfaceView!=null) {
				switchTask(new Previewing());          
			}
		}

		@Override
		protected boolean onKeyDown(int keyCode, KeyEvent event) {
			return keyCode == KeyEvent.KEYCODE_BACK;
		}

		@Override
		protected boolean onKeyUp(int keyCode, KeyEvent event) {
			return keyCode == KeyEvent.KEYCODE_BACK;
		}
	}
	
	/**
	 *	Starting up viewer 
	 */
	private class StartingUpViewer extends State 
	{
		@Override
		protected void start() { 
			Log.d(TAG, "state: StartingUpViewer start");
			setViewVisibilities(View.INVISIBLE, View.VISIBLE);
		}
		 
		@Override
		protected void surfaceChanged(SurfaceView surface) {
			Log.d(TAG, "state: StartingUpViewer surfaceChanged");
			// Loading begins only once the rewind surface exists and has a landscape size, so the
			// viewer can draw into it.
			if(surface==mRewindSurfaceView && mRewindSurfaceView!=null) {
				switchTask(new Loading());          
			}
		}
	}
	
	/**
	 * Capturing state: shows the postview and takes a burst.
	 */
	private class Capturing extends ReceivingImages
	{  
		@Override
		protected void start()  {
			// The flags are set before takeBurst, so a second capture request sees mCapturing and
			// is refused. mSourcesLoaded marks these images as camera images rather than
			// predefined ones.
			mIsRunning=false;
			mCapturing = true;
			mSourcesLoaded = false;
			showLtw("");
			byte[] postview = mCameraInterface.getPostview();
			if(postview != null)
			{
				mViewer.showPostview(postview,new Size(mPreviewWidth,mPreviewHeight),mPreviewConfig);
			}
			mCameraInterface.takeBurst();
		}
		
		@Override
		protected void end() {
			mCapturing = false;
		}
		
		@Override
		protected boolean onKeyUp(int keyCode,KeyEvent event) {
			boolean b;
			if(keyCode == KeyEvent.KEYCODE_BACK && mPreviewEnabled)
			{
				reset();
				// Unlike the base State, backing out of a capture also releases the camera.
				mCameraInterface.release();
				
				if(mCurSurfaceView == mRewindSurfaceView) {
					// Don't have to wait for the preview surface to finish 
					switchTask(new StartingUpPreview());
				} else {
					// Will have to wait for the preview surface to finish  
					switchTask(new PendingPreviewStartUp());
				}
				b = true;
			} else {
				b = false;
			} 
			return b;
		}
		
		@Override
		protected void surfaceChanged(SurfaceView surface) { 
			// The postview is redrawn whenever the rewind surface changes, because the earlier
			// drawing does not survive a surface change.
			if(surface == mRewindSurfaceView)
			{
				byte[] postview = mCameraInterface.getPostview();
				if(postview != null)
				{
					mViewer.showPostview(postview,new Size(mPreviewWidth,mPreviewHeight),mPreviewConfig);
				}
			}
		}
	}
	 
	//Loads jpegs from sdcard or assets
	private class Loading extends ReceivingImages
	{  
		@Override
		protected void start()  {
			// Loading runs on a worker thread. Each image reaches the SourceManager through
			// ToUiHandler, so the SourceManager is only touched on the handler's thread.
			mSourcesLoaded = true;
			mJpegLoader = new JpegLoader();
			mJpegLoader.execute();
		}
	}
	
	private SourceManager	mSrcMgr;

	/// The current task
	private 	State			mCurTask;
	
	/// Checks if sources load has already been made or not 
	private		boolean			mSourcesLoaded;
	
	/// The Ltw session for the viewer
	private RewindSession	mRewind;

	/// The activity handler
	private Handler 					mActivityHandler;
	
	private RewindViewerConfig mConfig;
	private RewindViewer.RewindViewerCallback mRewindCallback;

	private boolean mPaused = false;
	private boolean mIgnoreNextBackUp = false;
	/**
	 * Creates the rewind app with the desired parameters.
	 * @param previewEnabled If false, disables any startPreview.
	 * @param burst The number of JPEGs to add from the camera.
	 */
	
	public RewindApp(Context context, 
							CameraInterface camera,  
							
							boolean previewEnabled, 
							int burst, 
							RewindViewerConfig config)
	{
		// Each predefined image needs a matching size when sizes are given.
		if (config.predefinedSizes != null && config.predefinedImages.length != config.predefinedSizes.length)
		{
			throw new IllegalArgumentException("Length miss match for predefined images.");
		}

		this.mCameraInterface = camera;
		this.mPreviewEnabled = previewEnabled;
		this.mBurstSize = burst;
		
		//JPEG by JPEG
		this.mConfig = config;
		// Mode 0 feeds JPEGs through addJpeg. Every other mode uses an AutoSession sized to the
		// burst.
		switch (mConfig.mMode)
		{
		case 0:
			break;

		default:
			mAutoReplacer = new AutoSession(burst);
			mJpegs = new Vector<ByteBuffer>();
			break;
		}
		
		Log.d(TAG, "TestCamera(Context context)");
	}
	
	public void finalize() throws Throwable
	{
		Log.d(TAG, "finalize");
		super.finalize();
		
		if(mPreviewSurfaceHolder != null) {
			mPreviewSurfaceHolder.removeCallback(mPreviewSurfaceCallback);
		}
	}
	
	public void init(Context context, Activity rewindActivity, SurfaceView previewSurfaceView, SurfaceView ltwSurfaceView, RewindViewer viewer) {
		
		Log.v(TAG, "setupPreview");
		this.mContext = context;
		setupPreviewSurface(context, previewSurfaceView, ltwSurfaceView);
		// These are default preview dimensions, used until setPreviewConfig supplies the camera's
		// values.
		mPreviewWidth = 320;
		mPreviewHeight = 240;
		 						
		//setup display related parameters and viewer
		setViewer(viewer);

		mViewer.setConfig(mConfig);
		mViewer.setCallback(new MyRewindViewerCallback());
		
		switchTask(new StartingUpViewer());
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			mJpegData.clear();
			// Keys missing from the bundle add null entries, so the list always holds five
			// elements after a restore.
			mJpegData.add(savedInstanceState.getByteArray(DATA_KEY0));
			mJpegData.add(savedInstanceState.getByteArray(DATA_KEY1));
			mJpegData.add(savedInstanceState.getByteArray(DATA_KEY2));
			mJpegData.add(savedInstanceState.getByteArray(DATA_KEY3));
			mJpegData.add(savedInstanceState.getByteArray(DATA_KEY4));
		}
		else
			Log.d(TAG, "rewind App onCreate savedInstanceState :"+savedInstanceState);

	}
	
	public void setCallback(RewindViewer.RewindViewerCallback cb)
	{
		mRewindCallback = cb;
	}

	/**
	 * In Activity, this function is launch by "onSavedInstanceState"
	 * @param outState
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		Log.d(TAG, "onSaveInstanceState");
		// State is written only when exactly five JPEGs are held. Any other count saves nothing.
		if (mJpegData != null && mJpegData.size() == 5)
		{
			outState.putByteArray(DATA_KEY0, mJpegData.get(0));
			outState.putByteArray(DATA_KEY1, mJpegData.get(1));
			outState.putByteArray(DATA_KEY2, mJpegData.get(2));
			outState.putByteArray(DATA_KEY3, mJpegData.get(3));
			outState.putByteArray(DATA_KEY4, mJpegData.get(4));
		}
	}
	
	public void setViewer(RewindViewer viewer)
	{
		this.mViewer = viewer;
		switch (mConfig.mMode)
		{
		case 1:
			if(mViewer instanceof AutoFixViewer)
			{
				((AutoFixViewer)mViewer).setAutoReplacer(mAutoReplacer);
			}else
			{
				throw new IllegalArgumentException("RewindViewerConfig.mMode == REWIND_AUTO, but viewer is not AutoFixViewer");
			}
			break;

		default:
			break;
		}
	}

	private void setupPreviewSurface(Context context, SurfaceView previewSurfaceView, SurfaceView ltwSurfaceView) {
		this.mPreviewSurfaceView = previewSurfaceView;
		this.mRewindSurfaceView = ltwSurfaceView;
		
		if(mPreviewSurfaceView != null) {
			this.mPreviewSurfaceHolder = mPreviewSurfaceView.getHolder();
			mPreviewSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mPreviewSurfaceHolder.addCallback(mPreviewSurfaceCallback);
			mPreviewSurfaceView.setVisibility(View.VISIBLE);
			// The preview surface ends up invisible. StartingUpPreview makes it visible later.
			mPreviewSurfaceView.setVisibility(View.INVISIBLE);
		}
		
		// The LTW surface view
		this.mRewindSurfaceHolder = mRewindSurfaceView.getHolder();
		this.mRewindSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		this.mRewindSurfaceHolder.addCallback(mRewindSurfaceCallback);
		
	}
	
	public void setPreviewConfig(int width, int height, int format)
	{
		mPreviewWidth = width;
		mPreviewHeight = height;
		mPreviewConfig = PixelFormat.translateToPrirevikImageConfig(format);
	}
	
	
	public void onPictureTaken(byte[] data) {
		Buffer buf = new Buffer(data);
		addJpeg(buf);
	}
	
	public void onCaptureComplete() {
		if(mCurTask == null) {
			Log.e(TAG, "Error! Current task is null!");
		}
		else {
			// Only a capture ends here. From any other task the switch would throw or cut it short.
			if(!(mCurTask instanceof Capturing)) {
				Log.e(TAG, "Error! Current task is not a capture task!");
				return;
			}
			Log.d(TAG, "burst DONE");
			switchTask(new Rewinding());
			if(mConfig.mMode == 1)
			{
				mViewer.clearDisplay("Merging...");
			}
		}
	}
	
	public void onShutterComplete()
	{
		if(mConfig.mMode == 1)
		{
			mViewer.clearDisplay("Merging...");
		}	
	}
	
	/**
	 * Adds the specified JPEG to our list.
	 * Handles switching to fg/bg
	 * 
	 * @param bb The JPEG.
	 */
	private void addJpeg(Buffer bb) {
		// Mode 0 hands the JPEG to the SourceManager, the other modes to the AutoSession.
		if(mConfig.mMode == 0)
		{
			// The thumbnail size is computed once, from the first JPEG, at a tenth of the display
			// width with the image's aspect ratio. For example, a 2592x1944 image on an 800 wide
			// display gives 80x60. If decoding fails, mThumbSize stays null and
			// createSourceManager falls back to 50x50.
			if(mThumbSize == null)
			{
				BufferStream stream = new BufferStream(bb, 0);
				Iterator iterator = JpegDecoder.create(stream);

				try 
				{
					iterator.step(0);
					JpegDecoder decoder = (JpegDecoder)iterator.getObject();
					Size imageSize = decoder.getDimensions();
					float ar = (float)imageSize.getWidth()/(float)imageSize.getHeight();
					float desiredWidth = 0.1f*mDisplayWidth;
					float desiredHeight = desiredWidth/ar;
					int w = Math.round(desiredWidth);
					int h = Math.round(desiredHeight);
					mThumbSize = new Size(w, h);
				} catch (Exception e) 
				{
					Log.d(TAG, "Exception in addJpeg:", e);
				}
			}
			
			// The buffer is posted instead of added directly, because this method is also called
			// from the JpegLoader worker thread.
			Message msg = mToUiHandler.obtainMessage(ADD_JPEG, bb);
			mToUiHandler.sendMessage(msg);
		}
		else
		{
			mAutoReplacer.addJpeg(bb.toByteArray());
		}
	}
	
	/**
	 * Will start the preview if preview has been enabled.
	 */
	private void startPreview(boolean recreate) {
		if(mPreviewEnabled) {
			if(recreate) {
				reset();
			}
			// A running preview is stopped before restarting, so startPreview(false) always starts
			// from a stopped camera.
			if(mCameraInterface.previewRunning())
			{
				stopPreview();
			}
			boolean successful = mCameraInterface.startPreview(false);
			
			if(!successful) {
				Log.e(TAG, "Error when starting preview.");
			} else {
				mIsRunning = true;
			}
		}
	}
	
	public void startPreview() {
		startPreview(true);
	}
	
	/**
	 * Resets the SourceManager (including all images added to it).
	 * Sets all member variables regarding images to null.
	 */
	public void reset() {
		mRewind = null;
		if (mSrcMgr != null)
			mSrcMgr.reset();
		mSrcMgr = null;
		mJpegData.clear(); //Force cleaning images.
		System.gc();
	}
	
	/**
	 * Resets the instance for the next run of events,
	 * by first removing any pending messages in mToUiHandler,
	 * and make sure JpegLoader is set "stopped".
	 */
	public void destroy()
	{
		// Pending ADD_JPEG messages are removed first so that no queued buffer reaches the
		// SourceManager after reset() clears it.
		mToUiHandler.removeMessages(ADD_JPEG);
		if (mJpegLoader != null && mJpegLoader.getStatus() != AsyncTask.Status.FINISHED)
		{
			mJpegLoader.cancel(true);
		}
		mViewer.recycle();
		reset();
	}
	
	public void stopPreview() {
		mCameraInterface.stopPreview();
		mIsRunning = false;
	}
	
	public void stop() {
		// stop() stops the preview only when a preview surface exists. forceStop() always does.
		if(mPreviewSurfaceHolder != null) {
			mPreviewSurfaceHolder.removeCallback(mPreviewSurfaceCallback);
			stopPreview();
		}
		close();
	}
	
	/**
	 * Stops the camera without following android guidelines for surfaces
	 */
	public void forceStop() {
		if(mPreviewSurfaceHolder != null) {
			mPreviewSurfaceHolder.removeCallback(mPreviewSurfaceCallback);
		}
		stopPreview();
		close();
	}
	
	/**	 
	 *	Always returns false.
	 */
	public boolean isRunning() {
		return false; 
	}
	
	public void capture()
	{
		privateCapture();
	}
	
	public void pause()
	{
		mPaused = true;
		mIgnoreNextBackUp = true;
	}
	
	public void resume()
	{
		if (mPaused)
		{
			Log.v(TAG, "resume");
			mPaused = false;
			mViewer.refresh();
		}
	}
	
	private boolean privateCapture()
	{
		// isRunning() always returns false, so this returns before any state change or message is
		// posted.
		if(!isRunning() || mCapturing) {
			return false;
		}
		// On the model named here in mode 1, the merging text is shown by a message posted 1500 ms
		// later, but only for the first capture, when no SourceManager exists.
		if (mSrcMgr == null && (mConfig.mMode == 1) &&
			Build.MODEL.equals("myTouch_4G_Slide"))
		{
			Message msg = mToUiHandler.obtainMessage(SHOW_MERGE);
			mToUiHandler.sendMessageDelayed(msg, 1500);
		}
		switchTask(new Capturing());
		return true;
	}
		
	/**
	 * Saves all postview and plugin added images in sdcard
	 */
	public void saveImages() {
		// mSrcMgr must be non-null, which holds only after the first JPEG has been accepted. Files
		// are numbered from 10, so the first is ltw_0010.jpg.
		int n = mSrcMgr.getNumberOfImages();
		for(int i = 0; i < n; ++i) {
			Buffer bb = mSrcMgr.getSourceBuffer(i);
			save(bb, "ltw_", 10+i);
		}
	}
	
	/**
	 * Save all the Sources to files named baseFilename00.jpg, baseFilename01.jpg, etc
	 * @param baseFilename
	 */
	public void saveSources(String baseFilename)
	{
		// Sources are saved only in the Rewinding state. An AutoSession takes precedence over the
		// SourceManager. Names use two digits, for example base00.jpg.
		if (isRewinding())
		{
			if (mAutoReplacer != null)
			{
				for(int i = 0;i<mAutoReplacer.numSourceJpegs();++i)
				{
					String s = baseFilename+String.format("%02d.jpg", i);
					mAutoReplacer.saveSourceJpeg(i, s);
				}
			}else if (mSrcMgr != null)
			{
				int n = mSrcMgr.getNumberOfImages();
				for(int i = 0; i < n; ++i) {
					String s = baseFilename+String.format("%02d.jpg", i);
					Buffer bb = mSrcMgr.getSourceBuffer(i);
					FileUtils.save(bb, s);
				}
			}
		}
	}
	
	/**
	 * Saves merged ltw image
	 */
	public void saveRewind(String fileName)
	{
		if(mViewer != null) {
			mViewer.save(fileName);
		}
	}
	
	/**
	 * Saves merged ltw image with the given jpeg quality and thumbnail size
	 */
	public void saveRewind(String fileName, int jpeg_quality, int thumb_width, int thumb_height) 
	{
		if(mViewer != null) {
			mViewer.save(fileName, jpeg_quality, thumb_width, thumb_height);
		}
	}
	
	/**
	 * Tells if the current state is Rewinding or not
	 * @return true if Rewinding, false otherwise
	 */
	public boolean isRewinding()
	{
		return mCurTask != null && mCurTask instanceof Rewinding;
	}
	
	/**
	 * Manual testing of saving files on android. Files are names <prefix><number>
	 * @param prefix prefix to use before a running number
	 * @param number the number to use
	 */
	private void save(Buffer bb, String prefix, int number) {
		byte[] bytes = new byte[bb.getSize()];
		bb.get(bytes, 0, 0, bytes.length);
		String name = getFilename(prefix, number);
		
		Log.d(TAG, String.format("Saving %d", number));
		Log.d(TAG, String.format("Name = %s", name));
		Log.d(TAG, String.format("Size = %d", bytes.length));
		Log.d(TAG, name);
		File file = new File(name);

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(bytes);
			Log.d(TAG, "Done saving.");
		} catch (IOException ioe) {
			Log.d(TAG, "IOE!!!!");
			Log.d(TAG, "Ex:", ioe);
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch(IOException ioe) {
					Log.d(TAG, "Exception when closing output stream!");
					Log.d(TAG, "Ex:", ioe);
				}
			}
		}
	}

	/**
	 * Loads sources and merges.
	 */
	public void loadImages() {
		mViewer.startBenchmark();
		switchTask(new StartingUpViewer());
	}

	/**
	 * Gets the camera storage path and then creates a filename with the specified prefix and number.
	 * @param prefix prefix to add to file e.g <path>/<prefix><number>.jpg
	 * @param number number to append to the prefix
	 * @return the full filename
	 */
	String getFilename(String prefix, int number) {
		String path = Storage.getCameraPath();
		// For example, prefix "ltw_" and number 10 give <path>/ltw_0010.jpg.
		String	filename = path+String.format("/%s%04d.jpg", prefix, number);
		return filename;
	}
	
	/**
	 * Used to pass the full onTouchEvent to the merge image that is presented
	 * @param event any corresponding motion event received
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = true;
		switch(event.getAction()) {
			default:
				// isRunning() always returns false, so every touch is passed to the viewer.
				if(!isRunning())
				{
					consumed = mViewer.onTouchEvent(event);	
				}
			break;
		} 
		return consumed;
	}
	
	/**
	 * Handles the relevant key events.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(!mViewer.onKeyDown(keyCode, event))
		{
			switch(keyCode) {
	
				case KeyEvent.KEYCODE_BACK:
				// The missing break is intended: BACK falls through to the task when it is not
				// consumed here. With preview enabled, BACK is always consumed before the task
				// sees it.
				if(!isRunning() && mPreviewEnabled)
				{
					return true;
				}
				default: 
			}
    
			if(mCurTask != null) {
				return mCurTask.onKeyDown(keyCode, event);
			}
			return false;
		}else
		{
			return true;
		}
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(!mViewer.onKeyUp(keyCode, event))
		{
		    
		    switch(keyCode) {

			case KeyEvent.KEYCODE_BACK:
				// pause() sets this flag, so the first BACK release after a pause is consumed and
				// never reaches the current task.
				if (mIgnoreNextBackUp == true)
				{
					mIgnoreNextBackUp = false;
					return true;
				}
			default: 
		}
		    if(mCurTask != null) {
			return mCurTask.onKeyUp(keyCode, event);
		}
		return false;
		}else
		{
			return true;
		}
	}
	
	/**
	 * Releases the camera.
	 */
	public void close() {
        if(mCameraInterface!=null)
        {
        	mCameraInterface.release();
        }
	}
	
	private Size mThumbSize;
	private void createSourceManager() {
		//Thumbnail size, defaulting to 50x50.
		Size thumbSize;
		if(mThumbSize == null)
		{
			thumbSize = new Size(50,50);
		}else
		{
			thumbSize = mThumbSize;
		}
		//Create session.
		Log.v(TAG, "mDisplayWidth = "+mDisplayWidth);
		Log.v(TAG, "mDisplayHeight = "+mDisplayHeight);
		// Foreground and background are decoded at display size and thumbnails at thumbSize, all
		// with the same settings.
		SourceManager.Configuration configFg = new SourceManager.Configuration(mDisplayWidth,mDisplayHeight,4,Rotation.TO_0);
		SourceManager.Configuration configBg = new SourceManager.Configuration(mDisplayWidth,mDisplayHeight,4,Rotation.TO_0);
		SourceManager.Configuration configTn = new SourceManager.Configuration(thumbSize.getWidth(),thumbSize.getHeight(),4,Rotation.TO_0);
		mSrcMgr = new SourceManager(configFg,configBg, configTn);
		mRewind = new RewindSession(mSrcMgr);
		mViewer.setRewindSession(mRewind, mBurstSize);
		mViewer.display();

		Log.d(TAG, "mRewind = "+mRewind);
		//select default images for FG, BG. 
		mBgIndex = 0;
		mFgIndex = 0;
		mRewind.setBackground(mBgIndex);
		mRewind.setForeground(mFgIndex);
	}
	
	public void setRewindActivityHandler(Handler h)
	{
		this.mActivityHandler = h;
	}
	
	/**
	 * Convenient method that shows the merge view
	 */
	private final void showLtw(String message) 
	{
		setViewVisibilities(View.INVISIBLE, View.VISIBLE);
		mViewer.clearDisplay(message);
	}
	
	private final void setViewVisibilities(int preview, int ltw)
	{
		if(mRewindSurfaceView != null) {
			 mRewindSurfaceView.setVisibility(ltw);
		} 
		if(mPreviewSurfaceView != null) {
			mPreviewSurfaceView.setVisibility(preview);
		}
	}
	
	private final void hideTopbar()
	{
		if(mConfig.topBar != null)
		{
			mConfig.topBar.hide();
		}
	}
	
	/**
	 * Switches from a task to another
	 */
	private void switchTask(State newTask) {
		// A repeated request with the same instance is ignored. beforeSwitching runs before the
		// old task's end(), so a rejected switch leaves the old task running.
		if(newTask != mCurTask) {			
			newTask.beforeSwitching();
			if(mCurTask != null) {
				mCurTask.end();
			}
			Log.d(TAG, "Switching to "+newTask.getClass().getName());
			mCurTask = newTask;
			mCurTask.start();
		}
	}
	
	/**
	 * Receives the preview surface callbacks and forwards surface changes to the current task.
	 */
	public class PreviewSurfaceCallback implements SurfaceHolder.Callback { 
    
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d(TAG, "surfaceCreated");
			
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, "surfaceDestroyed");
		}
		
		/**
		 * Called when surface is changed; portrait sizes are ignored.
		 * 
		 * @param holder surface holder
		 * @param format image format
		 * @param width Image width
		 * @param height Image height
		 */
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Portrait sizes are dropped entirely. Neither the display size nor the task is
			// updated, and a square size counts as landscape. mCurTask must already be set, which
			// init() does.
			if (width >= height)
			{
				mDisplayWidth  = width;
				mDisplayHeight = height;
			} 
			else
			{
				return;
			}
			Log.d(TAG, String.format("*** surfaceChanged: %dx%d",width,height));
			mCurSurfaceView = mPreviewSurfaceView;
			mCurTask.surfaceChanged(mPreviewSurfaceView);
			
			if(mAutoReplacer != null)
			{
				mAutoReplacer.setScreenConfig(new Size(width, height), Image.Config.RGB_565);
			}
		}
	}
  
	/**
	 * Receives the rewind surface callbacks and forwards surface changes to the current task.
	 */
	public class RewindSurfaceCallback implements SurfaceHolder.Callback {
 
		
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d(TAG, "LTW surfaceCreated");
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, "LTW surfaceDestroyed");
		}
		
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.d(TAG, String.format("LTW surfaceChanged: %dx%d",width,height));
			// Figure out if we are portrait or landscape
			
			if (height > width) {
				// We are portrait, we don't need this cals.
				Log.d(TAG, String.format("LTW surfaceChanged: %dx%d, ignored!!!",width,height));
				// In portrait nothing is updated or forwarded, so the current task keeps waiting
				// for a landscape change.
				return;
			} else {
				// We are landscape
				mDisplayWidth = width;
				mDisplayHeight = height;
			}
			
			// Recording the surface in use decides the path that State.onKeyUp takes on BACK.
			mCurSurfaceView = mRewindSurfaceView;
			mCurTask.surfaceChanged(mRewindSurfaceView);	

			if(mAutoReplacer != null)
			{
				mAutoReplacer.setScreenConfig(new Size(width, height), Image.Config.RGB_565);
			}
			Log.d(TAG, "LTW surfaceChanged: X");
		}
	}

}
