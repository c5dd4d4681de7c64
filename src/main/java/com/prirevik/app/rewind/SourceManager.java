/*
 * Holds a list of JPEG sources and renders each one lazily, through a decoder and a Session, into
 * a fitted background image, a thumbnail and a zoomed magnifier view. addJpeg appends an entry and
 * posts an INIT message to a Handler. When the Handler processes that message, it renders the
 * background, tells the weak-referenced listeners, marks the entry completed and sends
 * onEntryReady. Each entry must have had createSession run before the magnifier is used, because
 * createSession sets the source size, the fitted zoom and the displayed rectangle that the
 * magnifier geometry depends on. All entries share the three Configuration objects and the scratch
 * source rectangle.
 */
package com.prirevik.app.rewind;

import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.prirevik.base.Buffer;
import com.prirevik.base.Image;
import com.prirevik.base.Iterator;
import com.prirevik.base.Rect;
import com.prirevik.base.Size;
import com.prirevik.caps.Decoder;
import com.prirevik.caps.Rotation;
import com.prirevik.caps.Session;
import com.prirevik.caps.codec.decoder.JpegDecoder;
import com.prirevik.caps.codec.encoder.ImageEncoder;
import com.prirevik.caps.screen.Screen;
import com.prirevik.stream.BufferStream;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Vector;

public class SourceManager {

	private String TAG = "SourceManager";
	private SourceManagerHandler mHandler;
	/**
	 * Shared by all entries; createSession shrinks its width and height to fit the displayed
	 * background rectangle, so the first entry with a smaller fit limits the magnifier for every
	 * entry after it.
	 */
	private Configuration mMagnifiedImageConfig;
	/**
	 * Scratch output of calculateMagnifierSourceRect, overwritten on each magnifier render by
	 * whichever entry is drawing.
	 */
	private Rect mMagnifierSourceRect;
	/**
	 * Weak references let listeners be collected; entries whose referent has gone are pruned while
	 * the handler iterates.
	 */
	private Vector<WeakReference<SourceManagerListener>> mListeners;
	private Configuration mBackgroundImageConfig;
	private Configuration mThumbnailImageConfig;
	private Vector<SourceManagerEntry> mEntries;

	/**
	 * The configurations are cloned, so later clamping and render-mode changes do not alter the
	 * caller's objects.
	 */
	public SourceManager(Configuration magnifiedImageConfig,
			Configuration backgroundConfig, Configuration thumbnailConfig) {
		mMagnifiedImageConfig = magnifiedImageConfig.clone();
		mBackgroundImageConfig = backgroundConfig.clone();
		mThumbnailImageConfig = thumbnailConfig.clone();
		mEntries = new Vector<SourceManagerEntry>(5);
		// The no-argument Handler binds to the Looper of the constructing thread, so INIT work and
		// listener callbacks run on that thread.
		mHandler = new SourceManagerHandler();
		mMagnifierSourceRect = new Rect();
		mListeners = new Vector<WeakReference<SourceManagerListener>>();
		reset();
	}

	/**
	 * Pending messages are dropped before the list is cleared, so a queued INIT does not render or
	 * report an entry that is no longer in the list (getEntryIndex would give -1).
	 */
	public void reset() {
		Log.i(TAG, "Reset source manager");
		mHandler.removeMessages(SourceManagerHandler.RENDER_THUMBNAIL);
		mHandler.removeMessages(SourceManagerHandler.RENDER_BACKGROUND);
		mHandler.removeMessages(SourceManagerHandler.INIT);
		mMagnifiedImageConfig.mRenderMode = Screen.RenderMode.NORMAL;
		mEntries.clear();
	}

	public Configuration getBackgroundConfig() {
		return mBackgroundImageConfig;
	}

	public Configuration getMagnifiedConfig() {
		return mMagnifiedImageConfig;
	}

	public Configuration getThumbnailConfig() {
		return mThumbnailImageConfig;
	}

	/**
	 * Returns the entry's position at the time it is added, for example 0 for the first JPEG.
	 * Decoding and rendering are deferred to the handler, so the entry stays incomplete until its
	 * INIT message is processed.
	 */
	public int addJpeg(Buffer jpeg) {
		int index = getNumberOfImages();
		Log.d(TAG, "Add jpeg index " + index);
		SourceManagerEntry entry = new SourceManagerEntry(jpeg);
		mEntries.add(entry);

		Message msg = mHandler.obtainMessage(SourceManagerHandler.INIT, entry);
		mHandler.sendMessage(msg);
		return index;
	}

