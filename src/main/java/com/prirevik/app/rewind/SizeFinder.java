package com.prirevik.app.rewind;

import android.util.Log;

import com.prirevik.base.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class to match an optimal preview size to a suitable picture size. For
 * the picture size, you can specify either an exact size or a desired
 * number of pixels. For the preview, the size is always screen size.
 */
public class SizeFinder {

  private static final String TAG = "SizeFinder";

  private static final float DEFAULT_TOLERANCE_FACTOR = 0.1f;

  private int mDesiredPicPixels = -1;
  private int mDesiredPreviewPixels = -1;

  private Size mScreenDims;
  private Size mExactPicDims;

  private int mPicMinDiff;
  private int mPicMaxDiff;
  private int mPicTol = -1;

  private int mPreviewMinDiff;
  private int mPreviewMaxDiff;
  private int mPreviewTol = -1;

  private float mArMaxDiff;

  private Size mSelectedPicDims;
  private Size mSelectedPreviewDims;

  /**
   * Sets up the size finder to favor a predetermined number of pixels
   * for the picture size.
   * @param numPixels Desired number of pixels.
   * @param screenDims Screen dimensions.
   */
  public SizeFinder(int numPixels, Size screenDims) {
    // Only zero is rejected for screen sides. A null screenDims fails on the first getWidth call.
    if (numPixels <= 0) {
      throw new IllegalArgumentException("numPixels <= 0");
    } else if (screenDims.getWidth() == 0 || screenDims.getHeight() == 0) {
      throw new IllegalArgumentException("Bad screenDims");
    }
    mDesiredPicPixels = numPixels;
    mScreenDims = screenDims;
    mDesiredPreviewPixels = numPixels(mScreenDims);
    // The starting tolerance is 10% of the target. For example, 5,000,000 desired pixels start
    // with a tolerance of 500,000.
    mPicTol = Math.round(mDesiredPicPixels * DEFAULT_TOLERANCE_FACTOR);
    mPreviewTol = Math.round(mDesiredPreviewPixels * DEFAULT_TOLERANCE_FACTOR);
  }

  /**
   * Sets up the size finder to favor a specific dimension for the picture
   * size.
   * @param exactPicDims Favored dimensions.
   * @param screenDims Screen dimensions.
   */
  public SizeFinder(Size exactPicDims, Size screenDims) {
    if (screenDims.getWidth() == 0 || screenDims.getHeight() == 0) {
      throw new IllegalArgumentException("Bad screenDims");
    }
    mExactPicDims = exactPicDims;
    mScreenDims = screenDims;
    mDesiredPreviewPixels = numPixels(mScreenDims);
    // A tolerance of -1 marks exact mode. mDesiredPicPixels stays -1 here, which is harmless
    // because mPicMaxDiff is 0, so the pixel term of the score is skipped.
    mPicTol = -1;
    mPreviewTol = Math.round(DEFAULT_TOLERANCE_FACTOR * mDesiredPreviewPixels);
  }

