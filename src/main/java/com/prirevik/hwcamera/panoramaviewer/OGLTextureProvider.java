/*
 * Turns a panorama JPEG into RGB565 pixel data for textures along two paths. The stream and
 * file-name constructors build a decode pipeline whose crop filter and encoder render one vertical
 * strip at a time into a shared 1024×1024 image: call resetBufferCount, then
 * createNextPanoramaBuffer until it returns false, reading getSingleBufferFitToTexture after each.
 * The three-argument constructor instead decodes the whole image into a Bitmap 1024 pixels tall;
 * dividePanoramaImage slices it into texture-width bitmaps and getBuffersFitToTextures then copies
 * them into native-order byte buffers. Both paths read PanoramaData, so setPanoramaData must come
 * first.
 */
package com.prirevik.hwcamera.panoramaviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.prirevik.base.Image;
import com.prirevik.base.Iterator;
import com.prirevik.base.Size;
import com.prirevik.caps.Session;
import com.prirevik.caps.codec.decoder.JpegDecoder;
import com.prirevik.caps.codec.encoder.ImageEncoder;
import com.prirevik.caps.codec.encoder.JpegEncoder;
import com.prirevik.caps.filter.Crop;
import com.prirevik.caps.screen.Screen;
import com.prirevik.stream.BufferStream;
import com.prirevik.stream.FileStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

public class OGLTextureProvider 
{
	private int imageWidth = 0;
	private int imageHeight = 0;
	
	final Image.Config colorMode = Image.Config.RGB_565_D;
	private BitmapFactory.Options options = new BitmapFactory.Options();
	private Vector<Bitmap> mBitmapBuffers = null;
	private Vector<ByteBuffer> mTextureBuffer = null;

	private PanoramaData mPanoramaData = null;
	
	private Bitmap autoramaImage;

	/* Color samples of the boundaries of the image */
	public long estimateBottomColor = 0;
	public long estimateLeftColor = 0;
	public long estimateTopColor = 0;
	public long estimateRightColor = 0;
	
	/**
	 * Bytes per RGB565 pixel, used to size each texture buffer.
	 */
	private static final int RBG_565_BYTE_SIZE = 2;
	
	// Caps variables
	private Session mSession = null;
	private Size mSize = null;
	private Image mImage = null;
	private Crop mCropFilter = null;
	private ImageEncoder mEncoder = null;

	private JpegDecoder mDecoder = null;
	/**
	 * Index of the next strip createNextPanoramaBuffer produces; resetBufferCount sets it back to
	 * 0.
	 */
	private int currBuffer = 0;
	/**
	 * Kept so finalize can close the file opened by the file-name constructor.
	 */
	private FileStream mInStream = null;
	
	public OGLTextureProvider(int textureSize, BufferStream ingress) throws IOException
	{
		Iterator decIter = JpegDecoder.create (ingress);
		createOGLTextureProvider(decIter, textureSize);
	}
	
	public OGLTextureProvider(int textureSize, String filename) throws IOException
	{
		try {
			mInStream = new FileStream(filename, FileStream.Access.READ);
		} catch (Exception e) {
			throw new IOException("Could not create filestream for file: " + filename
					+ "\n" + e.getMessage());
		};

		Iterator decIter = JpegDecoder.create (mInStream);
		createOGLTextureProvider(decIter,textureSize);
	}