	public int size() {
		return mEntries.size();
	}

	public int getNumberOfImages() {
		return mEntries.size();
	}

	/**
	 * Counts the entries whose INIT handling has finished; this can be lower than
	 * getNumberOfImages while messages are still queued.
	 */
	public int getNumberOfCompletedImages() {
		int counter = 0;
		for (int i = 0; i < mEntries.size(); i++) {
			if (mEntries.get(i).mIsCompleted)
				counter++;
		}
		return counter;
	}

	/**
	 * Later entries shift down by one, which changes the indices that listeners receive for them.
	 */
	public void removeImage(int index) {
		mEntries.remove(index);
	}

	/**
	 * Unlike the other index-based accessors, this one checks the range itself and reports the
	 * list size in the exception message.
	 */
	public SourceManagerEntry getEntry(int index) {
		if (index < 0 || index >= mEntries.size())
			throw new IndexOutOfBoundsException("Index " + index
					+ " is outside valid range [0, " + mEntries.size() + "].");
		return mEntries.get(index);
	}

	public Buffer getSourceBuffer(int index) {
		return mEntries.elementAt(index).getSourceBuffer();
	}

	public Image getMagnifiedImage(int index, Point magnifierPosition,
			float zoom) {
		return mEntries.get(index).getMagnifiedImage(magnifierPosition, zoom);
	}

	public Image getMagnifiedImage(int index, Rect rect) {
		return mEntries.get(index).getMagnifiedImage(rect);
	}

	/**
	 * Returns null for an index out of range or when background rendering failed, instead of
	 * throwing.
	 */
	public ByteBuffer getBackgroundImage(int index) {
		ByteBuffer buffer = null;
		if (index >= 0 && index < mEntries.size()) {
			Image bgImage = mEntries.get(index).getBackgroundImage();
			if (bgImage != null)
				buffer = bgImage.asBuffer();
		}
		return buffer;
	}

	public Rect getBackgroundImageRect(int index) {
		return mEntries.get(index).getDisplayedBackgroundImageRect();
	}

	public Rect getAllowedMagnifierPositionsRect(int index, float zoom) {
		return mEntries.get(index).getAllowedMagnifierPositionsRect(zoom);
	}

	public Image getThumbnail(int index) {
		return mEntries.get(index).getThumbnail();
	}

	/**
	 * Entries compare these values with their cached image size, so the next getMagnifiedImage
	 * call rebuilds the buffer and screen at the new size.
	 */
	public void setMagnifierSize(int width, int height) {
		mMagnifiedImageConfig.mWidth = width;
		mMagnifiedImageConfig.mHeight = height;
	}

	public int getMagnifierWidth() {
		return mMagnifiedImageConfig.mWidth;
	}

	public int getMagnifierHeight() {
		return mMagnifiedImageConfig.mHeight;
	}

	/**
	 * Screens that already exist are updated in place; screens created later read the mode from
	 * the configuration.
	 */
	public void setMagnifiedImageRenderMode(Screen.RenderMode rendermode) {
		if (mMagnifiedImageConfig.mRenderMode != rendermode) {
			mMagnifiedImageConfig.mRenderMode = rendermode;
			for (int i = 0; i < mEntries.size(); i++) {
				if (mEntries.get(i).mCachedMagnifierScreen != null)
					mEntries.get(i).mCachedMagnifierScreen
							.setRenderMode(rendermode);
			}
		}
	}

	/**
	 * Clamps in place with the right and bottom edges included. For a rect at (130,40) sized
	 * 540x400, the point (700,10) becomes (670,40). If a width is negative, the max step wins and
	 * the coordinate ends at the rect's origin.
	 */
	public void restrictPointToRect(Point point, Rect rect) {
		point.x = Math.min(point.x, rect.getX() + rect.getWidth());
		point.x = Math.max(point.x, rect.getX());
		point.y = Math.min(point.y, rect.getY() + rect.getHeight());
		point.y = Math.max(point.y, rect.getY());
	}

	/**
	 * Registering the same listener twice has no effect because its referent is looked up first.
	 */
	public void registerListener(SourceManagerListener listener) {
		if (indexOfListener(listener) == -1) {
			Log.d(TAG, "New listener registered");
			mListeners.add(new WeakReference<SourceManagerListener>(listener));
		}
	}

	public void removeListener(SourceManagerListener listener) {
		int index = indexOfListener(listener);
		if (index != -1)
			mListeners.remove(index);
	}