  /**
   * Analyzes picture and preview dimensions and updates the size finder
   * with combinations that optimally match each other.
   * @param picSizes List of available picture sizes.
   * @param previewSizes List of available preview sizes.
   */
  public void findSize(List<Size> picSizes, List<Size> previewSizes) {
    ArrayList<SizeConfig> sizeConfigs = new ArrayList<SizeConfig>();
    ArrayList<Size> filteredPicSizes;
    ArrayList<Size> filteredPreviewSizes;
    Size picDims;
    Size prevDims;
    SizeConfig sizeConfig;
    SizeConfig[] sizeConfigsArray;
    float arDiff;

    // Selections are cleared first, so a call that finds no match never leaves a previous result
    // behind.
    mSelectedPicDims = null;
    mSelectedPreviewDims = null;

    // Filter off picture and preview sizes that don't meet out requirements.
    if (mExactPicDims == null) {
      filteredPicSizes = filterPicDimsByNumPixels(picSizes);
    } else {
      filteredPicSizes = useExactPicDims();
    }
    filteredPreviewSizes = filterPreviewDimsByNumPixels(previewSizes);

    // Leave the selections null if no matching sizes were found.
    if (filteredPicSizes.size() == 0 || filteredPreviewSizes.size() == 0) {
      return;
    }

    // Create a SizeConfig structure (i.e. a matching pair) for each
    // pair of picture and preview dimensions. Keep track of the
    // maximum (worst) AR difference.
    mArMaxDiff = -1;
    // Picture sizes are the outer loop, so pairs are added grouped by picture size. That is the
    // order ties keep after sorting.
    for (int i = 0; i < filteredPicSizes.size(); ++i) {
      picDims = filteredPicSizes.get(i);
      for (int j = 0; j < filteredPreviewSizes.size(); ++j) {
        arDiff = arDiff(picDims, filteredPreviewSizes.get(j));
        // mArMaxDiff has to be final before any computeScore call, because every score is divided
        // by it.
        mArMaxDiff = Math.max(mArMaxDiff, arDiff);
        sizeConfigs.add(new SizeConfig(picDims, filteredPreviewSizes.get(j)));
      }
    }

    // Calculate the score for each configuration.
    for (SizeConfig config: sizeConfigs) {
      config.computeScore();
    }

    // Sort SizeConfigs according to score.
    sizeConfigsArray = sizeConfigs.toArray(new SizeConfig[sizeConfigs.size()]);
    // Arrays.sort on objects is stable, so pairs that compare equal stay in insertion order.
    Arrays.sort(sizeConfigsArray);

    // Debug logging.
    if (mExactPicDims != null) {
      Log.d(TAG, String.format(
          "Candidates for picSize=%dx%d, screen=%dx%d:",
          mExactPicDims.getWidth(), mExactPicDims.getHeight(),
          mScreenDims.getWidth(), mScreenDims.getHeight()));
    } else {
      Log.d(TAG, String.format(
          "Candidates for #pixels=%d, screen=%dx%d:",
          mDesiredPicPixels, mScreenDims.getWidth(), mScreenDims.getHeight()));
    }
    for (int i = 0; i < sizeConfigsArray.length; ++i) {
      sizeConfig = sizeConfigsArray[i];
      picDims = sizeConfig.mPicDims;
      prevDims = sizeConfig.mPreviewDims;
      Log.d(TAG, String.format(
          "  pic=%dx%d, preview=%dx%d",
          picDims.getWidth(), picDims.getHeight(),
          prevDims.getWidth(), prevDims.getHeight()));
    }

    // Select the lowest scoring picture and preview sizes.
    mSelectedPicDims = sizeConfigsArray[0].mPicDims;
    mSelectedPreviewDims = sizeConfigsArray[0].mPreviewDims;
  }

  /** Returns picture size. */
  public Size getPictureDimensions() {
    return mSelectedPicDims;
  }

  /** Returns preview size. */
  public Size getPreviewDimensions() {
    return mSelectedPreviewDims;
  }

  /** Use exact picture dimensions. */
  private ArrayList<Size> useExactPicDims() {
    ArrayList<Size> dims = new ArrayList<Size>();
    dims.add(mExactPicDims);
    mPicMinDiff = 0;
    mPicMaxDiff = 0;
    return dims;
  }

  /** Filters off sizes with too many or too few pixels. */
  private ArrayList<Size> filterPicDimsByNumPixels(List<Size> picSizes) {
    ArrayList<Size> dims;

    // The tolerance grows by 10% per round until some size fits or it reaches the target. For
    // 1,000,000 pixels it goes 100,000, 110,000, 121,000, and so on. It is a field, so the widened
    // value carries into later findSize calls.
    do {
      dims = filterByNumPixels(picSizes, mDesiredPicPixels, mPicTol);
      if (mPicTol < mDesiredPicPixels) {
        mPicTol = Math.round(mPicTol * (1.0f + DEFAULT_TOLERANCE_FACTOR));
      }
    } while (dims.size() == 0 && mPicTol < mDesiredPicPixels);
    // With an empty result these return Integer.MAX_VALUE and -1. findSize returns before either
    // value is used.
    mPicMinDiff = minNumPixelsDiff(dims, mDesiredPicPixels);
    mPicMaxDiff = maxNumPixelsDiff(dims, mDesiredPicPixels);
    return dims;
  }

  /** Filters off sizes with too many or too few pixels. */
  private ArrayList<Size> filterPreviewDimsByNumPixels(List<Size> previewSizes) {
    ArrayList<Size> dims;

    do {
      dims = filterByNumPixels(previewSizes, mDesiredPreviewPixels, mPreviewTol);
      if (mPreviewTol < mDesiredPreviewPixels) {
        mPreviewTol = Math.round(mPreviewTol * (1.0f + DEFAULT_TOLERANCE_FACTOR));
      }
    } while (dims.size() == 0 && mPreviewTol < mDesiredPreviewPixels);
    mPreviewMinDiff = minNumPixelsDiff(dims, mDesiredPreviewPixels);
    mPreviewMaxDiff = maxNumPixelsDiff(dims, mDesiredPreviewPixels);
    return dims;
  }

