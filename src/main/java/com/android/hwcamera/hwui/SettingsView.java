/*
 * Builds a scrolling list of camera setting rows inside a container of the given SuperPanel and
 * turns touches on those rows into preference changes. Callers set the preference group, stored
 * preferences, listeners, camera id and the video, capture-intent and storage flags, and then call
 * viewInit. viewInit adds one row per preference the group offers, then applies conflict rules
 * that grey out rows based on shoot mode, colour effect, distortion and scene mode. A touch ends
 * in onActionUp. Checkbox rows flip their state and report it at once through
 * SuperPanel.Listeners. List rows open a SubPopupWindows, whose PopupWindowlListener writes the
 * chosen entry back into the row summary and forwards it to the same listeners.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.android.hwcamera.ComboPreferences;
import com.android.hwcamera.ListPreference;
import com.android.hwcamera.PreferenceGroup;
import com.android.hwcamera.R;

import java.util.ArrayList;

public class SettingsView implements View.OnTouchListener {


    /**
     * Id of the row handled by the latest touch-up. It starts as DEFAULE_ITEM so that, before any
     * tap, it already differs from mListViewPreListenerID.
     */
    private int mListViewListenerID = DEFAULE_ITEM;
    /**
     * Id of the list row whose popup is open, or 0 when none is. A second tap on that same row
     * closes the popup instead of building a new one. onPopupWindowDismiss resets it to 0.
     */
    private int mListViewPreListenerID = 0;
    /**
     * Current and previous raw screen coordinates of the touch, updated on each move event and
     * zeroed on touch-up.
     */
    private float mCurTouchX = 0;
    private float mLastTouchX = 0;
    private float mCurTouchY = 0;
    private float mLastTouchY = 0;
    /**
     * Minimum change in raw pixels between two consecutive move events, on the axis chosen by
     * mOrientation, that cancels the pressed highlight.
     */
    private float mThreshold = 4;
    private Context mContext;
    private LinearLayout mSettingsRoot;
    /**
     * Rows added through addToRootView, in screen order. The divider lines are not included.
     * setViewSelected walks this list, and viewInit checks whether it is empty.
     */
    private ArrayList<View> mListView;
    private PreferenceGroup mPreferenceGroup;
    private ComboPreferences mComboPreferences;
    private SuperPanel mSuperPanel;
    /**
     * Popup for the list row tapped most recently. It is replaced each time a different list row
     * is opened, and stays null until the first list row is tapped.
     */
    private SubPopupWindows mSubPopWindow;
    private ImagejustmentView mImagejustmentView;
    private SuperPanel.Listeners mListeners;
    private boolean mIsVideo = false;
    private boolean mWideScreenState = false;
    private int mOrientation;
    /**
     * Row that received ACTION_DOWN, so a later move can clear its press even when the move
     * arrives for another view.
     */
    private View mLastTouchView = null;
    private Resources mResources;
    private int mCameraID = 0;
    /**
     * Created by viewInit only when not in video mode. The shoot, effect, distortion and scene
     * rules all call into it.
     */
    private ShootCommon mShootCommon;

    /**
     * Enable flags written by the effect, scene and shoot handlers and then applied to the
     * matching rows.
     */
    boolean mIsEnableWhite = false;
    boolean mIsEnableSceneMode = false;
    boolean mIsEnableIso = false;
    boolean mIsEnableImage = false;
    boolean mIsEnableRed = false;
    boolean mIsEnableSteady = false;
    boolean mIsEnableReview = false;
    /**
     * Index 0 gates the colour effect rules and index 1 gates the distortion rules. viewInit
     * replaces both with the values ShootCommon gives for the current shoot mode.
     */
    private boolean[] effectDistortionEnable = { true, true };


    boolean mIsImageCaptureIntent = false;
    /**
     * Scene value treated as the default. It is the fallback when reading the scene preference and
     * the only scene value that re-enables white balance, ISO and image adjustment.
     */
    private String mScenceDefaultValue = "auto";

    //+++TIME
    private DoubleLineStyle mTimer;
    /**
     * Each *_ITEM constant is both the view id of its row and the case label onActionUp dispatches
     * on. The values must stay distinct from one another and from 0, which marks "no popup open".
     */
    private final static int TIME_ITEM = 0x1006;

    //+++WHITE BANLANCE
    private DoubleLineStyle mWhite_Banlance;
    private final static int WHITE_BALANCE_ITEM = 0x1005;

    //+++IMAGE ADJUSTEMTS
    private SingleTextview mImage_Adjust;
    private final static int IMAGE_ADJUSTEMTS_ITEM = 0x1004;

    //+++HDR
    private DoubleLineCheckBox mHDR;
    private final static int HDR_ITEM = 0x1007;

    //+++RED_EYE_REDUCTION
    private SingleLineCheckBox mRed_eye_reduction;
    private final static int RED_EYE_REDUCTION_ITEM = 0X1008;

    //+++STEADY PHOTO
    private SingleLineCheckBox mSteady_video;
    private final static int STEADY_PHOTO_ITEM = 0X1011;

    //+++REVIEW
    private DoubleLineStyle mReview;
    private final static int REVIEW_ITEM = 0X1012;

    //+++AUTO FOCUSMODE
    private SingleLineCheckBox mAuto_Focus;
    private final static int AUTO_FOCUSMODE_ITEM = 0X1014;
    //+++SCENEMODE
    private DoubleLineStyle mSceneMode;
    private final static int SCENE_MODE_ITEM = 0X1015;

    //+++GRID
    private SingleLineCheckBox mGrid;
    private final static int GRID_ITEM = 0X1009;

    //+++SAVE LOCATION
    private DoubleLineStyle mSaveLocation;
    private final static int SAVE_LOCATION_ITEM = 0X1013;

    //+++GPS
    private SingleLineCheckBox mGps_Tag;
    private final static int GPS_ITEM = 0X100A;

    //+++ISO
    private DoubleLineStyle mISO;
    private final static int ISO_ITEM = 0X100C;

    //+++PICTURE_QUALITY
    private DoubleLineStyle mPicture_Quality;
    private final static int PICTURE_QUALITY_ITEM = 0x100E;

    //+++PICTURE_SIZE
    private DoubleLineStyle mPicture_Size;
    private final static int PICTURE_SIZE_ITEM = 0x100D;

    //+++WIDE SCREEN
    private SingleLineCheckBox mWide_Screen;
    private final static int WIDE_SCREEN_ITEM = 0X100F;

    //+++FACE_DETECTION
    private SingleLineCheckBox mFace_Detection;
    private final static int FACE_DETECTION_ITEM = 0x1010;


    //+++RESTORE
    private SingleTextview mRestore_Default;
    private final static int RESTORE_ITEM = 0x100B;

    private SingleLineCheckBox mShutterSoundTag;
    private final static int SHUTTER_SOUND_ITEM = 0x1016;

    private DoubleLineStyle mVideo_quality_level;
    private final static int VIDEO_QUALITY_LEVEL_ITEM = 0X1017;
    private DoubleLineStyle mAntiBanding;
    private final static int ANIBANDING_ITEM = 0X1018;

    //+++DEFAULE
    private final static int DEFAULE_ITEM = 0x1000;

    /**
     * String values stored in the preferences for checkbox rows.
     */
    private static final String VALUE_OFF = "off";
    private static final String VALUE_ON = "on";

    /**
     * Shutter sound checkbox state, read from the stored preference in shutterSoundInit.
     */
    private boolean mShutterSoundStatus = true;

    /**
     * When false, viewInit leaves out the save location row.
     */
    private boolean mIsInternalStorageExist = true;

    /**
     * Looks up the settings container inside the panel by id. The rows themselves are only created
     * later, in viewInit.
     */
    public SettingsView(Context context, SuperPanel rootLinear) {
        mContext = context;
        mSettingsRoot = (LinearLayout) rootLinear
                .findViewById(R.id.advice_settings);
        mSuperPanel = rootLinear;
        mListView = new ArrayList<View>();
        mResources = mContext.getResources();
    }

    /**
     * Rebuilds every row from scratch. Screen order follows the order of the init calls below, and
     * each row appears only if its preference is in mPreferenceGroup. mPreferenceGroup and
     * mComboPreferences must be set first. Returns false only if no row was added.
     */
    public boolean viewInit() {
        // Clearing the container and the list together keeps repeated calls from duplicating rows
        // or leaving stale ones in mListView.
        mSettingsRoot.removeAllViews();
        mListView.clear();
        // The scene default must be computed before the scene row is built, because
        // getDoubleLineSummary reads mScenceDefaultValue for that key.
        if(!mIsVideo) {
            mShootCommon = new ShootCommon(mComboPreferences,mContext);
            mScenceDefaultValue = mShootCommon.setScenemodeDefaultValue(mPreferenceGroup);
        }

        // Camera id 0 gets extra rows: scene, ISO, image adjustment, timer, auto focus, red eye,
        // steady photo and HDR. Any other id skips them, and those fields stay as they were.
        if (mCameraID == 0) {
            //scenemode
            mSceneMode = initDoubleLineMenu(mSceneMode,
                    "pref_camera_scenemode_key", SCENE_MODE_ITEM);
        }

        //white banlance
        initWhitebanlance("pref_camera_distortion_key", "pref_camera_whitebalance_key");

        //ISO
        if (mCameraID == 0) {
            mISO = initDoubleLineMenu(mISO,
                    "pref_camera_iso_key", ISO_ITEM);
        }

        //anti-banding
        String antiKey = "pref_camera_antibanding_key";
        // Video and photo keep anti-banding under separate preference keys.
        if (mIsVideo) {
            antiKey = "pref_video_antibanding_key";
        }
        mAntiBanding = initDoubleLineMenu(mAntiBanding,
                antiKey, ANIBANDING_ITEM);

        //image adjust
        if (null != mPreferenceGroup.findPreference("pref_camera_contrast_key")
                || null != mPreferenceGroup
                .findPreference("pref_camera_exposure_key")) {

            // Shown when either contrast or exposure exists. It is a plain text row with no value
            // summary, and tapping it opens the seek bar panel.
            if (mCameraID == 0) {
                mImage_Adjust = initSingleLineMenu(mImage_Adjust,
                    mResources.getString(R.string.image_adjustment), IMAGE_ADJUSTEMTS_ITEM);
            }
        }

        //TIMER
        if (mCameraID == 0) {
            mTimer = initDoubleLineMenu(mTimer,
                "pref_camera_timer_key", TIME_ITEM);
        }

        //Review
        String key = "pref_camera_review_key";
        // Review also uses a separate key in video mode, and onActionUp and the popup listener
        // choose between the same two keys.
        if (mIsVideo) {
            key = "pref_videocamera_review_key";
        }
        mReview = initDoubleLineMenu(mReview, key, REVIEW_ITEM);

        //video quality level
        mVideo_quality_level = initDoubleLineMenu(
                mVideo_quality_level, "pref_video_quality_level_key",
                VIDEO_QUALITY_LEVEL_ITEM);

        //JPEGQUALITY
        mPicture_Quality = initDoubleLineMenu(mPicture_Quality,
                            "pref_camera_jpegquality_key", PICTURE_QUALITY_ITEM);

        //PICTURESIZE
        if (null != mPreferenceGroup.findPreference("pref_camera_picturesize_key")
                && !mIsVideo) {
            // One row covers both the regular and the wide-screen size lists, and it is built only
            // in photo mode.
            pictureSizeInit();
        }

        //WIDE_SCREEN
        if (null != mPreferenceGroup.findPreference("pref_camera_picture_widescreen_key")
                && null != mPreferenceGroup.findPreference("pref_camera_picturesize_key")) {
            // The wide-screen checkbox needs both size lists, because toggling it copies a size
            // from one list to the other.
            wideScreenInit();
        }

        //AUTO_FOCUS
        if (mCameraID == 0) {
            mAuto_Focus = initSingleCheckboxMenu(mAuto_Focus,
                        "pref_camera_auto_focusmode_key", AUTO_FOCUSMODE_ITEM);
        }

        //face detection
        mFace_Detection = initSingleCheckboxMenu(mFace_Detection,
                            "pref_camera_facedetection_key", FACE_DETECTION_ITEM);

        //RED_EYE_REDUCTION
        if (mCameraID == 0) {
            mRed_eye_reduction = initSingleCheckboxMenu(mRed_eye_reduction,
                                    "pref_camera_redeyedetection_key",
                                    RED_EYE_REDUCTION_ITEM);
        }
        //steady photo
        if (mCameraID == 0) {
            mSteady_video = initSingleCheckboxMenu(mSteady_video,
                                "pref_camera_steady_video_key",
                                STEADY_PHOTO_ITEM);
        }

        //HDR
        if (null != mPreferenceGroup
                .findPreference("pref_camera_hdr_save_mode")) {
            if (mCameraID == 0) {
                // hdrInit reads the HDR list without a null check, so it must only run inside this
                // presence test.
                hdrInit();
            }
        }

        //grid line
        mGrid = initSingleCheckboxMenu(mGrid,
                    "pref_camera_grid_key", GRID_ITEM);

        //GPS
        String gpsKey = "pref_camera_gps_key";
        if (mIsVideo) {
            gpsKey = "pref_video_gps_key";
        }
        mGps_Tag = initSingleCheckboxMenu(mGps_Tag,
                gpsKey, GPS_ITEM);

        // The row appears if either key exists, but the key it reads is chosen by mode, not by
        // which key was found.
        if(null != mPreferenceGroup.
                findPreference("pref_camera_shutter_sound_key") || null != mPreferenceGroup.
                findPreference("pref_video_shutter_sound_key")) {
            if (!mIsVideo) {
                shutterSoundInit("pref_camera_shutter_sound_key");
            } else {
                shutterSoundInit("pref_video_shutter_sound_key");
            }
        }

        // Skipped when the caller reported no internal storage.
        if (mIsInternalStorageExist) {
            //save location
            mSaveLocation = initDoubleLineMenu(mSaveLocation,
                    "pref_camera_save_location_key", SAVE_LOCATION_ITEM);
        }

        // Restore default
        String title = mResources.getString(R.string.confirm_restore_title);
        // Added unconditionally and always placed last.
        mRestore_Default = initSingleLineMenu(mRestore_Default, title, RESTORE_ITEM);

        boolean result = true;
        if (mListView.size() == 0) {
            result = false;
        } else {
            // Conflict rules run only after every row exists, because they enable and disable rows
            // through their fields. The effect/distortion flags must be refreshed first, since
            // both handlers read them.
            if (!mIsVideo) {
                effectDistortionEnable = mShootCommon
                        .getEffectDistortionEnableByShoot(mShootCommon.getShootmodeValue());
                dealConflictMenuforCamera();
            }
        }
        return result;
    }

    /**
     * Applies the three rule sets in a fixed order: colour effect, then shoot mode, then
     * distortion. Shoot mode rules only disable rows, so they override anything the effect rules
     * enabled. For example, effect "none" in burst mode first leaves red eye enabled, then
     * burstUpdateItems greys it out. A capture intent always uses "single" here.
     */
    private void dealConflictMenuforCamera() {
        String shootValue = "single";
        if (mPreferenceGroup.findPreference("pref_camera_coloreffect_key") != null) {
            String value =  mComboPreferences.getString(
                    "pref_camera_coloreffect_key",
                    mResources
                        .getString(R.string.pref_camera_coloreffect_default));
            effectChangedUpdateItems(value);
        }

        if (!mIsImageCaptureIntent) {
            shootValue = mShootCommon.getShootmodeValue();
        }
        shootChangeUpdateItems(shootValue);

        String distortionValue = mComboPreferences.getString(
                "pref_camera_distortion_key",
                mResources.getString(R.string.pref_camera_distortion_default));
        distortionChangedUpdateItems(distortionValue);
    }

    /**
     * A missing stored value counts as "on". Any value other than "on" leaves the box unchecked.
     */
    private void shutterSoundInit(String key) {
        mShutterSoundTag = new SingleLineCheckBox(mContext);
        mShutterSoundTag.setTextContent(mResources.getString(R.string.shutter_sound_title));
        mShutterSoundTag.setId(SHUTTER_SOUND_ITEM);
        String statevale = mComboPreferences
                .getString(key,
                        VALUE_ON);
        if(VALUE_ON.equals(statevale)) {
            mShutterSoundStatus = true;
        } else {
            mShutterSoundStatus = false;
        }
        mShutterSoundTag.setCheckBoxState(mShutterSoundStatus);
        addToRootView(mShutterSoundTag);
    }

    /**
     * White balance gets a row only when the distortion preference exists and the white balance
     * preference exists too. Otherwise mWhite_Banlance stays null, and the enable handlers toggle
     * panel item 1 on SuperPanel instead.
     */
    private void initWhitebanlance(String distortionKey, String whitebalanceKey) {
        if (null != mPreferenceGroup.findPreference(distortionKey)) {
            mWhite_Banlance = initDoubleLineMenu(mWhite_Banlance,
                    whitebalanceKey, WHITE_BALANCE_ITEM);
        }
    }

    /**
     * The title comes from the preference list, while the summary is a fixed string. The checkbox
     * starts from the stored value, or the list default if nothing is stored.
     */
    private void hdrInit() {
        mHDR = new DoubleLineCheckBox(mContext);
        ListPreference list = mPreferenceGroup
                .findPreference("pref_camera_hdr_save_mode");
        mHDR.setTitle(list.getTitle());
        mHDR.setSummary(mResources.getString(R.string.pref_camera_hdr_summary));
        mHDR.setCheckBoxState(getViewCheckBoxState(
                "pref_camera_hdr_save_mode", list));
        mHDR.setId(HDR_ITEM);
        addToRootView(mHDR);
    }

    /**
     * The summary comes from the wide-screen list when that list exists and the wide-screen
     * preference is "on". Otherwise it comes from the regular size list. The title is always the
     * same string.
     */
    private void pictureSizeInit() {
        String text;
        mPicture_Size = new DoubleLineStyle(mContext);
        ListPreference list = mPreferenceGroup
                .findPreference("pref_camera_picture_widescreen_key");
        if (getWideScreenState(list)) {
            text = getDoubleLineSummary("pref_camera_picture_widescreen_key",
                    list);
        } else {
            list = mPreferenceGroup.findPreference("pref_camera_picturesize_key");
            text = getDoubleLineSummary("pref_camera_picturesize_key",
                    list);
        }
        mPicture_Size.setTextTitle(mResources.
                        getString(R.string.pref_camera_picturesize_title));
        mPicture_Size.setTextSummary(text);
        mPicture_Size.setId(PICTURE_SIZE_ITEM);
        addToRootView(mPicture_Size);
    }

    /**
     * The checked state is read from "pref_camera_widescreen_key", which is separate from the key
     * of the wide-screen size list.
     */
    private void wideScreenInit() {
        mWide_Screen = new SingleLineCheckBox(mContext);
        mWide_Screen.setTextContent(mResources.getString(R.string.wide_screen));
        mWide_Screen.setId(WIDE_SCREEN_ITEM);
        String viewValue = mComboPreferences.getString(
                "pref_camera_widescreen_key",
                mResources.getString(R.string.pref_camera_widescreen_default));
        mWide_Screen.setCheckBoxState(viewValue.equals(VALUE_ON));
        addToRootView(mWide_Screen);
    }

    /**
     * Clears the selected and pressed state of every row, then highlights selectView only if
     * asked. This ensures at most one row shows as selected.
     */
    private void setViewSelected(View selectView, boolean isNeedHighlight) {
        for (int i = 0; i < mListView.size(); i++) {
            if (mListView.get(i).isSelected()) {
                mListView.get(i).setSelected(false);
            }
            if (mListView.get(i).isPressed()) {
                mListView.get(i).setPressed(false);
            }
        }
        if (isNeedHighlight)
            selectView.setSelected(true);
    }

    /**
     * Dismiss all settings popup window.
     */
    public void dismissPopupWindow(boolean isCloseAll) {
        // Passes isCloseAll straight to the popup. Does nothing before the first list row has been
        // opened.
        if (mSubPopWindow != null) {
            mSubPopWindow.dismissPopupWindows(isCloseAll);
        }
    }

    /**
     * False before any popup has been created.
     */
    public boolean isPopupWindowShowing() {
        return mSubPopWindow != null ? mSubPopWindow.isPopupShowing() : false;
    }

    /**
     * Consumes every event; only a touch-up can make it return false, through onActionUp. Down
     * records the position and presses this row after clearing all others. Up marks the row
     * selected, clears the coordinates and dispatches the tap.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = true;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mCurTouchX = event.getRawX();
            mCurTouchY = event.getRawY();
            setViewSelected(view, false);
            view.setPressed(true);
            mLastTouchView = view;
            break;
        case MotionEvent.ACTION_MOVE:
            mLastTouchX = mCurTouchX;
            mLastTouchY = mCurTouchY;
            mCurTouchX = event.getRawX();
            mCurTouchY = event.getRawY();
            // At orientation 90 or 270 the raw X delta is measured; at any other orientation the
            // raw Y delta is. A step of 4 or more between consecutive samples clears the press.
            // For example, Y going from 100 to 105 clears it, while 100 to 103 keeps it. The first
            // move is compared with the down position.
            if (270 == mOrientation || 90 == mOrientation) {
                if (!(Math.abs(mCurTouchX - mLastTouchX) < mThreshold)) {
                    if (mLastTouchView == null) {
                        mLastTouchView = view;
                    }
                    mLastTouchView.setPressed(false);
                    view.setSelected(false);
                }
            } else {
                if (!(Math.abs(mCurTouchY - mLastTouchY) < mThreshold)) {
                    if (mLastTouchView == null) {
                        mLastTouchView = view;
                    }
                    mLastTouchView.setPressed(false);
                    view.setSelected(false);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            view.setPressed(false);
            view.setSelected(true);
            clearTouchXY();
            mLastTouchView = null;
            result = onActionUp(view);
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Checkbox, HDR, restore and image rows act at once and leave KEY empty. List rows only set
     * KEY, and the block after the switch opens or closes their popup. Every case records the row
     * id in mListViewListenerID. An id with no case leaves KEY empty and still updates
     * mListViewPreListenerID. Always returns true unless the popup check below fails.
     */
    public boolean onActionUp(View view) {
        String KEY = "";
        int viewId = view.getId();
        switch (viewId) {
        case IMAGE_ADJUSTEMTS_ITEM:// image adjustment
            // Shows the seek bar panel and binds a fresh ImagejustmentView to it each time, then
            // closes any open list popup so the two don't overlap.
            if (null != mSuperPanel) {
                (mSuperPanel).displaySeekbar();
                View mImageview = (mSuperPanel).getSeekBarView();
                mImagejustmentView = new ImagejustmentView(mContext, mImageview,
                        mPreferenceGroup);
                mImagejustmentView.initImagejustment(mComboPreferences);
                mImagejustmentView.registerListeners(mListeners);
                if (null != mSubPopWindow) {
                    if (mSubPopWindow.isPopupShowing()) {
                        mSubPopWindow.dismissPopupWindows(false);
                    }
                }
                mListViewListenerID = IMAGE_ADJUSTEMTS_ITEM;
            }
            break;

        case HDR_ITEM:// hdr
            // HDR is a DoubleLineCheckBox, which updateCheckBoxState does not accept, so the
            // toggle is written out here. The reported value is the new state: a checked box
            // becomes "off".
            mHDR.setSelected(false);
            String hdrModevalue;
            if (mHDR.getCheckBoxState()) {
                hdrModevalue = VALUE_OFF;
                mHDR.setCheckBoxState(false);
            } else {
                hdrModevalue = VALUE_ON;
                mHDR.setCheckBoxState(true);
            }
            mListeners.onSharedPreferencesChanged(
                    "pref_camera_hdr_save_mode", hdrModevalue);
            mListViewListenerID = HDR_ITEM;
            if (null != mSubPopWindow) {
                if (mSubPopWindow.isPopupShowing()) {
                    mSubPopWindow.dismissPopupWindows(false);
                }
            }
            break;

        case RED_EYE_REDUCTION_ITEM:// REDEYEDETECTION
            String stateValue = updateCheckBoxState(mRed_eye_reduction);
            mListeners.onSharedPreferencesChanged(
                    "pref_camera_redeyedetection_key", stateValue);
            mListViewListenerID = RED_EYE_REDUCTION_ITEM;
            if (null != mSubPopWindow) {
                if (mSubPopWindow.isPopupShowing()) {
                    mSubPopWindow.dismissPopupWindows(false);
                }
            }

            break;

        case GRID_ITEM:// grid line
            stateValue = updateCheckBoxState(mGrid);
            mListeners.onSharedPreferencesChanged(
                    "pref_camera_grid_key", stateValue);
            mListViewListenerID = GRID_ITEM;
            if (null != mSubPopWindow) {
                if (mSubPopWindow.isPopupShowing()) {
                    mSubPopWindow.dismissPopupWindows(false);
                }
            }
            break;

        case GPS_ITEM:// GPS
            stateValue = updateCheckBoxState(mGps_Tag);
            String key;
            if (!mIsVideo) {
                key = "pref_camera_gps_key";
            } else {
                key = "pref_video_gps_key";
            }
            mListeners.onSharedPreferencesChanged(key, stateValue);
            mListViewListenerID = GPS_ITEM;
            if (null != mSubPopWindow) {
                if (mSubPopWindow.isPopupShowing()) {
                    mSubPopWindow.dismissPopupWindows(false);
                }
            }
            break;

        case WIDE_SCREEN_ITEM:// wide_screen
            stateValue = updateCheckBoxState(mWide_Screen);
            mListeners.onSharedPreferencesChanged(
                    "pref_camera_widescreen_key", stateValue);

            // The checkbox now holds the new state. Switching on copies the current regular size
            // to the nearest wide-screen size by width, and switching off copies it back the other
            // way.
            if (mWide_Screen.getCheckBoxState()) {
                screenchange("pref_camera_picturesize_key",
                        "pref_camera_picture_widescreen_key");
            } else {
                screenchange("pref_camera_picture_widescreen_key",
                        "pref_camera_picturesize_key");
            }
            mListViewListenerID = WIDE_SCREEN_ITEM;

            if (null != mSubPopWindow) {
                if (mSubPopWindow.isPopupShowing()) {
                    mSubPopWindow.dismissPopupWindows(false);
                }
            }
            break;

        case FACE_DETECTION_ITEM:// face_detection
            mFace_Detection.setSelected(false);
            stateValue = updateCheckBoxState(mFace_Detection);
            // Turning face detection on also checks auto focus and writes the same "on" to the
            // auto focus key. Turning it off leaves auto focus unchanged.
            if (mFace_Detection.getCheckBoxState() && mAuto_Focus != null) {
                mAuto_Focus.setCheckBoxState(true);
                mListeners.onSharedPreferencesChanged(
                        "pref_camera_auto_focusmode_key", stateValue);
            }
            mListeners.onSharedPreferencesChanged(
                    "pref_camera_facedetection_key", stateValue);
            mListViewListenerID = FACE_DETECTION_ITEM;
            if (null != mSubPopWindow) {
                if (mSubPopWindow.isPopupShowing()) {
                    mSubPopWindow.dismissPopupWindows(false);
                }
            }
            break;

        case STEADY_PHOTO_ITEM:// steady photo
            stateValue = updateCheckBoxState(mSteady_video);
            mListeners.onSharedPreferencesChanged(
                    "pref_camera_steady_video_key", stateValue);
            mListViewListenerID = STEADY_PHOTO_ITEM;
            if (null != mSubPopWindow) {
                if (mSubPopWindow.isPopupShowing()) {
                    mSubPopWindow.dismissPopupWindows(false);
                }
            }

            break;

        case AUTO_FOCUSMODE_ITEM:// auto_focus
            stateValue = updateCheckBoxState(mAuto_Focus);
            // The reverse rule: turning auto focus off forces face detection off and stores "off"
            // for it.
            if (!mAuto_Focus.getCheckBoxState() && mFace_Detection != null) {
                mFace_Detection.setCheckBoxState(false);
                mListeners.onSharedPreferencesChanged(
                        "pref_camera_facedetection_key",
                        VALUE_OFF);
            }
            mListeners.onSharedPreferencesChanged(
                    "pref_camera_auto_focusmode_key", stateValue);
            mListViewListenerID = AUTO_FOCUSMODE_ITEM;
            if (null != mSubPopWindow) {
                if (mSubPopWindow.isPopupShowing()) {
                    mSubPopWindow.dismissPopupWindows(false);
                }
            }

            break;

        // List rows like this one leave the popup handling to the block after the switch.
        case SAVE_LOCATION_ITEM:
            mListViewListenerID = SAVE_LOCATION_ITEM;
            KEY = "pref_camera_save_location_key";
            break;

        case RESTORE_ITEM:// restore preferences
            mListeners.onRestorePreferencesClicked();
            mListViewListenerID = RESTORE_ITEM;
            if (null != mSubPopWindow) {
                if (mSubPopWindow.isPopupShowing()) {
                    mSubPopWindow.dismissPopupWindows(false);
                }
            }
            break;

        case WHITE_BALANCE_ITEM:// white_balance
            KEY = "pref_camera_whitebalance_key";
            mListViewListenerID = WHITE_BALANCE_ITEM;
            break;

        case ISO_ITEM:// iso
            KEY = "pref_camera_iso_key";
            mListViewListenerID = ISO_ITEM;
            break;

        case PICTURE_QUALITY_ITEM:// jpeg_quality
            KEY = "pref_camera_jpegquality_key";
            mListViewListenerID = PICTURE_QUALITY_ITEM;
            break;

        case PICTURE_SIZE_ITEM:// picture_size
            // The popup key follows the wide-screen checkbox at tap time. A missing checkbox
            // counts as off, so the regular size list is used.
            if (null == mWide_Screen) {
                mWideScreenState = false;
            } else {
                mWideScreenState = mWide_Screen.getCheckBoxState();
            }
            if (mWideScreenState) {
                KEY = "pref_camera_picture_widescreen_key";
            } else {
                KEY = "pref_camera_picturesize_key";
            }
            mListViewListenerID = PICTURE_SIZE_ITEM;
            break;

        case TIME_ITEM:// timer
            KEY = "pref_camera_timer_key";
            mListViewListenerID = TIME_ITEM;
            break;

        case VIDEO_QUALITY_LEVEL_ITEM:// video quality level
            mListViewListenerID = VIDEO_QUALITY_LEVEL_ITEM;
            KEY = "pref_video_quality_level_key";
            break;

        case SCENE_MODE_ITEM:// scene mode
            mListViewListenerID = SCENE_MODE_ITEM;
            KEY = "pref_camera_scenemode_key";
            break;

        case REVIEW_ITEM:// review
            if (mIsVideo) {
                KEY = "pref_videocamera_review_key";
            } else {
                KEY = "pref_camera_review_key";
            }
            mListViewListenerID = REVIEW_ITEM;
            break;

        case SHUTTER_SOUND_ITEM:// shutter sound
            stateValue = updateCheckBoxState(mShutterSoundTag);
            String keyString;
            if (!mIsVideo) {
                keyString = "pref_camera_shutter_sound_key";//mIsVideo false and the shutter is camera
            } else {
                keyString = "pref_video_shutter_sound_key";//mIsVideo true and the shutter is video
            }
            mListeners.onSharedPreferencesChanged(keyString, stateValue);
            mListViewListenerID = SHUTTER_SOUND_ITEM;
            if (null != mSubPopWindow) {
                if (mSubPopWindow.isPopupShowing()) {
                    mSubPopWindow.dismissPopupWindows(false);
                }
            }
            break;
        case ANIBANDING_ITEM:
            mListViewListenerID = ANIBANDING_ITEM;
            if (mIsVideo) {
                KEY = "pref_video_antibanding_key";
            } else {
                KEY = "pref_camera_antibanding_key";
            }

            break;
        }

        // A list row different from the one whose popup is open gets a new popup. The same row
        // again closes it and resets to 0. For example, tap ISO and the popup opens (pre = ISO);
        // tap ISO again and it closes (pre = 0); a third tap opens it again. Rows without a popup
        // just record their id, so the next list row always differs and opens.
        if (KEY != "") {
            if (mListViewListenerID != mListViewPreListenerID) {
                mSubPopWindow = new SubPopupWindows(mContext, view,
                        mSuperPanel, mPreferenceGroup, KEY);
                if (null == mSubPopWindow) {
                    return false;
                }
                // The scene popup needs the computed default so it can mark the right entry when
                // nothing is stored.
                if (KEY.equals("pref_camera_scenemode_key")) {
                    mSubPopWindow.setSceceDefaultValue(mScenceDefaultValue);
                }
                mSubPopWindow.setComboPreferences(mComboPreferences);
                mSubPopWindow.initHaveKeySettingView();
                mSubPopWindow.setOrientationEx(mOrientation);
                mSubPopWindow.registerListeners(new PopupWindowlListener());
                mListViewPreListenerID = mListViewListenerID;
            } else {
                mSubPopWindow.dismissPopupWindows(false);
                mListViewPreListenerID = 0;
            }
        } else {
            mListViewPreListenerID = mListViewListenerID;
        }

        return true;
    }

    /**
     * Returns false when mComboPreferences is null or the wide-screen list is absent. Otherwise it
     * is true only if the stored wide-screen value, or its resource default, equals "on".
     */
    private boolean getWideScreenState(ListPreference list) {
        // wide_Screen_state
        boolean bCheckboxState = false;
        if (mComboPreferences != null) {
            String widescreenstate = mComboPreferences.getString(
                    "pref_camera_widescreen_key",
                    mResources
                            .getString(R.string.pref_camera_widescreen_default));
            if (list == null) {
                bCheckboxState = false;
            }else{
                bCheckboxState = widescreenstate.equals("on");
            }
        }
        return bCheckboxState;
    }

    /**
     * Each row is followed by an ImageLine divider. Only the row is tracked in mListView and given
     * this touch listener. The four overloads do the same thing for each row type.
     */
    private void addToRootView(DoubleLineStyle view) {
        mSettingsRoot.addView(view);
        mSettingsRoot.addView(new ImageLine(mContext));
        mListView.add(view);
        view.setOnTouchListener(this);
    }

    private void addToRootView(DoubleLineCheckBox view) {
        mSettingsRoot.addView(view);
        mSettingsRoot.addView(new ImageLine(mContext));
        mListView.add(view);
        view.setOnTouchListener(this);
    }

    private void addToRootView(SingleLineCheckBox view) {
        mSettingsRoot.addView(view);
        mSettingsRoot.addView(new ImageLine(mContext));
        mListView.add(view);
        view.setOnTouchListener(this);
    }

    private void addToRootView(SingleTextview view) {
        mSettingsRoot.addView(view);
        mSettingsRoot.addView(new ImageLine(mContext));
        mListView.add(view);
        view.setOnTouchListener(this);
    }

    /**
     * Returns a new checkbox row with its stored state, or null without adding anything when the
     * preference is absent. Callers store the result, so the field becomes null, and the enable
     * helpers skip null rows.
     */
    private SingleLineCheckBox initSingleCheckboxMenu(SingleLineCheckBox view,
            String key, int id) {
        SingleLineCheckBox menu;
        ListPreference list = mPreferenceGroup.findPreference(key);
        if (list == null) {
            menu = null;
        } else {
            menu = new SingleLineCheckBox(mContext);
            menu.setTextContent(list.getTitle());
            menu.setId(id);
            menu.setCheckBoxState(getViewCheckBoxState(key, list));
            addToRootView(menu);
        }
        return menu;
    }

    /**
     * Same pattern as initSingleCheckboxMenu, but with the current entry label as the summary.
     * Returns null when the key has no preference.
     */
    private DoubleLineStyle initDoubleLineMenu(DoubleLineStyle view,
            String key, int id) {
        DoubleLineStyle menu;
        ListPreference list = mPreferenceGroup.findPreference(key);
        if (list == null) {
            menu = null;
        } else {
            menu = new DoubleLineStyle(mContext);
            menu.setTextTitle(list.getTitle());
            menu.setTextSummary(getDoubleLineSummary(key, list));
            menu.setId(id);
            addToRootView(menu);
        }
        return menu;
    }

    /**
     * Always creates and adds a row, with no preference lookup.
     */
    private SingleTextview initSingleLineMenu(SingleTextview view,
            String title, int id) {
        SingleTextview menu = new SingleTextview(mContext);
        menu.setContent(title);
        menu.setId(id);
        addToRootView(menu);
        return menu;
    }

    /**
     * Maps the stored value to its display label through the list's value index. If nothing is
     * stored, the list default is used. The exceptions are the size keys, which use null so an
     * unset size shows an empty summary, and scene, which uses the computed default. A value not
     * in the list also gives "". For example, if stored "auto" sits at index 0 of the values, the
     * result is entries[0].
     */
    private String getDoubleLineSummary(String key, ListPreference list) {
        String summary = "";
        String defaultValue = list.getDefaultValue();
        if (key.equals("pref_camera_picturesize_key")
                || key.equals("pref_camera_picture_widescreen_key")) {
            defaultValue = null;
        }else if("pref_camera_scenemode_key".equals(key)){
            defaultValue = mScenceDefaultValue;
        }
        String mvalue = mComboPreferences.getString(key, defaultValue);
        CharSequence[] entries = list.getEntries();

        if (mvalue != null) {
            int index = list.findIndexOfValue(mvalue);
            if (index != -1) {
                summary = entries[index].toString();
            }
        }
        return summary;
    }

    /**
     * Checked when the stored value, or the list default if none is stored, equals "on". The list
     * must not be null.
     */
    private boolean getViewCheckBoxState(String key, ListPreference list) {
        boolean bCheckboxState = false;
        if (null != mComboPreferences) {
            bCheckboxState = mComboPreferences.getString(key,
                    list.getDefaultValue()).equals("on");
        }
        return bCheckboxState;
    }

    /**
     * Flips the box and returns the new state as a string, "on" when it becomes checked. It also
     * drops the selection highlight set on touch-up.
     */
    private String updateCheckBoxState(SingleLineCheckBox view) {
        view.setSelected(false);
        String strState;
        if (view.getCheckBoxState()) {
            strState = "off";
            view.setCheckBoxState(false);
        } else {
            view.setCheckBoxState(true);
            strState = "on";
        }
        return strState;
    }

    /**
     * Reads priKey's stored "WxH" size, takes the width, and picks the first curKey entry with the
     * same width. If none matches, or nothing is stored, it uses the first entry. The result
     * updates the size row summary and is written to curKey. For example, stored "1280x960"
     * against values {"1920x1080","1280x720"} matches index 1 and writes "1280x720". Every value
     * in the curKey list must start with a number followed by "x".
     */
    private void screenchange(String priKey, String curKey) {
        ListPreference curScreenList = mPreferenceGroup.findPreference(curKey);
        CharSequence[] keyentries = curScreenList.getEntries();
        CharSequence[] keyValues = curScreenList.getEntryValues();
        String textvalue = mComboPreferences.getString(priKey, "");
        int index = -1;
        int sep = textvalue.indexOf("x");
        int priWidth = sep < 0 ? -1 : Integer.parseInt(textvalue.substring(0, sep));
        int curWidth = 0;
        for (int i = 0; i < keyValues.length; i++) {
            String value = keyValues[i].toString();
            curWidth = Integer.parseInt(value.substring(0, value.indexOf("x")));
            if (priWidth == curWidth) {
                index = i;
                break;
            }
        }
        String picturesizesummary;
        String picturesizetext;
        if (index != -1) {
            picturesizesummary = keyentries[index].toString();
            picturesizetext = keyValues[index].toString();
        } else {
            picturesizetext = keyValues[0].toString();
            picturesizesummary = keyentries[0].toString();
        }
        mPicture_Size.setTextSummary(picturesizesummary);
        mListeners.onSharedPreferencesChanged(curKey, picturesizetext);
    }

    /**
     * Disabling also removes the touch listener, so a greyed row ignores taps entirely. Enabling
     * attaches this listener again. The two helpers below do the same for the other row types.
     */
    private void setSingleLineCheckBoxEnable(SingleLineCheckBox view,
            boolean isEnable) {
        if (null != view) {
            if (isEnable) {
                view.setEnableEx(true);
                view.setOnTouchListener(this);
            } else {
                view.setEnableEx(false);
                view.setOnTouchListener(null);
            }
        }
    }

    private void setDoubleLineEnable(DoubleLineStyle view, boolean isEnable) {
        if (null != view) {
            if (isEnable) {
                view.setEnableEx(true);
                view.setOnTouchListener(this);
            } else {
                view.setEnableEx(false);
                view.setOnTouchListener(null);
            }
        }
    }

    private void setSingleLineEnable(SingleTextview view, boolean isEnable) {
        if (null != view) {
            if (isEnable) {
                view.setEnableEx(true);
                view.setOnTouchListener(this);
            } else {
                view.setEnableEx(false);
                view.setOnTouchListener(null);
            }
        }
    }

    /**
     * Copies the chosen label into the matching row and always forwards the raw value to
     * SuperPanel's listeners, even for keys with no matching row here. A scene change also reruns
     * the scene rules, so dependent rows follow the new scene.
     */
    private class PopupWindowlListener implements SubPopupWindows.Listenerex {
        @Override
        public void onItemSelected(String KEY, String value, String showValue) {
            if (KEY.equals("pref_camera_whitebalance_key")) {
                mWhite_Banlance.setTextSummary(showValue);
            } else if (KEY.equals("pref_camera_iso_key")) {
                mISO.setTextSummary(showValue);
            } else if (KEY.equals("pref_camera_picturesize_key")) {
                mPicture_Size.setTextSummary(showValue);
            } else if (KEY.equals("pref_camera_jpegquality_key")) {
                mPicture_Quality.setTextSummary(showValue);
            } else if (KEY.equals("pref_camera_timer_key")) {
                mTimer.setTextSummary(showValue);
            } else if (KEY.equals("pref_camera_picture_widescreen_key")) {
                mPicture_Size.setTextSummary(showValue);
            } else if (KEY.equals("pref_camera_save_location_key")) {
                mSaveLocation.setTextSummary(showValue);
            } else if (KEY.equals("pref_camera_scenemode_key")) {
                mSceneMode.setTextSummary(showValue);
                sceneChangeedUpdateItems(value);
            } else if (KEY.equals("pref_camera_review_key")
                    || KEY.equals("pref_videocamera_review_key")) {
                mReview.setTextSummary(showValue);
            } else if (KEY.equals("pref_video_quality_level_key")) {
                mVideo_quality_level.setTextSummary(showValue);
            } else if ("pref_camera_antibanding_key".equals(KEY)
                    || "pref_video_antibanding_key".equals(KEY)) {
                mAntiBanding.setTextSummary(showValue);
            }
            mListeners.onSharedPreferencesChanged(KEY, value);
        }

        @Override
        public void onPopupWindowDismiss() {
            // Resetting to 0 lets the next tap on the same row open its popup again.
            if (null != mSuperPanel) {
               mListViewPreListenerID = 0;
            }
        }
    };


    /**
     * These setters must run before viewInit, which reads the preference group, stored preferences
     * and listeners.
     */
    public void registerListeners(SuperPanel.Listeners listeners) {
        mListeners = listeners;
    }

    public void setPreferenceGroupEx(PreferenceGroup preferenceGroup) {
        mPreferenceGroup = preferenceGroup;
    }

    public void setComboPreferences(ComboPreferences comboPreferences) {
        mComboPreferences = comboPreferences;
    }

    /**
     * Also decides which touch axis onTouch measures. The value is pushed to an open popup so it
     * can follow the rotation.
     */
    public void setOrientationEx(int orientation) {
        mOrientation = orientation;
        if (null != mSubPopWindow) {
            mSubPopWindow.setOrientationEx(orientation);
        }
    }

    /**
     * Changes only the checkbox display; no preference is written.
     */
    public void setGPSstatus(boolean state) {
        if (null != mGps_Tag) {
            mGps_Tag.setCheckBoxState(state);
        }
    }

    /**
     * Only the default scene value enables white balance, ISO and image adjustment. In that case
     * ShootCommon decides auto focus for the shoot mode. Any other scene disables all four. For
     * example, with default "auto", choosing "night" greys out ISO, image adjustment, auto focus
     * and white balance.
     */
    private void sceneChangeedUpdateItems(String value) {

        mIsEnableWhite = false;
        mIsEnableIso = false;
        mIsEnableImage = false;
        boolean autoFocusEnable = false;
        if(value.equals(mScenceDefaultValue)) {
            mIsEnableIso = true;
            mIsEnableWhite = true;
            mIsEnableImage = true;
            String shootValue = "single";
            if (!mIsImageCaptureIntent) {
                shootValue = mShootCommon.getShootmodeValue();
            }
            autoFocusEnable = mShootCommon.getAutoFocusEnable(shootValue);
        }
        setSingleLineCheckBoxEnable(mAuto_Focus, autoFocusEnable);
        if (null != mWhite_Banlance) {
            setDoubleLineEnable(mWhite_Banlance, mIsEnableWhite);
        } else {
            // With no white balance row, the setting lives in the SuperPanel instead, at item 1.
            mSuperPanel.setPanelItemEnable(1, mIsEnableWhite);
        }
        setDoubleLineEnable(mISO, mIsEnableIso);
        setSingleLineEnable(mImage_Adjust, mIsEnableImage);
    }

    /**
     * There are three cases. If effect rules are off for this shoot mode, the shoot mode decides:
     * lowlight keeps only white balance; hdr and panorama enable white balance, image and ISO but
     * not scene; others enable scene and apply the scene rules. Red eye is enabled in that case.
     * If rules are on and the effect is "none", red eye and steady follow the shoot mode and scene
     * rules apply. Any other effect disables scene, white balance, ISO, image and red eye.
     */
    private void effectChangedUpdateItems(String value) {

        String shootValue = mComboPreferences.
                                getString("pref_camera_shootmode_key",mResources.
                                getString(R.string.pref_camera_shootmode_default));
        if (mIsImageCaptureIntent) {
            shootValue = "single";
        }
        String scenesModeValue = mShootCommon.getScenemodeValue();


        // index 0: effect enable flag
        if (!effectDistortionEnable[0]) {
            if (!("hdr".equals(shootValue)) && !("panorama".equals(shootValue))) {
                if ("lowlight".equals(shootValue)) {
                    mIsEnableSceneMode = false;
                    mIsEnableWhite     = true;
                    mIsEnableImage     = false;
                    mIsEnableIso       = false;
                } else {
                    mIsEnableSceneMode = true;
                    sceneChangeedUpdateItems(scenesModeValue);
                }
            } else/* hdr or panorama */{
                mIsEnableSceneMode = false;
                mIsEnableWhite = true;
                mIsEnableImage = true;
                mIsEnableIso = true;
            }
            mIsEnableRed = true;
        } else if (value.equals("none")) {
            redSteadyEnableByShoot(shootValue);
            setSingleLineCheckBoxEnable(mSteady_video, mIsEnableSteady);
            sceneChangeedUpdateItems(scenesModeValue);
            mIsEnableSceneMode = true;
        } else {
            mIsEnableWhite = false;
            mIsEnableSceneMode = false;
            mIsEnableIso = false;
            mIsEnableImage = false;
            mIsEnableRed = false;
        }
        setDoubleLineEnable(mSceneMode, mIsEnableSceneMode);
        setSingleLineCheckBoxEnable(mRed_eye_reduction, mIsEnableRed);
        if (null != mWhite_Banlance) {
            setDoubleLineEnable(mWhite_Banlance, mIsEnableWhite);
        } else {
            mSuperPanel.setPanelItemEnable(1, mIsEnableWhite);
        }

        setDoubleLineEnable(mISO, mIsEnableIso);
        setSingleLineEnable(mImage_Adjust, mIsEnableImage);
    }

    /**
     * for condition check when distortion changed the relative items should be
     * updated automatically.
     */
    private void distortionChangedUpdateItems(String Value) {
        // Runs only when the face detection row exists. With distortion rules on, any distortion
        // other than "none" disables face detection, and "none" leaves it untouched. With the
        // rules off, ShootCommon decides per shoot mode.
        if (null != mFace_Detection) {
            String shootValue = mComboPreferences.getString(
                                    "pref_camera_shootmode_key",
                                    mResources.getString(R.string.pref_camera_shootmode_default));
            if (mIsImageCaptureIntent) {
                shootValue = "single";
            }
            // index 1: distortion enable flag
            if (effectDistortionEnable[1]) {
                if (!Value.equals("none")) {
                    setSingleLineCheckBoxEnable(mFace_Detection, false);
                }
            } else {
                boolean isFaceEnable = mShootCommon.faceDectectionEnableByShoot(shootValue);
                setSingleLineCheckBoxEnable(mFace_Detection, isFaceEnable);
            }

        }

    }

    /**
     * Enable or disable red and steady menu according shoot mode.
     */
    private void redSteadyEnableByShoot(String shootValue) {
        // Only "single" shoot mode enables the red eye and steady rows.
        if (shootValue.equals("single")) {
            mIsEnableRed = true;
            mIsEnableSteady = true;
        } else {
            mIsEnableRed = false;
            mIsEnableSteady = false;
        }
    }

    /**
     * for condition filter that when shoot mode changed, the relative items
     * should be updated automatically.
     */
    private void shootChangeUpdateItems(String value) {
        // ShootCommon turns the shoot value into an index, and each listed case greys out a fixed
        // set of rows. No case re-enables anything. Any index not listed, and the zsl case, leaves
        // the rows as they are.
        int index = mShootCommon.transformVauletoInt(value);
        switch (index) {
        case 1:// panorama
            panoramaUpdateItems();
            break;
        case 2:// group
            groupUpdateItems();
            break;
        case 3:// burst
            burstUpdateItems();
            break;
        case 4:// hdr
            hdrUpdateItems();
            break;
        case 5:// smile
            smileUpdateItems();
            break;
        case 7:// action
            anctionUpdateItems();
            break;
        case 8:// zsl
            zslUpdateItems();
            break;
        case 6:// beauty
            beautyUpdatesItems();
            break;
        case 9:// lowlight
            lowlightUpdateItems();
            break;
        }
    }

    private void panoramaUpdateItems() {
        setDoubleLineEnable(mTimer, false);
        setDoubleLineEnable(mReview, false);
        setDoubleLineEnable(mPicture_Size, false);
        setSingleLineCheckBoxEnable(mRed_eye_reduction, false);
        setSingleLineCheckBoxEnable(mWide_Screen, false);
        setSingleLineCheckBoxEnable(mAuto_Focus, false);
        setDoubleLineEnable(mSceneMode, false);
    }

    private void burstUpdateItems() {
        setDoubleLineEnable(mTimer, false);
        setDoubleLineEnable(mReview, false);
        setSingleLineCheckBoxEnable(mRed_eye_reduction, false);
    }

    private void smileUpdateItems() {
        setSingleLineCheckBoxEnable(mAuto_Focus, false);
        setSingleLineCheckBoxEnable(mFace_Detection, false);
        setDoubleLineEnable(mTimer, false);
        setDoubleLineEnable(mReview, false);
        setSingleLineCheckBoxEnable(mRed_eye_reduction, false);
    }

    private void beautyUpdatesItems() {
        setSingleLineCheckBoxEnable(mAuto_Focus, false);
        setSingleLineCheckBoxEnable(mFace_Detection, false);
    }

    private void groupUpdateItems() {
        setDoubleLineEnable(mTimer, false);
        setDoubleLineEnable(mReview, false);
        setSingleLineCheckBoxEnable(mRed_eye_reduction, false);
        setSingleLineCheckBoxEnable(mAuto_Focus, false);
        setSingleLineCheckBoxEnable(mFace_Detection, false);
        setDoubleLineEnable(mPicture_Size, false);
    }

    private void hdrUpdateItems() {
        setDoubleLineEnable(mTimer, false);
        setSingleLineCheckBoxEnable(mRed_eye_reduction, false);
        setDoubleLineEnable(mSceneMode, false);
    }

    /**
     * Kept as a case so zsl is explicitly left with every row as it was.
     */
    private void zslUpdateItems() {
    }

    private void anctionUpdateItems() {
        setDoubleLineEnable(mTimer, false);
        setSingleLineCheckBoxEnable(mRed_eye_reduction, false);
        setDoubleLineEnable(mPicture_Size, false);
        setDoubleLineEnable(mReview, false);
    }

    private void lowlightUpdateItems() {
        setSingleLineCheckBoxEnable(mRed_eye_reduction, false);
        setDoubleLineEnable(mSceneMode, false);
        setDoubleLineEnable(mISO, false);
        setSingleLineEnable(mImage_Adjust, false);
    }

    /**
     * Does nothing when no popup has been created yet.
     */
    public void dismissPopupWindowNoAni() {
        if (null != mSubPopWindow) {
            mSubPopWindow.dismissPopupWindowNoAni();
        }
    }

    /**
     * Must be set before viewInit. It switches to the video preference keys and skips ShootCommon
     * and the conflict rules.
     */
    public void setVidoState(boolean state) {
        mIsVideo = state;
    }

    /**
     * When true, the conflict rules treat the shoot mode as "single" instead of reading it.
     */
    public void setImageCaptureIntent(boolean isImageCaptureIntent) {
        mIsImageCaptureIntent = isImageCaptureIntent;
    }

    public void setInternalStorageExist(boolean exist) {
        mIsInternalStorageExist = exist;
    }

    /**
     * Zeroing lets the next gesture start from the coordinates of its own ACTION_DOWN.
     */
    private void clearTouchXY() {
        mLastTouchX = 0;
        mLastTouchY = 0;
        mCurTouchX = 0;
        mCurTouchY = 0;
    }

    /**
     * Only camera id 0 gets the camera-only rows; it must be set before viewInit.
     */
    public void setCameraID(int cameraID) {
        mCameraID = cameraID;
    }

    /**
     * Lets outside code grey out or restore the review row. It does nothing if the row was not
     * created. setStorageLocationEnable does the same for the save location row.
     */
    public void setReviewEnable(boolean isEnable) {
        setDoubleLineEnable(mReview, isEnable);
    }

    public void setStorageLocationEnable(boolean isEnable) {
        setDoubleLineEnable(mSaveLocation, isEnable);
    }

}