	public OGLTextureProvider(int textureSize, String filename, boolean caps) throws IOException
	{
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		if (caps) {
			FileStream capsInStream = null;
			
			try {
				capsInStream = new FileStream(filename, FileStream.Access.READ);
			} catch (Exception e) {
				throw new IOException("Could not create filestream for file: " + filename);
			};
			
			Iterator decIter = JpegDecoder.create (capsInStream);
			JpegDecoder decoder = null;
			
			try {
				// Stepping the iterator once yields the decoder object; on failure the stream is
				// closed before rethrowing.
				decIter.step (0);
			} catch (Exception e) {
				capsInStream.close();
				throw new IOException("Could not create decoder for stream.");
			}

			decoder = (JpegDecoder)decIter.getObject();
			decoder.setDecodeMode(JpegDecoder.DecodeMode.SPEED);
			decoder.setPrefetchEnabled(false);
			
			Session s = new Session(decoder);
			Size dSize = s.getViewport().getDimensions();
			
			int width = dSize.getWidth ();
			int height = dSize.getHeight ();
			
			// The whole decoded image lands in one RGB_565 buffer, which is copied straight into a
			// Bitmap of the same size and config.
			Image img = new Image(dSize, Image.Config.RGB_565);
			
			Screen screen = new Screen(s, img);
			screen.setDitheringEnabled (true);
			
			// Set render before preview/render operation
			screen.setRenderMode (Screen.RenderMode.SPEED);
			
			Iterator screenIter  = screen.preview();
			
			try {
				screenIter.step (0);
			} catch (Exception e) {
				capsInStream.close();
				throw new IOException("Could not decode file, iterator exception " + filename);
			};
			
			autoramaImage = Bitmap.createBitmap (width, height, options.inPreferredConfig);
			autoramaImage.copyPixelsFromBuffer(img.asBuffer());
			// Only the height is rescaled, to 1024, and the width is kept, so a 4000×800 image
			// becomes 4000×1024.
			autoramaImage = Bitmap.createScaledBitmap(autoramaImage, autoramaImage.getWidth(), 1024, false);
			capsInStream.close();
		} else {
			options.inDither = true;
			options.inSampleSize = 1;
			
			// BitmapFactory returns null rather than throwing on undecodable input, hence the
			// explicit check.
			autoramaImage = BitmapFactory.decodeFile(filename, options);
			
			if (autoramaImage == null) {
				throw new IOException("Could not decode file, autoramaImage null " + filename);
			} else {
				autoramaImage = Bitmap.createScaledBitmap(autoramaImage, autoramaImage.getWidth(), 1024, false);
			} 
		}

		setImageWidth (autoramaImage.getWidth ());
		setImageHeight (autoramaImage.getHeight ());
		
		Rect imageSize = new Rect();
		imageSize.set(0, 0, imageWidth, imageHeight);
		
		// Find samples of every boundary in picture
		estimateBottomColor = autoramaImage.getPixel(imageWidth / 2, imageHeight - 1);
		// Each edge is sampled near the midpoint of its side, as a packed ARGB int widened to
		// long.
		estimateLeftColor = autoramaImage.getPixel(0, imageHeight / 2 - 1);
		estimateTopColor = autoramaImage.getPixel(imageWidth / 2 - 1, 0);
		estimateRightColor = autoramaImage.getPixel(imageWidth - 1, imageHeight / 2);
	}
	
	public int getImageWidth()
	{
		return imageWidth;
	}
	
	public int getImageHeight()
	{
		return imageHeight;
	}

	private void setImageWidth(int w) {
		imageWidth = w;
	}

	private void setImageHeight(int h) {
		imageHeight = h;
	}
	
	private void createOGLTextureProvider(Iterator decIter, int textureSize)
		throws IOException {
		
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		try {
			decIter.step (0);
		} catch (Exception e) {
			throw new IOException("Could not create decoder for stream. decoderIterator exception: "
					+ e.getMessage());
		};

		mDecoder = (JpegDecoder)decIter.getObject();
		mDecoder.setDecodeMode (JpegDecoder.DecodeMode.SPEED);
		mDecoder.setPrefetchEnabled (false);

		mSession = new Session(mDecoder);
		mSize = mSession.getViewport().getDimensions();
		// The strip target is fixed at 1024×1024, while the stored width and height are those of
		// the full decoded image.
		mImage = new Image (new Size(1024, 1024), colorMode);
		mEncoder = new ImageEncoder(mImage);
		// The encoder renders into mImage, so each strip overwrites the same buffer.
		mCropFilter = new Crop (mSession);

		Log.i("OGLTextureProvider", "mSize.getWidth()=" + mSize.getWidth() + " mSize.getHeight()=" + mSize.getHeight());
		Log.i("OGLTextureProvider", "mImage.getDimensions().getWidth()=" + mImage.getDimensions().getWidth() 
				+ " mImage.getDimensions().getHeight()=" + mImage.getDimensions().getHeight());

		/* Store the dimensions of the decoded image */
		setImageWidth (mSize.getWidth ());
		setImageHeight (mSize.getHeight ());
	}
	
