/*
 * Tracks face rectangles through a fixed-length sequence of images and picks, for a composite, one
 * background image plus a foreground image for each face. Rects come either from a face detector
 * run on each image, or from the caller in the array constructor. analyzeImages then joins rects
 * into one id per person: it shifts rects by the estimated motion between neighbouring images,
 * bridges gaps, makes up missing rects and folds duplicate ids together. It then enlarges and
 * separates faces, ranks each face's images by blink and smile, and searches for the background
 * and foreground choice of lowest motion cost. The per-image rect lists in mImages and the
 * id-to-rects table mRectMap are kept in step throughout. Images must be added in index order
 * before analyzeImages, and the query methods read what analysis leaves behind.
 */
package com.prirevik.app.rewind;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;

import com.prirevik.base.Image;
import com.prirevik.base.Size;
import com.prirevik.caps.autorama.Transform;
import com.prirevik.caps.autorama.ViewfinderTracker;
import com.prirevik.caps.face.Face;
import com.prirevik.caps.face.FaceCollection;
import com.prirevik.caps.face.FaceDetector;
import com.prirevik.caps.face.FaceDetectorFactory;
import com.prirevik.caps.face.FeatureSet;
import com.prirevik.caps.screen.Screen;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * Owns every image, rect and face object of one sequence. Images are added once, and analysis runs
 * once, guarded by mAnalyzeComplete. Most public getters only give meaningful answers after
 * analyzeImages has returned.
 */
public class RectTracker {

    /**
     * Result flags returned by analyzeImages and getState. connect and optimizeSelection set error
     * together with the flag of the stage that failed, and analyze sets isComplete.
     */
    public class State {
        public boolean error = false;
        public boolean trackingSuccessful = true;
        public boolean alignmentSuccessful = true;
        public boolean compositionSuccessful = true;
        public boolean isComplete = false;

        /**
         * Private, so only the enclosing tracker creates State objects; callers only read or
         * change the fields of the one it hands out.
         */
        private State() {
        }
    }

    private final static int BLINK_THRES = 20;
    private final static int BLINK_UPPER_THRES = 90;
    private final static int BLINK_DIST_THRES = 5;

    private final static String TAG = "RectTracker";
    /**
     * Score given by computeScore to rects without smile and blink values, and used for images
     * where an id has no rect at all. It lies below the -2 that the blink term reaches for blink
     * values from 0 to 100.
     */
    private final static float UNKNOWN_SCORE = -4.0f;
    /**
     * Passed to FaceDetectorFactory as the minimum face size when the detector is created.
     */
    private final static int MIN_FACE_SIZE = 4;
    /**
     * Default for mMaxTranslation: a fraction of the face-detection width and height that
     * canReplace checks each axis against.
     */
    private static final float DEFAULT_MAX_TRANSLATION = 0.15f;

    /**
     * Blink value from which computeScore counts a blink as a penalty instead of a bonus.
     */
    private final static int mBlinkThreshold = 60;
    /**
     * Static, so setLogging switches debug output for every tracker in the process.
     */
    private static boolean sLogging = true;
    private int mNumAdded = 0;
    /**
     * Viewfinder deltas. Entry i holds the shift from image i to image i+1, appended by
     * applyViewfinderTracker or copied from the array constructor. getDelta, logTranslations and
     * translationRelativeToBg index it by pair.
     */
    private final Vector<StatisticPoint> mVftDeltas = new Vector<StatisticPoint>();
    /**
     * Measured deltas, one per neighbouring pair. estimateDeltas fills them with the mean centre
     * shift of the ids seen in both images of the pair.
     */
    private final Vector<StatisticPoint> mDeltas = new Vector<StatisticPoint>();
    /**
     * Collects every centre shift from all pairs together and is used only for the total-delta log
     * line.
     */
    private final StatisticPoint mTotalDelta = new StatisticPoint();
    /**
     * Time budget in milliseconds for one ConnectionOptimizer search; a deeper descent stops once
     * it is spent.
     */
    private static long maxConnectTime = 1500;
    /**
     * Factor applied to every blink term in computeScore.
     */
    private static float mBlinkMultiplier = 1.0f;

    /**
     * Process-wide translation statistics. Each tracker adds to them in logTranslations, and
     * logDumpTranslations prints them.
     */
    private static int sDxdyCount = 0;
    private static float sMaxRelDx = 0, sMaxRelDy = 0;
    private static float sMaxRelVftDx = 0, sMaxRelVftDy = 0;
    /**
     * Per-pair translation records are appended only while this vector is non-null.
     */
    private static Vector<TranslationStatistics> sTranslations = null;
    /**
     * Counts logTranslations calls, and so analysed sequences; used to tag TranslationStatistics
     * records.
     */
    private static int sSequenceCount = 0;

    /**
     * Largest rect count in any one image. connectAllImages uses it to pick the fully detected
     * images, and reviseMaxNumOfRects recomputes it after guessing and merging have changed the
     * lists.
     */
    private int mMaxNumRects;
    /**
     * Exists only when the SourceManager constructor was used. trackImage(int) and the screen and
     * dims setters depend on it.
     */
    private TrackerUtils mUtils;
    /**
     * Used by convertRect only when there are no utils: face coordinates go from this screen
     * through the session viewport to mConvScreen.
     */
    private Screen mFaceScreen;
    private Screen mConvScreen;
    /**
     * Counts the rects made up by guessRects, which have no smile or blink values.
     */
    private int mNumGuessed = 0;
    /**
     * Milliseconds spent in detectFaces loops, summed over images and cleared by
     * recycleFaceDetection.
     */
    long totalFaceDetectionTime = 0;

    /**
     * True when every id ended up with a rect in every image after merging; computed at the end of
     * analyze.
     */
    private boolean mIsComplete = false;
    private RectTrackerListener mListener;
    // ============================================================================================
    // Methods and vars for RectTracker
    // ============================================================================================

    private boolean mAlignRectSizes = true;
    /**
     * When false, enlargeRectangles still clips enlarged rects between neighbours but never locks
     * faces or records neighbours.
     */
    private boolean mLockingEnabled = true;
    /**
     * Enables the viewfinder tracker in trackImage and the viewfinder comparison in
     * logTranslations.
     */
    private boolean mUseVfTracker = true;
    /**
     * Lets getDelta fall back to viewfinder deltas for pairs with fewer than two measured
     * observations.
     */
    private boolean mUseVftForDelta = false;
    /**
     * Multiplies the distance cut-off in connect; values above 1 give each bucket more candidate
     * ids.
     */
    private float maxDisplacementModifier = 1;

    /**
     * One TrackedImage per index, all created by the constructor, so the number of images is fixed
     * from the start. Every id array in mRectMap has this length.
     */
    private Vector<TrackedImage> mImages;

    /**
     * Set at the start of analyzeImages, so analysis runs at most once per tracker.
     */
    private boolean mAnalyzeComplete = false;
    /**
     * One AbstractFace per id in the final mRectMap, built by analyze2.
     */
    private Vector<AbstractFace> mAllFaces;
    /**
     * mAllFaces minus faces locked with one already kept. Index i here is index i in every
     * SelectionOptimizer.Selection array.
     */
    private Vector<AbstractFace> mFilteredFaces;
    /**
     * Id to face lookup for the public getters; null until analyze2 runs, so those getters need
     * analysis first.
     */
    private HashMap<Integer, AbstractFace> mFacesMap;

    /**
     * mMatches[i] counts ids present in both image i and image i + 1. estimateDeltas sets it, and
     * each merge done by connect adds one. connectAllImages connects only pairs whose count is
     * below mMaxNumRects.
     */
    private int[] mMatches;
    private int mMinMatches;
    /**
     * Set by the array constructor. analyze then keeps the caller's ids unmerged, and
     * getTransforms returns the measured deltas.
     */
    private boolean mPredefined = false;

    private SourceManager mSrcMgr;
    /**
     * Background image: the vote winner from rankImages, replaced by the optimizer's background
     * when the selection succeeds; -1 before ranking.
     */
    private int mBestImage = -1;

    /**
     * Vote winner from rankImages, kept even when optimizeSelection later chooses another
     * background.
     */
    private int mMaxScoreImage = -1;
    private FaceDetector mFaceDetector;
    /**
     * Dimensions of the first image; applyViewfinderTracker rejects any later image that differs.
     * enlargeRectangles normalises rect sizes by it.
     */
    private Size mImageDims;
    /**
     * Denominators for every relative translation and cost: logTranslations, relativeFaceDist,
     * absoluteRelativeDist, translationRelativeToBg and getRelativeAbsTranslation.
     */
    private Size mFaceDetectionDims;
    /**
     * Created on the first tracked image with that image's dimensions, then fed every later image.
     */
    private ViewfinderTracker mTracker;

    /**
     * Id to an array indexed by image, with null where the id has no rect. addRect and addId write
     * it together with the image lists. The merge methods work on copies and the result replaces
     * this map.
     */
    private HashMap<Integer, TrackedRect[]> mRectMap = new HashMap<Integer, TrackedRect[]>();

    /**
     * Enlargement factors for width and height; enlargeRectangles applies them fully only to small
     * faces.
     */
    private float mFaceScaleX = 1.5f;
    private float mFaceScaleY = 2.0f;

    /**
     * Minimum pixel gap between two neighbouring faces below which enlargeRectangles locks them
     * instead of splitting the space.
     */
    private float mMinFaceDiffX = 4.5f;
    private float mMinFaceDiffY = 4.5f;
    /**
     * A negative value turns off the distance limit in canReplace.
     */
    private float mMaxTranslation = DEFAULT_MAX_TRANSLATION;

    private State mState = new State();

    /**
     * Replaced with a new map by calculateOptimalImages2 and read by getBestImage(int).
     */
    private HashMap<Integer, TrackedRect> mBestImages;
    /**
     * Id to that id's RankedId array as sorted by rankId, in ascending quality, so the last entry
     * is the best image.
     */
    private HashMap<Integer, RankedId[]> mBestMap = new HashMap<Integer, RankedId[]>();

    /**
     * Without a SourceManager there are no utils, so images must arrive through trackImage(Image,
     * Image, int).
     */
    public RectTracker(int numImages) {
        mImages = new Vector<TrackedImage>();
        for (int i = 0; i < numImages; ++i) {
            mImages.add(new TrackedImage(i));
        }
    }

    /**
     * Takes the face-detection dimensions from the utils, so relative translations are measured in
     * that coordinate space.
     */
    public RectTracker(SourceManager source, int numImages) {
        mImages = new Vector<TrackedImage>();
        for (int i = 0; i < numImages; ++i) {
            mImages.add(new TrackedImage(i));
        }
        mSrcMgr = source;
        mUtils = new TrackerUtils(source);
        mFaceDetectionDims = mUtils.getFaceDetectionDims();
        Log.d("TrackerDebug", "mFaceDetectionDims width : " + mFaceDetectionDims.getWidth()
                + " height : " + mFaceDetectionDims.getHeight());
    }

    /**
     * Person j in every row gets id j + 1. Each vftDeltas row is {dx, dy}, and analysis runs at
     * once. The rects are in a picture of the given dims, which serve as image and face
     * detection dims alike.
     */
    public RectTracker(Rect[][] persons, float[][] vftDeltas, Size dims) {
        // Keeps analyze from renaming or merging the caller's ids.
        mPredefined = true;
        mImageDims = dims;
        mFaceDetectionDims = dims;
        mImages = new Vector<TrackedImage>();
        for (int i = 0; i < persons.length; ++i) {
            TrackedImage ti = new TrackedImage(i);
            mImages.add(ti);
        }

        // Rows may differ in length; an id missing from a row keeps a null slot for that image in
        // mRectMap.
        for (int i = 0; i < persons.length; ++i) {
            for (int j = 0; j < persons[i].length; ++j) {
                int pid = j + 1;
                addRect(i, pid, persons[i][j]);
            }
        }

        // Each row becomes the delta for pair i to i + 1, the same layout applyViewfinderTracker
        // produces.
        for (int i = 0; i < vftDeltas.length; ++i) {
            StatisticPoint p = new StatisticPoint();
            p.mDx = vftDeltas[i][0];
            p.mDy = vftDeltas[i][1];
            mVftDeltas.add(p);
        }

        // Every rect is in place at this point, so analysis runs at once and the query methods can
        // be used straight after construction.
        analyzeImages();
        mAnalyzeComplete = true;
    }

    /**
     * Affects every tracker, because sLogging is static.
     */
    public static void setLogging(boolean logging) {
        sLogging = logging;
    }

    public void setScreenDims(int width, int height) {
        // A tracker that is handed its images has no utils.
        if (mUtils != null) {
            mUtils.setScreenDims(width, height);
        }
    }

    /**
     * Has an effect only when called before analyzeImages, which reads these factors once.
     */
    public void setRectScaling(float faceScaleX, float faceScaleY) {
        mFaceScaleX = faceScaleX;
        mFaceScaleY = faceScaleY;
    }

    /**
     * Also updates the utils, when present, so detection and the relative measures use the same
     * dimensions.
     */
    public void setFaceDetectionDims(Size dims) {
        mFaceDetectionDims = dims;
        if (mUtils != null) {
            mUtils.setFaceDetectionDims(dims);
        }
    }

    /**
     * Needs the SourceManager constructor, since the image comes from the utils. The viewfinder
     * tracker fills the slot given by its own call count, not by index, so images must be added in
     * order 0, 1, 2 and so on.
     */
    public void trackImage(int index) {

        // Face detection runs on the full image, because no small image is passed on.
        Image image = mUtils.getFaceTrackingImage(index);
        if (mUseVfTracker) {
            applyViewfinderTracker(image);
        }

        privateAddImage(image, null, index);
    }

    /**
     * Same as trackImage(int) but with caller-supplied images; the slot order rule for the
     * viewfinder tracker applies here too.
     */
    public void trackImage(Image image, Image smallImage, int index) {
        if (mUseVfTracker) {
            applyViewfinderTracker(image);
        }

        privateAddImage(image, smallImage, index);

    }

    /**
     * Runs the whole pipeline once and returns the same State on later calls. analyze builds the
     * ids and may stop with an error from connect. analyze2 must come next, because it creates the
     * faces whose mFace links lockFaces follows during enlargement. Enlargement produces
     * mFilteredFaces, which ranking and selection iterate.
     */
    public State analyzeImages() {
        if (mAnalyzeComplete) {
            return mState;
        }
        // Set before any work, so a call made during analysis, for example from a listener,
        // returns early instead of starting again.
        mAnalyzeComplete = true;

        analyze();
        // Only connect sets the error this early; the remaining steps need complete id tracks and
        // are skipped.
        if (mState.error) {
            return mState;
        }

        analyze2();
        enlargeRectangles(mFaceScaleX, mFaceScaleY);

        // rankImages returns -1 only when there are no images at all; with images and no votes it
        // returns image 0.
        mBestImage = rankImages();
        // Throws when ranking found no background.
        calculateOptimalImages2();

        optimizeSelection();

        recycleFaceDetection();

        // Reached even when optimizeSelection has just set the error flag; only the early error
        // return skips the listener.
        if (mListener != null) {
            mListener.onAnalyzeComplete();
        }
        return mState;
    }

    public void setListener(RectTrackerListener l) {
        mListener = l;
    }

    /**
     * A negative value lets canReplace accept any distance between the background and foreground
     * rects.
     */
    public void setMaxTranslation(float value) {
        mMaxTranslation = value;
    }

    /**
     * Every image must have the dimensions of the first one. The check throws before any state is
     * changed. Each call after the first also appends a viewfinder delta.
     */
    private void applyViewfinderTracker(Image image) {

        Size dims = image.getDimensions();
        // The call count before this image is counted; deltas are only appended from the second
        // image on.
        int imgIndex = mNumAdded;
        if (mImageDims != null) {
            if ((mImageDims.getWidth() != dims.getWidth())
                    || (mImageDims.getHeight() != dims.getHeight())) {
                throw new IllegalArgumentException("Image dimensions doesn't match!");
            }
        }
        // The slot is picked by call count, so the stored image and the delta order follow the
        // order of calls.
        TrackedImage ti = mImages.get(mNumAdded);
        ti.mImage = image;

        if (mImageDims == null) {
            mImageDims = dims;
        }

        if (mTracker == null) {
            mTracker = new ViewfinderTracker(mImageDims);
        }
        Transform transform = mTracker.track(image);

        // The stored delta is the negated tracker translation minus the previous stored delta.
        // Example: the tracker gives (-10, 0) for image 1, stored as (10, 0); then (-25, 0) for
        // image 2 gives (25, 0) - (10, 0) = (15, 0).
        if (imgIndex > 0) {
            StatisticPoint p = new StatisticPoint();
            p.mDx = -transform.getTranslationDelta().getX();
            p.mDy = -transform.getTranslationDelta().getY();
            if (mVftDeltas.size() > 0) {
                StatisticPoint prev = mVftDeltas.lastElement();
                p.mDx -= prev.mDx;
                p.mDy -= prev.mDy;
            }
            mVftDeltas.add(p);
        }

        mNumAdded++;
    }

