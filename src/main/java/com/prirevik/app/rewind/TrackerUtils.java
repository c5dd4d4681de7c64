package com.prirevik.app.rewind;

import android.util.Log;

import com.prirevik.base.Buffer;
import com.prirevik.base.Color;
import com.prirevik.base.Image;
import com.prirevik.base.Iterator;
import com.prirevik.base.Rect;
import com.prirevik.base.Size;
import com.prirevik.caps.Decoder;
import com.prirevik.caps.Session;
import com.prirevik.caps.codec.decoder.ColorDecoder;
import com.prirevik.caps.codec.decoder.JpegDecoder;
import com.prirevik.caps.screen.Screen;
import com.prirevik.stream.BufferStream;

import java.nio.ByteBuffer;

/**
 * Class to contain most of the necessary machinery for tracking.
 */
public class TrackerUtils {
  
  /**
   * Log tag shared by all messages from this class.
   */
  private static final String TAG = "RectTracker";

  /**
   * On face detection, compare the shorter side of the image with this
   * value. If the shorter side is greater than this number in pixels,
   * subsample the image copy to have a short side of this size while 
   * keeping same aspect ratio.
   */
  private static final int MIN_FACEDETECTION_SIZE = 600;

  private SourceManager mSrcMgr;
  private Session mFaceSession;
  private Screen mFaceScreen;

  // Screen size, used for instance by face detection
  private Size mScreenDims;
  private Size mFaceDetectionDims;

  // Conversion pipeline. These are only needed if
  // a face detection bitmap is of different dimension
  // than the screen bitmap
  private ColorDecoder mConvDec;
  private Session mConvSession;
  private Screen mConvScreen;

  /** Constructor. */
  public TrackerUtils(SourceManager srcMgr) {
    // The constructor reads entry 0 of srcMgr, so at least one source must exist by then.
    if (srcMgr == null) {
      throw new NullPointerException("srcMgr can not be null");
    }
    mSrcMgr = srcMgr;
    // pick the face detection dimensions from the first source
    createSuitableFaceDetectionDim();
  }

  /**
   * This must be called before createScreen or getFaceTrackingImage, both of which read
   * mScreenDims.
   */
  public void setScreenDims(int width, int height) {
    mScreenDims = new Size(width, height);
  }

  public void setFaceDetectionDims(Size faceDetectionSize) {
    mFaceDetectionDims = faceDetectionSize;
  }

  public Size getFaceDetectionDims() {
    return mFaceDetectionDims;
  }

  /**
   * Returns null if the JPEG cannot be opened. index is used only in the log message.
   */
  public JpegDecoder createDecoder(ByteBuffer srcJpeg, int index) {
    Buffer buff = new Buffer(srcJpeg);
    BufferStream stream = new BufferStream(buff, 0);
    Iterator it = JpegDecoder.create(stream);
    JpegDecoder dec = null;
    try {
      it.step(0);
      dec = (JpegDecoder)it.getObject();
    } catch (Exception e) {
      Log.d(TAG, "Exception when creating decoder "+index,e);
      dec = null;
    }
    return dec;
  }

  public Screen createScreen(Session s) {
    Image img = new Image(mScreenDims, Image.Config.RGB_565);
    return new Screen(s, img);
  }
  
  public Image getFaceTrackingImage(int index) {
    Image faceTrackImg = null;
    // If we have a face detection image of different dimensions than the screen
		if (mFaceDetectionDims != null &&
		    (mFaceDetectionDims.getWidth() != mScreenDims.getWidth() ||
		    	mFaceDetectionDims.getHeight() != mScreenDims.getHeight())) {
		  // Create a conversion transform pipeline
		  if (needConversion() && mConvScreen == null) {
		    // The converter is built once. It may change mFaceDetectionDims, so it has to run
		    // before the face image below is allocated.
		    createConverter();
		  }
			// need to scale - first get the images in the correct size
			Log.d(TAG,String.format("Scaling %d (to %dx%d)",index,
			    mFaceDetectionDims.getWidth(),mFaceDetectionDims.getHeight()));
			Buffer bbg = mSrcMgr.getSourceBuffer(index);
			BufferStream sbg = new BufferStream(bbg, 0);
			Iterator it = JpegDecoder.create(sbg);
			try {
			  it.step(0);
				JpegDecoder decBg = (JpegDecoder) it.getObject();
				Session bgSession = new Session(decBg);
				if (mFaceDetectionDims==null) {
					createSuitableFaceDetectionDim();
				}
				faceTrackImg = new Image(mFaceDetectionDims, Image.Config.YUV422_Y1UY2V);
				Screen tmpScreen = new Screen(bgSession, faceTrackImg);
				tmpScreen.draw();
				// Only the first session and screen are kept. convertRect maps rects through this
				// first screen's viewport.
				if (mFaceSession==null) {
					mFaceSession = bgSession;
				}
				if (mFaceScreen==null) {
					mFaceScreen = tmpScreen;
				}
			} catch (Exception e) {
			  faceTrackImg = null;
			  Log.d(TAG,"Exception when scaling image "+index,e);
			}
		} else {
	    // Get immediately
	    faceTrackImg = mSrcMgr.getEntry(index).getBackgroundImage();
		}
    return faceTrackImg;
  }
  
