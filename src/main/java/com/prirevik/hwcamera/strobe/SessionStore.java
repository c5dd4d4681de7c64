/*
 * Holds the loaded image sessions, the subset chosen for strobe analysis and the strobe objects
 * found in them, and drives the steps between. Images come in through loadSequence (JPEG files in
 * a directory, which also yields an EXIF session) or loadPreloadeSequence (assets). analyze then
 * picks evenly spaced sessions and runs StrobeObjectAnalyzer, which reads mAnalyzedSessions back
 * and stores its results through addStrobeObjects. After setBackgroundIndex picks an object,
 * doRender applies each object's opacity to the Strobe and blends. Many public methods synchronize
 * on the store, so a running analysis blocks them; cancelAnalyze, getShowState and the callback
 * setters are among those that do not.
 */
package com.prirevik.hwcamera.strobe;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.util.Log;

import com.android.hwcamera.Storage;
import com.prirevik.base.Buffer;
import com.prirevik.base.Image;
import com.prirevik.base.Iterator;
import com.prirevik.base.Rect;
import com.prirevik.base.Size;
import com.prirevik.caps.Decoder;
import com.prirevik.caps.codec.decoder.DecoderFactory;
import com.prirevik.caps.codec.decoder.JpegDecoder;
import com.prirevik.caps.codec.decoder.JpegDecoderProvider;
import com.prirevik.caps.codec.decoder.PngDecoderProvider;
import com.prirevik.caps.codec.encoder.JpegEncoder;
import com.prirevik.caps.exif.Session;
import com.prirevik.caps.filter.Flip;
import com.prirevik.caps.strobe.Strobe;
import com.prirevik.stream.BufferStream;
import com.prirevik.stream.FileStream;
import com.prirevik.stream.Stream;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * This class store the input sessions and strobe objects data.
 */
public final class SessionStore {

    private static final String LOG_TAG = "SessionStore";
    private static final String DEFAULT_FOLDER = "Camera";

    public static final int MAX_NUMBER_OF_PICTURES = 10;
    /**
     * dumpImages writes into a subfolder of this path named by the current date and time.
     */
    public static final File BASE_PATH = new File(Storage.DCIM, DEFAULT_FOLDER);
    /**
     * ensureDirectoryExists creates an empty file of this name in each dump folder, the Android
     * marker that keeps the media scanner out of it.
     */
    public static final String NO_MEDIA = ".nomedia";