	public PanoramaData getPanoramaData() {
		return mPanoramaData;
	}

	public void setPanoramaData(PanoramaData pd) {
		mPanoramaData = pd;
	}
	
	public void resetBufferCount() {
		currBuffer = 0;
	}
	
	public boolean createNextPanoramaBuffer() {
		boolean parsedDataCorrectly = false;
		
		// Returns false once bufferCount strips have been produced, which ends the caller's loop.
		if (currBuffer < mPanoramaData.bufferCount) {
			// Strip n starts at n × usableWidth and spans the full decoded height: usableWidth
			// 1000 and strip 2 start at x 2000.
			com.prirevik.base.Rect crop = new com.prirevik.base.Rect (currBuffer * mPanoramaData.usableWidth, 0,
					mPanoramaData.usableWidth, mSize.getHeight());
			
			// A committed crop is removed and replaced with a fresh one so crops do not stack on
			// the session.
			if (mCropFilter.isSet()) {
				mSession.removeLastFilter();
				mCropFilter = null;
				mCropFilter = new Crop (mSession);			
			}
			
 
			try {
				if (mCropFilter != null) {
					mCropFilter.set(crop);
					mCropFilter.commit();
				}
			} catch (IllegalStateException isex) {
				Log.e("OGLTextureProvider", "Could not commit Crop " + isex.getMessage());
			}
			
			try {
				// Render failures are only logged; the call still reports success and advances, so
				// the strip loop still terminates.
				mSession.render(mEncoder).step(0);
			} catch (Exception e) {
				Log.e("OGLTextureProvider", "Could not produce buffer " + Integer.toString(currBuffer)  + "\n" + e.getMessage ());
			}

			parsedDataCorrectly = true;
			currBuffer++;
		}
		
		return parsedDataCorrectly;
	}
	
	public ByteBuffer getSingleBufferFitToTexture() {
		ByteBuffer rgb565ByteBuffer = null;

		// mImage is set only by the decode-pipeline constructors, so after the three-argument
		// constructor this returns null.
		if (mImage != null) {
			Log.d("OGLRenderer", "getSingleBufferFitToTexture(): length=" + mImage.asBuffer().toString());
			
			rgb565ByteBuffer = mImage.asBuffer();
		} 

		return rgb565ByteBuffer;
	}
	