    // ============================================================================================
    // # Image management methods
    // ============================================================================================

    private void addRect(int imgIndex, int pid, Rect r) {
        // Convenience overload with no session rect.
        addRect(imgIndex, pid, r, null);
    }

    /**
     * Appends the rect to its image list and points the id's slot in mRectMap at it. A second rect
     * with the same id in the same image stays in the list but takes over the map slot.
     */
    private void addRect(int imgIndex, int pid, Rect r, Rect sessionRect) {
        TrackedRect tr = new TrackedRect(imgIndex, pid, r);
        tr.mSessionRect = sessionRect;
        mImages.get(imgIndex).add(tr);
        updateMapForRect(mRectMap, imgIndex, tr);
    }

    /**
     * Looks the rect up through mRectMap, so addRect must already have registered the id in this
     * image. Only the eye rects are stored, as copies; when both are null, mEyes is left as it
     * was.
     */
    private void setFeatures(int img, int pid, Rect leftEye, Rect rightEye, Rect mouth, Rect nose) {
        TrackedRect tr = getRectInImage(pid, img);
        if (leftEye != null || rightEye != null) {
            if (tr.mEyes == null) {
                tr.mEyes = new Rect[2];
            }
            tr.mEyes[0] = leftEye != null ? new Rect(leftEye) : null;
            tr.mEyes[1] = rightEye != null ? new Rect(rightEye) : null;
        }
    }

    /**
     * Marks the rect as having smile and blink values, which switches computeScore, wasFound and
     * the RankedId comparisons from the unknown case to real values.
     */
    public void setSmileBlink(int img, int pid, int smile, int blink) {
        TrackedRect tr = getRectInImage(pid, img);
        tr.setSmileBlink(smile, blink);
    }

    /**
     * Builds the final id tracks. The statistics and deltas must come first, since merging and
     * guessing shift rects by them. With mGuessRects set, images are first connected to their
     * fully detected neighbours. Each of mImages.size() rounds then merges, bridges one-image gaps
     * and makes up one rect on each open end of every track, and a last pass folds together ids
     * that cover the same person in all images.
     */
    public void analyze() {
        calculateStatistics();
        estimateDeltas();

        logd("# ids = " + mRectMap.keySet().size());

        if (!mPredefined) {
            if (mGuessRects) {
                connectAllImages();
                for (int i = 0; i < mImages.size(); ++i) {
                    mRectMap = mergeRects(mRectMap, null);
                    mRectMap = mergeRectPairs(mRectMap, null);
                    guessRects(1);
                }
                mRectMap = mergeAllRectPairs(mRectMap, null);
            } else {
                mRectMap = mergeRects(mRectMap, null);
            }
        }

        // Runs after merging so every rect of an id gets the id's largest size. It comes before
        // analyze2 adds rect-less placeholders, which alignRectSizes could not resize.
        if (mAlignRectSizes) {
            alignRectSizes();
        }
        // Guessing added rects and mergeAllRectPairs removed some, so the maximum is recounted.
        reviseMaxNumOfRects();
        logTranslations();

        // Placeholders from analyze2 are not yet there, so this counts only detected, guessed and
        // bridged rects.
        mIsComplete = isComplete(mRectMap);
        mState.isComplete = mIsComplete;
    }

    public boolean isComplete() {
        return mIsComplete;
    }

    // ============================================================================================
    // # Rectangle manipulation
    // ============================================================================================

    public void enlargeRectangles() {
        enlargeRectangles(mFaceScaleX, mFaceScaleY);
    }

    /**
     * Changes the stored rect in place; rectIndex is the position in that image's list, not an id.
     */
    public void setRect(int imgIndex, int rectIndex, Rect r) {
        mImages.get(imgIndex).mRects.get(rectIndex).mRect.set(r);
    }

    /**
     * Each enlarged rect is centred on its face. Its factors run from a base of fX0 = 1.5 by fX0 *
     * fY / fX for rects at least 20% of the image size, up to fX by fY as size falls to zero.
     * Example: fX = 3, fY = 4 give base factors 1.5 by 2.0. A rect 10% of the image width has aX =
     * 0.5 and gets a width factor of 1.5 * 0.5 + 1.5 = 2.25. With the defaults 1.5 by 2.0 the base
     * equals the target, so every size gets 1.5 by 2.0.
     */
    private void enlargeRectangles(float fX, float fY) {
        // Keeps the base factors in the same aspect as the requested ones.
        float fY_fX = fY / fX;
        for (TrackedImage ti : mImages) {
            for (TrackedRect tr : ti.mRects) {
                if (tr.mRect == null) {
                    continue;
                }
                final float fX0 = 1.5f;
                final float fY0 = fX0 * fY_fX;
                final float dfX = fX - fX0;
                final float dfY = fY - fY0;
                final float thres = 0.2f;

                Rect r = tr.mRect;

                // Missing eye rects are only logged; the enlargement does not use them.
                if (tr.mEyes == null || tr.mEyes.length != 2 || tr.mEyes[0] == null
                        || tr.mEyes[1] == null) {
                    logd(String.format("No eye rects for img=%d, id=%d", ti.mIndex, tr.mId));
                }
                // Sizes are normalised by mImageDims, so an image or dims must have been set
                // before enlargement.
                float nX = ((float) r.width()) / mImageDims.getWidth();
                float nY = ((float) r.height()) / mImageDims.getHeight();

                float aX = nX > thres ? 0.0f : 1.0f - nX / thres;
                float aY = nY > thres ? 0.0f : 1.0f - nY / thres;

                tr.mEnlargedRect = new Rect();

                float cX = r.exactCenterX();
                float cY = r.exactCenterY();

                float halfWidth = (dfX * aX + fX0) * r.width() * 0.5f;
                float halfHeight = (dfY * aY + fY0) * r.height() * 0.5f;

                tr.mEnlargedRect.left = Math.round(cX - halfWidth);
                tr.mEnlargedRect.top = Math.round(cY - halfHeight);
                tr.mEnlargedRect.right = Math.round(cX + halfWidth);
                tr.mEnlargedRect.bottom = Math.round(cY + halfHeight);

                // Unclipped copy. Overlap tests for every pair use it, so clipping done for one
                // pair does not hide the overlap with another.
                tr.mOrgEnlargedRect = new Rect(tr.mEnlargedRect);
            }
        }

        // Scratch rects reused for every pair to avoid allocations.
        Rect i0 = new Rect();
        Rect r0 = new Rect();
        for (TrackedImage ti : mImages) {

            for (int i = 0; i < ti.mRects.size(); ++i) {

                for (int j = i + 1; j < ti.mRects.size(); ++j) {
                    if (i == j) {
                        continue;
                    }

                    TrackedRect tr0 = ti.mRects.get(i);
                    TrackedRect tr1 = ti.mRects.get(j);

                    // Placeholders made by analyze2 have no rect and take no part in separation.
                    if (tr0.mRect == null || tr1.mRect == null) {
                        continue;
                    }

                    Rect r1, r2;

                    r1 = tr0.mOrgEnlargedRect;
                    r2 = tr1.mOrgEnlargedRect;

                    i0.set(r1);

                    // Rect.intersect shrinks i0 to the shared area and returns false, leaving i0
                    // as it was, when there is none.
                    if (i0.intersect(r2)) {
                        r0.set(tr0.mRect);
                        // Overlap of the raw face rects is logged only; the decision below uses
                        // the enlarged overlap.
                        boolean didIntersect = r0.intersect(tr1.mRect);
                        if (didIntersect) {
                            logd(String.format("*** Faces intersects: %d - %d", tr0.mId, tr1.mId));
                        }
                        boolean didLock = false;

                        // An overlap taller than wide means the faces sit side by side, so the
                        // space is split by a vertical cut; otherwise one is above the other and
                        // the cut is horizontal.
                        if (i0.height() > i0.width()) {
                            // left and right
                            TrackedRect left, right;

                            if (r1.left < r2.left) {
                                left = tr0;
                                right = tr1;
                            } else {
                                left = tr1;
                                right = tr0;
                            }

                            float lw = left.mRect.width(), rw = right.mRect.width();
                            // The cut is placed at the left face's share of the summed widths.
                            // Example: widths 60 and 40, left.right = 100, right.left = 150 give
                            // diffX = 50, lwn = 0.6 and midX = 130. The left enlarged rect then
                            // ends at or before 130 and the right one starts at or after it.
                            float lwn = lw / (lw + rw);

                            float diffX = ((float) (right.mRect.left - left.mRect.right));
                            int midX = Math.round(left.mRect.right + lwn * diffX);

                            boolean locked = false;
                            // A gap smaller than mMinFaceDiffX, including overlapping faces with a
                            // negative gap, locks the pair without clipping. With enough gap the
                            // rects are clipped, and the pair is still locked when the rounded cut
                            // touches either face's edge.
                            if (diffX >= mMinFaceDiffX) {
                                left.mEnlargedRect.right = Math.min(midX, left.mEnlargedRect.right);
                                right.mEnlargedRect.left = Math.max(midX, right.mEnlargedRect.left);
                                locked = midX <= left.mRect.right || midX >= right.mRect.left;
                            } else {
                                locked = true;
                            }

                            // Clipping above has already happened even when locking is disabled.
                            if (locked && mLockingEnabled) {
                                logd(String
                                        .format("Locking. (diff=%f(%f), left=%s, right=%s)",
                                                diffX, mMinFaceDiffX, Geom.rectToStr(left.mRect),
                                                Geom.rectToStr(right.mRect)));
                                // Locks the AbstractFace objects, not only these rects, so a lock
                                // found in one image joins the two ids for every image.
                                lockFaces(tr0, tr1);
                                didLock = true;
                            }
                        } else {
                            // top and bottom
                            TrackedRect top, bottom;

                            if (r1.top < r2.top) {
                                top = tr0;
                                bottom = tr1;
                            } else {
                                top = tr1;
                                bottom = tr0;
                            }

                            // Same split as above on the vertical axis, with heights taking the
                            // place of widths.
                            float ww = top.mRect.height(), bw = bottom.mRect.height();
                            float wwn = ww / (ww + bw);

                            float diffY = ((float) (bottom.mRect.top - top.mRect.bottom));
                            int midY = Math.round(top.mRect.bottom + wwn * diffY);

                            boolean locked = false;
                            if (diffY >= mMinFaceDiffY) {
                                top.mEnlargedRect.bottom = Math.min(midY, top.mEnlargedRect.bottom);
                                bottom.mEnlargedRect.top = Math.max(midY, bottom.mEnlargedRect.top);
                                locked = midY <= top.mRect.bottom || midY >= bottom.mRect.top;
                            } else {
                                locked = true;
                            }

                            if (locked && mLockingEnabled) {
                                logd(String
                                        .format("Locking. (diff=%f(%f), top=%s, bottom=%s)", diffY,
                                                mMinFaceDiffY, Geom.rectToStr(top.mRect),
                                                Geom.rectToStr(bottom.mRect)));
                                lockFaces(tr0, tr1);
                                didLock = true;
                            }
                        }

                        // Neighbours are recorded per image rect and only for locked pairs;
                        // hasNeighbours reads them.
                        if (didLock) {
                            tr0.addNeighbour(tr1);
                            tr1.addNeighbour(tr0);
                        }
                    }
                }
            }
        }

        // Filtering must follow locking, because it drops faces whose lock partners are already
        // kept.
        mFilteredFaces = filterFaces();
    }

    // ============================================================================================
    // # Query methods
    // ============================================================================================

    public State getState() {
        return mState;
    }

    public boolean getError() {
        return mState.error;
    }

    /**
     * True unless connecting or selection failed.
     */
    public boolean canReplace() {
        return !mState.error;
    }

    /**
     * The image with the most per-face best-image votes, before the optimizer's choice.
     */
    public int getMaxScoreImage() {
        return mMaxScoreImage;
    }

    /**
     * After a successful analysis this is the optimizer's background; otherwise it stays the vote
     * winner.
     */
    public int getBestStartImage() {
        return mBestImage;
    }

    /**
     * Reads the map created by calculateOptimalImages2.
     */
    public int getBestImage(int pid) {
        TrackedRect tr = mBestImages.get(pid);
        return tr.mImage;
    }

    /**
     * Offset 0 is the best image for the id, offset 1 the next, and so on. Example: with 4 images,
     * offset 1 reads ids[2]. Gives -1 when that entry stands for an image where the id had no
     * rect.
     */
    public int getBestImage(int pid, int offset) {
        RankedId[] ids = mBestMap.get(pid);
        RankedId ri = ids[ids.length - 1 - offset];
        return ri.mKnownRect ? ri.mImageIndex : -1;
    }

    /**
     * Every id shares the one background, so pid is not needed for the result.
     */
    public int getSelectedBg(int pid) {
        return mBestImage;
    }

    /**
     * The image chosen for this face by optimizeSelection; -1 for ids not in mFacesMap or before a
     * selection was made.
     */
    public int getSelectedFg(int pid) {
        AbstractFace face = mFacesMap.get(pid);
        return face == null ? -1 : face.mSelectedImageIndex;
    }

    /**
     * Returns the rect's rank position from rankId: higher is better, -1 means not ranked. It is
     * not the computed score.
     */
    public float getScore(int pid, int img) {
        TrackedRect tr = getRectInImage(pid, img);
        return tr != null ? tr.mRank : Float.NEGATIVE_INFINITY;
    }

    /**
     * Neighbours exist only for rects whose faces were locked during enlargement.
     */
    public boolean hasNeighbours(int pid, int img) {
        TrackedRect tr = getRectInImage(pid, img);
        return tr.mNeighbours != null && tr.mNeighbours.size() > 0;
    }

    /**
     * Centre distance between the id's enlarged rects in images i and j, divided by the diagonal
     * of the face-detection dims. Example: dx = 30 and dy = 40 give 50; with 640x480 the diagonal
     * is 800, so the result is 0.0625. Gives 0 when either image has no enlarged rect for the id.
     */
    public float getRelativeAbsTranslation(int pid, int i, int j) {
        Rect r0 = getSafeEnlargedRect(i, pid);
        Rect r1 = getSafeEnlargedRect(j, pid);

        if (r0 == null || r1 == null) {
            return 0.0f;
        }

        float dx = r0.exactCenterX() - r1.exactCenterX();
        float dy = r0.exactCenterY() - r1.exactCenterY();
        float w = mFaceDetectionDims.getWidth();
        float h = mFaceDetectionDims.getHeight();
        float dxdy = (float) (Math.sqrt(dx * dx + dy * dy) / Math.sqrt(w * w + h * h));
        return dxdy;
    }

    public int numImages() {
        return mImages.size();
    }

    /**
     * An index of -1 gives -1 instead of an exception.
     */
    public int numRects(int imgIndex) {
        Log.d("TrackerDebug", "numRects imageIndex : " + imgIndex);
        return imgIndex != -1 ? mImages.get(imgIndex).mRects.size() : -1;
    }

    /**
     * The largest rect count of any image, as last recounted.
     */
    public int numRects() {
        return mMaxNumRects;
    }

    /**
     * Ids come in HashMap iteration order, which callers should not rely on.
     */
    public int[] getAllIds() {
        int[] ids = new int[mRectMap.keySet().size()];
        int j = 0;
        for (int id : mRectMap.keySet()) {
            ids[j] = id;
            ++j;
        }
        return ids;
    }

    /**
     * One id per face kept by filterFaces, in the order used by the selection arrays.
     */
    public int[] getSafeIds() {
        int[] ids = new int[mFilteredFaces.size()];
        for (int i = 0; i < mFilteredFaces.size(); ++i) {
            ids[i] = mFilteredFaces.get(i).mId;
        }
        return ids;
    }

    /**
     * 1 plus the size of the face's lock list; 0 for ids that have no face.
     */
    public int getNumRectsForId(int pid) {
        AbstractFace face = mFacesMap.get(pid);
        return face == null ? 0
                : (face.mLockedWith != null ? face.mLockedWith.size() + 1 : 1);
    }

    public Rect getRect(int imgIndex, int rectIndex) {
        // A copy, so callers cannot change the tracked rect through it.
        Rect r = new Rect(mImages.get(imgIndex).mRects.get(rectIndex).mRect);
        return r;
    }

    public Rect getRectById(int imgIndex, int pid) {
        TrackedRect[] indexes = mRectMap.get(pid);
        // Returns the tracked Rect itself; changing it changes the tracker's data.
        return indexes == null || indexes[imgIndex] == null ? null : indexes[imgIndex].mRect;
    }