  /** Filters off sizes with too many or too few pixels. */
  private ArrayList<Size> filterByNumPixels(List<Size> sizes, int ref, int tol) {
    ArrayList<Size> filtered = new ArrayList<Size>();
    int numPixels;
    int diff;

    for (Size dims: sizes) {
      numPixels = numPixels(dims);
      // The bound is inclusive, so a size exactly tol pixels away is kept.
      diff = Math.abs(numPixels - ref);
      if (diff > tol) {
        continue;
      }
      filtered.add(dims);
    }
    return filtered;
  }

  /** Returns the smallest difference to a reference. */
  private int minNumPixelsDiff(List<Size> sizes, int ref) {
    int minValue = Integer.MAX_VALUE;
    for (Size dims: sizes) {
      int diff = Math.abs(numPixels(dims) - ref);
      minValue = Math.min(minValue, diff);
    }
    return minValue;
  }

  /** Returns the largest difference to a reference. */
  private int maxNumPixelsDiff(List<Size> sizes, int ref) {
    int maxValue = -1;
    for (Size dims: sizes) {
      int diff = Math.abs(numPixels(dims) - ref);
      maxValue = Math.max(maxValue, diff);
    }
    return maxValue;
  }

  /** Returns number of pixels. */
  private int numPixels(Size dims) {
    return dims.getWidth() * dims.getHeight();
  }

  /** Returns aspect ratio of dims. */
  private float ar(Size dims) {
    // For example, 4:3 gives about 1.333 and 16:9 about 1.778, a difference of about 0.444. A zero
    // height gives Infinity or NaN.
    return (float)dims.getWidth() / (float)dims.getHeight();
  }

  /** Returns difference in aspect ratio between picDims and previewDims. */
  private float arDiff(Size picDims, Size previewDims) {
    float picAr;
    float previewAr;

    picAr = ar(picDims);
    previewAr = ar(previewDims);
    return Math.abs(picAr - previewAr);
  }

  /**
   * Pair of picture and preview dimensions. Also contains function for
   * calculating a score and collating the pair.
   */
  private class SizeConfig implements Comparable {

    private Size mPicDims;
    private Size mPreviewDims;
    private float mScore;

    /** Constructor. */
    private SizeConfig(Size picDims, Size previewDims) {
      mPicDims = picDims;
      mPreviewDims = previewDims;
    }

    /**
     * Calculates a score. The score will approach 0 for sizes that
     * perfectly match the desired size dimensions.
     */
    private void computeScore() {
      // Each term is normalised to 0.0-1.0, so the total lies between 0.0 and 3.0, and lower is
      // better.
      float score = 0.0f;
      float arDiff;
      float diff;

      // Add 0.0-1.0 depending on  aspect ratio diff between pic and preview.
      arDiff = arDiff(mPicDims, mPreviewDims);
      // If every pair has the same aspect ratio, mArMaxDiff is 0 and this term is skipped to avoid
      // dividing by zero.
      if (mArMaxDiff > 0) {
        score = arDiff / mArMaxDiff;
      }

      // Add 0.0-1.0 depending on how far off pic size is from desired size.
      if (mPicMaxDiff > 0) {
        diff = Math.abs(numPixels(mPicDims) - mDesiredPicPixels);
        // diff is a float, so this divides in floating point. A picture of 1,200,000 pixels
        // against a target of 1,000,000 with mPicMaxDiff 200,000 adds 1.0.
        score += diff / mPicMaxDiff;
      }

      // Add 0.0-1.0 depending on how far off preview size is from desired size.
      if (mPreviewMaxDiff > 0) {
        diff = Math.abs(numPixels(mPreviewDims) - mDesiredPreviewPixels);
        score += diff / mPreviewMaxDiff;
      }

      mScore = score;
    }

    /**
     * Implementation of the Comparable interface. SizeConfig objects with lower
     * score values are considered "less than" SizeConfig objects with a higher
     * score.
     * @param o Object to compare to.
     * @return Positive value if this object has a higher score than o.
     */
    @Override public int compareTo(Object o) {
      SizeConfig them = (SizeConfig)o;
      // Scaling by 10000 before rounding makes scores closer than about 0.00005 compare as equal.
      return Math.round(10000.0f * (this.mScore - them.mScore));
    }
  }
}