	// Listeners are held through weak references, so compare the referents
	private int indexOfListener(SourceManagerListener listener) {
		for (int i = 0; i < mListeners.size(); i++) {
			if (mListeners.get(i).get() == listener)
				return i;
		}
		return -1;
	}

	/**
	 * Indices are looked up when a message is handled, not when it is posted, so a removal made in
	 * between is reflected.
	 */
	private int getEntryIndex(SourceManagerEntry entry) {
		int index = mEntries.indexOf(entry);
		if (index == -1)
			Log.w(TAG, "Index returned is -1");
		return index;
	}

	/**
	 * RENDER_BACKGROUND and INIT run the same background-and-notify step; INIT then also marks the
	 * entry complete and sends onEntryReady.
	 */
	private class SourceManagerHandler extends Handler {
		public static final int RENDER_THUMBNAIL = 1;
		public static final int RENDER_BACKGROUND = 2;
		public static final int INIT = 3;

		@Override
		public void handleMessage(Message msg) {
			SourceManagerEntry entry = (SourceManagerEntry) msg.obj;
			switch (msg.what) {
			case RENDER_BACKGROUND:
				try {
					// getBackgroundImage catches its own rendering errors and returns null, so
					// listeners can receive a null image; the catch here covers exceptions thrown
					// by listeners.
					Image image = entry.getBackgroundImage();
					for (java.util.Iterator<WeakReference<SourceManagerListener>> i = mListeners
							.iterator(); i.hasNext();) {
						WeakReference<SourceManagerListener> weakRef = i.next();
						SourceManagerListener listener = weakRef.get();
						if (listener == null)
							i.remove();
						else
							listener.onBackgroundReady(getEntryIndex(entry),
									image);
					}
				} catch (Exception e) {
					Log.d(TAG, "Exception:", e);
				}
				break;

			case RENDER_THUMBNAIL:
				break;

			case INIT:
				try {
					Image image = entry.getBackgroundImage();
					for (java.util.Iterator<WeakReference<SourceManagerListener>> i = mListeners
							.iterator(); i.hasNext();) {
						WeakReference<SourceManagerListener> weakRef = i.next();
						SourceManagerListener listener = weakRef.get();
						if (listener == null)
							i.remove();
						else
							listener.onBackgroundReady(getEntryIndex(entry),
									image);
					}
				} catch (Exception e) {
					Log.d(TAG, "Exception:", e);
				}
				// The entry is marked completed even when background rendering failed, so
				// onEntryReady is sent in both cases. A listener exception in this loop is not
				// caught here.
				entry.mIsCompleted = true;
				for (java.util.Iterator<WeakReference<SourceManagerListener>> i = mListeners
						.iterator(); i.hasNext();) {
					WeakReference<SourceManagerListener> weakRef = i.next();
					SourceManagerListener listener = weakRef.get();
					if (listener == null)
						i.remove();
					else
						listener.onEntryReady(getEntryIndex(entry));
				}
			}
		}
	}

	/**
	 * Holds the size, pixel configuration, rotation and render mode of one rendered output; the
	 * pixel format passed in is translated through PixelFormat.
	 */
	public static class Configuration {

		private Image.Config mConfig;
		private int mWidth;
		private int mHeight;
		private Rotation mRotation;
		private Screen.RenderMode mRenderMode = Screen.RenderMode.NORMAL;

		private Configuration() {
		}

		public Configuration(int width, int height, int pixelformat,
				Rotation rotation) {
			mWidth = width;
			mHeight = height;
			mConfig = PixelFormat.translateToPrirevikImageConfig(pixelformat);
			mRotation = rotation;
		}

		/**
		 * The render mode is not copied, so every clone starts at NORMAL.
		 */
		@Override
		public Configuration clone() {
			Configuration cfg = new Configuration();
			cfg.mWidth = mWidth;
			cfg.mHeight = mHeight;
			cfg.mConfig = mConfig;
			cfg.mRotation = mRotation;
			return cfg;
		}

		public int width() {
			return mWidth;
		}

		public int height() {
			return mHeight;
		}

		public Image.Config config() {
			return mConfig;
		}
	}

	public interface SourceManagerListener {
		public void onThumbnailReady(int entryIndex, Image image);

		public void onBackgroundReady(int entryIndex, Image image);

		public void onEntryReady(int entryIndex);
	}

	/**
	 * One decoded source. Its decoder, session, background, thumbnail and magnifier images are
	 * created on first use and cached in these fields.
	 */
	public class SourceManagerEntry {