    /**
     * For a locked face, the union of its own rect and the rects of every face in its lock list in
     * this image, as a new Rect. For an unlocked face, the tracked rect itself. Needs mFacesMap,
     * so analysis must have run.
     */
    public Rect getSafeRect(int imgIndex, int pid) {
        TrackedRect[] indexes = mRectMap.get(pid);
        Rect r = null;
        if (indexes != null && indexes[imgIndex] != null) {
            AbstractFace face = mFacesMap.get(pid);
            if (face.mLockedWith != null) {
                if (face.mInstances[imgIndex].mRect != null) {
                    r = new Rect(face.mInstances[imgIndex].mRect);
                }
                for (AbstractFace l : face.mLockedWith) {
                    if (l.mInstances[imgIndex].mRect != null) {
                        if (r != null) {
                            r.union(l.mInstances[imgIndex].mRect);
                        } else {
                            r = new Rect(l.mInstances[imgIndex].mRect);
                        }
                    }
                }
            } else {
                r = indexes[imgIndex].mRect;
            }
        }
        return r;
    }

    public Rect getSessionRectById(int imgIndex, int pid) {
        TrackedRect[] indexes = mRectMap.get(pid);
        // The session rect given to addRect for this slot, or null when the id or slot is missing.
        return indexes == null || indexes[imgIndex] == null ? null : indexes[imgIndex].mSessionRect;
    }

    /**
     * True only for rects that received smile and blink values; guessed, bridged and placeholder
     * rects give false.
     */
    public boolean wasFound(int imgIndex, int pid) {
        TrackedRect[] indexes = mRectMap.get(pid);
        return indexes == null || indexes[imgIndex] == null ? false : indexes[imgIndex].mHasSmileBlink;
    }

    /**
     * Same as getSafeRect, but with the enlarged rects of the lock group.
     */
    public Rect getSafeEnlargedRect(int imgIndex, int pid) {
        TrackedRect[] indexes = mRectMap.get(pid);
        Rect r = null;
        if (indexes != null && indexes[imgIndex] != null) {
            AbstractFace face = mFacesMap.get(pid);
            if (face.mLockedWith != null) {
                if (face.mInstances[imgIndex].mEnlargedRect != null) {
                    r = new Rect(face.mInstances[imgIndex].mEnlargedRect);
                }
                for (AbstractFace l : face.mLockedWith) {
                    if (l.mInstances[imgIndex].mEnlargedRect != null) {
                        if (r != null) {
                            r.union(l.mInstances[imgIndex].mEnlargedRect);
                        } else {
                            r = new Rect(l.mInstances[imgIndex].mEnlargedRect);
                        }
                    }
                }
            } else {
                r = indexes[imgIndex].mEnlargedRect;
            }
        }
        return r;
    }

    public Rect getEnlargedRectangle(int imgIndex, int pid) {
        TrackedRect[] indexes = mRectMap.get(pid);
        // The enlarged rect after clipping between neighbours.
        return indexes == null || indexes[imgIndex] == null ? null : indexes[imgIndex].mEnlargedRect;
    }

    public Rect getOriginalEnlargedRectangle(int imgIndex, int pid) {
        TrackedRect[] indexes = mRectMap.get(pid);
        // The enlarged rect before any clipping.
        return indexes == null || indexes[imgIndex] == null ? null
                : indexes[imgIndex].mOrgEnlargedRect;
    }

    public int getId(int imgIndex, int rectIndex) {
        return mImages.get(imgIndex).mRects.get(rectIndex).mId;
    }

    /**
     * For each id, the position of its rect within each image's list, with -1 where it has none.
     * Positions are only meaningful until the lists change again.
     */
    public HashMap<Integer, int[]> getMap() {
        HashMap<Integer, int[]> map = new HashMap<Integer, int[]>();
        for (int id : mRectMap.keySet()) {
            int[] indexes = new int[mImages.size()];
            for (int i = 0; i < indexes.length; ++i) {
                TrackedRect tr = getRectInImage(id, i);
                if (tr != null) {
                    indexes[i] = mImages.get(i).mRects.indexOf(tr);
                } else {
                    indexes[i] = -1;
                }
            }
            map.put(id, indexes);
        }
        return map;
    }

    /**
     * Finds the first rect in the source image whose enlarged rect contains the centre of the
     * given rect, then moves the given rect by that face's centre shift into the destination
     * image. Example: face centre (100, 80) in the source and (110, 75) in the destination gives
     * an offset of (10, -5). Gives null when no enlarged rect contains the centre.
     */
    public Rect getRectInImage(Rect rect, int srcImgIndex, int dstImgIndex) {
        TrackedImage ti = mImages.get(srcImgIndex);
        TrackedRect srcFace = null;
        for (TrackedRect tr : ti.mRects) {
            if (tr.mEnlargedRect != null) {
                if (tr.mEnlargedRect.contains(Math.round(rect.exactCenterX()),
                        Math.round(rect.exactCenterY()))) {
                    srcFace = tr;
                    break;
                }
            }
        }
        if (srcFace != null) {
            if (srcImgIndex == dstImgIndex) {
                return new Rect(rect);
            } else {
                TrackedRect dstFace = getRectInImage(srcFace.mId, dstImgIndex);

                Rect r = new Rect(rect);
                int dx = Math.round(dstFace.mRect.exactCenterX() - srcFace.mRect.exactCenterX());
                int dy = Math.round(dstFace.mRect.exactCenterY() - srcFace.mRect.exactCenterY());
                r.offset(dx, dy);
                return r;
            }
        }
        return null;
    }

    /**
     * Sums the per-pair deltas between the two images and rounds once, after summing.
     */
    public int deltaX(int imgIndex0, int imgIndex1) {
        StatisticPoint translation = accumulateDelta(imgIndex0, imgIndex1, getTransforms());
        return Math.round(translation.mDx);
    }

    public int deltaY(int imgIndex0, int imgIndex1) {
        StatisticPoint translation = accumulateDelta(imgIndex0, imgIndex1, getTransforms());
        return Math.round(translation.mDy);
    }

    /**
     * Uses this id's own centre shift between the two images instead of the image-wide deltas;
     * both images must hold a rect for the id.
     */
    public int deltaForRectX(int id, int imgIndex0, int imgIndex1) {
        StatisticPoint translation = translation(imgIndex0, imgIndex1, id);
        return Math.round(translation.mDx);
    }

    public int deltaForRectY(int id, int imgIndex0, int imgIndex1) {
        StatisticPoint translation = translation(imgIndex0, imgIndex1, id);
        return Math.round(translation.mDy);
    }

    /**
     * Drops image and detector references; the tracked rects and analysis results stay readable.
     */
    public void recycle() {
        for (TrackedImage ti : mImages) {
            ti.mImage = null;
        }
        recycleFaceDetection();
        mSrcMgr = null;
        mUtils = null;
    }

    /**
     * Package-private accessor for code outside this class.
     */
    RectTrackerListener getListener() {
        return mListener;
    }

    // ============================================================================================
    // Logging methods
    // ============================================================================================

    public void logDump(boolean detailed) {
        for (int i = 0; i < mImages.size(); ++i) {
            TrackedImage ti = mImages.get(i);
            for (int j = 0; j < ti.mRects.size(); ++j) {
                TrackedRect tr = ti.mRects.get(j);
                if (tr.mRect != null) {
                    if (!detailed) {
                        logd(String.format("[%d, %d] id=%d, rect=%s", i, j, tr.mId,
                                tr.mRect.toString()));
                    } else {
                        logd(String.format(
                                "[%d, %d] id=%d, rect=%s, smile=%d, blink=%d, score=%d", i, j,
                                tr.mId, tr.mRect.toString(), tr.mSmile, tr.mBlink, tr.mRank));
                    }
                }
            }
        }
        logd(String.format("Face detection dims: %dx%d", mFaceDetectionDims.getWidth(),
                mFaceDetectionDims.getHeight()));
    }

    /**
     * Prints the static maxima and, when recorded, each translation next to its viewfinder delta
     * and their difference.
     */
    public static void logDumpTranslations() {
        logd("*** Translations ***");
        logd(String.format("Count = %d", sDxdyCount));
        logd("Relative to FD dims.");
        logd(String.format("Max (%f, %f)", sMaxRelDx, sMaxRelDy));
        logd(String.format("Max VFT (%f, %f)", sMaxRelVftDx, sMaxRelVftDy));
        if (sTranslations != null) {
            for (int i = 0; i < sTranslations.size(); ++i) {
                TranslationStatistics s = sTranslations.get(i);
                float dx = Math.abs(s.mRelDx - s.mRelVftDx);
                float dy = Math.abs(s.mRelDy - s.mRelVftDy);
                logdind(String.format(
                        "%03d. img%d->%d, id%d: (%f, %f), VFT (%f, %f), diff (%f, %f)",
                        s.mSeqCount, s.mImageIndex, s.mImageIndex + 1, s.mId, s.mRelDx, s.mRelDy,
                        s.mRelVftDx, s.mRelVftDy, dx, dy));
            }
        }
    }

    /**
     * Logs each id's left and top edge shift per neighbouring pair, relative to the mean face
     * size. With the viewfinder tracker on, the shift is also compared with the viewfinder delta,
     * both relative to the face-detection dims, and fed into the static maxima.
     */
    private void logTranslations() {
        float fdw = mFaceDetectionDims.getWidth(), fdh = mFaceDetectionDims.getHeight();
        for (int id : mRectMap.keySet()) {
            logd("id = " + id);
            for (int i = 1; i < mImages.size(); ++i) {
                TrackedRect trPrev = getRectInImage(id, i - 1);
                TrackedRect trCur = getRectInImage(id, i);
                if (trPrev == null || trCur == null) {
                    logdind(String.format("%d -> %d: " + trPrev + " " + trCur, i - 1, i));
                } else {
                    if (trPrev.mRect == null || trCur.mRect == null) {
                        logdind(String.format("%d -> %d: no rects", i - 1, i));

                    } else {
                        // Mean of the two face sizes, the scale for the first relative shift.
                        float mw = 0.5f * (trCur.mRect.width() + trPrev.mRect.width());
                        float mh = 0.5f * (trCur.mRect.height() + trPrev.mRect.height());
                        float dx = trCur.mRect.left - trPrev.mRect.left;
                        float dy = trCur.mRect.top - trPrev.mRect.top;
                        float relDx = dx / mw;
                        float relDy = dy / mh;

                        String msg = String.format("%d -> %d: (dx, dy) = (%f, %f) (rel to f. size)",
                                i - 1, i, relDx, relDy);
                        // Needs a viewfinder delta for pair i - 1, as added by
                        // applyViewfinderTracker or the array constructor.
                        if (mUseVfTracker) {
                            StatisticPoint sp = mVftDeltas.get(i - 1);
                            relDx = dx / fdw;
                            relDy = dy / fdh;
                            float relVftDx = sp.mDx / fdw;
                            float relVftDy = sp.mDy / fdh;
                            msg += String.format(", (%f, %f), vft=(%f, %f)", relDx, relDy,
                                    relVftDx, relVftDy);

                            // Keeps the value with the largest magnitude, sign included.
                            if (Math.abs(relDx) > Math.abs(sMaxRelDx)) {
                                sMaxRelDx = relDx;
                            }
                            if (Math.abs(relDy) > Math.abs(sMaxRelDy)) {
                                sMaxRelDy = relDy;
                            }
                            if (Math.abs(relVftDx) > Math.abs(sMaxRelVftDx)) {
                                sMaxRelVftDx = relVftDx;
                            }
                            if (Math.abs(relVftDy) > Math.abs(sMaxRelVftDy)) {
                                sMaxRelVftDy = relVftDy;
                            }

                            if (sTranslations != null) {
                                sTranslations.add(new TranslationStatistics(sSequenceCount, i - 1,
                                        id, relDx, relDy, relVftDx, relVftDy));
                            }
                            ++sDxdyCount;
                        }
                        logdind(msg);
                    }
                }
            }
        }
        // Counts once per call, however many ids were logged.
        ++sSequenceCount;
    }

    // ============================================================================================
    // Implementation details
    // ============================================================================================

    private void calculateStatistics() {
        // Counts rects before any merging. It also appends one empty delta per neighbouring pair,
        // which estimateDeltas fills; this method must run only once per tracker.
        mMaxNumRects = -1;
        for (int i = 0; i < mImages.size(); ++i) {
            TrackedImage ti = mImages.get(i);
            int size = ti.mRects.size();
            if (size > mMaxNumRects) {
                mMaxNumRects = size;
            }
        }

        for (int i = 0; i < mImages.size() - 1; ++i) {
            mDeltas.add(new StatisticPoint());
        }
    }

    /**
     * For each id present in two neighbouring images, the centre shift is added to that pair's
     * statistics. Each pair then gets its mean and deviation, and mMatches gets the number of
     * shared ids. Example: ids 1 and 2 move (4, 0) and (6, -2) from image 0 to 1, giving
     * mDeltas[0] = (5, -1) with deviation (1, 1) and mMatches[0] = 2.
     */
    private void estimateDeltas() {
        mMatches = new int[mDeltas.size()];
        for (int id : mRectMap.keySet()) {
            TrackedRect[] indexes = mRectMap.get(id);
            for (int i = 1; i < indexes.length; ++i) {
                TrackedRect prevTr = indexes[i - 1];
                TrackedRect curTr = indexes[i];
                if (prevTr != null && curTr != null) {
                    Rect prev = prevTr.mRect;
                    Rect cur = curTr.mRect;
                    float dx = ((float) (cur.exactCenterX() - prev.exactCenterX()));
                    float dy = ((float) (cur.exactCenterY() - prev.exactCenterY()));
                    StatisticPoint delta = mDeltas.get(i - 1);
                    delta.addObservation(dx, dy);

                    mTotalDelta.addObservation(dx, dy);
                }
            }
        }

        for (int i = 0; i < mDeltas.size(); ++i) {
            StatisticPoint delta = mDeltas.get(i);
            delta.compute();
            mTotalDelta.compute();
            logd(String.format("Delta       %d -> %d: (%f,%f), std dev = (%f, %f), n = %d", i, i + 1,
                    delta.mDx, delta.mDy, delta.mStdDevX, delta.mStdDevY, delta.mSize));
            // Viewfinder deltas are logged only when there are any.
            if (mVftDeltas != null && !mVftDeltas.isEmpty()) {
                delta = mVftDeltas.get(i);
                logd(String.format("(VFT) Delta %d -> %d: (%f,%f)", i, i + 1, delta.mDx, delta.mDy));
            }
            mMatches[i] = mDeltas.get(i).mSize;
        }
        updateMinMatches();

        logd(String.format("Total Delta: (%f,%f) std dev = (%f, %f)", mTotalDelta.mDx,
                mTotalDelta.mDy, mTotalDelta.mStdDevX, mTotalDelta.mStdDevY));
    }

    /**
     * Extends each track forward one image at a time. It looks for the rect in the next image, of
     * an id never seen together with this one, whose overlap with this track's shifted last rect
     * is best; ties go to the smaller centre distance. A positive overlap merges that id in, and
     * the search continues from the new last image. Works on a copy whose arrays share the
     * TrackedRect objects, and adds merged-away ids to removed when given.
     */
    private HashMap<Integer, TrackedRect[]> mergeRects(HashMap<Integer, TrackedRect[]> map,
            Vector<Integer> removed) {
        HashMap<Integer, TrackedRect[]> newMap = copy(map);

        Vector<TrackedRect> toFix = new Vector<TrackedRect>();
        Vector<Integer> toRemove = new Vector<Integer>();
        Vector<Integer> keys = new Vector<Integer>();

        for (int id : newMap.keySet()) {
            keys.add(id);
        }

        for (int id0 : keys) {

            // An id already merged into another is no longer a track of its own.
            if (toRemove.contains(id0)) {
                continue;
            }

            int last = findLastImage(newMap, id0);
            // A track that already reaches the last image cannot extend forward.
            if (last == mImages.size() - 1) {
                continue;
            }

            while (last < mImages.size() - 1) {
                // Never null, since last is the id's last non-null slot.
                TrackedRect curRect = getRectInImage(newMap, id0, last);
                TrackedImage img = mImages.get(last + 1);
                TrackedRect rectMin = null;
                Comparison bestCmp = null;
                for (TrackedRect rect : img.mRects) {
                    if (rect.mId == id0) {
                        continue;
                    }
                    // Ids seen together in any image are different people, and merging them would
                    // overwrite slots.
                    if (idsOverlaps(newMap, id0, rect.mId)) {
                        continue;
                    }
                    // Candidates already merged away this pass are skipped.
                    if (toRemove.contains(rect.mId)) {
                        continue;
                    }

                    // Uses the delta of pair last to last + 1, the step from the current rect to
                    // the candidate.
                    Comparison cmp = new Comparison(curRect, rect, last);
                    if (bestCmp == null || cmp.compare(bestCmp) > 0) {
                        bestCmp = cmp;
                        rectMin = rect;
                    }
                }

                // Any overlap after shifting is enough to merge.
                if (rectMin != null && bestCmp != null && bestCmp.isOk()) {
                    int rmId = rectMin.mId;
                    String s = "";
                    // The id is changed on the candidate's rects from the next image onward.
                    // mergeIds below then copies all of the candidate's slots into empty slots of
                    // id0 and drops the candidate from the map.
                    for (int i = last + 1; i < mImages.size(); ++i) {
                        TrackedRect r = getRectInImage(newMap, rmId, i);
                        if (r != null) {
                            r.mId = id0;
                            s += " " + i;
                        } else {
                            s += " X";
                        }
                    }
                    logd(String.format("Merging %d with %d (in images %s)", id0, rmId, s));

                    if (!toRemove.contains(rmId)) {
                        toRemove.add(rmId);
                    }
                    toFix.add(rectMin);
                    mergeIds(newMap, id0, rmId);
                    // The track may now end later, so the search continues from its new end.
                    last = findLastImage(newMap, id0);
                } else {
                    break;
                }
            }
        }

        logd("# ids = " + newMap.keySet().size());

        if (removed != null) {
            for (int id : toRemove) {
                if (!removed.contains(id)) {
                    removed.add(id);
                }
            }
        }
        return newMap;
    }