	public void dividePanoramaImage() {
		int height = imageHeight;
		int bufferCount = mPanoramaData.bufferCount;
		Bitmap tempBitmap = null;
		
		mBitmapBuffers = new Vector<Bitmap>(bufferCount);
		
		// With even sizes, slice i starts at x = i × textureWidth and is textureWidth wide.
		if (mPanoramaData.hasEvenBlockSizes) {
			for (int i = 0; i < bufferCount; i++) {

				// Bitmap origo is at upper left corner
				tempBitmap = Bitmap.createBitmap(autoramaImage, mPanoramaData.textureWidth * i, 0,
						mPanoramaData.textureWidth, height);
				mBitmapBuffers.add(i, tempBitmap);
			}			
		} else {
			int i;
			/* Square texture should be given so we must make residual texture by our own */		
			for (i = 0; i < bufferCount - 1; i++) {

				tempBitmap = Bitmap.createBitmap(autoramaImage, mPanoramaData.textureWidth * i, 0,
						mPanoramaData.textureWidth, height);
				mBitmapBuffers.add(i, tempBitmap);
			}
			
			/* Residual */
			int residualWidth = mPanoramaData.fractalSegmentWidth;
			
			// Create empty bitmap for adding residual image buffer to actual buffer
			tempBitmap = Bitmap.createBitmap(mPanoramaData.textureWidth, mPanoramaData.textureWidth,
					options.inPreferredConfig);

            // After the loop i equals bufferCount − 1, so the residual slice starts at
            // (bufferCount − 1) × textureWidth and is fractalSegmentWidth wide.
            Bitmap imageToMerge = Bitmap.createBitmap(autoramaImage, 
                    mPanoramaData.textureWidth * i, 0, 
                    residualWidth, height );
            
            // The residual is copied pixel by pixel into the square bitmap, leaving the columns
            // past it at their initial value; the row loop runs to the image height, so that
            // height must not exceed textureWidth.
            for (int x = 0; x < residualWidth; x++)
            {
            	for (int y = 0; y < height; y++)
            	{
            		tempBitmap.setPixel(x, y, imageToMerge.getPixel(x, y));
            	}
            }
            
            imageToMerge.recycle();
            mBitmapBuffers.add(i, tempBitmap);
		}
		
		// The source bitmap is recycled and dropped, so this works once per decoded image and only
		// after the three-argument constructor.
		autoramaImage.recycle();
		autoramaImage = null;
	}

	public Vector<ByteBuffer> getBuffersFitToTextures() {
		int symmetricBlockSize = 0;
		int bufferCount = mBitmapBuffers.size();

		// N.B Data is written as native endian order
		mTextureBuffer = new Vector<ByteBuffer>(bufferCount); 
		ByteBuffer rgb565ByteBuffer = null;
		Bitmap imageBitmap = null;
		
		// Each buffer holds a full square texture: textureWidth 1024 gives 1024 × 1024 × 2 =
		// 2,097,152 bytes.
		symmetricBlockSize = mPanoramaData.textureWidth * mPanoramaData.textureWidth
							* RBG_565_BYTE_SIZE;
		
		for (int i = 0; i < bufferCount; i++) {
            imageBitmap = getBitmapBuffer(i);
			
			if (imageBitmap == null) {
				Log.e("OGLTextureProvider", "Bitmap " + i + " is null!");
				// A missing bitmap aborts with null and leaves the bitmap list as it is.
				return null;
			} 

			// Copy the bitmap pixels into a texture buffer
			rgb565ByteBuffer = ByteBuffer.allocate(symmetricBlockSize);
			rgb565ByteBuffer.order(ByteOrder.nativeOrder());
                
            // copyPixelsToBuffer throws if the bitmap needs more bytes than the buffer holds, so
            // each slice must fit textureWidth², and it advances the position, hence the rewind.
            imageBitmap.copyPixelsToBuffer(rgb565ByteBuffer);
            rgb565ByteBuffer.rewind();
            
            mTextureBuffer.add(i, rgb565ByteBuffer);            
            mTextureBuffer.get(i).rewind();
		}
		
		// The bitmap list is emptied here, so a second call finds no bitmaps and returns an empty
		// vector.
		releaseAllBitmapBuffers();
		return mTextureBuffer;
	}
	
	public void releaseTextureBuffers() {
		if (!(mTextureBuffer == null || mTextureBuffer.isEmpty())) {
			// Empties the same vector getBuffersFitToTextures returned, so a caller still holding
			// it sees it empty.
			mTextureBuffer.removeAllElements();
		}
	}
	
	private Bitmap getBitmapBuffer(int index) {
		Bitmap bitmapBuffer = null;
		
		// An empty list or an out-of-range index gives null and a log line instead of an
		// exception.
		if (!(mBitmapBuffers == null || mBitmapBuffers.isEmpty()) 
			&& (index < mBitmapBuffers.size() && index >= 0)) {
			bitmapBuffer = mBitmapBuffers.get(index);
		}	else {
			Log.e("OGLTextureProvider", "getBitmapBuffer(): buffer with index " + index + " is null");
		}
		
		return bitmapBuffer;
	}