		Session mSession;
		Screen mCachedMagnifierScreen;
		Image mCachedMagnifierImage;
		Buffer mCachedMagnifierBuffer;
		Rect mCachedMagnifierRect;
		Point mCachedMagnifierPosition;
		float mCachedMagnifierZoom;
		Image mCachedBackgroundImage;
		Image mThumbnailImage;
		Size mSourceDimensions;
		float mBackgroundImageZoom;
		JpegDecoder mDecoder;
		private Rect mDisplayedBackgroundImageRect;
		private Rect mAllowedMagnifierPositionsRect;
		Buffer mSourceBuffer;
		BufferStream mSourceStream;
		boolean mIsCompleted = false;

		private SourceManagerEntry(Buffer source) {
			mSourceBuffer = source;
			// The stream reads the JPEG from offset 0 and is consumed by the decoder created in
			// createSession.
			mSourceStream = new BufferStream(mSourceBuffer, 0);
			mCachedMagnifierPosition = new Point();
			mCachedMagnifierZoom = 0;
			mDisplayedBackgroundImageRect = new Rect();
			mAllowedMagnifierPositionsRect = new Rect();
		}

		/**
		 * The decoder and the session are each created only once. Creating the decoder runs the
		 * Iterator returned by JpegDecoder.create through step(0) and takes the finished object.
		 * On the first session, the fitted zoom and the displayed rectangle are computed before
		 * the shared magnifier size is clamped to that rectangle.
		 */
		private void createSession() throws Exception {

			if (mDecoder == null) {
				Log.v(TAG, "Create decoder");
				Iterator iterator = JpegDecoder.create(mSourceStream);
				iterator.step(0);
				mDecoder = (JpegDecoder) iterator.getObject();
				mSourceDimensions = new Size(mDecoder.getDimensions().getWidth(),
						mDecoder.getDimensions().getHeight());
				Log.d(TAG, "Decoder created for entry: " + getEntryIndex(this));
			}

			if (mSession == null) {
				Log.v(TAG, "Create session");
				mSession = new Session(mDecoder);
				Log.d(TAG, "Session created for entry: " + getEntryIndex(this));
				calculateBackgroundImageZoom(mSourceDimensions,
						mBackgroundImageConfig);
				calculateDisplayedBackgroundImageRect();
				// For example, with a displayed rectangle of 640x480, a magnifier of 800x200
				// becomes 640x200.
				mMagnifiedImageConfig.mWidth = Math.min(
						mMagnifiedImageConfig.mWidth,
						mDisplayedBackgroundImageRect.getWidth());
				mMagnifiedImageConfig.mHeight = Math.min(
						mMagnifiedImageConfig.mHeight,
						mDisplayedBackgroundImageRect.getHeight());
			}
		}

		/**
		 * Renders the whole session at the thumbnail configuration's size into an encoder-backed
		 * image; step(0) drives the render before the result is stored.
		 */
		private void renderThumbnail() throws IOException, Exception {
			if (mSession == null)
				createSession();

			if (mThumbnailImageConfig == null)
				throw new NullPointerException(
						"mThumbnailImageConfig was null when creating thumbnail");
			Log.v(TAG, "Render thumbnail");
			Image thumbnail = new Image(new Size(mThumbnailImageConfig.mWidth,
					mThumbnailImageConfig.mHeight),
					mThumbnailImageConfig.mConfig);
			ImageEncoder encoder = new ImageEncoder(thumbnail);
			mSession.render(encoder).step(0);
			mThumbnailImage = thumbnail;
			Log.d(TAG, "Thumbnail rendered for entry: " + getEntryIndex(this));
		}

		/**
		 * Converts the on-screen position and zoom into a source rectangle, then redraws the
		 * cached screen. mCachedMagnifierScreen must already exist.
		 */
		private void renderMagnifiedImage(Point magnifierPosition, float zoom) {
			calculateMagnifierSourceRect(magnifierPosition, zoom);
			mCachedMagnifierScreen.setZoomRect(mMagnifierSourceRect);
			mCachedMagnifierScreen.draw();
		}

		private void renderMagnifiedImage(Rect rect) {
			mCachedMagnifierScreen.setZoomRect(rect);
			mCachedMagnifierScreen.draw();
		}