    /**
     * Bridges tracks separated by exactly one image: id0 ends at last0 and id1 starts at last0 +
     * 2. Both rects are projected into the gap image, and an overlap of at least 0.2 fills the gap
     * with their mean rect under id0 and merges id1 into id0. Example: 100x100 rects 20 px apart
     * overlap 8000 / 12000, about 0.67, so they merge.
     */
    private HashMap<Integer, TrackedRect[]> mergeRectPairs(HashMap<Integer, TrackedRect[]> map,
            Vector<Integer> removed) {

        HashMap<Integer, TrackedRect[]> newMap = copy(map);
        Vector<Integer> toRemove = new Vector<Integer>();
        Vector<Integer> keys = new Vector<Integer>();

        for (int id : newMap.keySet()) {
            keys.add(id);
        }
        for (int id0 : keys) {
            for (int id1 : keys) {
                if (toRemove.contains(id0)) {
                    continue;
                }

                if (toRemove.contains(id1)) {
                    continue;
                }

                if (id0 == id1) {
                    continue;
                }

                // Ids merged away earlier in the caller's sequence no longer stand for tracks.
                if (removed != null && (removed.contains(id0) || removed.contains(id1))) {
                    continue;
                }

                int last0 = findLastImage(newMap, id0);
                int first1 = findFirstImage(newMap, id1);

                // The single image between the two tracks.
                int imageIndex = last0 + 1;

                if (last0 >= 0 && first1 >= 0 && last0 + 2 == first1) {
                    // id0 is moved forward by its pair delta, and id1 backward by the delta of the
                    // pair starting at the gap image.
                    Rect r0 = approximateRect(id0, imageIndex, last0, newMap);
                    Rect r1 = approximateRect(id1, imageIndex, first1, newMap);

                    if (rectOverlap(r0, r1) >= 0.2f) {
                        Rect r = meanRect(r0, r1);
                        TrackedRect newRect = new TrackedRect(imageIndex, id0, r);
                        TrackedImage curImage = mImages.get(imageIndex);
                        // The new rect goes into the image list here and into the map under id0
                        // just below, before mergeIds, so the gap slot is already filled when
                        // slots are copied.
                        curImage.add(newRect);

                        String s = "";
                        for (int i = first1; i < mImages.size(); ++i) {
                            TrackedRect tr = getRectInImage(newMap, id1, i);
                            if (r != null && tr != null) {
                                tr.mId = id0;
                                s += " " + i;
                            } else {
                                s += " X";
                            }
                        }
                        logd(String.format("Merging (approx.) %d with %d (in images %s)", id0, id1,
                                s));
                        // Fills id0's empty slot so the merge below keeps the new rect.
                        addId(newMap, id0, imageIndex, newRect);
                        mergeIds(newMap, id0, id1);
                        toRemove.add(id1);
                    }
                }
            }
        }

        logd("# ids = " + newMap.keySet().size());

        if (removed != null) {
            for (int id : toRemove) {
                if (!removed.contains(id)) {
                    removed.add(id);
                }
            }
        }

        return newMap;
    }

