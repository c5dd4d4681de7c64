/*
 * Drives four image-adjustment sliders (exposure, contrast, saturation, brightness) inside a given
 * view, seeding each from ComboPreferences and reporting moves through SuperPanel.Listeners.
 * initImagejustment reads each ListPreference from the group, fills the begin/middle/end labels,
 * loads stored values and builds the change listeners. It then scales, positions and wires each
 * SeekBar whose preference is present and hides the others. Every bar runs at PROGRESS_SCALE times
 * its step count so dragging is smooth, while the listeners round back to whole steps and report
 * only when the step changes. registerListeners must be called before a user moves any bar,
 * because each listener calls mListeners.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.hwcamera.ComboPreferences;
import com.android.hwcamera.ListPreference;
import com.android.hwcamera.PreferenceGroup;
import com.android.hwcamera.R;
import com.android.hwcamera.Util;

public class ImagejustmentView {
    /**
     * Multiplier between logical steps and SeekBar units: a bar with 10 steps gets max 1000, and
     * progress 430 rounds back to step 4.
     */
    private static final int PROGRESS_SCALE = 100;
    private Context mContext;
    private View mSeekbarView;
    private PreferenceGroup mPreferenceGroup;
    private SuperPanel.Listeners mListeners;
    private ListPreference mExposurePref;
    private String mExposureValue;
    private SeekBar mImageExposure;
    private SeekBar.OnSeekBarChangeListener mImageExposureListener;
    private LinearLayout mExposureLayout;
    /**
     * Exposure step last reported, in unscaled units; the listener reports only when the rounded
     * step differs from it.
     */
    private int mLastExposureProgress;
    private ListPreference mContrastPref;
    private String mContrastValue;
    private SeekBar mImageContrast;
    private SeekBar.OnSeekBarChangeListener mImageContrastListener;
    /**
     * Entry values of the contrast preference; only their count is used, giving steps 0..length-1
     * and labels -length/2..length/2.
     */
    private CharSequence[] mContrastEntryValues;
    private int mLastContrastProgress;
    private LinearLayout mContrastLayout;
    private int mMinContrastValue = 0;
    private int mContrastStep = 0;
    private ListPreference mSaturationPref;
    private String mSaturationValue;
    private SeekBar mImageSaturation;
    private SeekBar.OnSeekBarChangeListener mImageSaturationListener;
    private CharSequence[] mSaturationEntryValues;
    private int mLastSaturationProgress;
    private LinearLayout mSaturationLayout;
    private ListPreference mBrightnessPref;
    private String mBrightnessValue;
    private SeekBar mImageBrightness;
    private SeekBar.OnSeekBarChangeListener mImageBrightnessListener;
    private LinearLayout mBrightnessLayout;
    private CharSequence[] mBrightnessEntryValues;
    private int mLastBrightnessProgress;

    /**
     * Keeps the context, the view holding all slider layouts and labels, and the preference group;
     * nothing is looked up until initImagejustment runs.
     */
    public ImagejustmentView(Context context, View view, PreferenceGroup pref) {
        mContext = context;
        mSeekbarView = view;
        mPreferenceGroup = pref;
    }

    public void initImagejustment(ComboPreferences comboPreferences) {
        mContrastPref = mPreferenceGroup.findPreference("pref_camera_contrast_key");
        mContrastLayout = (LinearLayout) mSeekbarView.findViewById(R.id.imagecontrastlayout);
        // Contrast entry values and labels are set up only when the preference exists, because
        // setContrastDegreeBar reads the array length without a null check.
        if (mContrastPref != null) {
            mMinContrastValue = Util.getMinContrast();
            mContrastStep = Util.getContrastStep();
            setContrastFilterDegrees();
            setContrastDegreeBar();
        } else {
            if (mContrastLayout != null) {
                mContrastLayout.setVisibility(View.GONE);
            }
        }

        mExposurePref = mPreferenceGroup.findPreference("pref_camera_exposure_key");
        mExposureLayout = (LinearLayout) mSeekbarView.findViewById(R.id.imageexposurelayout);
        // Exposure labels are filled whether or not the preference exists; their range comes from
        // Util, not from entry values.
        setExposureDegreeBar();

        mSaturationPref = mPreferenceGroup.findPreference("pref_camera_saturation_key");
        mSaturationLayout = (LinearLayout) mSeekbarView.findViewById(R.id.imagesaturationlayout);
        // Entry values must be read before initImageValue, because the saturation and brightness
        // defaults are derived from the entry count.
        setSaturationFilterDegrees();
        setSaturationDegreeBar();

        mBrightnessPref = mPreferenceGroup.findPreference("pref_camera_brightness_key");
        mBrightnessLayout = (LinearLayout) mSeekbarView.findViewById(R.id.imagebrightnesslayout);
        setBrightnessFilterDegrees();
        setBrightnessDegreeBar();

        // Values are loaded before setListeners because a listener is created only for a value
        // that is not null.
        initImageValue(comboPreferences);
        setListeners();

        // Exposure is shown only when the preference exists and the compensation range is not
        // empty; equal min and max would give a bar with max 0.
        if (mExposurePref != null
                && Util.getMaxExposureCompensation() != Util.getMinExposureCompensation()) {
            mExposureLayout.setVisibility(View.VISIBLE);
            mImageExposure = (SeekBar) mSeekbarView.findViewById(R.id.Image_Exposure_seekbar);
            // Max is set before progress because SeekBar clamps progress to the current max. With
            // min -2, max 2 and step 1, max is 400, and stored value 0 maps to progress (0 - (-2))
            // * 100 = 200.
            setExposureProgress();
            mImageExposure.setProgress((Integer.parseInt(mExposureValue) - (int) (Util
                    .getMinExposureCompensation() * Util.getExposureCompensationStep()))
                    * PROGRESS_SCALE);
            // Last progress is kept in unscaled steps, as the listener compares against it
            mLastExposureProgress = mImageExposure.getProgress() / PROGRESS_SCALE;
            // The listener is attached after the initial setProgress so that placing the bar does
            // not report a change.
            mImageExposure.setOnSeekBarChangeListener(mImageExposureListener);
        } else {
            mExposureLayout.setVisibility(View.GONE);
        }

        // Saturation is hidden when Util.getMinSaturation returns -100. Otherwise the stored value
        // is a step index: 11 entries give max 1000, and value 5 gives progress 500.
        if (mSaturationPref != null && -100 != Util.getMinSaturation()) {
            mSaturationLayout.setVisibility(View.VISIBLE);
            mImageSaturation = (SeekBar) mSeekbarView.findViewById(R.id.Image_saturation_seekbar);
            mImageSaturation.setMax(getSaturationProgress() * PROGRESS_SCALE);
            mImageSaturation.setProgress(Integer.parseInt(mSaturationValue) * PROGRESS_SCALE);
            mLastSaturationProgress = mImageSaturation.getProgress() / PROGRESS_SCALE;
            mImageSaturation.setOnSeekBarChangeListener(mImageSaturationListener);
        } else {
            mSaturationLayout.setVisibility(View.GONE);
        }

        // Same index scaling as saturation, gated on Util.getMinBrightness.
        if (mBrightnessPref != null && -100 != Util.getMinBrightness()) {
            mBrightnessLayout.setVisibility(View.VISIBLE);
            mImageBrightness = (SeekBar) mSeekbarView.findViewById(R.id.Image_brightness_seekbar);
            mImageBrightness.setMax(getBrightnessProgress() * PROGRESS_SCALE);
            mImageBrightness.setProgress(Integer.parseInt(mBrightnessValue) * PROGRESS_SCALE);
            mLastBrightnessProgress = mImageBrightness.getProgress() / PROGRESS_SCALE;
            mImageBrightness.setOnSeekBarChangeListener(mImageBrightnessListener);
        } else {
            mBrightnessLayout.setVisibility(View.GONE);
        }

        // Contrast needs no capability check here; its layout was already hidden earlier when the
        // preference is missing.
        if (mContrastPref != null) {
            mContrastLayout.setVisibility(View.VISIBLE);
            mImageContrast = (SeekBar) mSeekbarView.findViewById(R.id.Image_Contrast_seekbar);
            mImageContrast.setMax(getContrastMaxProgress() * PROGRESS_SCALE);
            mImageContrast.setProgress(Integer.parseInt(mContrastValue) * PROGRESS_SCALE);
            mLastContrastProgress = mImageContrast.getProgress() / PROGRESS_SCALE;
            mImageContrast.setOnSeekBarChangeListener(mImageContrastListener);
        }
    }

    /**
     * Converts a resource default, given as an offset from the middle, into a step index: with
     * maxProgress 10 and a default of "0" it returns "5". A non-numeric resource string throws
     * NumberFormatException.
     */
    private String initDefaultValues(int maxProgress, int stringId) {

        String defaultvalue = mContext.getResources().getString(stringId);

        int acultDefaultValue = maxProgress / 2 + Integer.parseInt(defaultvalue);

        return String.valueOf(acultDefaultValue);

    }

    /**
     * Exposure is always read, falling back to its resource default. The other three are read only
     * when their preference exists, so otherwise their fields stay null and no listener is built
     * for them.
     */
    private void initImageValue(ComboPreferences comboPreferences) {

        mExposureValue = comboPreferences.getString("pref_camera_exposure_key",
                mContext.getResources().getString(R.string.pref_exposure_default));

        Log.i("enter mexpouse", mExposureValue);

        if (mPreferenceGroup.findPreference("pref_camera_saturation_key") != null) {

            mSaturationValue = comboPreferences.getString("pref_camera_saturation_key",
                    initDefaultValues(getSaturationProgress(), R.string.pref_camera_saturation_default));

            Log.i("enter mSaturation", mSaturationValue);

        }

        if (mPreferenceGroup.findPreference("pref_camera_contrast_key") != null) {
            mContrastValue = comboPreferences.getString("pref_camera_contrast_key",
                    initDefaultValues(getContrastMaxProgress(), R.string.pref_camera_contrast_default));
        }

        if (mPreferenceGroup.findPreference("pref_camera_brightness_key") != null) {
            mBrightnessValue = comboPreferences.getString("pref_camera_brightness_key",
                    initDefaultValues(getBrightnessProgress(), R.string.pref_camera_brightness_default));
        }
    }

    private void setContrastFilterDegrees() {
        if (mContrastPref != null) {
            mContrastEntryValues = mContrastPref.getEntryValues();
        }
    }

    private void setSaturationFilterDegrees() {
        if (mSaturationPref != null) {
            mSaturationEntryValues = mSaturationPref.getEntryValues();
        }
    }

    private void setBrightnessFilterDegrees() {
        if (mBrightnessPref != null) {
            mBrightnessEntryValues = mBrightnessPref.getEntryValues();
        }
    }

    /**
     * Highest contrast step index: the entry count minus one, or 0 when no entries were read; 11
     * entries give 10.
     */
    private int getContrastMaxProgress() {
        return mContrastEntryValues == null ? 0 : mContrastEntryValues.length - 1;
    }

    /**
     * Labels are symmetric around zero using integer division, so 11 entries give -5, 0 and 5.
     */
    private void setContrastDegreeBar() {
        TextView contrast_begin = (TextView) mSeekbarView.findViewById(R.id.contrast_begin);
        contrast_begin.setText(String.valueOf(-mContrastEntryValues.length / 2));
        TextView contrast_middle = (TextView) mSeekbarView.findViewById(R.id.contrast_middle);
        contrast_middle.setText("0");
        TextView contrast_end = (TextView) mSeekbarView.findViewById(R.id.contrast_end);
        contrast_end.setText(String.valueOf(mContrastEntryValues.length / 2));
    }

    /**
     * Returns early when no brightness entries were read, so a missing preference leaves the
     * labels untouched.
     */
    private void setBrightnessDegreeBar() {
        if (mBrightnessEntryValues == null) {
            return;
        }
        TextView brightness_begin = (TextView) mSeekbarView.findViewById(R.id.brightness_begin);
        brightness_begin.setText(String.valueOf(-mBrightnessEntryValues.length / 2));
        TextView brightness_middle = (TextView) mSeekbarView.findViewById(R.id.brightness_middle);
        brightness_middle.setText(String.valueOf(0));
        TextView brightness_end = (TextView) mSeekbarView.findViewById(R.id.brightness_end);
        brightness_end.setText(String.valueOf(mBrightnessEntryValues.length / 2));
    }

    private void setSaturationDegreeBar() {
        if (mSaturationEntryValues == null) {
            return;
        }
        TextView saturation_begin = (TextView) mSeekbarView.findViewById(R.id.saturation_begin);
        saturation_begin.setText(String.valueOf(-mSaturationEntryValues.length / 2));
        TextView saturation_middle = (TextView) mSeekbarView.findViewById(R.id.saturation_middle);
        saturation_middle.setText(String.valueOf(0));
        TextView saturation_end = (TextView) mSeekbarView.findViewById(R.id.saturation_end);
        saturation_end.setText(String.valueOf(mSaturationEntryValues.length / 2));
    }

    private String getExposureBegin() {
        return String
                .valueOf((int) (Util.getMinExposureCompensation() * Util.getExposureCompensationStep()));
    }

    /**
     * Middle label is the average of min and max times the step, cast to int.
     */
    private String getExposureMiddle() {
        return String.valueOf((int) ((Util.getMinExposureCompensation() + Util
                .getMaxExposureCompensation()) / 2 * Util.getExposureCompensationStep()));
    }

    private String getExposureEnd() {
        return String
                .valueOf((int) (Util.getMaxExposureCompensation() * Util.getExposureCompensationStep()));
    }

    /**
     * Each label multiplies a compensation bound by the step and casts to int: min -2, max 2 and
     * step 1 give -2, 0 and 2.
     */
    private void setExposureDegreeBar() {
        TextView exposure_begin = (TextView) mSeekbarView.findViewById(R.id.exposure_begin);
        exposure_begin.setText(getExposureBegin());
        TextView exposure_middle = (TextView) mSeekbarView.findViewById(R.id.exposure_middle);
        exposure_middle.setText(getExposureMiddle());
        TextView exposure_end = (TextView) mSeekbarView.findViewById(R.id.exposure_end);
        exposure_end.setText(getExposureEnd());
    }

    /**
     * Bar max spans the whole compensation range in scaled units, e.g. (2 - (-2)) * 1 * 100 = 400.
     * It must run after mImageExposure is looked up.
     */
    private void setExposureProgress() {
        mImageExposure.setMax((int) ((Util.getMaxExposureCompensation() - Util
                .getMinExposureCompensation()) * Util.getExposureCompensationStep())
                * PROGRESS_SCALE);
    }

    private int getBrightnessProgress() {
        return mBrightnessEntryValues == null ? 0 : mBrightnessEntryValues.length - 1;
    }

    private int getSaturationProgress() {
        return mSaturationEntryValues == null ? 0 : mSaturationEntryValues.length - 1;
    }

    /**
     * Builds one listener per loaded value. Each rounds scaled progress to a step, reports only on
     * a step change, and snaps the thumb back to that step when the drag ends.
     */
    private void setListeners() {
        if (mExposureValue != null) {
            mImageExposureListener = new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Rounds to the nearest step: progress 149 gives 1 and 150 gives 2.
                    int roundProgress = Math.round((float) progress / PROGRESS_SCALE);

                    if (roundProgress != mLastExposureProgress) {
                        // Turns the step back into a compensation value: divide by the step, add
                        // 0.5 and cast, then add min. With min -2 and step 1, step 3 reports "1".
                        mListeners.onSharedPreferencesChanged(
                                "pref_camera_exposure_key",
                                String.valueOf((int) ((roundProgress / Util
                                        .getExposureCompensationStep()) + 0.5F)
                                        + Util.getMinExposureCompensation()));
                        mLastExposureProgress = roundProgress;
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Snapping triggers onProgressChanged with exactly last * 100, which rounds to
                    // the same step and so reports nothing.
                    mImageExposure.setProgress(mLastExposureProgress * PROGRESS_SCALE);
                }
            };
        }

        if (mContrastValue != null) {
            mImageContrastListener = new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    int roundProgress = Math.round((float) progress / PROGRESS_SCALE);

                    if (mLastContrastProgress != roundProgress) {
                        // Contrast, saturation and brightness report the raw step index, which is
                        // the same form initImagejustment multiplies back into progress.
                        mListeners.onSharedPreferencesChanged("pref_camera_contrast_key",
                                String.valueOf(roundProgress));
                        mLastContrastProgress = roundProgress;
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    mImageContrast.setProgress(mLastContrastProgress * PROGRESS_SCALE);
                }

            };
        }

        if (mSaturationValue != null) {
            mImageSaturationListener = new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    int roundProgress = Math.round((float) progress / PROGRESS_SCALE);
                    if (mLastSaturationProgress != roundProgress) {
                        mListeners.onSharedPreferencesChanged("pref_camera_saturation_key",
                                String.valueOf(roundProgress));
                        mLastSaturationProgress = roundProgress;
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    mImageSaturation.setProgress(mLastSaturationProgress * PROGRESS_SCALE);
                }
            };
        }

        if (mBrightnessValue != null) {
            mImageBrightnessListener = new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    int roundProgress = Math.round((float) progress / PROGRESS_SCALE);
                    if (mLastBrightnessProgress != roundProgress) {
                        mListeners.onSharedPreferencesChanged("pref_camera_brightness_key",
                                String.valueOf(roundProgress));
                        mLastBrightnessProgress = roundProgress;
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    mImageBrightness.setProgress(mLastBrightnessProgress * PROGRESS_SCALE);
                }

            };
        }

    }

    /**
     * Must be called before the user touches a bar, since every listener calls mListeners on a
     * step change.
     */
    public void registerListeners(SuperPanel.Listeners mListeners) {
        this.mListeners = mListeners;
    }

}