		/**
		 * Allocates a new image at the background size and draws the session rotated into it.
		 * mCachedBackgroundImage is assigned before drawing, so it is non-null even if draw
		 * throws.
		 */
		private void renderBackground() throws Exception {
			if (mSession == null) {
				createSession();
			}
			if (mBackgroundImageConfig == null)
				throw new NullPointerException(
						"mBackgroundImageConfig was null when creating background");
			Log.v(TAG, "Render background");
			mCachedBackgroundImage = new Image(new Size(
					mBackgroundImageConfig.mWidth,
					mBackgroundImageConfig.mHeight),
					mBackgroundImageConfig.mConfig);
			Screen screen = new Screen(mSession, mCachedBackgroundImage);
			calculateBackgroundImageZoom(mSourceDimensions,
					mBackgroundImageConfig);
			// When the fit zoom is 1.0 or below, setZoom is not called.
			if (mBackgroundImageZoom > 1.0) {
				screen.setZoom(mBackgroundImageZoom);
			}
			screen.setRotation(mBackgroundImageConfig.mRotation);
			screen.draw();
			Log.d(TAG, "Background rendered for entry: " + getEntryIndex(this)
					+ " , zoom: " + mBackgroundImageZoom);
		}

		/**
		 * Picks the largest scale that fits the source inside the background, swapping the target
		 * sides for 90 and 270 degrees. Example: source 1600x1200 into 800x480 at TO_0 gives
		 * min(0.5, 0.4) = 0.4; at TO_90 it gives min(480/1600, 800/1200) = 0.3.
		 */
		private void calculateBackgroundImageZoom(Size sourceDimensions,
				Configuration backGroundImageConfig) {
			if (backGroundImageConfig.mRotation == Rotation.TO_0
					|| backGroundImageConfig.mRotation == Rotation.TO_180)
				mBackgroundImageZoom = Math.min(
						backGroundImageConfig.mWidth
								/ (float) sourceDimensions.getWidth(),
						backGroundImageConfig.mHeight
								/ (float) sourceDimensions.getHeight());
			else {
				mBackgroundImageZoom = Math.min(
						backGroundImageConfig.mHeight
								/ (float) sourceDimensions.getWidth(),
						backGroundImageConfig.mWidth
								/ (float) sourceDimensions.getHeight());
			}
			Log.v(TAG, "backGroundImageConfig.mWidth = "
					+ backGroundImageConfig.mWidth);
			Log.v(TAG, "sourceDimensions.getWidth() = "
					+ sourceDimensions.getWidth());
			Log.v(TAG, "backGroundImageConfig.mHeight = "
					+ backGroundImageConfig.mHeight);
			Log.v(TAG, "mBackgroundImageZoom = " + mBackgroundImageZoom);
		}

		/**
		 * Centres the scaled source inside the background. Example: zoom 0.4 and source 1600x1200
		 * at TO_0 give w=640 and h=480, so x=(800-640)/2=80 and y=0. Sides are swapped according
		 * to the magnified configuration's rotation.
		 */
		private void calculateDisplayedBackgroundImageRect() {

			int x, y, w, h;
			int srcWidth = mSourceDimensions.getWidth();
			int srcHeight = mSourceDimensions.getHeight();
			Log.d(TAG, "Source dimensions: (" + srcWidth + ", " + srcHeight
					+ ")");
			if (mMagnifiedImageConfig.mRotation == Rotation.TO_0
					|| mMagnifiedImageConfig.mRotation == Rotation.TO_180) {
				w = (int) (mBackgroundImageZoom * srcWidth);
				h = (int) (mBackgroundImageZoom * srcHeight);
			} else {
				w = (int) (mBackgroundImageZoom * srcHeight);
				h = (int) (mBackgroundImageZoom * srcWidth);
			}

			x = (mBackgroundImageConfig.mWidth - w) / 2;
			y = (mBackgroundImageConfig.mHeight - h) / 2;

			mDisplayedBackgroundImageRect.setWidth(w);
			mDisplayedBackgroundImageRect.setHeight(h);
			mDisplayedBackgroundImageRect.setX(x);
			mDisplayedBackgroundImageRect.setY(y);

			Log.d(TAG, "DisplayedBackground Image (x, y):("
					+ mDisplayedBackgroundImageRect.getX() + ", "
					+ mDisplayedBackgroundImageRect.getY() + ") "
					+ "(w, h):(" + mDisplayedBackgroundImageRect.getWidth()
					+ ", " + mDisplayedBackgroundImageRect.getHeight() + ")");
		}