  /**
   * Transforms the Rect r from one screen space to another. 
   */
	public void convertRect(Rect r, android.graphics.Rect r2) {
		// If needed, transform rect from the face detection dims to screen dims
		if (mConvScreen!=null) {
			Rect rr2 = new Rect();
			Rect rr = new Rect();
			// from face track viewport to the session coordinate system
			Geom.transformToSessionViewport(mFaceScreen, r, rr);
			// from session coord.sys. to the conversion screen viewport
			Geom.transformFromSessionViewport(mConvScreen, rr, rr2);
			// finally convert to android rect
			Geom.rectToRect(rr2, r2);
		} else {
			// sizes match, just convert quickly!
			Geom.rectToRect(r, r2);
		}
	}

	/** 
	 * Creates face detection dimensions small enough for detection
	 * while keeping the aspect ratio of the first source image.
	 */
	private void createSuitableFaceDetectionDim() {
		Decoder dec = mSrcMgr.getEntry(0).getDecoder();
		Size sz = dec.getDimensions();
		// A landscape source scales to height 600 and a portrait source to width 600. For example,
		// 1944x2592 gives ar 0.75 and becomes 600x800. The int cast truncates the long side.
		float ar = (float)sz.getWidth() / (float)sz.getHeight(); 
		int shortestSide = Math.min(sz.getWidth(),sz.getHeight());
		if (shortestSide <= MIN_FACEDETECTION_SIZE) {
			mFaceDetectionDims = sz;
			return;
		}

		if (ar > 1.0f) {
			mFaceDetectionDims = new Size((int)((float)MIN_FACEDETECTION_SIZE*ar),MIN_FACEDETECTION_SIZE);
		} else {
			mFaceDetectionDims = new Size(MIN_FACEDETECTION_SIZE,(int)((float)MIN_FACEDETECTION_SIZE/ar));
		}
	}

	/** Return true if we need a conversion step */
	private boolean needConversion() {
		return (mFaceDetectionDims != null &&
		    (mFaceDetectionDims.getWidth() != mScreenDims.getWidth() ||
		    	mFaceDetectionDims.getHeight() != mScreenDims.getHeight()));
	}

	/** Creates a dummy screen for rect conversion */
	private void createConverter() {
	  Decoder dec = mSrcMgr.getEntry(0).getDecoder();
	  // Conversion is done through a plain color decoder of the source size
	  // to the conversion screen
	  Size sz = dec.getDimensions();
		// convertRect uses only this session's geometry, the source size. The colour does not
		// affect the mapping.
		mConvDec = new ColorDecoder(new Color(255,255,255,255),sz);
	  mConvSession = new Session(mConvDec);
		mConvScreen = createScreen(mConvSession);
		Log.d(TAG,String.format("Screen dims = %dx%d",mScreenDims.getWidth(),mScreenDims.getHeight()));

		// Adjust the face tracking dimensions to the source aspect ratio,
		// keeping the long side and rounding the short side up to an even value
		int max = mFaceDetectionDims.getHeight() > mFaceDetectionDims.getWidth() ?
				mFaceDetectionDims.getHeight() : mFaceDetectionDims.getWidth();
			Size dims = dec.getDimensions();
	  if (dims.getWidth() > dims.getHeight()) {
	  	int newH = dims.getHeight()*max / dims.getWidth();
	  	if (newH % 2 > 0) {
	  	  newH++;
	  	}
	  	// This mutates the existing Size object in place rather than replacing it.
	  	mFaceDetectionDims.setWidth(max);
	  	mFaceDetectionDims.setHeight(newH);
				Log.d(TAG,String.format("Face dims update = %dx%d",mFaceDetectionDims.getWidth(),mFaceDetectionDims.getHeight()));
	  } else {
		 	int newW = dims.getWidth()*max / dims.getHeight();
		  if (newW % 2 > 0) {
				newW++;
		  }
		 	mFaceDetectionDims.setWidth(newW);
		 	mFaceDetectionDims.setHeight(max);
				Log.d(TAG,String.format("Face dims update = %dx%d",mFaceDetectionDims.getWidth(),mFaceDetectionDims.getHeight()));
	  }
			Log.d(TAG,String.format("Face dims = %dx%d",mFaceDetectionDims.getWidth(),mFaceDetectionDims.getHeight()));
	}

}