    /**
     * Folds together two ids that both have a rect in every image and cover the same area. They
     * match when every image overlaps by at least 0.2, or when more than one image does and the
     * mean overlap is above 0.15. Example: overlaps 0.3, 0.25 and 0.0 in 3 images give 2 hits and
     * a mean of 0.183, so they merge. id0 keeps the mean rect in each image, and id1's rects leave
     * the image lists.
     */
    private HashMap<Integer, TrackedRect[]> mergeAllRectPairs(HashMap<Integer, TrackedRect[]> map,
            Vector<Integer> removed) {

        HashMap<Integer, TrackedRect[]> newMap = copy(map);
        Vector<Integer> toRemove = new Vector<Integer>();
        Vector<Integer> keys = new Vector<Integer>();

        for (int id : newMap.keySet()) {
            keys.add(id);
        }
        float[] overlaps = new float[mImages.size()];
        for (int id0 : keys) {
            for (int id1 : keys) {

                if (toRemove.contains(id0)) {
                    continue;
                }

                if (toRemove.contains(id1)) {
                    continue;
                }

                if (id0 == id1) {
                    continue;
                }

                if (removed != null && (removed.contains(id0) || removed.contains(id1))) {
                    continue;
                }

                int n0 = inNumImages(newMap, id0);
                int n1 = inNumImages(newMap, id1);

                int numOverlaps = 0;
                float meanOverlap = 0;
                // Only ids found in every image are compared; partial tracks are left alone.
                if (n0 == mImages.size() && n1 == mImages.size()) {
                    for (int i = 0; i < mImages.size(); ++i) {
                        TrackedRect tr0 = getRectInImage(newMap, id0, i);
                        TrackedRect tr1 = getRectInImage(newMap, id1, i);
                        float overlap = rectOverlap(tr0.mRect, tr1.mRect);
                        overlaps[i] = overlap;
                        meanOverlap += overlap;
                        // Counts images with an overlap of 0.2 or more.
                        if (!(overlap < 0.2f)) {
                            ++numOverlaps;
                        }
                    }

                    meanOverlap /= mImages.size();

                    if (numOverlaps > 0) {
                        logd(String.format("id=%d and id=%d #overlaps=%d.", id0, id1, numOverlaps));
                    }

                    boolean isOverlap = false;
                    if (numOverlaps == mImages.size()) {
                        isOverlap = true;
                    } else if (numOverlaps > 1 && meanOverlap > 0.15f) {
                        isOverlap = true;
                    }

                    if (isOverlap) {
                        logd(String.format("id=%d and id=%d equal, merging (approx.).", id0, id1));
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }

                for (int i = 0; i < mImages.size(); ++i) {
                    TrackedImage ti = mImages.get(i);
                    TrackedRect tr0 = getRectInImage(newMap, id0, i);
                    TrackedRect tr1 = getRectInImage(newMap, id1, i);
                    Rect mean = meanRect(tr0.mRect, tr1.mRect);
                    tr0.mRect = mean;
                    // id1's rect leaves the image list here, while id1 leaves the map only after
                    // the loops; the toRemove checks keep it out of later pairs.
                    ti.mRects.remove(tr1);
                }

                toRemove.add(id1);
            }
        }

        // Removal from the map is deferred until every pair has been checked.
        for (int id : toRemove) {
            newMap.remove(id);
        }

        logd("# ids = " + newMap.keySet().size());

        if (removed != null) {
            for (int id : toRemove) {
                if (!removed.contains(id)) {
                    removed.add(id);
                }
            }
        }

        return newMap;
    }

    /**
     * Selects the connect, guess and merge path in analyze; when false, only forward merging runs.
     */
    private boolean mGuessRects = true;

    /**
     * Makes up rects for every incomplete id. First it steps backward from the id's first image up
     * to numSteps times, shifting the rect by the negated pair delta. If fewer than numSteps
     * backward steps were possible, it steps forward from the last image up to numSteps times.
     * Example with numSteps 1: an id in images 2 to 3 gains a rect in image 1; an id in images 0
     * to 2 gains one in image 3. Merges follow after each id. Made-up rects have no smile or blink
     * values.
     */
    private void guessRects(int numSteps) {
        // The image lists change directly, while the map changes on a copy that replaces mRectMap
        // at the end.
        HashMap<Integer, TrackedRect[]> newMap = copy(mRectMap);
        Vector<Integer> done = new Vector<Integer>();
        Vector<Integer> keys = new Vector<Integer>();
        Vector<Integer> removed = new Vector<Integer>();

        for (int id : newMap.keySet()) {
            keys.add(id);
        }
        for (int id0 : keys) {
            int first = findFirstImage(newMap, id0);
            int last = findLastImage(newMap, id0);
            int numImgs = inNumImages(newMap, id0);
            if (numImgs == mImages.size()) {
                continue;
            }

            if (done.contains(id0)) {
                continue;
            }

            // An id merged into another by an earlier merge in this call is skipped.
            if (removed.contains(id0)) {
                continue;
            }

            int nTot = 0;
            int n;
            for (n = 0; first > 0 && n < numSteps; ++n, --first) {
                int index = first - 1;

                // Once a step has run, first already points at the rect made by the previous step,
                // so several steps chain from each other.
                TrackedRect curRect = getRectInImage(newMap, id0, first);
                Rect r = new Rect(curRect.mRect);
                // The pair from image first - 1 to first; its delta is negated to step backward.
                StatisticPoint delta = getDelta(index);
                int dx = -Math.round(delta.mDx);
                int dy = -Math.round(delta.mDy);
                r.offset(dx, dy);
                TrackedRect newRect = new TrackedRect(index, id0, r);
                mImages.get(index).add(newRect);

                addId(newMap, id0, index, newRect);
                ++mNumGuessed;
                logd(String.format("Making up rect (img=%d id=%d %s)", index, id0, r));
                if (!done.contains(id0)) {
                    done.add(id0);
                }
            }
            // The forward pass runs only when the backward pass could not use all its steps; its
            // counter starts again at 0.
            if (n < numSteps) {
                nTot += n;
                for (n = 0; last >= 0 && last < mImages.size() - 1 && n < numSteps; ++n, ++last) {
                    int index = last + 1;

                    TrackedRect curRect = getRectInImage(newMap, id0, last);
                    Rect r = new Rect(curRect.mRect);
                    StatisticPoint delta = getDelta(last);
                    int dx = Math.round(delta.mDx);
                    int dy = Math.round(delta.mDy);
                    r.offset(dx, dy);
                    TrackedRect newRect = new TrackedRect(index, id0, r);
                    mImages.get(index).add(newRect);

                    addId(newMap, id0, index, newRect);
                    ++mNumGuessed;
                    logd(String.format("Making up rect (img=%d id=%d %s)", index, id0, r));
                    if (!done.contains(id0)) {
                        done.add(id0);
                    }
                }
                nTot += n;
                // Merging is skipped when nothing was made up for this id.
                if (nTot > 0) {
                    newMap = mergeRects(newMap, removed);
                    newMap = mergeRectPairs(newMap, removed);
                }
            } else {
                newMap = mergeRects(newMap, removed);
                newMap = mergeRectPairs(newMap, removed);
            }

        }

        mRectMap = newMap;
    }

    /**
     * The measured delta for the pair, replaced by the viewfinder delta when it rests on fewer
     * than two observations, viewfinder deltas exist and mUseVftForDelta is set.
     */
    private StatisticPoint getDelta(int index) {
        StatisticPoint delta = mDeltas.get(index);
        if (delta.mSize < 2) {
            if (!mVftDeltas.isEmpty() && mUseVftForDelta) {
                delta = mVftDeltas.get(index);
            }
        }
        return delta;
    }

    /**
     * Moves the id's rect from fromImage into the neighbouring toImage by one pair delta: added
     * when going forward, subtracted with the delta of pair toImage when going backward. Only one
     * pair's delta is used, so the images must be neighbours. Equal indices throw.
     */
    private Rect approximateRect(int fromId, int toImage, int fromImage,
            HashMap<Integer, TrackedRect[]> map) {

        Rect r = new Rect();
        int deltaIndex;
        float dir;
        if (toImage > fromImage) {
            deltaIndex = fromImage;
            dir = 1.0f;
        } else if (toImage < fromImage) {
            deltaIndex = toImage;
            dir = -1.0f;
        } else {
            throw new RuntimeException("toImage == fromImage");
        }

        StatisticPoint delta = getDelta(deltaIndex);
        TrackedRect tr = getRectInImage(map, fromId, fromImage);
        r.set(tr.mRect);
        delta.offset(r, dir);
        return r;
    }

    /**
     * Intersection over union of the two areas; 0 when they do not intersect. Neither argument is
     * changed, because the intersection is computed on a copy.
     */
    private float rectOverlap(Rect r0, Rect r1) {
        float overlap;
        Rect intRect = new Rect(r0);
        if (intRect.intersect(r1)) {
            float intArea = intRect.width() * intRect.height();
            float totArea = r0.width() * r0.height();
            totArea += r1.width() * r1.height() - intArea;
            overlap = intArea / totArea;
        } else {
            overlap = 0.0f;
        }
        return overlap;
    }

    /**
     * Averages the two centres and the two sizes, then rounds each edge. Example: (0, 0, 100, 100)
     * and (20, 0, 120, 100) give centre (60, 50) and size 100x100, so (10, 0, 110, 100).
     */
    private Rect meanRect(Rect r0, Rect r1) {
        float xc = 0.5f * (r0.exactCenterX() + r1.exactCenterX());
        float yc = 0.5f * (r0.exactCenterY() + r1.exactCenterY());
        float w = 0.5f * (r0.width() + r1.width());
        float h = 0.5f * (r0.height() + r1.height());

        Rect r = new Rect();
        r.left = Math.round(xc - 0.5f * w);
        r.top = Math.round(yc - 0.5f * h);
        r.right = Math.round(0.5f * w + xc);
        r.bottom = Math.round(0.5f * h + yc);

        return r;
    }

    /**
     * Viewfinder deltas for images tracked here, measured deltas for rects supplied by the caller.
     */
    private Vector<StatisticPoint> getTransforms() {
        return !mPredefined ? mVftDeltas : mDeltas;
    }

    /**
     * Sums the pair deltas from the lower index up to, not including, the higher one, capped at
     * the number of deltas, and negates the sum when i1 < i0. Example: deltas (5, 0) and (3, 1)
     * from image 2 to image 0 give (-8, -1).
     */
    private StatisticPoint accumulateDelta(int i0, int i1, Vector<StatisticPoint> deltas) {
        int start = Math.min(i0, i1);
        int n = Math.max(i0, i1);
        n = Math.min(n, deltas.size());
        StatisticPoint translation = new StatisticPoint();
        for (int i = start; i < n; ++i) {
            translation.mDx += deltas.get(i).mDx;
            translation.mDy += deltas.get(i).mDy;
        }

        if (i1 < i0) {
            translation.mDx = -translation.mDx;
            translation.mDy = -translation.mDy;
        }
        return translation;
    }

    /**
     * Same sum, but added onto whatever dst already holds unless the indices are equal; then dst
     * is set to zero.
     */
    private StatisticPoint accumulateDelta(int i0, int i1, Vector<StatisticPoint> deltas,
            StatisticPoint dst) {
        if (i0 == i1) {
            dst.mDx = 0.0f;
            dst.mDy = 0.0f;
        } else {
            int start = Math.min(i0, i1);
            int end = Math.max(i0, i1) - 1;
            for (int i = start; i <= end; ++i) {
                dst.mDx += deltas.get(i).mDx;
                dst.mDy += deltas.get(i).mDy;
            }

            if (i1 < i0) {
                dst.mDx = -dst.mDx;
                dst.mDy = -dst.mDy;
            }
        }
        return dst;
    }

    /**
     * Centre shift of one id's rect from image i0 to i1; both images must hold a rect for the id.
     */
    private StatisticPoint translation(int i0, int i1, int id) {
        StatisticPoint translation = new StatisticPoint();
        Rect r0 = getRectInImage(id, i0).mRect;
        Rect r1 = getRectInImage(id, i1).mRect;
        translation.mDx = r1.exactCenterX() - r0.exactCenterX();
        translation.mDy = r1.exactCenterY() - r0.exactCenterY();
        return translation;
    }

    /**
     * Counts non-null slots; after analyze2 this includes rect-less placeholders.
     */
    private int inNumImages(HashMap<Integer, TrackedRect[]> map, int id) {
        int n = 0;
        TrackedRect[] indexes = map.get(id);

        if (indexes == null) {
            n = 0;
        } else {
            for (int i = 0; i < indexes.length; ++i) {
                if (indexes[i] != null) {
                    ++n;
                }
            }
        }
        return n;
    }

    /**
     * The first image holding a rect for the id, or -1 for unknown ids or ids with no rects.
     */
    private int findFirstImage(HashMap<Integer, TrackedRect[]> map, int id) {
        TrackedRect[] indexes = map.get(id);
        if (indexes != null) {
            for (int i = 0; i < indexes.length; ++i) {
                if (indexes[i] != null) {
                    return i;
                }
            }
        } else {
            return -1;
        }
        return -1;
    }

    /**
     * The last image holding a rect for the id, or -1 as for findFirstImage.
     */
    private int findLastImage(HashMap<Integer, TrackedRect[]> map, int id) {
        TrackedRect[] indexes = map.get(id);
        if (indexes != null) {
            for (int i = indexes.length - 1; i >= 0; --i) {
                if (indexes[i] != null) {
                    return i;
                }
            }
        } else {
            return -1;
        }
        return -1;
    }

    /**
     * True when both ids have a rect in at least one shared image; both ids must be in the map.
     */
    private boolean idsOverlaps(HashMap<Integer, TrackedRect[]> map, int a, int b) {
        boolean overlaps = false;
        TrackedRect[] indexes0 = map.get(a);
        TrackedRect[] indexes1 = map.get(b);
        for (int i = 0; i < indexes0.length; ++i) {
            if (indexes0[i] != null && indexes1[i] != null) {
                overlaps = true;
                break;
            }
        }
        return overlaps;
    }

    /**
     * Copies b's rects into the slots where a has none, keeping a's own where both exist, then
     * removes b from the map. The rects' mId fields are left to the caller.
     */
    private void mergeIds(HashMap<Integer, TrackedRect[]> map, int a, int b) {
        TrackedRect[] indexes0 = map.get(a);
        TrackedRect[] indexes1 = map.get(b);
        for (int i = 0; i < indexes0.length; ++i) {
            if (indexes0[i] == null && indexes1[i] != null) {
                indexes0[i] = indexes1[i];
            }
        }
        map.remove(b);
    }

    private int numRectsInImage(int imageIndex) {
        return mImages.get(imageIndex).mRects.size();
    }

    /**
     * Overwrites the id's slot for that image; the id must already be in the map.
     */
    private void addId(HashMap<Integer, TrackedRect[]> map, int id, int imgIndex, TrackedRect rect) {
        TrackedRect[] indexes = map.get(id);
        indexes[imgIndex] = rect;
    }

    /**
     * Creates an all-null array sized to the image count the first time an id is seen, then stores
     * the rect in its image slot.
     */
    private void updateMapForRect(HashMap<Integer, TrackedRect[]> map, int imgIndex, TrackedRect r) {
        TrackedImage ti = mImages.get(imgIndex);
        int rectIndex = ti.mRects.indexOf(r);
        int id = r.mId;
        if (!map.containsKey(id)) {
            TrackedRect[] indexes = new TrackedRect[mImages.size()];
            for (int k = 0; k < indexes.length; ++k) {
                indexes[k] = null;
            }
            map.put(id, indexes);
        }
        map.get(id)[imgIndex] = ti.mRects.get(rectIndex);
    }

    private TrackedRect getRectInImage(int id, int imgIndex) {
        return getRectInImage(mRectMap, id, imgIndex);
    }

    /**
     * Gives null for unknown ids and empty slots instead of throwing.
     */
    private TrackedRect getRectInImage(HashMap<Integer, TrackedRect[]> map, int id, int imgIndex) {
        TrackedRect r = null;
        if (map.containsKey(id)) {
            TrackedRect[] indexes = map.get(id);
            if (indexes[imgIndex] != null) {
                r = indexes[imgIndex];
            }
        }
        return r;
    }

    /**
     * False as soon as one id is missing from any image.
     */
    private boolean isComplete(HashMap<Integer, TrackedRect[]> map) {
        for (int id : map.keySet()) {
            if (inNumImages(map, id) < mImages.size()) {
                logd("Not complete id " + id + ", " + inNumImages(map, id));
                return false;
            }
        }
        return true;
    }

    /**
     * Joins the two faces' lock lists: each face is added to the other's list, then each list
     * receives the entries of the other. getSafeRect, getNumRectsForId, rankImages and getCost
     * read these lists.
     */
    private void lockFaces(TrackedRect tr0, TrackedRect tr1) {

        logd(String.format("Locking faces (img=%d) %d and %d.", tr0.mImage, tr0.mId, tr1.mId));
        AbstractFace face0 = tr0.mFace;
        AbstractFace face1 = tr1.mFace;

        if (face0.mLockedWith == null) {
            face0.mLockedWith = new Vector<AbstractFace>();
        }
        if (!face0.mLockedWith.contains(face1)) {
            face0.mLockedWith.add(face1);
        }

        if (face1.mLockedWith == null) {
            face1.mLockedWith = new Vector<AbstractFace>();
        }
        if (!face1.mLockedWith.contains(face0)) {
            face1.mLockedWith.add(face0);
        }

        for (AbstractFace face : face0.mLockedWith) {
            if (!face1.mLockedWith.contains(face)) {
                face1.mLockedWith.add(face);
            }
        }

        for (AbstractFace face : face1.mLockedWith) {
            if (!face0.mLockedWith.contains(face)) {
                face0.mLockedWith.add(face);
            }
        }
    }

    /**
     * Fails when ranking could not name a background, and starts a new map for getBestImage(int).
     */
    private void calculateOptimalImages2() {
        if (mBestImage < 0) {
            throw new IllegalStateException("Best bg image unknown.");
        }

        mBestImages = new HashMap<Integer, TrackedRect>();
    }

    /**
     * Takes the cheapest selection found. A face with no candidates gets the background; a face
     * whose candidate differs from the background gets that candidate only if canReplace accepts
     * the distance, and the background otherwise. The background also replaces mBestImage. When no
     * selection was found, the error and composition flags are set and every selection stays at
     * -1.
     */
    private void optimizeSelection() {
        SelectionOptimizer so = new SelectionOptimizer();
        so.optimize();

        if (!so.mEndReached) {
            mState.error = true;
            mState.compositionSuccessful = false;
            Log.w(TAG, "Failed to determine best images.");
        } else {
            SelectionOptimizer.Selection sel = so.mCandidates.get(0);
            int bg = sel.mBg;

            for (int i = 0; i < Math.min(so.mCandidates.size(), 10); ++i) {
                logdind(String.format("cand %f", so.mCandidates.get(i).mCost));
            }

            logd(String.format("bg = %d", bg));
            for (int i = 0; i < sel.mSelecteddImages.length; ++i) {
                // Entry i of the selection arrays belongs to filtered face i, because Selection
                // sizes them from mFilteredFaces.
                AbstractFace face = mFilteredFaces.get(i);
                int id = mFilteredFaces.get(i).mId;
                int fg = sel.mSelecteddImages[i];

                int selected;
                String msg;
                if (fg < 0) {
                    selected = bg;
                    msg = String.format("%d (don't care)", bg);
                } else if (bg != fg) {
                    if (face.canReplace(bg, fg)) {
                        selected = fg;
                        msg = String.format("%d, cost = %f", fg, sel.mCosts[i]);
                    } else {
                        selected = bg;
                        msg = String.format("%d, (don't dare, %d cost = %f)", bg, fg,
                                sel.mCosts[i]);
                    }
                } else {
                    selected = bg;
                    msg = String.format("%d (bg)", fg);
                }

                face.mSelectedImageIndex = selected;

                logdind(String.format("id %d: ", id) + msg);
            }
            mBestImage = bg;

            logd(String.format("num poss %d", so.mNumPossibilities));
        }
    }

    /**
     * Creates one AbstractFace per id with an instance in every image. An empty slot gets a new
     * rect-less placeholder through addRect, which also adds it to the image list and the map, so
     * later code finds a TrackedRect in every slot. Each present rect then stores its relative
     * move from the previous image and to the next one.
     */
    private void analyze2() {
        mAllFaces = new Vector<AbstractFace>(mRectMap.keySet().size());
        mFacesMap = new HashMap<Integer, AbstractFace>();
        for (int id : mRectMap.keySet()) {
            AbstractFace face = new AbstractFace(id);
            for (int i = 0; i < mImages.size(); ++i) {
                TrackedRect tr = getRectInImage(id, i);
                if (tr == null) {
                    addRect(i, id, null);
                    tr = getRectInImage(id, i);
                }
                face.mInstances[i] = tr;
                face.mInstances[i].mFace = face;
            }

            for (int i = 0; i < mImages.size(); ++i) {
                TrackedRect trCur = getRectInImage(id, i);
                if (trCur.mRect == null) {
                    continue;
                }

                if (i - 1 >= 0) {
                    // Null when the neighbour has no rect, which translationRelativeToBg treats as
                    // missing data.
                    trCur.mRelDeltaPrev = relativeFaceDist(getRectInImage(id, i - 1), trCur);
                }
                if (i + 1 < mImages.size()) {
                    trCur.mRelDeltaNext = relativeFaceDist(trCur, getRectInImage(id, i + 1));
                }

            }

            mAllFaces.add(face);
            mFacesMap.put(id, face);
        }
    }

    /**
     * Moves of the left and top edges divided by the face-detection width and height. Example: a
     * 32 px move at 640 px width gives 0.05. Null when either rect is missing.
     */
    private PointF relativeFaceDist(TrackedRect trPrev, TrackedRect trCur) {
        PointF f = null;
        if (trCur != null && trPrev != null) {
            if (trCur.mRect != null && trPrev.mRect != null) {
                float fdw = mFaceDetectionDims.getWidth(), fdh = mFaceDetectionDims.getHeight();
                float dx = trCur.mRect.left - trPrev.mRect.left;
                float dy = trCur.mRect.top - trPrev.mRect.top;
                float relDx = dx / fdw;
                float relDy = dy / fdh;
                f = new PointF(relDx, relDy);
            }
        }
        return f;
    }

    /**
     * Keeps a face unless a face in its lock list is already kept, so the first of a locked set in
     * mAllFaces order stands for the rest.
     */
    private Vector<AbstractFace> filterFaces() {
        Vector<AbstractFace> faces = new Vector<AbstractFace>(mAllFaces.size());
        for (int i = 0; i < mAllFaces.size(); ++i) {
            AbstractFace face = mAllFaces.get(i);

            if (face.mLockedWith != null) {
                boolean add = true;
                for (AbstractFace l : face.mLockedWith) {
                    if (faces.contains(l)) {
                        add = false;
                        break;
                    }
                }

                if (add) {
                    faces.add(face);
                }
            } else {
                faces.add(face);
            }
        }
        return faces;
    }

    /**
     * For locked sets, each image's members are sorted, and every member's smile, blink and rect
     * flags in that image are replaced by those of ranked[0], the lowest after the ascending sort.
     * A locked set is thus judged by its weakest member. Each filtered face then votes for its
     * best image. The image with the most votes wins, with ties going to the lowest index and
     * image 0 winning when nobody voted.
     */
    private int rankImages() {

        int numVotes = mImages.size();
        int[] votes = new int[numVotes];

        for (AbstractFace face : mFilteredFaces) {
            if (face.mLockedWith != null) {
                AbstractFace[] locked = new AbstractFace[face.mLockedWith.size() + 1];
                locked[0] = face;
                for (int j = 0; j < face.mLockedWith.size(); ++j) {
                    locked[j + 1] = face.mLockedWith.get(j);
                }

                RankedId[] ranked = new RankedId[locked.length];
                for (int i = 0; i < mImages.size(); ++i) {
                    for (int j = 0; j < locked.length; ++j) {
                        TrackedRect tr = locked[j].mInstances[i];
                        ranked[j] = createRankedId(i, -1, 0, tr);
                    }
                    // Sorts with the comparisons of RankedId, so ranked[0] is the lowest-ranked
                    // member in this image.
                    Arrays.sort(ranked);
                    for (int j = 0; j < locked.length; ++j) {
                        TrackedRect tr = locked[j].mInstances[i];
                        tr.mLockedWith = true;
                        tr.mSupersededBlink = ranked[0].mTrackedRect.mBlink;
                        tr.mSupersededSmile = ranked[0].mTrackedRect.mSmile;
                        tr.mSupersededHasSmileBlink = ranked[0].mTrackedRect.mHasSmileBlink;
                        tr.mSupersededHasRect = ranked[0].mTrackedRect.mRect != null;
                    }
                }
            }
        }

        // votes is already zero from allocation.
        Arrays.fill(votes, 0);

        for (int i = 0; i < mFilteredFaces.size(); ++i) {
            AbstractFace face = mFilteredFaces.get(i);
            RankedId[] ranked = new RankedId[numVotes];
            boolean rankSuccessful = rankId(face.mId, ranked);
            // Only meaningful when ranking succeeded; otherwise the array keeps image order and no
            // vote is cast.
            int best = ranked[numVotes - 1].mImageIndex;

            String spc = "   ";
            if (rankSuccessful) {
                logd(String.format("id %d (best img = %d)", face.mId, best));
                for (int j = 0; j < ranked.length; ++j) {
                    TrackedRect tr = ranked[j].mTrackedRect;
                    String msg = String.format("%simg=%d, (score=%1.5f)", spc,
                            ranked[j].mImageIndex, ranked[j].mScore);
                    if (tr != null) {
                        if (tr.mHasSmileBlink) {
                            msg += String.format(", rank=%d, (s=%d, b=%d)", tr.mRank, tr.mSmile,
                                    tr.mBlink);
                        } else {
                            msg += String.format(", rank=%d, [no s & b]", tr.mRank);
                        }
                    } else {
                        msg += ", [no rect]";
                    }

                    logd(msg);
                }
                votes[best]++;
            } else {
                logd(String.format("id %d (best img = ?)", face.mId));
                logd(String.format("%sWARNING: id %d couldn't determine best image.", spc, face.mId));
                // Faces whose images all tie get no candidates in SelectionOptimizer and count as
                // don't-care.
                face.mAllSame = true;
            }
            mBestMap.put(face.mId, ranked);
            face.mRanked = ranked;
        }

        int maxVotes = -1;
        int bestPic = -1;
        for (int i = 0; i < numVotes; ++i) {
            if (votes[i] > maxVotes) {
                maxVotes = votes[i];
                bestPic = i;
            }
        }

        mBestImage = bestPic;
        mMaxScoreImage = bestPic;
        return bestPic;
    }

    /**
     * Scores the id's rect in every image and sorts the entries ascending by RankedId order, so
     * the best image ends up last. Each rect's mRank becomes its position. When every neighbouring
     * pair is exactly equal, nothing is sorted, ranks become -1 and false is returned.
     */
    private boolean rankId(int id, RankedId[] ranked) {

        int numVotes = mImages.size();

        for (int i = 0; i < numVotes; ++i) {
            TrackedRect tr = getRectInImage(id, i);
            // analyze2 has put a rect for every id in every image, so during analysis this branch
            // is always taken.
            if (tr != null) {
                tr.mScore = tr.computeScore();
                ranked[i] = new RankedId(i, id, tr.mScore, tr);
            } else {
                ranked[i] = new RankedId(i, id, UNKNOWN_SCORE, null, false);
            }
        }

        boolean allEqual = allIdsSame(ranked);

        boolean rankSuccessful;
        if (allEqual) {
            for (int i = 0; i < numVotes; ++i) {
                ranked[i].mTrackedRect.mRank = -1;
            }
            rankSuccessful = false;
        } else {
            Arrays.sort(ranked);
            for (int i = 0; i < numVotes; ++i) {
                if (ranked[i].mTrackedRect != null) {
                    ranked[i].mTrackedRect.mRank = i;
                }
            }
            rankSuccessful = true;
        }

        return rankSuccessful;
    }

    /**
     * Compares only neighbouring entries in image order; two entries without reliable info count
     * as equal.
     */
    private boolean allIdsSame(RankedId[] ranked) {
        boolean allEqual = true;
        int numVotes = mImages.size();
        for (int i = 0; i < numVotes - 1; ++i) {
            if (!ranked[i].isExactlyEqual(ranked[i + 1])) {
                allEqual = false;
                break;
            }
        }
        return allEqual;
    }

    /**
     * The score comes from tr.mScore. A null rect gives an entry with UNKNOWN_SCORE and mKnownRect
     * false.
     */
    private RankedId createRankedId(int imgIndex, int id, float score, TrackedRect tr) {
        RankedId ri = null;
        if (tr != null) {
            ri = new RankedId(imgIndex, id, tr.mScore, tr);
        } else {
            ri = new RankedId(imgIndex, id, UNKNOWN_SCORE, null, false);
        }
        return ri;
    }

    /**
     * New arrays holding the same TrackedRect objects, so changing an mId through the copy also
     * changes the rects the original map points to.
     */
    private HashMap<Integer, TrackedRect[]> copy(HashMap<Integer, TrackedRect[]> src) {
        HashMap<Integer, TrackedRect[]> newMap = new HashMap<Integer, TrackedRect[]>();
        for (int id : src.keySet()) {
            TrackedRect[] oldVal = src.get(id);
            TrackedRect[] newVal = new TrackedRect[oldVal.length];
            for (int i = 0; i < oldVal.length; ++i) {
                newVal[i] = oldVal[i];
            }
            newMap.put(id, newVal);
        }
        return newMap;
    }

    /**
     * Ids of the rects in image from whose id has no rect in image to. The first pass counts them
     * to size the array, the second fills it.
     */
    private int[] nonOverlapsBetween(HashMap<Integer, TrackedRect[]> map, int from, int to) {
        int n = 0;
        for (TrackedRect trFrom : mImages.get(from).mRects) {
            TrackedRect trTo = getRectInImage(map, trFrom.mId, to);
            if (trTo == null) {
                ++n;
            }
        }
        int[] fromIds = new int[n];
        n = 0;
        for (TrackedRect trFrom : mImages.get(from).mRects) {
            TrackedRect trTo = getRectInImage(map, trFrom.mId, to);
            if (trTo == null) {
                fromIds[n] = trFrom.mId;
                ++n;
            }
        }
        return fromIds;
    }

    /**
     * Stays Integer.MAX_VALUE when there are no pairs.
     */
    private void updateMinMatches() {
        mMinMatches = Integer.MAX_VALUE;
        for (int i = 0; i < mMatches.length; ++i) {
            mMinMatches = Math.min(mMatches[i], mMinMatches);
        }
    }

    private float rectCenterDist(Rect r0, Rect r1) {
        float dx = r1.exactCenterX() - r0.exactCenterX();
        float dy = r1.exactCenterY() - r0.exactCenterY();
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Projects fromId's rect into the neighbouring toImage and returns its centre distance to
     * toId's rect there.
     */
    private float distance(int fromImage, int fromId, int toImage, int toId,
            HashMap<Integer, TrackedRect[]> map) {
        Rect r1 = approximateRect(fromId, toImage, fromImage, map);
        Rect r0 = getRectInImage(map, toId, toImage).mRect;
        return rectCenterDist(r0, r1);
    }

    /**
     * Renames the slave's rects from slaveImg onward, away from the master image, merges the
     * slave's slots into the master id and counts one more match for the pair. The images must be
     * neighbours and the ids different; otherwise it throws.
     */
    private void mergeRects(int masterId, int slaveId, int masterImg, int slaveImg,
            HashMap<Integer, TrackedRect[]> map) {
        if (masterImg == slaveImg) {
            throw new IllegalArgumentException("Master image == slave image.");
        }
        if (Math.abs(masterImg - slaveImg) != 1) {
            throw new IllegalArgumentException("Master image and slave image not next to each other.");
        }

        if (masterId == slaveId) {
            throw new IllegalArgumentException("Master ID == slave ID.");
        }

        int size = mImages.size();
        int dir = (slaveImg > masterImg ? 1 : -1);
        String s = "";
        for (int i = masterImg + dir; i >= 0 && i < size; i += dir) {
            TrackedRect r = getRectInImage(map, slaveId, i);
            if (r != null) {
                s += " " + i;
                r.mId = masterId;
            } else {
                s += " X";
            }
        }
        logd(String.format("Merging %d with %d (in images %s)", masterId, slaveId, s));
        mergeIds(map, masterId, slaveId);
        int deltaIndex = Math.min(masterImg, slaveImg);
        ++mMatches[deltaIndex];
        updateMinMatches();
    }

    /**
     * Resizes every rect of an id to the id's largest width and height, each about its own centre.
     * Example: widths 80 and 100 both become 100. Runs before analyze2, so every rect found here
     * has a non-null mRect.
     */
    private void alignRectSizes() {
        for (int id : mRectMap.keySet()) {
            int wMax = -1, hMax = -1;
            for (int i = 0; i < mImages.size(); ++i) {
                TrackedRect tr = getRectInImage(id, i);
                if (tr != null) {
                    wMax = Math.max(wMax, tr.mRect.width());
                    hMax = Math.max(hMax, tr.mRect.height());
                }
            }

            for (int i = 0; i < mImages.size(); ++i) {
                TrackedRect tr = getRectInImage(id, i);
                if (tr != null) {
                    float x = tr.mRect.exactCenterX();
                    float y = tr.mRect.exactCenterY();
                    tr.mRect.left = Math.round(x - 0.5f * wMax);
                    tr.mRect.top = Math.round(y - 0.5f * hMax);
                    tr.mRect.right = Math.round(0.5f * wMax + x);
                    tr.mRect.bottom = Math.round(0.5f * hMax + y);
                }
            }
        }
    }

    /**
     * Treats images holding mMaxNumRects rects as anchors. Each neighbour of an anchor whose pair
     * has fewer matches than that is connected toward the anchor.
     */
    private void connectAllImages() {
        int[] toOffsets = {
                -1, 1
        };

        int size = mImages.size();

        for (int imageIndex = 0; imageIndex < size; ++imageIndex) {
            if (numRectsInImage(imageIndex) != mMaxNumRects) {
                continue;
            }

            for (int j = 0; j < toOffsets.length; ++j) {
                int to = imageIndex + toOffsets[j];
                if (to < 0 || to >= size) {
                    continue;
                }

                // The pair index is the lower of the two images.
                int deltaIndex = Math.min(imageIndex, to);

                if (mMatches[deltaIndex] != mMaxNumRects) {
                    connect(to, imageIndex);
                }
            }
        }
    }

    /**
     * Pairs ids found only in image from with ids found only in image to. Each from id gets a
     * bucket of all to ids, sorted by the distance after projection. A cut-off from the nearest
     * distances limits how many candidates each bucket may use. ConnectionOptimizer then searches
     * for the assignment of smallest total distance, widening buckets on failure. The chosen pairs
     * are merged; when no assignment is found, the error and alignment flags are set.
     */
    private void connect(int from, int to) {
        int[] fromIds = nonOverlapsBetween(mRectMap, from, to);
        int[] toIds = nonOverlapsBetween(mRectMap, to, from);

        // Nothing to connect when either side has no unmatched ids.
        if (fromIds.length == 0 || toIds.length == 0) {
            return;
        }

        logd(String.format("*** Connecting imgs %d -> %d (#ids=(%d,%d))", from, to,
                fromIds.length, toIds.length));

        ConnectionBucket[] buckets = new ConnectionBucket[fromIds.length];
        for (int i = 0; i < fromIds.length; ++i) {
            buckets[i] = new ConnectionBucket(toIds.length);
            for (int j = 0; j < toIds.length; ++j) {
                float d = distance(from, fromIds[i], to, toIds[j], mRectMap);
                TrackedRect tr = getRectInImage(mRectMap, toIds[j], to);
                buckets[i].add(toIds[j], d, tr);
            }
            buckets[i].sort();
        }

        // orderedScores[j] collects the j-th nearest distance of every bucket.
        StatisticPoint[] orderedScores = new StatisticPoint[toIds.length];
        for (int i = 0; i < orderedScores.length; ++i) {
            orderedScores[i] = new StatisticPoint();
        }

        for (int i = 0; i < buckets.length; ++i) {
            for (int j = 0; j < orderedScores.length; ++j) {
                orderedScores[j].addObservation(buckets[i].mMatches[j].mScore, 0.0f);
            }
        }

        for (int i = 0; i < orderedScores.length; ++i) {
            orderedScores[i].compute();
        }

        // The largest nearest distance, plus two standard deviations when there are several
        // buckets. Example: nearest distances 10 and 14 have deviation 2, so maxDist = 14 + 4 = 18
        // before the modifier.
        float maxDist = orderedScores[0].mMaxX;
        if (orderedScores[0].mSize > 1) {
            maxDist += orderedScores[0].mStdDevX * 2;
        }
        maxDist *= maxDisplacementModifier;

        int maxPossibilities = 0;
        for (int i = 0; i < buckets.length; ++i) {
            int j;
            String s = "";
            for (j = 0; j < buckets[i].mMatches.length; ++j) {
                // The nearest candidate is always allowed, however far; the others must be closer
                // than maxDist.
                if (j == 0 || buckets[i].mMatches[j].mScore < maxDist) {
                    s += String.format(" %2d", buckets[i].mMatches[j].mId);
                } else {
                    break;
                }
            }

            buckets[i].mNumPossible = j;
            maxPossibilities = Math.max(j, maxPossibilities);
        }

        ConnectionOptimizer connOptimizer = new ConnectionOptimizer(from, to, mRectMap,
                fromIds, toIds, buckets);
        connOptimizer.findBestConnection();

        int tries = 1;
        // Each retry lets buckets take one more candidate, for at most toIds.length tries in all,
        // and gives up once the combination count passes 100000.
        while (!connOptimizer.mEndReached && tries < toIds.length) {
            increaseBuckets(buckets, maxPossibilities);
            connOptimizer = new ConnectionOptimizer(from, to, mRectMap, fromIds, toIds, buckets);
            if (connOptimizer.mPossibilities > 100000) {
                break;
            }
            connOptimizer.findBestConnection();
            ++tries;
            ++maxPossibilities;
        }

        if (!connOptimizer.mEndReached) {
            Log.w(TAG, "Failed to connect!");
            mState.error = true;
            mState.alignmentSuccessful = false;
            return;
        } else {
            int id0, id1;
            for (int i = 0; i < connOptimizer.mFromIds.length; ++i) {
                id0 = connOptimizer.mFromIds[i];
                id1 = connOptimizer.mConnections[i];
                // Position i of the optimizer's arrays pairs from id i with the chosen to id, and
                // each merge renames the to id's rects onward from image to.
                mergeRects(id0, id1, from, to, mRectMap);
            }
            logd("Min matches = " + mMinMatches);
            for (int i = 0; i < mMatches.length; ++i) {
                logd(String.format("   %d->%d : %d", i, i + 1, mMatches[i]));
            }
        }
    }

    /**
     * Grows each bucket by one candidate while it stays below max. Example: with max 3, a bucket
     * of 1 grows to 2, and a bucket of 2 stays at 2.
     */
    private void increaseBuckets(ConnectionBucket[] buckets, int max) {
        for (int i = 0; i < buckets.length; ++i) {
            if (buckets[i].mNumPossible + 1 < max) {
                buckets[i].mNumPossible++;
            }
        }
    }

    /**
     * One face rect in one image. mRect is null for placeholders added by analyze2. mEnlargedRect
     * is clipped between neighbours, while mOrgEnlargedRect stays unclipped. Smile and blink stay
     * -1 until detection sets them. mUsed is scratch state for ConnectionOptimizer. mLockedWith
     * switches the getters to the superseded values of a locked set. mRank is the position from
     * rankId.
     */
    private class TrackedRect {
        private int mImage, mId;
        private Rect mRect;
        private Rect mSessionRect;
        private Rect mEnlargedRect;
        private Rect mOrgEnlargedRect;
        private Rect[] mEyes;
        private int mSmile = -1;
        private int mBlink = -1;
        private boolean mHasSmileBlink = false;
        private boolean mUsed;

        private PointF mRelDeltaPrev;
        private PointF mRelDeltaNext;
        private AbstractFace mFace;
        private boolean mLockedWith = false;
        private Vector<TrackedRect> mNeighbours;

        private boolean mSupersededHasRect;
        private int mSupersededSmile;
        private int mSupersededBlink;
        private boolean mSupersededIsDontCare = false;
        private boolean mSupersededHasSmileBlink;

        private float mScore;
        private int mRank;

        /**
         * The rect is copied, so later changes by the caller do not reach the tracker; a null rect
         * makes a placeholder.
         */
        private TrackedRect(int imgIndex, int pid, Rect r) {
            mImage = imgIndex;
            mId = pid;
            if (r != null) {
                mRect = new Rect(r);
            } else {
                mRect = null;
            }
            mRank = -1;
        }

        private void setSmileBlink(int smile, int blink) {
            mSmile = smile;
            mBlink = blink;
            mHasSmileBlink = true;
        }

        /**
         * Locked rects report the values of the weakest member of their set, as chosen in
         * rankImages.
         */
        private int smile() {
            return !mLockedWith ? mSmile : mSupersededSmile;
        }

        private int blink() {
            return !mLockedWith ? mBlink : mSupersededBlink;
        }

        private boolean hasSmileBlink() {
            return !mLockedWith ? mHasSmileBlink : mSupersededHasSmileBlink;
        }

        private boolean hasRect() {
            return !mLockedWith ? mRect != null : mSupersededHasRect;
        }

        /**
         * Unknown blink adds 1, blink 0 adds -2, blink below mBlinkThreshold adds 1 - blink/100,
         * and higher blink adds -(1 + blink/100); a known non-zero smile adds smile/100. Example:
         * blink 30 and smile 80 give 0.7 + 0.8 = 1.5. Without smile and blink values, the score is
         * UNKNOWN_SCORE.
         */
        private float computeScore() {
            float score = 0;
            if (mHasSmileBlink) {
                if (mBlink == -1) {
                    score += 1.0f * mBlinkMultiplier;
                } else if (mBlink == 0) {
                    score += -2.0f * mBlinkMultiplier;
                } else {
                    if (mBlink >= mBlinkThreshold) {
                        score += -(1.0f + mBlink / 100.0f) * mBlinkMultiplier;
                    } else {
                        score += (1.0f - mBlink / 100.0f) * mBlinkMultiplier;
                    }
                }
                if (mSmile != -1 && mSmile != 0) {
                    score += mSmile / 100.0f;
                }
            } else {
                score = UNKNOWN_SCORE;
            }
            return score;
        }

        /**
         * Appends without checking for duplicates.
         */
        private void addNeighbour(TrackedRect neighbour) {
            if (mNeighbours == null) {
                mNeighbours = new Vector<TrackedRect>();
            }
            mNeighbours.add(neighbour);
        }

        /**
         * Averages the available neighbour pairs: the summed absolute relative face moves minus
         * the summed absolute viewfinder deltas, taken absolute, over fdw or fdh times the pair
         * count. Returns false without a rect or when no neighbour move is known; the matching
         * viewfinder delta must exist.
         */
        private boolean translationRelativeToBg(PointF point) {
            if (mRect == null) {
                return false;
            }

            boolean result = false;

            float fdw = mFaceDetectionDims.getWidth(), fdh = mFaceDetectionDims.getHeight();

            float dx = 0, dy = 0, dxVft = 0, dyVft = 0;

            float n = 0;

            if (mRelDeltaNext != null && mImage + 1 < mImages.size()) {
                dx += Math.abs(mRelDeltaNext.x);
                dy += Math.abs(mRelDeltaNext.y);
                dxVft += Math.abs(mVftDeltas.get(mImage).mDx);
                dyVft += Math.abs(mVftDeltas.get(mImage).mDy);
                n += 1;
            }

            if (mRelDeltaPrev != null && mImage - 1 >= 0) {
                dx += Math.abs(mRelDeltaPrev.x);
                dy += Math.abs(mRelDeltaPrev.y);
                dxVft += Math.abs(mVftDeltas.get(mImage - 1).mDx);
                dyVft += Math.abs(mVftDeltas.get(mImage - 1).mDy);
                n += 1;
            }

            if (n > 0) {
                point.x = Math.abs(dx - dxVft) / (fdw * n);
                point.y = Math.abs(dy - dyVft) / (fdh * n);
                result = true;
            }
            return result;
        }
    }

    /**
     * One image of the sequence: its detected, guessed and placeholder rects plus the image
     * itself, which recycle drops.
     */
    private class TrackedImage {
        private Image mImage;
        private Vector<TrackedRect> mRects;
        private int mIndex;

        private TrackedImage(int index) {
            mRects = new Vector<TrackedRect>();
            mIndex = index;
            mImage = null;
        }

        private TrackedImage(int index, Image img) {
            mRects = new Vector<TrackedRect>();
            mIndex = index;
            mImage = img;
        }

        private void add(TrackedRect tr) {
            mRects.add(tr);
        }
    }

    /**
     * One person across the sequence. mInstances holds its rect in every image, and mLockedWith
     * its lock list. mCurImgIndex is scratch state for the optimizer's search, and
     * mSelectedImageIndex the final choice. mAllSame marks faces whose images could not be ranked
     * apart, and mPossibilities the candidate images for the optimizer.
     */
    private class AbstractFace {
        private int mId;
        private TrackedRect[] mInstances;
        private Vector<AbstractFace> mLockedWith;
        private int mCurImgIndex;
        private boolean mAllSame = false;
        private int mSelectedImageIndex = -1;
        private boolean mCanReplace = false;
        private PointF mWorkPoint = new PointF();
        private Vector<TrackedImage> mPossibilities = new Vector<TrackedImage>();
        private RankedId[] mRanked;

        private AbstractFace(int id) {
            mId = id;
            mInstances = new TrackedRect[mImages.size()];
        }

        private void addPossibility(TrackedImage img) {
            mPossibilities.add(img);
        }

        /**
         * This face first, then every entry of its lock list; needs a non-null lock list.
         */
        private AbstractFace[] getAllLocked() {
            AbstractFace[] faces = new AbstractFace[mLockedWith.size() + 1];
            faces[0] = this;
            for (int i = 0; i < mLockedWith.size(); ++i) {
                faces[i + 1] = mLockedWith.get(i);
            }
            return faces;
        }

        /**
         * Absolute centre distance between the background and foreground rects on each axis, over
         * the face-detection width and height; false when either rect is missing.
         */
        private boolean absoluteRelativeDist(int bg, int fg, PointF dst) {
            boolean result = false;
            TrackedRect tr0 = mInstances[bg], tr1 = mInstances[fg];
            if (tr0 != null && tr1 != null) {
                if (tr0.mRect != null && tr1.mRect != null) {
                    float dx = Math.abs(tr0.mRect.exactCenterX() - tr1.mRect.exactCenterX());
                    float dy = Math.abs(tr0.mRect.exactCenterY() - tr1.mRect.exactCenterY());
                    dst.x = dx / mFaceDetectionDims.getWidth();
                    dst.y = dy / mFaceDetectionDims.getHeight();
                    result = true;
                }
            }
            return result;
        }

        /**
         * Accepts the swap when both rects exist and neither axis distance exceeds
         * mMaxTranslation; a negative limit accepts any distance. Example: with 640x480 dims, dx =
         * 64 gives 0.1, within 0.15, but dy = 96 gives 0.2, so the swap is refused.
         */
        private boolean canReplace(int bg, int fg) {
            boolean result = false;
            if (absoluteRelativeDist(bg, fg, mWorkPoint)) {
                if (mMaxTranslation < 0) {
                    result = true;
                } else if (!(mWorkPoint.x > mMaxTranslation)
                        && !(mWorkPoint.y > mMaxTranslation)) {
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * One image's entry in an id's ranking. compareTo orders worse before better, so an ascending
     * sort puts the best image last.
     */
    private class RankedId implements Comparable<Object> {
        private static final int GOOD_ENOUGH_SMILE_DIFF_MAX = 5;
        int mImageIndex;
        float mScore;
        boolean mKnownRect;
        TrackedRect mTrackedRect;

        /**
         * Marks the entry as backed by a rect.
         */
        private RankedId(int i, int id, float score, TrackedRect tr) {
            mImageIndex = i;
            mScore = score;
            mKnownRect = true;
            mTrackedRect = tr;
        }

        /**
         * Marks the entry as having no known rect; getBestImage(int, int) then reports -1 for it.
         */
        private RankedId(int i, int id, float score, TrackedRect tr, boolean knownRect) {
            mImageIndex = i;
            mScore = score;
            mKnownRect = false;
            mTrackedRect = tr;
        }

        @Override
        public int compareTo(Object another) {

            int blinkRes = 0;

            RankedId them = (RankedId) another;

            if (mTrackedRect == null && them.mTrackedRect == null) {
                return 0;
            }

            if (mTrackedRect == null) {
                return -1;
            }

            if (them.mTrackedRect == null) {
                return 1;
            }

            if (!mTrackedRect.hasRect() && them.mTrackedRect.hasRect()) {
                return -1;
            } else if (mTrackedRect.hasRect() && !them.mTrackedRect.hasRect()) {
                return 1;
            } else if (!mTrackedRect.hasRect() && !them.mTrackedRect.hasRect()) {
                return 0;
            }

            if (!mTrackedRect.hasSmileBlink() && them.mTrackedRect.hasSmileBlink()) {
                return -1;
            } else if (mTrackedRect.hasSmileBlink() && !them.mTrackedRect.hasSmileBlink()) {
                return 1;
            } else if (!mTrackedRect.hasSmileBlink() && !them.mTrackedRect.hasSmileBlink()) {
                return 0;
            } else {
                blinkRes = compareByBlink(them);

                if (blinkRes != 0) {
                    return blinkRes;
                } else {
                    return compareBySmile(them);
                }
            }
        }

        /**
         * Unknown blink ranks above any known value. A value of BLINK_UPPER_THRES or more ranks
         * below every other known value, and 0 ranks below the rest. Values differing by less than
         * BLINK_DIST_THRES tie; otherwise the lower blink wins. Example: 20 and 23 tie, while 20
         * beats 40.
         */
        private int compareByBlink(RankedId them) {
            int myBlink = mTrackedRect.blink();
            int theirBlink = them.mTrackedRect.blink();

            if (myBlink == -1 && theirBlink == -1) {
                return 0;
            }

            if (myBlink == -1) return 1;
            if (theirBlink == -1) return -1;

            if (myBlink >= BLINK_UPPER_THRES || theirBlink >= BLINK_UPPER_THRES) {
                if (myBlink >= BLINK_UPPER_THRES && theirBlink < BLINK_UPPER_THRES) {
                    return -1;
                }
                if (theirBlink >= BLINK_UPPER_THRES && myBlink < BLINK_UPPER_THRES) {
                    return 1;
                }
                if (myBlink >= BLINK_UPPER_THRES && theirBlink >= BLINK_UPPER_THRES) {
                    return 0;
                }
            }

            if (myBlink == 0 && theirBlink == 0) {
                return 0;
            }
            if (myBlink == 0) return -1;
            if (theirBlink == 0) return 1;

            if (Math.abs(myBlink - theirBlink) < BLINK_DIST_THRES) {
                return 0;
            } else if (myBlink < theirBlink) {
                return 1;
            } else if (myBlink == theirBlink) {
                return 0;
            } else {
                return -1;
            }
        }

        /**
         * Higher smile ranks higher.
         */
        private int compareBySmile(RankedId them) {
            int mySmile = mTrackedRect.smile();
            int theirSmile = them.mTrackedRect.smile();

            return mySmile < theirSmile ? -1 : mySmile == theirSmile ? 0 : 1;
        }

        /**
         * Both without reliable info, or with the same blink and smile.
         */
        private boolean isExactlyEqual(RankedId them) {
            if (hasNoRealibleInfo() && them.hasNoRealibleInfo()) {
                return true;
            }
            return mTrackedRect.blink() == them.mTrackedRect.blink() &&
                    mTrackedRect.smile() == them.mTrackedRect.smile();
        }

        /**
         * Also true when both have a good-enough blink and a positive smile and the smiles differ
         * by less than GOOD_ENOUGH_SMILE_DIFF_MAX. Example: smiles 60 and 63 with blinks 3 and 7
         * count as equal.
         */
        private boolean isGoodEnoughEqual(RankedId them) {
            if (hasNoRealibleInfo() && them.hasNoRealibleInfo()) {
                return true;
            }

            if (mTrackedRect.blink() == them.mTrackedRect.blink() &&
                    mTrackedRect.smile() == them.mTrackedRect.smile()) {
                return true;
            }

            if ((!goodEnoughBlink() || !them.goodEnoughBlink() ||
                    !goodEnoughSmile() || !them.goodEnoughSmile())) {
                return false;
            }

            if (Math.abs(mTrackedRect.smile() - them.mTrackedRect.smile())
                    >= GOOD_ENOUGH_SMILE_DIFF_MAX) {
                return false;
            }

            return true;
        }

        /**
         * An unknown blink, or a known one from 1 to 9.
         */
        private boolean goodEnoughBlink() {
            return mTrackedRect.blink() == -1 ||
                    ((mTrackedRect.blink() < 10) && mTrackedRect.blink() > 0);
        }

        private boolean goodEnoughSmile() {
            return mTrackedRect.smile() > 0;
        }

        /**
         * No rect object, no rect, or no smile and blink values, after any locked-set replacement.
         */
        private boolean hasNoRealibleInfo() {
            return mTrackedRect == null ||
                    (!mTrackedRect.hasRect() || !mTrackedRect.hasSmileBlink());
        }
    }

    /**
     * One logged translation, tagged with its sequence, image pair and id, for
     * logDumpTranslations.
     */
    private class TranslationStatistics {
        private int mSeqCount;
        private int mImageIndex;
        private int mId;
        private float mRelDx, mRelDy;
        private float mRelVftDx, mRelVftDy;

        private TranslationStatistics(int seqCount, int imageIndex, int id, float relDx,
                float relDy, float relVftDx, float relVftDy) {
            mSeqCount = seqCount;
            mImageIndex = imageIndex;
            mId = id;
            mRelDx = relDx;
            mRelDy = relDy;
            mRelVftDx = relVftDx;
            mRelVftDy = relVftDy;
        }
    }

    // Compares a rect with a candidate rect in the next image, after moving the first one
    // by the estimated delta between the images.
    private class Comparison {
        private float mDdx, mDdy;
        private Rect mIntersection;
        private float mOverlap;
        private TrackedRect mR0, mR1;
        private int mDeltaIndex;

        private Comparison(TrackedRect r0, TrackedRect r1, int deltaIndex) {
            mR0 = r0;
            mR1 = r1;
            mDeltaIndex = deltaIndex;
            init();
        }

        /**
         * mDdx and mDdy are the offset of the candidate's centre from where the pair delta
         * predicts the first rect to land; mOverlap is the intersection over union of the moved
         * rect and the candidate. Example: a 100x100 rect predicted exactly on a same-size
         * candidate gives offset (0, 0) and overlap 1.
         */
        private void init() {
            StatisticPoint delta = getDelta(mDeltaIndex);
            float xt = mR0.mRect.exactCenterX() + delta.mDx;
            float yt = mR0.mRect.exactCenterY() + delta.mDy;
            mDdx = mR1.mRect.exactCenterX() - xt;
            mDdy = mR1.mRect.exactCenterY() - yt;
            Rect moved = new Rect(mR0.mRect);
            delta.offset(moved);
            mIntersection = new Rect();
            mOverlap = intersection(mIntersection, moved, mR1.mRect);
        }

        // Larger overlap wins; on equal overlap the smaller center distance wins.
        private int compare(Comparison comp) {
            if (mOverlap > comp.mOverlap) {
                return 1;
            }
            if (mOverlap == comp.mOverlap) {
                float md = mDdx * mDdx + mDdy * mDdy;
                float od = comp.mDdx * comp.mDdx + comp.mDdy * comp.mDdy;
                if (md < od) {
                    return 1;
                }
                if (md == od) {
                    return 0;
                }
            }
            return -1;
        }

        /**
         * Any overlap after the shift accepts the candidate.
         */
        private boolean isOk() {
            logd(String.format("isOk (im=%d, id=%d) -> (im=%d, id=%d) overlap=%f", mR0.mImage,
                    mR0.mId, mR1.mImage, mR1.mId, mOverlap));
            return mOverlap > 0.0f;
        }

        /**
         * Intersection over union as in rectOverlap, but the intersection is written into intRect.
         */
        private float intersection(Rect intRect, Rect r0, Rect r1) {
            float overlap;
            intRect.set(r0);
            if (intRect.intersect(r1)) {
                float intArea = intRect.width() * intRect.height();
                float totArea = r0.width() * r0.height();
                totArea += r1.width() * r1.height() - intArea;
                overlap = intArea / totArea;
            } else {
                overlap = 0.0f;
            }
            return overlap;
        }
    }

    // Running mean, variance and extremes of 2D observations.
    private class StatisticPoint {
        private float mSumX = 0, mSumY = 0;
        private float mDx = 0, mDy = 0;
        private float mVarX = 0, mVarY = 0;
        private float mStdDevX = 0, mStdDevY = 0;
        private float mSumX2 = 0, mSumY2 = 0;
        private float mMinX = Float.MAX_VALUE, mMinY = Float.MAX_VALUE;
        private float mMaxX = Float.NEGATIVE_INFINITY, mMaxY = Float.NEGATIVE_INFINITY;
        private int mSize = 0;

        private void addObservation(float x, float y) {
            mSumX += x;
            mSumY += y;
            mSumX2 += x * x;
            mSumY2 += y * y;
            mMinX = Math.min(mMinX, x);
            mMaxX = Math.max(mMaxX, x);
            mMinY = Math.min(mMinY, y);
            mMaxY = Math.max(mMaxY, y);
            ++mSize;
        }

        /**
         * Population variance as the mean of squares minus the squared mean. Call only after
         * observations were added; mMinX and mMaxX are already kept up to date by addObservation.
         */
        private void compute() {
            mDx = mSumX / mSize;
            mDy = mSumY / mSize;
            mVarX = mSumX2 / mSize - mDx * mDx;
            mVarY = mSumY2 / mSize - mDy * mDy;
            mStdDevX = (float) Math.sqrt(mVarX);
            mStdDevY = (float) Math.sqrt(mVarY);
        }

        /**
         * Moves by the rounded mean.
         */
        private void offset(Rect r) {
            r.offset(Math.round(mDx), Math.round(mDy));
        }

        /**
         * A factor of -1 moves backward, as approximateRect needs.
         */
        private void offset(Rect r, float factor) {
            r.offset(Math.round(mDx * factor), Math.round(mDy * factor));
        }
    }

    /**
     * The candidate to ids for one from id. mMatches has room for every to id and is filled by add
     * in order. After sort only the first mNumPossible entries may be used by ConnectionOptimizer.
     */
    private class ConnectionBucket {

        private int mAdded, mNumPossible;
        private Match[] mMatches;

        private ConnectionBucket(int n) {
            mMatches = new Match[n];
            mAdded = 0;
        }

        private void add(int id, float score, TrackedRect tr) {
            mMatches[mAdded] = new Match(id, score, tr);
            ++mAdded;
        }

        private void sort() {
            Arrays.sort(mMatches);
        }

        private class Match implements Comparable<Object> {
            int mId;
            float mScore;
            TrackedRect mRect;

            private Match(int id, float score, TrackedRect tr) {
                mId = id;
                mScore = score;
                mRect = tr;
            }

            /**
             * Ascending distance, so the nearest candidate comes first.
             */
            @Override
            public int compareTo(Object another) {
                Match m2 = (Match) another;
                return mScore < m2.mScore ? -1 : mScore == m2.mScore ? 0 : 1;
            }

        }

    }

    /**
     * Finds the assignment of one candidate per from id, with no to rect used twice, that
     * minimises the summed distance. mConnections holds the best assignment found, and mEndReached
     * tells whether any complete one was scored.
     */
    private class ConnectionOptimizer {
        private int[] mFromIds, mToIds;
        private int[] mConnections;
        private float mMinValue = Float.MAX_VALUE;
        private boolean mEndReached = false;
        private ConnectionBucket[] mBuckets;
        private int mPossibilities;

        private int[] mToIdsMap;

        private boolean[] mInUse;
        private int[] mCurConnections;
        private int[] mCurConnectionsBucketIndexes;

        /**
         * Clears every candidate's mUsed flag, then fixes single-candidate buckets at once and
         * multiplies the bucket sizes into mPossibilities. Two fixed buckets pointing at the same
         * rect set mPossibilities to 0, so the search is skipped and mEndReached stays false.
         */
        private ConnectionOptimizer(int from, int to, HashMap<Integer, TrackedRect[]> map,
                int[] fromIds, int[] toIds, ConnectionBucket[] buckets) {
            mBuckets = buckets;
            mFromIds = fromIds;
            mToIds = toIds;

            mInUse = new boolean[mToIds.length];
            mConnections = new int[mFromIds.length];
            mCurConnections = new int[mFromIds.length];
            mCurConnectionsBucketIndexes = new int[mFromIds.length];

            Arrays.fill(mInUse, false);
            mToIdsMap = new int[mToIds.length];

            for (int i = 0; i < mBuckets.length; ++i) {
                for (int j = 0; j < mBuckets[i].mMatches.length; ++j) {
                    mBuckets[i].mMatches[j].mRect.mUsed = false;
                }
            }

            int possibilities = 1;
            for (int i = 0; i < mCurConnections.length; ++i) {
                possibilities *= mBuckets[i].mNumPossible;
                if (mBuckets[i].mNumPossible == 1) {
                    int toId = mBuckets[i].mMatches[0].mId;
                    mCurConnections[i] = toId;
                    if (mBuckets[i].mMatches[0].mRect.mUsed) {
                        possibilities = 0;
                        break;
                    }
                    mBuckets[i].mMatches[0].mRect.mUsed = true;
                    mCurConnectionsBucketIndexes[i] = 0;
                } else {
                    mCurConnections[i] = -1;
                    mCurConnectionsBucketIndexes[i] = -1;
                }
            }

            logd(String.format("ImageConnector: # possibilities = %d", possibilities));
            mPossibilities = possibilities;
        }

        /**
         * Position of an id in mToIds, or -1 when absent.
         */
        private int getPosForToId(int id) {
            for (int j = 0; j < mToIds.length; ++j) {
                if (mToIds[j] == id) {
                    return j;
                }
            }
            return -1;
        }

        /**
         * The search time limit starts here, once per search.
         */
        private void findBestConnection() {

            if (mPossibilities == 0) {
                return;
            }

            mMinValue = Float.MAX_VALUE;

            long startTime = SystemClock.uptimeMillis();
            connect(0, startTime);

            logd(String.format("*** Connections:"));
            for (int i = 0; i < mConnections.length; ++i) {
                logd(String.format("[%d] %d -> %d", i, mFromIds[i], mConnections[i]));
            }
        }

        /**
         * Depth-first over buckets, with each target rect used at most once through mUsed. Descent
         * stops once maxConnectTime ms have passed since findBestConnection started, and only
         * complete assignments are scored.
         */
        private void connect(int index, long startTime) {
            long currentTime = SystemClock.uptimeMillis();

            // A complete assignment is scored before the time check, so one reached after the
            // deadline still counts.
            if (index >= mFromIds.length) {
                eval();
                return;
            }
            if ((currentTime - startTime) > maxConnectTime) {
                return;
            }

            ConnectionBucket bucket = mBuckets[index];

            // Buckets with a single candidate were fixed in the constructor and are passed
            // through.
            if (bucket.mNumPossible > 1) {
                for (int i = 0; i < bucket.mNumPossible; ++i) {
                    int toId = bucket.mMatches[i].mId;
                    if (!bucket.mMatches[i].mRect.mUsed) {
                        bucket.mMatches[i].mRect.mUsed = true;
                        mCurConnections[index] = toId;
                        mCurConnectionsBucketIndexes[index] = i;
                        connect(index + 1, startTime);
                        // Undoes the choice so sibling branches may use the rect.
                        bucket.mMatches[i].mRect.mUsed = false;
                        mCurConnections[index] = -1;
                    }
                }
            } else {
                connect(index + 1, startTime);
            }
        }

        /**
         * Sums the chosen distances; a strictly smaller sum replaces the best assignment, so the
         * first of equal sums is kept.
         */
        private void eval() {
            float s = 0.0f;
            for (int i = 0; i < mCurConnections.length; ++i) {
                int bi = mCurConnectionsBucketIndexes[i];
                s += mBuckets[i].mMatches[bi].mScore;
            }

            if (s < mMinValue) {
                mEndReached = true;
                mMinValue = s;
                for (int i = 0; i < mCurConnections.length; ++i) {
                    mConnections[i] = mCurConnections[i];
                }
            }
        }
    }

    /**
     * For every face, candidate images are its best image plus the following ones that are
     * good-enough equal to it. Every background image and every mix of candidates is then tried,
     * and selections are kept sorted by summed motion cost. mEndReached becomes true once at least
     * one selection was scored.
     */
    private class SelectionOptimizer {

        private static final int MAX_CANDIDATES = 100;
        private static final int MAX_POSSIBILITES = 100000;
        private int mCurBgIndex;
        private int mNumPossibilities;
        private Vector<Selection> mCandidates;
        private PointF mWorkPoint = new PointF();

        private float MAX_COST = 0.06f;

        private boolean mEndReached = false;

        /**
         * One tried background with each filtered face's image and cost; -1 marks a face with no
         * candidates.
         */
        private class Selection {
            private float mCost = Float.POSITIVE_INFINITY;
            private boolean mUnreliable = false;
            private int mBg;
            private int[] mSelecteddImages;
            private float[] mCosts;

            private Selection(int bg) {
                mBg = bg;
                mSelecteddImages = new int[mFilteredFaces.size()];
                mCosts = new float[mFilteredFaces.size()];
            }
        }

        /**
         * Collects candidates from the best rank downward and stops at the first neighbouring pair
         * that is not good-enough equal; rank position 0 is never looked at. The number of
         * combinations starts at the image count, one per background, and is multiplied by each
         * non-empty candidate count. The search is abandoned above MAX_POSSIBILITES. Faces marked
         * mAllSame get no candidates.
         */
        private void optimize() {
            mNumPossibilities = mImages.size();

            mCandidates = new Vector<Selection>(MAX_CANDIDATES);

            for (AbstractFace face : mFilteredFaces) {
                face.mCurImgIndex = -1;

                if (face.mAllSame) {
                    continue;
                }

                RankedId rank = face.mRanked[mImages.size() - 1];
                if (!rank.hasNoRealibleInfo()) {
                    TrackedImage img = mImages.get(rank.mImageIndex);
                    face.addPossibility(img);
                }

                for (int imageIndex = mImages.size() - 2; imageIndex > 0; --imageIndex) {
                    if (!face.mRanked[imageIndex + 1].isGoodEnoughEqual(face.mRanked[imageIndex])) {
                        break;
                    }

                    rank = face.mRanked[imageIndex];
                    TrackedImage img = mImages.get(rank.mImageIndex);
                    if (!rank.hasNoRealibleInfo()) {
                        face.addPossibility(img);
                    }
                }

                if (face.mPossibilities.size() > 0) {
                    mNumPossibilities *= face.mPossibilities.size();
                }

                face.mCanReplace = false;
            }

            if (mNumPossibilities > MAX_POSSIBILITES) {
                logw(String.format("%s failed, # possibilites > %d", getClass().getName(),
                        MAX_POSSIBILITES));
                mEndReached = false;
                return;
            }

            optimizeBg();
        }

        /**
         * Every image is tried as background.
         */
        private void optimizeBg() {
            for (int i = 0; i < mImages.size(); ++i) {
                mCurBgIndex = i;
                optimizeFace(0);
            }
        }

        /**
         * Walks the faces depth first, setting mCurImgIndex to each candidate in turn; faces with
         * no candidates keep -1, and a single candidate is set without branching.
         */
        private void optimizeFace(int faceIndex) {
            if (faceIndex >= mFilteredFaces.size()) {
                eval();
                return;
            }

            AbstractFace face = mFilteredFaces.get(faceIndex);

            if (face.mPossibilities.size() == 0) {
                optimizeFace(faceIndex + 1);
                return;
            } else if (face.mPossibilities.size() == 1) {
                face.mCurImgIndex = face.mPossibilities.get(0).mIndex;
                optimizeFace(faceIndex + 1);
                return;
            }

            for (int i = 0; i < face.mPossibilities.size(); ++i) {
                face.mCurImgIndex = face.mPossibilities.get(i).mIndex;
                optimizeFace(faceIndex + 1);
            }
        }

        /**
         * A face shown from the background, or with no candidates, costs nothing. Any other face
         * costs getCost, and a negative result marks the selection as unreliable and costs 100.
         * The selection is inserted after any of equal cost, so earlier ones win ties; the list is
         * then trimmed to MAX_CANDIDATES - 1 entries.
         */
        private void eval() {
            Selection selection = new Selection(mCurBgIndex);

            float sumCost = 0, maxCost = 0;

            for (int i = 0; i < mFilteredFaces.size(); ++i) {
                AbstractFace face = mFilteredFaces.get(i);
                float curCost;
                if (face.mCurImgIndex == mCurBgIndex) {
                    selection.mSelecteddImages[i] = mCurBgIndex;
                    selection.mCosts[i] = 0.0f;
                    face.mCanReplace = true;
                } else if (face.mPossibilities.size() == 0) {
                    selection.mSelecteddImages[i] = -1;
                    selection.mCosts[i] = 0.0f;
                    face.mCanReplace = true;
                } else {
                    curCost = getCost(face, mCurBgIndex, face.mCurImgIndex);
                    if (curCost < 0.0f) {
                        selection.mUnreliable = true;
                        curCost = 100.0f;
                    } else {
                        face.mCanReplace = true;
                    }
                    sumCost += curCost;
                    maxCost = Math.max(curCost, maxCost);
                    selection.mCosts[i] = curCost;
                    selection.mSelecteddImages[i] = face.mCurImgIndex;
                }
            }

            selection.mCost = sumCost;

            if (mCandidates.isEmpty()) {
                mCandidates.add(selection);
            } else {
                int i = mCandidates.size();
                // Walks back past entries of higher cost. Example: costs [0.1, 0.3] with a new 0.3
                // give position 2, and a new 0.2 gives position 1.
                while (i > 0 && !(mCandidates.get(i - 1).mCost <= selection.mCost)) {
                    --i;
                }
                i = Math.max(0, i);
                mCandidates.insertElementAt(selection, i);

                if (i + 1 < mCandidates.size()) {
                    Selection pone = mCandidates.get(i + 1);
                    if (pone.mCost < selection.mCost) {
                        logd("Muppet!");
                    }
                }
            }

            while (mCandidates.size() >= MAX_CANDIDATES) {
                mCandidates.remove(mCandidates.size() - 1);
            }

            mEndReached = true;
        }

        /**
         * For an unlocked face, sums each image's larger relative-motion value from the lower to
         * the higher of bg and fg, then adds the larger axis of the bg to fg centre distance. For
         * a locked set, the same is computed for every member and the largest is returned. Missing
         * data anywhere returns -1.
         */
        private float getCost(AbstractFace face, int bg, int fg) {
            if (bg == fg) {
                return 0;
            }

            float curCost = 0.0f;
            int start = Math.min(bg, fg), end = Math.max(bg, fg);

            if (face.mLockedWith == null) {
                for (int i = start; i <= end; ++i) {
                    TrackedRect tr = face.mInstances[i];
                    if (tr == null) {
                        return -1.0f;
                    }
                    if (!tr.translationRelativeToBg(mWorkPoint)) {
                        return -1.0f;
                    }
                    curCost += Math.max(mWorkPoint.x, mWorkPoint.y);
                }

                if (!face.absoluteRelativeDist(bg, fg, mWorkPoint)) {
                    return -1.0f;
                } else {
                    curCost += Math.max(mWorkPoint.x, mWorkPoint.y);
                }
                return curCost;
            } else {
                float maxCost = -1.0f;
                AbstractFace[] faces = face.getAllLocked();
                for (AbstractFace iterFace : faces) {
                    curCost = 0.0f;
                    for (int i = start; i <= end; ++i) {
                        TrackedRect tr = iterFace.mInstances[i];
                        if (tr == null) {
                            return -1.0f;
                        }
                        if (!tr.translationRelativeToBg(mWorkPoint)) {
                            return -1.0f;
                        }
                        curCost += Math.max(mWorkPoint.x, mWorkPoint.y);
                    }

                    if (!iterFace.absoluteRelativeDist(bg, fg, mWorkPoint)) {
                        return -1.0f;
                    } else {
                        curCost += Math.max(mWorkPoint.x, mWorkPoint.y);
                    }
                    maxCost = Math.max(curCost, maxCost);
                }
                return maxCost;
            }
        }

        /**
         * Product of all candidate counts, so 0 when any face has none.
         */
        private int numPossibilities() {
            int n = 1;
            for (AbstractFace face : mFilteredFaces) {
                n *= face.mPossibilities.size();
            }
            return n;
        }
    }

    /**
     * Warnings are printed even when logging is off.
     */
    private static final void logw(String msg) {
        Log.w(TAG, msg);
    }

    /**
     * Debug output only while sLogging is set.
     */
    private static final void logd(String msg) {
        if (sLogging) {
            Log.d(TAG, msg);
        }
    }

    private static final void logd(String tag, String msg) {
        if (sLogging) {
            Log.d(tag, msg);
        }
    }

    /**
     * Indented debug line for detail under a heading.
     */
    private static final void logdind(String msg) {
        if (sLogging) {
            Log.d(TAG, "   " + msg);
        }
    }

    /**
     * Same maximum as in calculateStatistics, recounted after the lists changed. Each size is
     * logged whether or not logging is on.
     */
    private void reviseMaxNumOfRects() {
        mMaxNumRects = -1;
        for (int i = 0; i < mImages.size(); ++i) {
            TrackedImage ti = mImages.get(i);
            int size = ti.mRects.size();
            Log.d(TAG, "reviseMaxNumOfRects size : " + size);

            if (size > mMaxNumRects) {
                mMaxNumRects = size;
            }
        }
    }

    // ============================================================================================
    // All methods below have to do with face detection
    // ============================================================================================

    private void recycleFaceDetection() {
        mFaceScreen = null;
        mConvScreen = null;
        mFaceDetector = null;
        totalFaceDetectionTime = 0;
    }

    /**
     * Runs the detector on the image and records each face under the detector's own id, so the
     * same id in several images starts out as one track. Exceptions from detection are logged and
     * swallowed, and the listener is told about the image either way.
     */
    private void privateAddImage(Image image, Image smallImage, int imgIndex) {

        Log.d("TrackerDebug", "privateAddImage index :" + imgIndex);

        if (mFaceDetector == null) {
            createFaceDetector();
        }

        // The first image sets the dims when the viewfinder tracker has not already done so.
        if (mImageDims == null) {
            mImageDims = image.getDimensions();
        }

        try {
            long before = SystemClock.uptimeMillis();
            FaceCollection collection = null;
            // Image 0 is detected 50 times and the others 5 times; only the last result is kept,
            // and all runs are timed.
            int cnt = 5;
            if (imgIndex == 0) {
                cnt = 50;
            }
            for (int i = 0; i < cnt; ++i) {
                collection = mFaceDetector.detectFaces(image);
            }
            long after = SystemClock.uptimeMillis();
            totalFaceDetectionTime += (after - before);
            if (imgIndex == mImages.size() - 1) {
                logd("RectTracker.Benchmark", "Face detection time is = " + totalFaceDetectionTime);
            }

            int size = collection.getSize();

            Log.d("TrackerDebug", "collection.getSize() :" + size);

            logd(String.format("[%d] Faces detected = %d", imgIndex, size));

            if (size > 0) {
                for (int j = 0; j < size; ++j) {
                    Face face = collection.getFaceAt(j);
                    int smile = face.getSmilePercent();
                    int blink = face.getBlinkPercent();

                    Rect r = new Rect();
                    convertRect(face.getFaceRect(), r);
                    int id = face.getId();

                    // The rect must be registered first, since setFeatures and setSmileBlink look
                    // it up by id.
                    addRect(imgIndex, id, r);
                    // Add feature rects
                    Rect leftEye = null, rightEye = null, mouth = null, nose = null;
                    if (face.getLeftEyeRect() != null) {
                        leftEye = new Rect();
                        Geom.rectToRect(face.getLeftEyeRect(), leftEye);
                    }
                    if (face.getRightEyeRect() != null) {
                        rightEye = new Rect();
                        Geom.rectToRect(face.getRightEyeRect(), rightEye);
                    }
                    if (face.getMouthRect() != null) {
                        mouth = new Rect();
                        Geom.rectToRect(face.getMouthRect(), mouth);
                    }
                    if (face.getNoseRect() != null) {
                        nose = new Rect();
                        Geom.rectToRect(face.getNoseRect(), nose);
                    }
                    setFeatures(imgIndex, id, leftEye, rightEye, mouth, nose);
                    setSmileBlink(imgIndex, id, smile, blink);

                    logdind(String.format("%s, id = %d (s=%d, b=%d)",
                            Geom.rectToStr(face.getFaceRect()), id, smile, blink));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Excpetion:", e);
        }

        if (mListener != null) {
            mListener.onImageAnalyzed(imgIndex);
        }
    }

    /**
     * Requests smile, blink and eye detection; when the features cannot be set, the error is
     * logged and the detector is still used.
     */
    private void createFaceDetector() {
        mFaceDetector = FaceDetectorFactory.getFaceDetector(true, MIN_FACE_SIZE);

        FeatureSet toDetect = new FeatureSet();
        toDetect.enableFeature(FeatureSet.Feature.SMILE);
        toDetect.enableFeature(FeatureSet.Feature.BLINK);
        toDetect.enableFeature(FeatureSet.Feature.EYE);

        try {
            mFaceDetector.setFeaturesToDetect(toDetect);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to set detectable features.");
        }
    }

    /**
     * Uses the utils when present. Otherwise, with a conversion screen, the rect goes through the
     * session viewport from mFaceScreen to mConvScreen. Without either, the coordinates are copied
     * unchanged.
     */
    private void convertRect(com.prirevik.base.Rect src, Rect dst) {
        if (mUtils != null) {
            mUtils.convertRect(src, dst);
        } else if (mConvScreen != null) {
            com.prirevik.base.Rect screenRect = new com.prirevik.base.Rect();
            com.prirevik.base.Rect sessionRect = new com.prirevik.base.Rect();

            Geom.transformToSessionViewport(mFaceScreen, src, sessionRect);
            Geom.transformFromSessionViewport(mConvScreen, sessionRect, screenRect);
            Geom.rectToRect(screenRect, dst);
        } else {
            Geom.rectToRect(src, dst);
        }
    }

    /**
     * onImageAnalyzed is called after each detected image, and onAnalyzeComplete at the end of
     * analyzeImages unless connecting failed.
     */
    public interface RectTrackerListener {
        public void onAnalyzeComplete();
        public void onImageAnalyzed(int index);
    }

}