		/**
		 * Shrinks the displayed rectangle by half the magnifier's source footprint on each side,
		 * so the window centred on any allowed point stays inside the image. The padding is
		 * roughly the magnifier size divided by zoom.
		 */
		private synchronized void calculateAllowedMagnifierPositionsRect(
				float zoom) {
			int w, h, x, y, paddingWx2, paddingHx2;
			// The fraction of the displayed image width that the magnifier covers at this zoom.
			float relativeMagnifierSourceWidth = mMagnifiedImageConfig.mWidth
					/ (mDisplayedBackgroundImageRect.getWidth() * zoom);
			float relativeMagnifierSourceHeight = mMagnifiedImageConfig.mHeight
					/ (mDisplayedBackgroundImageRect.getHeight() * zoom);

			if (mMagnifiedImageConfig.mRotation == Rotation.TO_0
					|| mMagnifiedImageConfig.mRotation == Rotation.TO_180) {
				// Calculate width and height that the user can't manage to
				// place the magnifier inside
				paddingWx2 = (int) (mSourceDimensions.getWidth()
						* relativeMagnifierSourceWidth * mBackgroundImageZoom);
				paddingHx2 = (int) (mSourceDimensions.getHeight()
						* relativeMagnifierSourceHeight * mBackgroundImageZoom);
				// Example: magnifier width 200, displayed width 640, zoom 2 give a fraction of
				// 0.15625 and padding of 1600*0.15625*0.4 = 100, so w=540 and x=80+50=130.
				w = mDisplayedBackgroundImageRect.getWidth() - paddingWx2;
				h = mDisplayedBackgroundImageRect.getHeight() - paddingHx2;
				x = mDisplayedBackgroundImageRect.getX() + paddingWx2 / 2;
				y = mDisplayedBackgroundImageRect.getY() + paddingHx2 / 2;
			} else {
				paddingWx2 = (int) (mSourceDimensions.getHeight()
						* relativeMagnifierSourceWidth * mBackgroundImageZoom);
				paddingHx2 = (int) (mSourceDimensions.getWidth()
						* relativeMagnifierSourceHeight * mBackgroundImageZoom);
				w = mDisplayedBackgroundImageRect.getWidth() - paddingWx2;
				h = mDisplayedBackgroundImageRect.getHeight() - paddingHx2;
				x = mDisplayedBackgroundImageRect.getX() + paddingWx2 / 2;
				y = mDisplayedBackgroundImageRect.getY() + paddingHx2 / 2;
			}

			mAllowedMagnifierPositionsRect.setWidth(w);
			mAllowedMagnifierPositionsRect.setHeight(h);
			mAllowedMagnifierPositionsRect.setX(x);
			mAllowedMagnifierPositionsRect.setY(y);
		}