	@Override
	protected void finalize() {
		try {
			// Only the file-name constructor sets mInStream; the three-argument constructor closes
			// its own stream.
			if( mInStream != null )
				mInStream.close ();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private void releaseBitmapBuffer(int index) {
		if (!(mBitmapBuffers == null || mBitmapBuffers.isEmpty()) 
			|| (index < mBitmapBuffers.size() || index >= 0)) {			
			mBitmapBuffers.removeElementAt(index);
		}
	}
	
	private void releaseAllBitmapBuffers() {
		if (!(mBitmapBuffers == null || mBitmapBuffers.isEmpty())) {			
			mBitmapBuffers.removeAllElements();
		}
	}
	
	/**
	 * Rounds the given integer x up to the next power of 2.
	 * Returns x if it already is a power of two, or zero if x is zero or negative.
	 */
	public static int roundToPow2(int x)
	{
	    if (x == 0 || x < 0)
	    	return 0;
	    // First check if x is a power of 2
	    boolean l;
	    
	    // x − 1 & x clears the lowest set bit, so it is zero only for powers of two: 8 & 7 = 0, 6
	    // & 5 = 4.
	    if ((x - 1 & x) == 0)
	    {
	        l = true;
	    }
	    else
	    {
	        l = false;
	    }
	    
	    if (l)
	    {
	        return x;
	    }
	    int b = 0;
	    // Find the most significant set bit
	    for (int i = 0; i < (int)(4 * 8); i++)
	    {
	        // The scan keeps the highest set bit: for 5 (binary 101) b ends as 4.
	        int positionValue = x & (1 << i);
	        if (positionValue != 0)
	        {
	            b = positionValue;
	        }
	    }
	    // Next power of two above the most significant bit
	    b = b << 1;
	    // The highest bit is doubled, so 5 gives 8; non-powers above 2^30 shift into the sign bit
	    // and return Integer.MIN_VALUE.
	    return b;
	}
	
	public static int floorToPow2(int x)
	{
	    if (x == 0 || x < 0)
	        return 0;
	    
	    // First check if x is a power of 2
	    boolean isPower2;
	    
	    if ((x - 1 & x) == 0)
	    {
	        isPower2 = true;
	    }
	    else
	    {
	        isPower2 = false;
	    }
	    // return x
	    if (isPower2)
	    {
	        return x;
	    }
	    
	    // Otherwise return the value of the most significant set bit
	    int b = 0;
	    
	    // Same highest-bit scan without the doubling: 1000 gives 512.
	    for (int i = 0; i < (int)(4 * 8); i++)
	    {
	        int positionValue = x & (1 << i);
	        if (positionValue != 0)
	        {
	            b = positionValue;
	        }
	    }
	    
	    return b;
	}
	
	public void dumpBufferToFile(String filepath) {
		if(filepath == null) {
		   filepath = "/sdcard/panorama/dumpbuffer.jpg";
		}
		
		/* State variables for caps */
		FileStream ofileH = null;
		
		try {
			ofileH = new FileStream(filepath, FileStream.Access.WRITE);
		} catch (Exception e) {
			Log.e("OGLTextureProvider", "Could not write file");
			return;
		}

		JpegEncoder ventry = null; 
		
		try {
			// JPEG-encodes whatever the session currently renders at 1024×1024; failures are
			// logged and the stream is closed in finally.
			ventry = new JpegEncoder(ofileH, new Size (1024,1024));
			mSession.render(ventry).step(0);
		} catch (Exception e) {
			Log.e("OGLTextureProvider", "Could not write file");
		} finally {
			try {
				if (ofileH != null) ofileH.close ();
			} catch( IOException ie ) {}
		}
	}
}
