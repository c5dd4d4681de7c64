/*
 * Shows a single-choice list popup for one preference key inside the parent panel's setting menu
 * view and writes the picked entry back to that ListPreference. initHaveKeySettingView builds rows
 * of title plus radio drawable from the PreferenceGroup, attaches them to the menu's ListView,
 * wires touch and click handlers, then shows the menu with an animation. A click stores the new
 * index, notifies the registered Listenerex, moves the radio mark and asks the panel to close.
 * setComboPreferences must come before initHaveKeySettingView, and registerListeners before any
 * click or dismissal, since both fields are used without null checks.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.android.hwcamera.ComboPreferences;
import com.android.hwcamera.ListPreference;
import com.android.hwcamera.PreferenceGroup;
import com.android.hwcamera.R;
import com.android.hwcamera.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class SubPopupWindows {
    private final static String TAG = "SubPopupWindows";
    private Context mContext;
    private String mKey;
    private CharSequence[] keyvalues;
    private View mParent;
    private RotateLinearLayout mSettingMenu;
    private ListView mList;
    private RotateLinearLayout mLayout;
    private PreferenceGroup mPreferenceGroup;
    private ListPreference mListpre;
    private SimpleAdapter mShootModeadpter;
    private ArrayList<HashMap<String, Object>> listItem;
    /**
     * Index 0 is the unselected radio image and index 1 the selected one; rows store these
     * resource ids under "Radioimage".
     */
    private int[] mRadioDrawable = new int[] { R.drawable.btn_radio_off, R.drawable.btn_radio_on };
    /**
     * Tracks logical visibility; it is cleared as soon as a dismissal starts, before the exit
     * animation ends.
     */
    private boolean isPopupWindowShowing = false;
    private SuperPanel mParentSuperPanel;
    /**
     * Only left and top of each rect are used, as the menu's margins for that device rotation;
     * right and bottom stay 0.
     */
    private Rect mFirstQuarterRect = null;// 90
    private Rect mSecondQuarterRect = null;// 180
    private Rect mThirdQuarterRect = null;// 270
    private Rect mDefaultRect = null;// 0
    private ComboPreferences mComboPreferences;
    private String mSetValue;
    private Listenerex mListeners;
    /**
     * False when the group holds no preference for mKey; initHaveKeySettingView returns it.
     */
    private boolean mHasDataState = true;
    /**
     * Replaces the preference default only for the scene mode key when no value is saved.
     */
    private String mScenceDefaultValue = "auto";

    interface Listenerex {
        void onItemSelected(String key, String value, String label);

        void onPopupWindowDismiss();
    }

    /**
     * The setting menu is fetched here only if a panel is given, and fetched again in
     * initHaveKeySettingView.
     */
    public SubPopupWindows(Context context, View v, SuperPanel mSubsettingPanel, PreferenceGroup group, String key) {
        this.mContext = context;
        mParent = v;
        mPreferenceGroup = group;
        mKey = key;
        mParentSuperPanel = mSubsettingPanel;
        if (mParentSuperPanel != null) {
            mSettingMenu = mParentSuperPanel.getSettingmenu();
        }
    }

    /**
     * Returns false when the key has no preference, but still shows the popup, then with an empty
     * list.
     */
    public boolean initHaveKeySettingView() {
        mSettingMenu = mParentSuperPanel.getSettingmenu();
        initHaveKeydata();
        // mLayout being non-null is what lets setOrientationEx run, and the rects it reads are
        // computed just after, in creatPopupWindows.
        mLayout = mSettingMenu;
        mList = (ListView) mSettingMenu.findViewById(R.id.lv);
        mShootModeadpter = new SimpleAdapter(mContext, listItem, R.layout.sub_popupwindows_list_item, new String[] { "ItemTitle",
                "Radioimage" }, new int[] { R.id.listtitle, R.id.listradioimg });

        mList.setAdapter(mShootModeadpter);
        mList.setDivider(mContext.getResources().getDrawable(R.drawable.divider_vertical_dark));
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        creatPopupWindows();

        // Returning false leaves scrolling and item clicks to the list; the handler only reports
        // activity to the panel.
        mList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mParentSuperPanel.updatePanelIdleState();
                return false;
            }
        });

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = position;
                // If the saved value is not among the entries this is -1, and ChangeRadioImg(-1,
                // false) below then clears every row before the new one is marked.
                int oldIndex = mListpre.findIndexOfValue(mListpre.getValue());
                mParentSuperPanel.updatePanelIdleState();
                // The preference is written only on a real change, under the shared preferences'
                // lock; the listener below is still notified when the same row is tapped again.
                if (oldIndex != index) {
                    synchronized (mListpre.getSharedPreferences()) {
                        mListpre.setValueIndex(index);
                    }
                }
                mListeners.onItemSelected(mKey, mListpre.getValue(), mListpre.getEntry());
                ChangeRadioImg(oldIndex, false);
                ChangeRadioImg(position, true);
                mParentSuperPanel.closePopWindowOnly();
            }
        });
        return mHasDataState;
    }

    /**
     * Computes the per-rotation margins first, so setOrientationEx has them once the menu is
     * visible.
     */
    public void creatPopupWindows() {
        calculateRect();
        mSettingMenu.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mParentSuperPanel.updatePanelIdleState();
                return false;
            }
        });
        mSettingMenu.setVisibility(View.VISIBLE);
        Animation photoFlyAnimation;
        // Tablets load the landscape "out" animation to show the menu, phones the "in" one;
        // dismissal uses the opposite pair.
        if (com.android.hwcamera.Util.isTabletUI()) {
            photoFlyAnimation = AnimationUtils.loadAnimation(mSettingMenu.getContext(), R.anim.popupwindow_out_landscape);
        } else {
            photoFlyAnimation = AnimationUtils.loadAnimation(mSettingMenu.getContext(), R.anim.popupwindow_in);
        }
        mSettingMenu.setAnimation(photoFlyAnimation);
        mSettingMenu.startAnimation(photoFlyAnimation);
        setPopupShowing(true);
    }

    /**
     * Does nothing if already dismissed. The view is hidden only when the exit animation ends;
     * with isCloseParent true the panel is also told to start closing at that point.
     */
    public void dismissPopupWindows(boolean isCloseParent) {
        if (isPopupShowing()) {
            Animation popWindowdismissAnimation;
            if (com.android.hwcamera.Util.isTabletUI()) {
                popWindowdismissAnimation = AnimationUtils.loadAnimation(mSettingMenu.getContext(), R.anim.popupwindow_in_landscape);
            } else {
                popWindowdismissAnimation = AnimationUtils.loadAnimation(mSettingMenu.getContext(), R.anim.popupwindow_out);
            }
            if (isCloseParent) {
                popWindowdismissAnimation.setAnimationListener(animationListener);
            } else {
                popWindowdismissAnimation.setAnimationListener(dismissWindowOnlyListener);
            }
            mSettingMenu.setAnimation(popWindowdismissAnimation);
            mSettingMenu.startAnimation(popWindowdismissAnimation);
            // Flag and listener update happen right away, so callers see the popup as closed while
            // it is still animating out.
            setPopupShowing(false);
            mListeners.onPopupWindowDismiss();
        }
    }

    /**
     * Hides the menu at once and skips the panel close callback that the animated path can
     * trigger.
     */
    public void dismissPopupWindowNoAni() {
        if (isPopupShowing()) {
            mSettingMenu.setVisibility(View.GONE);
            setPopupShowing(false);
            mListeners.onPopupWindowDismiss();
        }
    }

    public boolean isPopupShowing() {
        return isPopupWindowShowing;
    }

    private void setPopupShowing(boolean isshowing) {
        isPopupWindowShowing = isshowing;
    }

    /**
     * selectedItem -1 resets all rows to the off image. Otherwise only that row is changed;
     * SimpleAdapter.getItem returns the stored map itself, so the put is what the list draws after
     * notifyDataSetChanged.
     */
    public void ChangeRadioImg(int selectedItem, boolean state) {
        SimpleAdapter currentShootAdapter = mShootModeadpter;
        if (-1 == selectedItem) {
            int itemNum = currentShootAdapter.getCount();
            for (int i = 0; i < itemNum; i++) {
                HashMap<String, Object> currentmap = (HashMap<String, Object>) currentShootAdapter.getItem(i);
                currentmap.put("Radioimage", mRadioDrawable[0]);
            }
            currentShootAdapter.notifyDataSetChanged();
        } else {
            HashMap<String, Object> currentmap = (HashMap<String, Object>) currentShootAdapter.getItem(selectedItem);
            if (state) {
                currentmap.put("Radioimage", mRadioDrawable[1]);
                // Here mSetValue becomes the row title text, whereas initHaveKeydata fills it with
                // the stored preference value.
                mSetValue = currentmap.get("ItemTitle").toString();
            } else {
                currentmap.put("Radioimage", mRadioDrawable[0]);
            }
            currentShootAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds listItem from scratch, so each call drops earlier rows.
     */
    private void initHaveKeydata() {
        listItem = new ArrayList<HashMap<String, Object>>();
        mListpre = mPreferenceGroup.findPreference(mKey);
        if (mListpre == null) {
            mHasDataState = false;
        } else {
            keyvalues = mListpre.getEntries();
            String defalueValue = mListpre.getDefaultValue();
            if (mKey.equals("pref_camera_scenemode_key")) {
                defalueValue = mScenceDefaultValue;
            }
            // Needs mComboPreferences set beforehand; the default is used only when nothing is
            // stored for the key.
            mSetValue = mComboPreferences.getString(mKey, defalueValue);
            for (int i = 0; i < keyvalues.length; i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("ItemTitle", keyvalues[i].toString());
                // A row is marked when its index matches the saved value's index. Example: three
                // entries with the saved value at index 1 give off, on, off; an unknown value
                // gives -1 and all rows off.
                if (i == mListpre.findIndexOfValue(mSetValue)) {
                    map.put("Radioimage", mRadioDrawable[1]);
                } else {
                    map.put("Radioimage", mRadioDrawable[0]);
                }
                listItem.add(map);
            }
            mHasDataState = true;
        }
    }

    public String getSetValue() {
        return mSetValue;
    }

    public void registerListeners(Listenerex listeners) {
        mListeners = listeners;
    }

    public void setComboPreferences(ComboPreferences comboPreferences) {
        mComboPreferences = comboPreferences;
    }

    /**
     * Maps 90, 180 and 270 to menu orientations 1, 2 and 3; any other value, 0 included, takes the
     * default rect and orientation 0. The menu's layout params must be
     * RelativeLayout.LayoutParams.
     */
    public void setOrientationEx(int orientation) {
        if (mLayout != null) {
            RelativeLayout.LayoutParams mRelativeLayoutParams = (RelativeLayout.LayoutParams) mSettingMenu.getLayoutParams();
            switch (orientation) {
            case 90:
                mRelativeLayoutParams.setMargins(mFirstQuarterRect.left, mFirstQuarterRect.top, mFirstQuarterRect.right,
                        mFirstQuarterRect.bottom);
                mSettingMenu.setOrientation(1);
                break;
            case 180:
                mRelativeLayoutParams.setMargins(mSecondQuarterRect.left, mSecondQuarterRect.top, mSecondQuarterRect.right,
                        mSecondQuarterRect.bottom);
                mSettingMenu.setOrientation(2);
                break;
            case 270:
                mRelativeLayoutParams.setMargins(mThirdQuarterRect.left, mThirdQuarterRect.top, mThirdQuarterRect.right,
                        mThirdQuarterRect.bottom);
                mSettingMenu.setOrientation(3);
                break;
            default:// 0
                mRelativeLayoutParams.setMargins(mDefaultRect.left, mDefaultRect.top, mDefaultRect.right, mDefaultRect.bottom);
                mSettingMenu.setOrientation(0);
                break;
            }
        }
    }

    /**
     * Used when only the popup closes: hides the menu after the exit animation.
     */
    private Animation.AnimationListener dismissWindowOnlyListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mSettingMenu.setVisibility(View.GONE);
        }
    };
    /**
     * Used when the parent panel closes too: hides the menu, then starts the panel's close.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mSettingMenu.setVisibility(View.GONE);
            mParentSuperPanel.onPanelStartClose();
        }
    };

    /**
     * Offsets come from MenuCommon sizes and differ for tablet and phone layouts; integer division
     * rounds centred positions down.
     */
    private void calculateRect() {
        int defaultXoffset;// 0
        int defaultYoffset;// 0
        int firstXoffset;// 90
        int firstYoffset;// 90
        int secondXoffset;// 180
        int secondYoffset;// 180
        int thirdXoffset;// 270
        int thirdYoffset;// 270

        if (com.android.hwcamera.Util.isTabletUI()) {
            defaultXoffset = MenuCommon.getPanelContentLength() + MenuCommon.getPanelSubContentLengthLandscape()
                    - MenuCommon.getMenuCollapseLength();
            ;
            // Centres the menu along the screen-width axis: the free space left over by the menu
            // height is split in two.
            defaultYoffset = (MenuCommon.getScreenWidth() - MenuCommon.getThirdMenuHeight()) / 2;
            firstXoffset = (MenuCommon.getPanelContentLength() + MenuCommon.getPanelSubContentLengthPortrait() - MenuCommon
                    .getThirdMenuHeight()) / 2;
            firstYoffset = MenuCommon.getThirtMenuMarginEdge();
            secondXoffset = defaultXoffset;
            secondYoffset = defaultYoffset;
            thirdXoffset = firstXoffset;
            thirdYoffset = MenuCommon.getScreenWidth() - MenuCommon.getThirtMenuMarginEdge() - MenuCommon.getThirdMenuWidth();
        } else {
            // Pins the menu near the far edge. Example: screen width 720, edge margin 20 and menu
            // width 300 give a left margin of 400, leaving 20 pixels on the right.
            defaultXoffset = MenuCommon.getScreenWidth() - MenuCommon.getThirtMenuMarginEdge() - MenuCommon.getThirdMenuWidth();
            defaultYoffset = MenuCommon.getPanelContentLength()
                    + (MenuCommon.getPanelSubContentLengthPortrait() - MenuCommon.getThirdMenuHeight()) / 2;
            // With the screen rotated, the menu's height lies along x, so centring uses the
            // height, not the width.
            firstXoffset = (MenuCommon.getScreenWidth() - MenuCommon.getThirdMenuHeight()) / 2;
            firstYoffset = MenuCommon.getPanelContentLength() + MenuCommon.getPanelSubContentLengthLandscape()
                    - MenuCommon.getMenuCollapseLength();
            secondXoffset = MenuCommon.getThirtMenuMarginEdge();
            secondYoffset = defaultYoffset;
            thirdXoffset = firstXoffset;
            thirdYoffset = firstYoffset;
        }

        mFirstQuarterRect = new Rect(firstXoffset, firstYoffset, 0, 0);// 90
        mSecondQuarterRect = new Rect(secondXoffset, secondYoffset, 0, 0);// 180
        mThirdQuarterRect = new Rect(thirdXoffset, thirdYoffset, 0, 0);// 270
        mDefaultRect = new Rect(defaultXoffset, defaultYoffset, 0, 0);// 0
    }

    /**
     * Only affects rows built by a later initHaveKeySettingView call, and only for the scene mode
     * key.
     */
    public void setSceceDefaultValue(String value) {
        mScenceDefaultValue = value;
    }
}