		/**
		 * Normalises the magnifier window to fractions of the displayed image, with relativeX and
		 * relativeY at its top-left corner, and then maps those fractions into source pixels
		 * according to rotation.
		 */
		private void calculateMagnifierSourceRect(Point position, float zoom) {
			float relativeX, relativeY, relativeW, relativeH;

			relativeW = mMagnifiedImageConfig.mWidth
					/ (float) mDisplayedBackgroundImageRect.getWidth() / zoom;
			relativeH = mMagnifiedImageConfig.mHeight
					/ (float) mDisplayedBackgroundImageRect.getHeight() / zoom;
			// The centre position is moved left by half the window width, so the fraction marks
			// the window's left edge.
			relativeX = (position.x - mDisplayedBackgroundImageRect.getX())
					/ (float) mDisplayedBackgroundImageRect.getWidth()
					- (relativeW / 2);
			relativeY = (position.y - mDisplayedBackgroundImageRect.getY())
					/ (float) mDisplayedBackgroundImageRect.getHeight()
					- (relativeH / 2);

			// Example: position (400,240), displayed rect (80,0,640,480), magnifier 200x160 and
			// zoom 2 give relW 0.15625, relH 0.1667, relX 0.4219 and relY 0.4167. The source rect
			// is then 250x200 at (675,500).
			if (mMagnifiedImageConfig.mRotation == Rotation.TO_0) {
				mMagnifierSourceRect
						.setWidth((int) (mSourceDimensions.getWidth() * relativeW));
				mMagnifierSourceRect
						.setHeight((int) (mSourceDimensions.getHeight() * relativeH));
				mMagnifierSourceRect
						.setX((int) (mSourceDimensions.getWidth() * relativeX));
				mMagnifierSourceRect
						.setY((int) (mSourceDimensions.getHeight() * relativeY));
			} else if (mMagnifiedImageConfig.mRotation == Rotation.TO_90) {
				// At 90 degrees the screen axes swap, and the source y axis is mirrored by
				// measuring from the far edge (1 - width - x).
				mMagnifierSourceRect
						.setWidth((int) (mSourceDimensions.getWidth() * relativeH));
				mMagnifierSourceRect
						.setHeight((int) (mSourceDimensions.getHeight() * relativeW));
				mMagnifierSourceRect
						.setX((int) (mSourceDimensions.getWidth() * relativeY));
				mMagnifierSourceRect
						.setY((int) (mSourceDimensions.getHeight() * (1
								- relativeW - relativeX)));
			} else if (mMagnifiedImageConfig.mRotation == Rotation.TO_180) {
				// At 180 degrees both axes are mirrored, so each offset is taken from the opposite
				// edge.
				mMagnifierSourceRect
						.setWidth((int) (mSourceDimensions.getWidth() * relativeW));
				mMagnifierSourceRect
						.setHeight((int) (mSourceDimensions.getHeight() * relativeH));
				mMagnifierSourceRect
						.setX((int) (mSourceDimensions.getWidth() * (1
								- relativeW - relativeX)));
				mMagnifierSourceRect
						.setY((int) (mSourceDimensions.getHeight() * (1
								- relativeH - relativeY)));
			} else {
				// The remaining rotation swaps the axes like TO_90 but mirrors the source x axis
				// instead of y.
				mMagnifierSourceRect
						.setWidth((int) (mSourceDimensions.getWidth() * relativeH));
				mMagnifierSourceRect
						.setHeight((int) (mSourceDimensions.getHeight() * relativeW));
				mMagnifierSourceRect
						.setX((int) (mSourceDimensions.getWidth() * (1
								- relativeH - relativeY)));
				mMagnifierSourceRect
						.setY((int) (mSourceDimensions.getHeight() * relativeX));
			}
		}

		public float getBackgroundImageZoom() {
			return mBackgroundImageZoom;
		}

		public Rect getDisplayedBackgroundImageRect() {
			return mDisplayedBackgroundImageRect;
		}

		/**
		 * Recomputed on every call because the result depends on zoom; the same Rect instance is
		 * returned and overwritten each time.
		 */
		public Rect getAllowedMagnifierPositionsRect(float zoom) {
			calculateAllowedMagnifierPositionsRect(zoom);
			return mAllowedMagnifierPositionsRect;
		}

		public Buffer getSourceBuffer() {
			return mSourceBuffer;
		}

		/**
		 * Looks up another entry in the manager's list by index rather than returning this entry's
		 * own buffer.
		 */
		public Buffer getSourceBuffer(int index) {
			return mEntries.elementAt(index).getSourceBuffer();
		}

		/**
		 * Returns null if decoder creation throws, because the exception is only logged.
		 */
		public Decoder getDecoder() {
			if (mDecoder == null) {
				try {
					createSession();
				} catch (Exception e) {
					Log.d(TAG, "Exception:", e);
				}
			}
			return mDecoder;
		}

		/**
		 * Mutates the caller's point to keep it inside the allowed rect. The image is redrawn only
		 * when its size, the clamped position or the zoom differs from the cached values, so
		 * repeated calls with the same arguments reuse the last drawing.
		 */
		public Image getMagnifiedImage(Point magnifierPosition, float zoom) {
			boolean render = false;
			restrictPointToRect(magnifierPosition,
					getAllowedMagnifierPositionsRect(zoom));
			// Update image and screen if dimensions are dirty
			if (mCachedMagnifierImage == null
					|| mCachedMagnifierImage.getDimensions().getWidth() != mMagnifiedImageConfig.mWidth
					|| mCachedMagnifierImage.getDimensions().getHeight() != mMagnifiedImageConfig.mHeight) {
				int bpp = PixelFormat
						.getBitsPerPixel(mMagnifiedImageConfig.mConfig);
				int scanline = mMagnifiedImageConfig.mWidth * bpp / 8;
				int necessarySize = scanline * mMagnifiedImageConfig.mHeight;
				// The buffer is reused when it is large enough and is otherwise regrown with 10%
				// spare. For example, 200x160 at 32 bits per pixel needs 128000 bytes, so 140800
				// are allocated.
				if (mCachedMagnifierBuffer == null
						|| mCachedMagnifierBuffer.getSize() < necessarySize)
					mCachedMagnifierBuffer = new Buffer(
							(int) (necessarySize * 1.1f));
				mCachedMagnifierImage = new Image(mCachedMagnifierBuffer,
						new Size(mMagnifiedImageConfig.mWidth,
								mMagnifiedImageConfig.mHeight),
						mMagnifiedImageConfig.mConfig);
				mCachedMagnifierScreen = new Screen(mSession,
						mCachedMagnifierImage);
				mCachedMagnifierScreen.setRotation(mMagnifiedImageConfig.mRotation);
				mCachedMagnifierScreen.setRenderMode(mMagnifiedImageConfig.mRenderMode);
				render = true;
			}
			if (!mCachedMagnifierPosition.equals(magnifierPosition.x,
					magnifierPosition.y)) {
				mCachedMagnifierPosition.x = magnifierPosition.x;
				mCachedMagnifierPosition.y = magnifierPosition.y;
				render = true;
			}

			if (mCachedMagnifierZoom != zoom) {
				mCachedMagnifierZoom = zoom;
				render = true;
			}
			if (render) {
				renderMagnifiedImage(magnifierPosition, zoom);
			}
			return mCachedMagnifierImage;
		}