    /**
     * The file filter that filter out non-JPEG file.
     */
    public static final FileFilter JPEG_FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File f) {
            // Accepts regular files whose name ends in ".jpg" in any letter case, so "A.JPG"
            // passes while "a.jpeg" and directories do not.
            if (f.isFile() && f.getName().toLowerCase().endsWith(".jpg")) {
                return true;
            }
            return false;
        }
    };

    /**
     * Records the position, source image, mask and opacity of one strobe object.
     */
    public static class StrobeObject {

        /**
         * Index into the analyzed sessions, which is also the session order inside the Strobe, not
         * into all loaded sessions.
         */
        private int mSrcIndex = -1;
        /**
         * The analyzer numbers objects across all images of one analysis, so the second image's
         * first object may be 3.
         */
        private int mObjectIndex = -1;
        private int mX;
        private int mY;
        /**
         * Display bitmap with alpha, set by the analyzer after construction; recycle does not
         * release it.
         */
        private Bitmap mBitmap;
        private float mOpacity;
        private boolean mVisible;
        private Bitmap mMask;
        /**
         * Object size in source pixels, while the mask may be scaled to display size; when null,
         * width and height fall back to the mask.
         */
        private Size mSrcDims;

        /**
         * Keeps its own clone of srcDims so getRect does not follow later changes to the caller's
         * Size; every object starts visible at opacity 1.
         */
        public StrobeObject(int x, int y, int srcIdx, int objIdx, Bitmap mask, Size srcDims) {
            mX = x;
            mY = y;
            mSrcIndex = srcIdx;
            mObjectIndex = objIdx;
            mOpacity = 1f;
            mVisible = true;

            mMask = mask;
            if (null != srcDims) {
                mSrcDims = srcDims.clone();
            }
        }

        public StrobeObject(int x, int y, int srcIdx, int objIdx, Bitmap mask) {
            this(x, y, srcIdx, objIdx, mask, null);
        }

        @Override
        public String toString() {
            return String.format("%d, %d - %dx%d, src: %d",
                    mX, mY, getSrcWidth(), getSrcHeight(), mSrcIndex);
        }

        public int getX() {
            return mX;
        }

        public int getY() {
            return mY;
        }

        /**
         * Rectangle in source image coordinates, which the analyzer uses to crop the source
         * session; width and height come from getSrcWidth and getSrcHeight.
         */
        public Rect getRect() {
            return new Rect(mX, mY, getSrcWidth(), getSrcHeight());
        }

        public int getSrcIndex() {
            return mSrcIndex;
        }

        public int getObjectIndex() {
            return mObjectIndex;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public Bitmap getMask() {
            return mMask;
        }

        public void setOpacity(float alpha) {
            mOpacity = alpha;
        }

        /**
         * Returns 0 when the object is hidden or the stored value is 254 or more, otherwise the
         * stored value unchanged, e.g. setOpacity(0.5f) gives 0.5 while visible and 0 once hidden;
         * doRender passes this straight to setBlendValue.
         */
        public float getOpacity() {
            return (mVisible && mOpacity < 254.0) ? mOpacity : 0.0f;
        }

        public void setVisible(boolean visible) {
            mVisible = visible;
        }

        public boolean isVisible() {
            return mVisible;
        }

        public int getSrcWidth() {
            // Without source dimensions the mask must still exist; after recycle nulls it, this
            // throws a NullPointerException.
            return (mSrcDims != null) ? mSrcDims.getWidth() : mMask.getWidth();
        }

        public int getSrcHeight() {
            return (mSrcDims != null) ? mSrcDims.getHeight() : mMask.getHeight();
        }

        /**
         * Frees only the mask's pixel memory; a second call does nothing because the field is
         * nulled.
         */
        public void recycle() {
            if (mMask != null) {
                mMask.recycle();
                mMask = null;
            }
        }
    }

    /**
     * loadSequence calls this with null once all files are loaded.
     */
    public static interface SessionCallback {

        /**
         * Called after sessions have been loaded from files.
         */
        public void onSessionCreated(final com.prirevik.caps.Session session);
    }

    public static interface RenderCallback {

        /**
         * When the strobe rendering is completed this callback
         * will be called. The decoder of this session is returned
         * the strobe's decoder, which provide strobe rendered image.
         */
        public void onStrobeRenderCompleted(com.prirevik.caps.Session strobeSession);
    }

    /**
     * privateAnalyze calls this on the analyzing thread when the analyzer returns normally.
     */
    public static interface AnalysisObserver {

        /**
         * Strobe analysis completed.
         */
        public void analysisComplete();
    }

    /**
     * Forwards the analyzer's log entries to logcat.
     */
    private static class MyStrobeAnalyzerLogger implements StrobeObjectAnalyzer.Logger {
        @Override
        public void append(String str) {
            Log.d(LOG_TAG, str);
        }
    }

    /**
     * A Vector, so single element operations lock the list itself; getAllSessions hands out this
     * same live list.
     */
    private final List<com.prirevik.caps.Session> mAllSessions = new Vector<com.prirevik.caps.Session>(10);
    /**
     * Holds the same Session objects as mAllSessions, so filters the analysis adds to them also
     * show through the full list until resetAnalysis strips them.
     */
    private final List<com.prirevik.caps.Session> mAnalyzedSessions = new Vector<com.prirevik.caps.Session>(10);
    /**
     * Filled by the analyzer in order of source image, then of rectangle within that image.
     */
    private final List<StrobeObject> mStrobeObjects = new ArrayList<StrobeObject>(10);

    /**
     * The analyzer keeps a reference to this store and reads the analyzed sessions and display
     * size back from it.
     */
    private final StrobeObjectAnalyzer mAnalyzer
            = new StrobeObjectAnalyzer(this, new MyStrobeAnalyzerLogger());

    private Session mExifSession;
    /**
     * Read by the analyzer to size masks; null leaves them at source object size.
     */
    private Size mDisplayDims;

    // Indicate whether we have dumped images or not
    // prevent dumping images repeatly.
    private boolean mImagesDumped = false;
    /**
     * -1 means no background is chosen, and doRender then returns without rendering.
     */
    private int mBackgroundIndex = -1;

    private SessionCallback mSessionCallback;
    private AnalysisObserver mAnalysisObserver;

    /**
     * Returns the live list, not a copy, so changes by the caller change the store, and the lock
     * covers only this call, not later iteration.
     */
    public synchronized List<com.prirevik.caps.Session> getAllSessions() {
        return mAllSessions;
    }

    public synchronized List<com.prirevik.caps.Session> getAnalyzedSessions() {
        return mAnalyzedSessions;
    }

    public synchronized List<StrobeObject> getObjects() {
        return mStrobeObjects;
    }

    /**
     * Builds a new list on each call; the objects in it are still the stored ones.
     */
    public synchronized List<StrobeObject> getVisibleObject() {
        List<StrobeObject> list = new ArrayList<StrobeObject>();
        for (StrobeObject obj : mStrobeObjects) {
            if (obj.isVisible()) {
                list.add(obj);
            }
        }
        return list;
    }

    /**
     * Replaces the contents without recycling the old objects and without touching
     * mBackgroundIndex.
     */
    public synchronized void addStrobeObjects(List<StrobeObject> objects) {
        mStrobeObjects.clear();
        mStrobeObjects.addAll(objects);
    }

    /**
     * The index of the strobe object whose image is the background, as doRender uses it.
     */
    public synchronized void setBackgroundIndex(int idx) {
        // Valid indices run from 0 to size - 1, so with 3 objects, 3 throws.
        if (idx < 0 || idx >= mStrobeObjects.size()) {
            throw new IllegalArgumentException("index must between 0 and the "
                    + "number of strobe objects in SessionStore.");
        }
        mBackgroundIndex = idx;
    }

    public synchronized int getBackgroundIndex() {
        return mBackgroundIndex;
    }

    /**
     * Call this method to reset all data to initial state.
     */
    public synchronized void reset() {
        // Masks are recycled before the list is cleared, but unlike resetAnalysis the sessions'
        // filters are not undone; both callbacks are dropped too.
        for (StrobeObject obj : mStrobeObjects) {
            if (obj != null) {
                obj.recycle();
            }
        }
        mStrobeObjects.clear();
        mAllSessions.clear();
        mAnalyzedSessions.clear();
        mExifSession = null;
        mImagesDumped = false;
        mBackgroundIndex = -1;
        mSessionCallback = null;
        mAnalysisObserver = null;
    }

    public synchronized void resetAnalysis() {
        // before restart the analysis reset the states
        for (StrobeObject obj : mStrobeObjects) {
            if (obj != null) {
                obj.recycle();
            }
        }
        mStrobeObjects.clear();
        // Clears the flip and then every filter on each analyzed session; since these are shared
        // with mAllSessions, the full list is left unfiltered as well.
        for (com.prirevik.caps.Session session : mAnalyzedSessions) {
            Flip f = new Flip(session);
            f.set(false, false);
            f.commit();
            session.removeAllFilters();
        }
        mAnalyzedSessions.clear();
        mBackgroundIndex = -1;
    }

    /**
     * Preload a sequence of images from the "sequence" assets folder.
     * 
     * @param am the AssetManager
     * @throws Exception if an I/O error occurs.
     */
    public synchronized void loadPreloadeSequence(AssetManager am) throws Exception {
        // reset also clears the EXIF session and callbacks; this path creates no EXIF session and
        // calls no SessionCallback.
        reset();
        final String[] fileNames = am.list("sequence");
        for (String str : fileNames) {
            AssetFileDescriptor afd = am.openFd("sequence/" + str);
            // Each asset is read whole into memory, so decoders built here sit on a BufferStream,
            // which dumpImages copies out byte for byte when the decoder is a JpegDecoder.
            ByteBuffer nioBuffer = ByteBuffer.allocateDirect((int) afd.getLength());
            FileChannel fc = afd.createInputStream().getChannel();
            fc.read(nioBuffer);
            fc.close();

            Buffer capsBuffer = Buffer.createDirect(nioBuffer);
            BufferStream ws = new BufferStream(capsBuffer, capsBuffer.getSize());
            // A new factory with JPEG and PNG providers is built for each file; step(0) on the
            // returned iterator produces the decoder object.
            DecoderFactory factory = new DecoderFactory();
            factory.registerProvider(new JpegDecoderProvider());
            factory.registerProvider(new PngDecoderProvider());
            Iterator jdi = factory.createDecoder(ws);
            jdi.step(0);
            Decoder decoder = (Decoder) jdi.getObject();
            mAllSessions.add(new com.prirevik.caps.Session(decoder));
        }
    }

    /**
     * Load a sequence of JPEG image files, if this step is done
     * the implicit exif session will be created.
     * 
     * @param dirname the directory where the image files located
     * @throws Exception Any exception occurred
     */
    public synchronized void loadSequence(String dirname) throws Exception {
        // reset nulls mSessionCallback, so it is saved first and restored after.
        final SessionCallback sessionCallback = mSessionCallback;
        reset();
        mSessionCallback = sessionCallback;
        File dir = new File(dirname);
        // listFiles returns null when the path is not a readable directory; then nothing is loaded
        // and the callback is not called.
        final File[] files = dir.listFiles(JPEG_FILE_FILTER);
        if (files != null) {
            // File sorts by path name, so sessions follow file name order, e.g. x_01.jpg before
            // x_02.jpg.
            Arrays.sort(files);
            for (File file : files) {
                FileStream stream = new FileStream(file.getAbsolutePath(), FileStream.Access.READ);
                // The first file that yields an EXIF session supplies it; if creation throws, the
                // next file is tried.
                if (mExifSession == null) {
                    createExifSession(stream);
                }
                final Iterator it = JpegDecoder.create(stream);
                it.step(0);
                Decoder decoder = (Decoder) it.getObject();
                mAllSessions.add(new com.prirevik.caps.Session(decoder));
            }

            if (mSessionCallback != null) {
                mSessionCallback.onSessionCreated(null);
            }
        }
    }

    /**
     * Sets the analysis observer, this method must  called before
     * {@link #analyze(int, int, int, AnalysisObserver)}.
     * 
     * @param observer, an instance of AnalysisObserver
     */
    public void setAnalysisObserver(AnalysisObserver observer) {
        mAnalysisObserver = observer;
    }

    public void setSessionCallback(SessionCallback sessioncb) {
        mSessionCallback = sessioncb;
    }

    /**
     * Runs the whole analysis on the caller's thread while holding the store's lock; start equal
     * to end is allowed and uses one image, and end must be below the number of loaded sessions.
     */
    public synchronized void analyze(int start, int end, int numberOfImages,
            AnalysisObserver observer) {
        // here user had better use thread to perform analysis
        if (start < 0 || end < 0) {
            throw new IllegalArgumentException("start and end value must greater than 0");
        }

        if (start > end) {
            throw new IllegalArgumentException("start value must less than end value");
        }

        if (numberOfImages <= 0) {
            throw new IllegalArgumentException("numberOfImages must greater than 0");
        }

        setAnalysisObserver(observer);
        privateAnalyze(start, end, numberOfImages);
    }

    /**
     * Analysis needs at least two loaded sessions.
     */
    public synchronized boolean canAnalyze() {
        return (mAllSessions.size() > 1) ? true : false;
    }

    /**
     * Not synchronized, so another thread can call it while analyze holds the lock.
     */
    public void cancelAnalyze() {
        mAnalyzer.cancelAnalyze();
    }

    /**
     * One flag per analyzed image from the analyzer, null before the first analysis; this is the
     * analyzer's own array, refilled by later runs.
     */
    public boolean[] getShowState() {
        return mAnalyzer.getShowable();
    }

    /**
     * Picks numberOfImages evenly spaced sessions, both ends included. Example: start 0, end 9,
     * numberOfImages 3 gives delta 4.5 and uses images 0, 5 and 9. When the range is shorter than
     * numberOfImages, delta stays 1 and every image is used.
     */
    private void privateAnalyze(int start, int end, int numberOfImages) {
        // before the analysis is started, clean the previous anlaysis data
        resetAnalysis();

        final StringBuilder builder = new StringBuilder(numberOfImages * 3);
        // With numberOfImages 1 the divisor is clamped to 1, so delta is end - start and both ends
        // are used, e.g. 0 to 9 gives images 0 and 9; start equal to end gives only start.
        final float delta = Math.max(1.0f, (float) (end - start) / Math.max(1, numberOfImages - 1));
        // The 0.5 slack keeps the last step, which float rounding may place a little above end, in
        // the loop; the round on the next line brings it back to end.
        for (int k = 0; start + k * delta <= end + 0.5f; k++) {
            // Math.round rounds halves up, so 4.5 picks image 5.
            int index = Math.round(start + k * delta);
            // get throws IndexOutOfBoundsException when end lies beyond the loaded sessions.
            mAnalyzedSessions.add(mAllSessions.get(index));
            builder.append(index).append(" ");
        }

        Log.d(LOG_TAG, "Used sessions: " + builder);

        try {
            long start_time = System.currentTimeMillis();
            // A cancelled analysis returns normally, so the observer is still called; an exception
            // is only printed and the observer is not called.
            mAnalyzer.analyze();
            long end_time = System.currentTimeMillis();
            Log.d(LOG_TAG, "Analysis took: " + (end_time - start_time) + "ms");

            if (mAnalysisObserver != null) {
                mAnalysisObserver.analysisComplete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Get the strobe object.
     * 
     * @return the strobe object.
     */
    public Strobe getStrobe() {
        // Null until the first analysis has run.
        return mAnalyzer.getStrobe();
    }

    /**
     * Call this method to dump all images to the storage.
     */
    public void dumpImages() {
        // Each call takes a fresh timestamp, but only the first call after a load writes anything.
        final String dateAndTime = getDateAndTime();
        dumpImages(dateAndTime);
    }

    private void dumpImages(String dateAndTime) {
        // Only reset clears this flag, so later calls return at once even with a new timestamp.
        if (!mImagesDumped) {
            String namePrefix = dateAndTime;
            File basePath = new File(BASE_PATH, namePrefix);
            for (int i = 0; i < mAllSessions.size(); i++) {
                // With prefix P the first session goes to BASE_PATH/P/P_01.jpg; %02d pads to two
                // digits, so the tenth is P_10.jpg.
                String name = String.format("%s/%s_%02d.jpg", basePath.getPath(), namePrefix, i + 1);
                com.prirevik.caps.Session s = mAllSessions.get(i);
                Decoder d = s.getDecoder();
                if (d instanceof JpegDecoder) {
                    JpegDecoder jd = (JpegDecoder) d;
                    Stream stream = jd.getStream();
                    // A buffer-backed JPEG is written as its stored bytes without re-encoding; a
                    // JpegDecoder over any other stream type falls through with nothing written.
                    if (stream instanceof BufferStream) {
                        BufferStream bws = (BufferStream) stream;
                        // The 1x1 GRAY1 size only serves the wrapper; the write takes the bytes
                        // through asBuffer.
                        Image image = new Image(bws.getBuffer(), new Size(1, 1),
                                Image.Config.GRAY1);
                        try {
                            ensureDirectoryExists(basePath);
                            FileOutputStream os = new FileOutputStream(name);
                            FileChannel fc = os.getChannel();
                            // The finally closes channel and stream even when the write throws;
                            // the outer catch then prints the error and the loop goes on with the
                            // next session.
                            try {
                                fc.write(image.asBuffer());
                            } finally {
                                fc.close();
                                os.flush();
                                os.close();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    // Decoders other than JpegDecoder are rendered through a JpegEncoder at the
                    // decoder's dimensions.
                    try {
                        ensureDirectoryExists(basePath);
                        final FileStream os = new FileStream(name, FileStream.Access.WRITE);
                        JpegEncoder je = new JpegEncoder(os, d.getDimensions());
                        Iterator it = s.render(je);
                        it.step(0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // Set even when some writes failed, so failed files are not retried.
            mImagesDumped = true;
        }
    }

    private static void ensureDirectoryExists(File basePath) throws IOException {
        File noMediaFile = new File(basePath, NO_MEDIA);
        // An existing .nomedia file is taken to mean the folder is ready. If mkdirs fails, opening
        // the file throws an IOException to the caller, which dumpImages catches per image.
        if (!noMediaFile.exists()) {
            basePath.mkdirs();
            FileOutputStream noMediaFileStream = null;
            try {
                noMediaFileStream = new FileOutputStream(noMediaFile);
                noMediaFileStream.flush();
            } catch (IOException ex) {
                throw ex;
            } finally {
                if (noMediaFileStream != null) {
                    noMediaFileStream.close();
                }
            }
        }
    }

    /**
     * Needs a finished analysis so that getStrobe is not null; with no background chosen it
     * returns without calling the callback.
     */
    public synchronized void doRender(RenderCallback callback) {
        if (mBackgroundIndex == -1) {
            return;
        }

        final Strobe strobe = getStrobe();
        for (StrobeObject s : mStrobeObjects) {
            // Blend values are keyed by source image, so when several objects come from one image,
            // the last one's opacity is what the Strobe keeps.
            strobe.setBlendValue(s.getSrcIndex(), s.getOpacity());

            Log.d(LOG_TAG, String.format("\tsetBlendValue(%d, %f)",
                    s.getSrcIndex(), s.getOpacity()));

        }

        // The blend runs on the background object's source image; each call wraps the Strobe's
        // decoder in a new Session for the callback.
        int srcIdx = mStrobeObjects.get(mBackgroundIndex).getSrcIndex();
        Log.d(LOG_TAG, String.format("\tblend(%d)", srcIdx));

        strobe.blend(srcIdx);
        if (callback != null) {
            callback.onStrobeRenderCompleted(new com.prirevik.caps.Session(strobe.getDecoder()));
        }
    }

    public static String getDateAndTime() {
        // Get current time and date
        final Calendar calendar = new GregorianCalendar(Locale.CHINA);
        // Current time in the default time zone as year, month, day, underscore, hour, minute,
        // second, used as both folder name and file prefix.
        return (String) DateFormat.format("yyyyMMdd_kkmmss", calendar);
    }

    public void setDisplayDims(Size dims) {
        // Set this before analyze so that masks come out at display size.
        mDisplayDims = dims;
    }

    public Size getDisplayDims() {
        return mDisplayDims;
    }

    /**
     * Return the exif session create by any image captured.
     * 
     * @return the exif session
     */
    public Session getExifSession() {
        // Null until loadSequence finds a file that yields one; reset clears it.
        return mExifSession;
    }

    // create exif session
    private void createExifSession(final Stream stream) {
        if (stream == null) {
            throw new NullPointerException("stream can not be null");
        }

        if (mExifSession == null) {
            try {
                // A failure is logged and swallowed, leaving the field null so the next file can
                // try again.
                mExifSession = new Session(stream);
            } catch (RuntimeException re) {
                re.printStackTrace();
                Log.e(LOG_TAG, "error when create exif session");
            }
        }
    }
}