		/**
		 * Draws an explicit source rectangle with no clamping. A copy of the rect is cached, so
		 * the caller can change theirs later without affecting the comparison.
		 */
		public Image getMagnifiedImage(Rect rect) {

			boolean render = false;
			if (magnifiedImageDirty()) {
				updateMagnifiedImage();
				render = true;
			}
			if (mCachedMagnifierRect == null
					|| !mCachedMagnifierRect.equals(rect)) {
				mCachedMagnifierRect = new Rect(rect.getX(), rect.getY(),
						rect.getWidth(), rect.getHeight());
				render = true;
			}
			if (render)
				renderMagnifiedImage(mCachedMagnifierRect);

			return mCachedMagnifierImage;
		}

		/**
		 * The cached image is stale when it is missing or its size differs from the current
		 * magnifier configuration.
		 */
		private boolean magnifiedImageDirty() {
			return (mCachedMagnifierImage == null
					|| mCachedMagnifierImage.getDimensions().getWidth() != mMagnifiedImageConfig.mWidth
					|| mCachedMagnifierImage.getDimensions().getHeight() != mMagnifiedImageConfig.mHeight);
		}

		/**
		 * Replaces the image and the screen together, so the screen always draws into the current
		 * image and uses the current rotation and render mode.
		 */
		private void updateMagnifiedImage() {

			int bpp = PixelFormat.getBitsPerPixel(mMagnifiedImageConfig.mConfig);
			int scanline = mMagnifiedImageConfig.mWidth * bpp / 8;
			int necessarySize = scanline * mMagnifiedImageConfig.mHeight;
			if (mCachedMagnifierBuffer == null
					|| mCachedMagnifierBuffer.getSize() < necessarySize)
				mCachedMagnifierBuffer = new Buffer(
						(int) (necessarySize * 1.1f));
			mCachedMagnifierImage = new Image(mCachedMagnifierBuffer,
					new Size(mMagnifiedImageConfig.mWidth,
							mMagnifiedImageConfig.mHeight),
					mMagnifiedImageConfig.mConfig);
			mCachedMagnifierScreen = new Screen(mSession,
					mCachedMagnifierImage);
			mCachedMagnifierScreen.setRotation(mMagnifiedImageConfig.mRotation);
			mCachedMagnifierScreen.setRenderMode(mMagnifiedImageConfig.mRenderMode);
		}

		/**
		 * Renders the background once and caches it. A failure is logged and can leave null or a
		 * partially drawn image.
		 */
		public Image getBackgroundImage() {
			if (mCachedBackgroundImage == null) {
				try {
					renderBackground();
				} catch (Exception e) {
					Log.d(TAG, "Exception:", e);
				}
			}
			return mCachedBackgroundImage;
		}

		/**
		 * Thumbnail rendering is lazy and cached; it returns null if rendering throws.
		 */
		public Image getThumbnail() {

			if (mThumbnailImage == null) {
				try {
					renderThumbnail();
				} catch (IOException e) {
					Log.d(TAG, "Exception:", e);
				} catch (Exception e) {
					Log.d(TAG, "Exception:", e);
				}
			}
			return mThumbnailImage;
		}

		/**
		 * Null until a magnified image has been requested for this entry.
		 */
		Screen getScreen() {
			return mCachedMagnifierScreen;
		}
	}
}
