/*
 * Slide-out camera settings panel whose four first-level items each open a second-level submenu
 * inside a ViewFlipper. A click goes to a per-item init method, which either prepares a list or
 * settings view or hands a preference key to Listeners.gallerExEntry and closes the panel. Opening
 * grows the submenu container by a fixed pixel step per Handler message until it reaches
 * mSubAnimLength, and closing shrinks it the same way. The state these steps share is the
 * container's layout params (height on phones, width on tablets), mSubMenuState and the rotation
 * offset that orders the flipper children. Every touch restarts an idle timer whose message closes
 * one menu layer at a time. Clicks that open a submenu read mSubPanel, so initVideoSubPanel or
 * initImageSubPanel must run before the first such click.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Camera.CameraInfo;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.android.hwcamera.CameraSettings;
import com.android.hwcamera.ComboPreferences;
import com.android.hwcamera.IconListPreference;
import com.android.hwcamera.PreferenceGroup;
import com.android.hwcamera.R;
import com.android.hwcamera.RotateImageView;
import com.android.hwcamera.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own Panel listener, so the base panel's open, close and start-close callbacks drive
 * the submenu reset and the stepped close. It also handles clicks on the four first-level items.
 */
public class SuperPanel extends Panel implements Panel.OnPanelListener,View.OnClickListener{
	
	private static final String TAG = "superpanel";
	private static final boolean DEBUG = false;
	/**
	 * Number of sub panels rotated into the flipper; mSubPanel must hold at least this many views,
	 * because onClick reads indices 0 to 3.
	 */
	private static final int PANELNUMER = 4;
	/**
	 * Position used when a clicked view matches none of the four items.
	 */
	private static final int DEFALTNUM = -1;
	private static final int ID_ADVANCESETTINGS = 0;
	private static final int ID_COLOR_EFFECT = 2;

	/**
	 * four first-level menu items: first, second, third, fourth,
	 * each id corresponds to the position of the item
	 * */
	private static final int ID_FIRSTVIEW = 0;
	private static final int ID_SECONDVIEW = 1;
	private static final int ID_THIRDVIEW = 2;
	private static final int ID_FOURTHVIEW = 3;

	//define four levels menu ID,init during use
	public static final int IMAGE_ADJUSTMENT_MENU_INDEX = 2;
	public static final int SHOOTIGN_MODE_MENU_INDEX = 3;
	public static final int COLOR_EFFECT_MENU_INDEX = 2;
	public static final int DISTORTION_MENU_INDEX = 1;
	
	public static final int WHITE_BALANCE_MENU_INDEX = 1;
	public static final int VIDEO_SIZE_MENU_INDEX = 3;
	public static final int SETTING_MENU_INDEX = 0;
	/**
	 * three level menu 
	 * */
	private static final int ID_IMAGEADJUSTMENT = 2;
	private static final int ID_SHOOTINGMODE = 3;
	/**
	 * reserved for video menu
	 * */
	private static final int ID_VIDEO_WHITEBALANCE = 2;
	/**
	 * Index of the flipper child that initVideoSubPanel takes as the fourth video panel; child 3
	 * is not used in video mode.
	 */
	private static final int ID_VIDEO_RESOLUTION = 4;
	private static final int ID_WHITE_BALANCE = 1;
	private static final int ID_VIDEO_DISTORTION = 1;
	/**
	 * messages handled by mHandler
	 * */
	private static final int OPEN_SUB_MENU_MSG 	= 0x1;
	private static final int CLOSE_ALL_SUBMENU_MSG 	= 0x2;
	private static final int IDLE_TIME_OUT_MSG = 0x3;
	private static final int CLOSE_SUB_MENU_MSG 	= 0x4;

	/**
	 * Delay after the last touch before IDLE_TIME_OUT_MSG fires; updatePanelIdleState reschedules
	 * it on every dispatched touch.
	 */
	private static final int MAXIDLETIME = Util.getDelayTime(8000);
	
	private SettingsView mSettingsViewEx;
    private ListSubSettingView mVideoSizeView;
    private ListSubSettingView mShootModeView;
    private ListSubSettingView mWhiteBalance;
    private View mSeekBarView;
	private LinearLayout.LayoutParams subViewParam;
	private PreferenceGroup mPreferenceGroup; 
	private Context mContext;
	private Listeners mListeners;
	private ComboPreferences mComboPreferences;
	//add supper menu support
	private List<View> mSubPanel = new ArrayList<View>();
	/**
	 * Item view that currently has the selected background; null when no item is highlighted.
	 */
	private View mLastSubPanel = null;
    private ViewFlipper mViewFlipper;
    /**
     * Set true only when OPEN_SUB_MENU_MSG reaches full length while the panel is open. Cleared
     * when a close message brings the size to zero, or by setSubPanelOriginParam.
     */
    private boolean mSubMenuState;
    /**
     * Layout params of the submenu container. Their height on phones, or width on tablets, is the
     * current animated size, and 0 means hidden.
     */
    private ViewGroup.LayoutParams mSubMenuContentPara;
    private View mSubMenuContent;
    private View mSubMenuContentSub;
    /**
     * Set when onPanelStartClose starts a stepped close; onClick ignores clicks until
     * onPanelClosed clears it.
     */
    private boolean mIsSubMenuClosing;
    /**
     * Pixels per animation step. It is static, so initMenuCommon's tablet value of 180 applies to
     * every instance.
     */
    private static int CLOSE_SUB_MENU_STEP_PX = 60;
    
    /**
     * Heights used by menuItemIconRefresh to choose the 1920x1088 and 960x544 icons; they are set
     * through set_videoSize_title.
     */
    private int m1080P_videosize_Height = 1080;
    private int mQHD_videosize_Height = 540;
    private RotateLinearLayout settingmenu;
    /**
     * step of submenu content
     * */
    private int mSubAnimLength;
    
    /**
     * Flipper child shown after the last click; tapping the item whose panel is already shown
     * closes the submenu instead.
     */
    private int mLastDisplayID = -1;
    private boolean mGPSstatus;
    /**
     * Menu position of the item that first opened the submenu. Flipper child i shows panel (offset
     * + i) % 4, and the value is 4 until the first open.
     */
    private int mMessageOffset = 4;
    
    /**
     * Both lengths are computed once in initMenuCommon and are multiples of
     * CLOSE_SUB_MENU_STEP_PX; setOrientationEx picks one of them.
     */
    private int mSupperPanelLength_Portrait = 0;
    private int mSupperPanelLength_Landscape = 0;
	
    /**
     * Used for the default video quality and for the front-camera color-effect check.
     */
    private int mCameraId = CameraInfo.CAMERA_FACING_BACK;
    private boolean mIsVideo;
    private boolean mIsInternalStorageExist = true;
    //add for image/video intent
    private boolean mIsVideoCaptureIntent = false;
    private boolean mIsCameraCaptureIntent = false;
	
    //add for cache video size resolution 
    private boolean mIsLowVideoRecord = true;
    
    /**
     * Together with mIsLowVideoRecord, chooses the disabled resolution icon shown in
     * setCaptureIntentMenu.
     */
    private boolean mIsVideoCapture480P = true;

	/**
	 * Callbacks to the host: settings changes, entries into the gallery-style editors by key, sub
	 * panel closure and panel open state.
	 */
	public interface Listeners {
		void onRestorePreferencesClicked();
		void onSharedPreferencesChanged(String key, String value);
		void gallerExEntry(String key);
		void onSubPanelClosed();
		void onPanelStateChange(boolean isOpened);
	}
	
	/**
	 * When false, dispatchTouchEvent consumes every touch without passing it to children, though
	 * the idle timer is still restarted.
	 */
	private boolean mHandleTouchEvnt = true;
	/**
	 * initMenuCommon runs here, before inflation completes, so that mSubAnimLength is ready when
	 * onFinishInflate calls setSubPanelOriginParam.
	 */
	public SuperPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initMenuCommon();
		setOnPanelListener(this);
	}

	/**
	 * Computes submenu lengths from the screen size and pushes layout sizes into MenuCommon's
	 * static setters. On a 1080x1920 phone with a 60 px step, the portrait length is
	 * 0.5625*1920=1080 (18 steps) and the landscape length is 1080/1.6=675, which rounds to 11
	 * steps, or 660.
	 */
	public void initMenuCommon() {
        Resources resource = getResources();
        DisplayMetrics mDisplayMetrics = resource.getDisplayMetrics();
		int mDeviceWidth = 0;
		int mDeviceHeight = 0;
		// Normalizes the screen so width is always the shorter side, whatever the current
		// orientation.
		if (mDisplayMetrics.widthPixels < mDisplayMetrics.heightPixels) {
			mDeviceWidth = mDisplayMetrics.widthPixels;
			mDeviceHeight = mDisplayMetrics.heightPixels;
		} else {
			mDeviceWidth = mDisplayMetrics.heightPixels;
			mDeviceHeight = mDisplayMetrics.widthPixels;
		}
        //calculate menu init param
        float supperPanelRation_Portrait = 0.5625f;
        float supperPanelRation_Landscape = (float) (1 / 1.6);
        // The tablet step is set before the lengths are computed, so both lengths come out as
        // multiples of 180.
        if(Util.isTabletUI()) {
        	CLOSE_SUB_MENU_STEP_PX = 180;
        }
        //initialize portrait submenu params
        mSupperPanelLength_Portrait = getSupperPanelHeight(supperPanelRation_Portrait,
                CLOSE_SUB_MENU_STEP_PX, mDeviceHeight);
        //initialize landscape submenu params
        mSupperPanelLength_Landscape = getSupperPanelHeight(supperPanelRation_Landscape,
                CLOSE_SUB_MENU_STEP_PX, mDeviceWidth);
        // Tablets animate the submenu's width starting from the landscape length, and phones
        // animate its height starting from the portrait length.
        if (Util.isTabletUI()) {
            mSubAnimLength = mSupperPanelLength_Landscape;
            MenuCommon.setPanelContentLength(180);
			MenuCommon.setMenuCollapseLength(180);
			MenuCommon.setThirdMenuMarginEdge(36);
			MenuCommon.setThirdMenuHeight(Math.round(330 * mDisplayMetrics.density));
			MenuCommon.setThirdMenuWidth(Math.round(330 * mDisplayMetrics.density));
        } else {
            mSubAnimLength = mSupperPanelLength_Portrait;
			// An exact density of 1 gets larger collapse and margin values; every other density
			// gets 60 and 10.
			if(mDisplayMetrics.density == 1f) {
				MenuCommon.setMenuCollapseLength(90);
				MenuCommon.setThirdMenuMarginEdge(7);
			} else {
				MenuCommon.setMenuCollapseLength(60);
				MenuCommon.setThirdMenuMarginEdge(10);
			}
            MenuCommon.setPanelContentLength((int)(60 * mDisplayMetrics.density));
			MenuCommon.setThirdMenuHeight(Math.round(270 * mDisplayMetrics.density));
			MenuCommon.setThirdMenuWidth(Math.round(270 * mDisplayMetrics.density));
        }
        // Screen sizes are stored in portrait terms: the shorter side is the width.
        MenuCommon.setScreenWidth(mDeviceWidth);
        MenuCommon.setScreenHeight(mDeviceHeight);
        //set portrait and landscape panel content length
        MenuCommon.setPanelSubContentLengthLandscape(mSupperPanelLength_Landscape);
        MenuCommon.setPanelSubContentLengthPortrait(mSupperPanelLength_Portrait);
    }

	/**
	 * Looks up the inflated children, routes all four item clicks to onClick, and binds three list
	 * views to their preference keys. The white-balance view's key is later switched by setKey for
	 * video; the method ends with the submenu collapsed.
	 */
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
	
        this.mSubMenuContentSub = findViewById(R.id.panelSubContentSub);

        this.mSubMenuContent = findViewById(R.id.panelSubContent);

        View thirdPanelItem = findViewById(R.id.thirdPanelItem);
        thirdPanelItem.setOnClickListener(this);
        
        View firstPanelItem = findViewById(R.id.firstPanelItem);
        firstPanelItem.setOnClickListener(this);

        View secondPanelItem = findViewById(R.id.secondPanelItem);
        secondPanelItem.setOnClickListener(this);

        View fourPanelItem = findViewById(R.id.fourthPanelItem);
        fourPanelItem.setOnClickListener(this);
        
        //initialize viewFlipper
        mViewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper);
        // Animations used when the flipper switches between submenu panels.
        mViewFlipper.setInAnimation(getContext(), R.anim.viewflipper_pushin);
        mViewFlipper.setOutAnimation(getContext(), R.anim.viewflipper_pushout);
        
        // Created after inflation, so methods that call mSettingsViewEx without a null check, such
        // as isPopWindowShowing, need onFinishInflate to have run.
        mSettingsViewEx = new SettingsView(mContext,this);//find advance setting menu
        
        ListView shootModeList = (ListView) findViewById(R.id.radiolist);
        mShootModeView = new ListSubSettingView(mContext, shootModeList,
                "pref_camera_shootmode_key");
        
        ListView videoSizeList = (ListView) findViewById(R.id.videosizelist);
        mVideoSizeView = new ListSubSettingView(mContext, videoSizeList,
                "pref_video_quality_key");
        
        ListView whiteBalanceList = (ListView) findViewById(R.id.whitebalancelist);
        mWhiteBalance = new ListSubSettingView(mContext, whiteBalanceList,
                "pref_camera_whitebalance_key");
        
        // Starts with the submenu hidden: container size 0 and content shifted out by its full
        // length.
        setSubPanelOriginParam();
    }

	//acquire submenu size
	private void setSubPanelOriginParam() {
		// Resets to closed and collapses the submenu. The content is offset by a negative margin
		// of the full length and the container size is 0; updateSubMenuState later grows both
		// together.
		this.mSubMenuState = false;
		//submenu content 
		this.subViewParam = (LinearLayout.LayoutParams) this.mSubMenuContentSub.getLayoutParams();
		
        // Tablets slide the content horizontally through the left margin and width; phones use the
        // top margin and height.
        if (Util.isTabletUI()) {
        	//mSubMenuContentPara.width is 0,now invisible
        	subViewParam.setMargins(- mSubAnimLength, 0, 0, 0);
        	mSubMenuContentSub.setLayoutParams(subViewParam);
            mSubMenuContentPara = this.mSubMenuContent.getLayoutParams();
            mSubMenuContentPara.width = 0;
        	mSubMenuContent.setLayoutParams(mSubMenuContentPara);
        } else {
        	//height set to 0
        	subViewParam.setMargins(0,  - mSubAnimLength, 0, 0);
        	mSubMenuContentSub.setLayoutParams(subViewParam);//this indicates the submenu is invisible

            mSubMenuContentPara = this.mSubMenuContent.getLayoutParams();
            mSubMenuContentPara.height = 0;
        	mSubMenuContent.setLayoutParams(mSubMenuContentPara);
        }
	}
	//method for camera close logic
	public void setPanelClosed(){
	   //calculate values needed
		subViewParam = (LinearLayout.LayoutParams) this.mSubMenuContentSub.getLayoutParams();       
        // Collapses along the vertical axis in one step rather than through Handler messages, then
        // closes the base panel.
        subViewParam.setMargins(0, - mSubAnimLength, 0, 0);
        mSubMenuContentSub.setLayoutParams(subViewParam);
    
        mSubMenuContentPara = this.mSubMenuContent.getLayoutParams();
        mSubMenuContentPara.height = 0;
        mSubMenuContent.setLayoutParams(mSubMenuContentPara);
        
        this.mSubMenuState = false;
		setOpen(false, false);
	}

	@Override
	public void onPanelClosed(Panel panel) {
	
		// Clearing the flag lets onClick respond again once the panel is fully closed.
		mIsSubMenuClosing = false;
		//close the popwindow together with the panel
		if (isPopWindowShowing()){
			// A settings popup would otherwise stay on screen after its panel is gone.
			closePopWindowOnly();
		}
		// Collapses the submenu so that the next open starts growing from zero.
		setSubPanelOriginParam(); 
		if(this.mLastSubPanel != null) { 
			this.mLastSubPanel.setBackgroundResource(R.drawable.menu_bg_default);
		}
		this.mLastSubPanel = null;
		
		//notify listeners that the panel is closed
		if(this.mListeners != null) {
			this.mListeners.onPanelStateChange(false);
		}
	}
	
	@Override
	public void onPanelOpened(Panel panel) {
		if(this.mListeners != null) {
			this.mListeners.onPanelStateChange(true);
		}
	}

	@Override
	public boolean onPanelStartClose() {
		// Returns true when it takes over the close by starting a message chain, and false to let
		// the base panel close normally.
		boolean retVal = true;
		//when settingview is showing,so we need to close settingview first
		if (this.mSettingsViewEx != null && this.mSettingsViewEx.isPopupWindowShowing()) {
			// IDLE_TIME_OUT_MSG first dismisses the popup only; a later close request then deals
			// with the submenu.
			this.mIsSubMenuClosing = true;
			startChangePanel(IDLE_TIME_OUT_MSG);
		} else if (isSuperMenuOpened()) {
			this.mIsSubMenuClosing = true;
			startChangePanel(CLOSE_ALL_SUBMENU_MSG);
		}  else {
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Adds delta to the container size and keeps the content margin at size minus full length, so
	 * the content slides in step with the container. With a length of 1080 and a step of 60, three
	 * opening steps give height 180 and top margin -900.
	 */
	public void updateSubMenuState(int delta) {
		int left = 0, top = 0, right = 0, bottom = 0;
        if (Util.isTabletUI()) {
        	mSubMenuContentPara.width = mSubMenuContentPara.width + delta;
        	left = - mSubAnimLength + mSubMenuContentPara.width;
        	right = 0;
        	top = 0;
        	bottom = 0;
        } else {
        	mSubMenuContentPara.height = mSubMenuContentPara.height + delta;
        	top = - mSubAnimLength + mSubMenuContentPara.height;
        	left = 0;
        	right = 0;
        	bottom = 0;
        }
		this.mSubMenuContent.setLayoutParams(this.mSubMenuContentPara);
		this.subViewParam.setMargins(left,  top, right, bottom);
	}

    /**
     * Each step is a separate queued message, so the view can be laid out and drawn between steps.
     */
    private void startChangePanel(int what) {
        Message message = new Message();
        message.what = what;
        mHandler.sendMessage(message);
    }
	/**
	 * True only between a completed open and the start of a finished close, not while the submenu
	 * is still growing.
	 */
	public boolean isSuperMenuOpened() {
		return this.mSubMenuState;
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored during a stepped close, during the base panel's animation, or while
		// the panel is not open.
		if(this.mIsSubMenuClosing ||isOnAnimating() || !isOpen()) {
			return;
		}
		// Each init method reports whether to continue. The first- and fourth-level ones return
		// true to proceed, while the second- and third-level ones return true to stop.
		if(v.getId() == R.id.firstPanelItem) {//camera_setting_menu
			if(!initFirstLevelMenu(v)) {
				return;
			}
	    }
		else if(v.getId() == R.id.secondPanelItem) {//white balance or distortion
		    if (initSecondLevelMenu(mIsVideo)) {
		        return;
		    }
		} else if(v.getId() == R.id.thirdPanelItem) {// color effect option
			if (initThirdLevelMenu()) {
		        return;
		    }
		} else if(v.getId() == R.id.fourthPanelItem) {//video size or shoot mode
			if (!initFourthLevelMenu(v)) {
		        return;
		    }
		} else {
			return;
		}

		// First opening: the flipper is rebuilt so that child 0 is the tapped item's panel.
		// Tapping the third item (offset 2) adds panels 2, 3, 0, 1 as children 0 to 3.
		if(!isSuperMenuOpened()) {
			v.setBackgroundResource(R.drawable.menu_bg_selected);
			this.mMessageOffset = (v.getId() == R.id.firstPanelItem) ? ID_FIRSTVIEW : 
				((v.getId() == R.id.secondPanelItem) ? ID_SECONDVIEW : ((v.getId() == R.id.thirdPanelItem) ? ID_THIRDVIEW : ((v.getId() == R.id.fourthPanelItem) ? ID_FOURTHVIEW : DEFALTNUM)));
			/**
			 * when subpanel be chosen,we remove all panels once, and then add subpanel according the choice,only when first open submenu we do this.
			 * */			
			this.mViewFlipper.removeAllViews();
			for (int i = 0; i < PANELNUMER; i++) {
                // Modulo 4 wraps the rotation; with offset 3, i=1 gives panel 0.
                int index = (this.mMessageOffset + i) % PANELNUMER;
                View panel = (View) this.mSubPanel.get(index);
                this.mViewFlipper.addView(panel, i);
            }
			// The tapped item's panel, now child 0, is the one shown; newer platforms move the
			// displayed index when a view is added in front of it.
			this.mViewFlipper.setDisplayedChild(0);
			// Starts the stepped growth; mSubMenuState becomes true only when it finishes.
			startChangePanel(OPEN_SUB_MENU_MSG);
			//submenu was closed, so reset the previous item to default background
			if(!this.mSubMenuState) {
				// Clears the highlight of an earlier item before the tapped one is recorded as
				// current.
				if (this.mLastSubPanel != null){
					this.mLastSubPanel.setBackgroundResource(R.drawable.menu_bg_default);
				}
			}
			this.mLastSubPanel = v;
		} else {
			// Switching items dismisses any open settings popup first.
			if(isPopWindowShowing()) {
				mSettingsViewEx.dismissPopupWindow(false);
			}
			this.mLastSubPanel.setBackgroundResource(R.drawable.menu_bg_default);
			v.setBackgroundResource(R.drawable.menu_bg_selected);
			this.mLastSubPanel = v;
			
			int currentId = (v.getId() == R.id.firstPanelItem) ? ID_FIRSTVIEW :
				((v.getId() == R.id.secondPanelItem) ? ID_SECONDVIEW :  ((v.getId() == R.id.thirdPanelItem) ? ID_THIRDVIEW : ((v.getId() == R.id.fourthPanelItem) ? ID_FOURTHVIEW: DEFALTNUM)));
			// Undoes the rotation to find the tapped item's child. With offset 2, tapping the
			// first item gives (0-2+4)%4 = 2. If that child is already shown, the tap closes the
			// submenu instead.
			if(this.mLastDisplayID != (currentId - this.mMessageOffset + PANELNUMER)%PANELNUMER) {
				this.mViewFlipper.setDisplayedChild((currentId - this.mMessageOffset + PANELNUMER)%PANELNUMER);
			} else {
				closeSubPanelOnly();
			}
		}
		// Records the shown child for the same-item check on the next click.
		this.mLastDisplayID = this.mViewFlipper.getDisplayedChild();   
	}

	/**
	 * Pushes the current state into the settings view before viewInit builds it, and returns
	 * viewInit's result, so a settings view with no data opens nothing.
	 */
	private boolean initFirstLevelMenu(View v) {
		mSettingsViewEx.registerListeners(this.mListeners);
        mSettingsViewEx.setComboPreferences(this.mComboPreferences);
        mSettingsViewEx.setPreferenceGroupEx(mPreferenceGroup);
        mSettingsViewEx.setVidoState(mIsVideo);
        mSettingsViewEx.setCameraID(mCameraId);
        mSettingsViewEx.setImageCaptureIntent(mIsCameraCaptureIntent);
        mSettingsViewEx.setInternalStorageExist(mIsInternalStorageExist);
        boolean isHasData = mSettingsViewEx.viewInit();
        // Capture intents turn off review and storage location after initialization has built
        // those entries.
        if(mIsCameraCaptureIntent || mIsVideoCaptureIntent) {
            mSettingsViewEx.setReviewEnable(false);
            mSettingsViewEx.setStorageLocationEnable(false);
        }
        if(!isHasData) {
            return false;
        }
		return true;
	}
	
	/**
	 * returns true when the submenu must not be opened
	 * */
	private boolean initSecondLevelMenu(boolean isVideo) {
	    // Video mode switches both keys to their video variants.
	    String whiteBalanceKey = "pref_camera_whitebalance_key";
	    String distorKey = "pref_camera_distortion_key";
        if (isVideo) {
            whiteBalanceKey = "pref_video_whitebalance_key";
            distorKey = "pref_video_distortion_key";
        }
		// When Util reports no distortion values, the second item opens the white-balance list. If
		// the list cannot be initialized, the panel closes and true stops onClick.
		if (Util.getSupportedDistortionValues() == null) {
		    mWhiteBalance.setKey(whiteBalanceKey);
			if (!initSubMeu(mWhiteBalance)) {
			    closePanel();
            } else {
                return false;
            }
		} else {
		    // When distortion is supported, the second item closes the panel and opens the
		    // distortion editor through the listener.
		    closePanel();
			mListeners.gallerExEntry(distorKey);
		}
		return true;
    }
	
	/**
	 * returns true when the submenu must not be opened
	 * */
	private boolean initThirdLevelMenu() {
		   // Video mode: with distortion values supported, the third item opens white balance.
		   // Otherwise it opens the distortion editor if that preference exists, and is disabled
		   // if it does not.
		   if(mIsVideo) {//video has no color effects
			if (Util.getSupportedDistortionValues() != null) {
				setPanelItemEnable(ID_THIRDVIEW, true);
				mWhiteBalance.setKey("pref_video_whitebalance_key");
				if (!initSubMeu(mWhiteBalance)) {
					closePanel();
				} else {
					return false;
				}
			} else {
				if (mPreferenceGroup.findPreference("pref_video_distortion_key") != null) {
					closePanel();
					mListeners.gallerExEntry("pref_video_distortion_key");
				} else {
					// Disabling the item also returns true, so nothing opens.
					setPanelItemEnable(ID_THIRDVIEW,false);
				}
			}
		  }else{
			   //entry color effect for camera
			   closePanel();
			   // Camera mode always closes the panel and opens the color-effect editor.
			   mListeners.gallerExEntry("pref_camera_coloreffect_key");
		  }
		  return true;
	}
	

	/**
	 * Returns false when the chosen list fails to initialize, which stops onClick. With null
	 * listeners the video branch is skipped and the shoot-mode check runs even in video mode.
	 */
	private boolean initFourthLevelMenu(View v) {
		//video size for video, shoot mode for camera
		 if(mListeners != null && mIsVideo){
			 // Passes the heights that menuItemIconRefresh also checks, so the list can match its
			 // entries to the 1088 and 544 variants.
			 mVideoSizeView.set_videoSize_height(m1080P_videosize_Height,
					 mQHD_videosize_Height);
			 if (!initSubMeu(mVideoSizeView)) {
	                return false;
	            }
	     } else if(this.mPreferenceGroup.findPreference("pref_camera_shootmode_key")!=null){
	            // If there is no shoot-mode preference, no list is initialized, yet the method
	            // returns true and the fourth panel still opens.
	            if (!initSubMeu(mShootModeView)) {
	                return false;
	            }
	     }
		return true;
	}
	/**
	 * Wires listeners and preferences into a list view; initModeView's result decides whether the
	 * submenu may open.
	 */
	private boolean initSubMeu(ListSubSettingView listView) {
		listView.registerListeners(this.mListeners);
		listView.setComboPreference(this.mComboPreferences);
		listView.setPreferenceGroup(this.mPreferenceGroup);
		return listView.initModeView();
	}

	/**
	 * Closes the top open layer: popup together with the submenu, or the submenu alone, or else
	 * the whole panel.
	 */
	private void closePanel() {
       if (mSettingsViewEx.isPopupWindowShowing()) {
            mSettingsViewEx.dismissPopupWindow(false);
            startChangePanel(CLOSE_SUB_MENU_MSG);
        } else if (isSuperMenuOpened()) {
            startChangePanel(CLOSE_SUB_MENU_MSG);
        } else if (isOpen()) {
            setOpen(false, true);
        }
	}
	
	/**
	 * Used to decide whether close the event dispath or not.
	 * */
	public void setTouchAble(boolean bTouchEvnt){
		// Lets the host block all touch input to the panel, for example while another operation
		// runs.
		mHandleTouchEvnt = bTouchEvnt;
	}
	
	public boolean getTouchAble() {
		return mHandleTouchEvnt;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent m){
		// Runs before the enable check, so even consumed touches postpone the idle close.
		updatePanelIdleState();
        if(!mHandleTouchEvnt)
        	return true;
		return super.dispatchTouchEvent(m);
	}
	
    public void setPreferenceGroupEx(PreferenceGroup prefGroup) {
        mPreferenceGroup = prefGroup;
    }

	public void registerListeners(Listeners listeners) {
		this.mListeners = listeners;
	}
	
	public void setIsInternalStorageExist(boolean exist){
		mIsInternalStorageExist = exist;
	}
	
	public void setComboPreferences(ComboPreferences preferences) {
		mComboPreferences = preferences;
	}
	
	/**
	 * Runs on the thread that created this view, so every step and layout change happens there in
	 * message order.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SuperPanel.OPEN_SUB_MENU_MSG:
				    // Grows by one step per message until the size reaches mSubAnimLength. Because
				    // lengths are multiples of the step, it lands exactly: a length of 1080 with a
				    // step of 60 takes 18 messages.
				    int supportlen = 0;
	                if (Util.isTabletUI()) {
	                	supportlen = mSubMenuContentPara.width;
	                } else {
	                	supportlen = mSubMenuContentPara.height;
	                }
				    
					if (supportlen < mSubAnimLength) {
					    updateSubMenuState(CLOSE_SUB_MENU_STEP_PX);
						startChangePanel(OPEN_SUB_MENU_MSG);
					} else {
						// Full length reached, so the submenu counts as opened.
						mSubMenuState = true;
						//panel was closed meanwhile, so hide the submenu again
						if(!isOpen()) {
							// The panel was closed while the submenu was growing, so it is
							// collapsed in one step by its current size.
							updateSubMenuState(-supportlen);
							mSubMenuState = false;
						}
					}						
					break;
				case SuperPanel.CLOSE_ALL_SUBMENU_MSG: {
		            // Shrinks by one step per message until the tracked dimension reaches zero.
		            int nWidth = mSubMenuContentPara.width;
		            int nHeight = mSubMenuContentPara.height;
		            if(Util.isTabletUI() ? (nWidth > 0) :(nHeight > 0)){
						updateSubMenuState(-CLOSE_SUB_MENU_STEP_PX);
						startChangePanel(CLOSE_ALL_SUBMENU_MSG);
					} else {
						// The base panel is closed only if the submenu had been fully opened.
						if(mSubMenuState)
							setOpen(false,true);//full close camera setting pannel
						mSubMenuState = false;
					}
					break;
				}
				case SuperPanel.IDLE_TIME_OUT_MSG:
				    // Closes one layer per timeout: popup first, then the submenu through
				    // onPanelStartClose's stepped close, then the panel.
				    if(mSettingsViewEx != null && mSettingsViewEx.isPopupWindowShowing()) {
				        mSettingsViewEx.dismissPopupWindow(true);
				    } else if(isSuperMenuOpened()) {
						onPanelStartClose();
					} else if(isOpen()) {
						setOpen(false, true);
					}

					break;
				case SuperPanel.CLOSE_SUB_MENU_MSG:
				{
		            // Same stepped shrink as closing everything, but the base panel stays open and
		            // the host is told the sub panel closed.
		            int nWidth = mSubMenuContentPara.width;
                    int nHeight = mSubMenuContentPara.height;
                    if(Util.isTabletUI() ? (nWidth > 0) :(nHeight > 0))
                    {
						updateSubMenuState(-CLOSE_SUB_MENU_STEP_PX);
						startChangePanel(CLOSE_SUB_MENU_MSG);
					}
					else
					{
						mSubMenuState = false;
						mListeners.onSubPanelClosed();
						if(mLastSubPanel != null )
						{
							mLastSubPanel.setBackgroundResource(R.drawable.menu_bg_default);
							mLastSubPanel = null;
						
						}
					}
					break;
				}
			}
				
			super.handleMessage(msg);
		}
	};

	/**
	 * Changes the full length. An open submenu jumps straight to the new height; a closed one is
	 * collapsed again with the new negative margin.
	 */
	public void setAnimateHeight(int animHeight) {
	    mSubAnimLength = animHeight;
		if(isSuperMenuOpened()) {
			mSubMenuContentPara.height = animHeight;
			mSubMenuContent.setLayoutParams(mSubMenuContentPara);
		} else {
			setSubPanelOriginParam();//acquire submenu size
		}
	}
	/**
	 * Width counterpart of setAnimateHeight, used on tablets.
	 */
	public void setAnimateWidth(int animWidth) {
	    mSubAnimLength = animWidth;
		if(isSuperMenuOpened()) {
			mSubMenuContentPara.width = animWidth;


			mSubMenuContent.setLayoutParams(mSubMenuContentPara);
		} else {
			setSubPanelOriginParam();//acquire submenu parameters
		}
	}
	
	/**
	 * Rotates the item icons and the submenu, then chooses the length and animations. degree/90%4
	 * maps 0, 90, 180 and 270 to 0 to 3, and 450 also gives 1. On tablets, values 0 and 2 take the
	 * landscape width; on phones, 0 and 2 take the portrait height.
	 */
	public void setOrientationEx(int degree) {
	    if (mSettingsViewEx != null) {
	        mSettingsViewEx.setOrientationEx(degree);
	    }
	    
	    ((RotateImageView)findViewById(R.id.fourthPanelItem)).setDegree(degree);
	    ((RotateImageView)findViewById(R.id.thirdPanelItem)).setDegree(degree);
	    ((RotateImageView)findViewById(R.id.secondPanelItem)).setDegree(degree);
	    ((RotateImageView)findViewById(R.id.firstPanelItem)).setDegree(degree);
	    
	    ((ViewGroup)this.mViewFlipper.getCurrentView()).getChildAt(0);

		//***********change orientation here *********************//
		int orientValue = degree / 90 % 4;
		((RotateLinearLayout)mSubMenuContentSub).setOrientation(orientValue);
		
		// Tablets animate width. The landscape length goes with values 0 and 2, the portrait
		// length with 1 and 3, and each direction has its own in and out animations.
		if (Util.isTabletUI()) {
	        if (orientValue == 0) {
	            setAnimateWidth(mSupperPanelLength_Landscape);
	            ((RotateLinearLayout)mSubMenuContentSub).setInOutAnimation(R.anim.viewflipper_pushin_h,
	                    R.anim.viewflipper_pushout_h);
	        } else if (orientValue == 3) {
	            setAnimateWidth(mSupperPanelLength_Portrait);
	            ((RotateLinearLayout)mSubMenuContentSub).setInOutAnimation(R.anim.viewflipper_left_right_in,
	                    R.anim.viewflipper_left_right_out);

	        } else if (orientValue == 1) {
	            setAnimateWidth(mSupperPanelLength_Portrait);
	            ((RotateLinearLayout)mSubMenuContentSub).setInOutAnimation(R.anim.viewflipper_pushin,
	                    R.anim.viewflipper_pushout);
	        } else if (orientValue == 2) {
	            setAnimateWidth(mSupperPanelLength_Landscape);
	            ((RotateLinearLayout)mSubMenuContentSub).setInOutAnimation(R.anim.viewflipper_right_left_in,
	                    R.anim.viewflipper_right_left_out);
	        }
        } else {
            // set animate parameters
            if (orientValue == 0) {
                // Phones animate height, with the portrait length for values 0 and 2 and the
                // landscape length for 1 and 3.
                setAnimateHeight(mSupperPanelLength_Portrait);
                ((RotateLinearLayout)mSubMenuContentSub).setInOutAnimation(R.anim.viewflipper_pushin,
                        R.anim.viewflipper_pushout);
            } else if (orientValue == 3) {
                setAnimateHeight(mSupperPanelLength_Landscape);
                ((RotateLinearLayout)mSubMenuContentSub).setInOutAnimation(R.anim.viewflipper_pushin_h,
                        R.anim.viewflipper_pushout_h);
            } else if (orientValue == 1) {
                setAnimateHeight(mSupperPanelLength_Landscape);
                ((RotateLinearLayout)mSubMenuContentSub).setInOutAnimation(R.anim.viewflipper_right_left_in,
                        R.anim.viewflipper_right_left_out);
            } else if (orientValue == 2) {
                setAnimateHeight(mSupperPanelLength_Portrait);
                ((RotateLinearLayout)mSubMenuContentSub).setInOutAnimation(R.anim.viewflipper_left_right_in,
                        R.anim.viewflipper_left_right_out);
            }
        }
	}
	
	/**
	 * Stored even before the settings view exists, and forwarded to it if it does.
	 */
	public void setGPSstatus(boolean status){
	     mGPSstatus = status;
	     if (mSettingsViewEx != null){
	         mSettingsViewEx.setGPSstatus(mGPSstatus);
	     }
	 }
	
	public boolean updatePanelIdleState(){
        // The pending timeout is removed first, so at most one idle close is queued at any time;
        // the method always returns true.
        mHandler.removeMessages(IDLE_TIME_OUT_MSG);
        Message closemenu = new Message();
        closemenu.what = IDLE_TIME_OUT_MSG;
        mHandler.sendMessageDelayed(closemenu, MAXIDLETIME);
		return true;
	}
    
	public void initSettingmenu(RotateLinearLayout menu) {
		settingmenu = menu;
	}
	
	public RotateLinearLayout getSettingmenu() {
		return settingmenu;
	}
	public void displaySeekbar(){
        int currentId = SuperPanel.COLOR_EFFECT_MENU_INDEX;
        // Looks up the seek bar view so that getSeekBarView can return it.
        mSeekBarView = this.findViewById(R.id.rotateSeekBarPopupWindow); 
        // Shows the color-effect panel (menu position 2) using the same rotation as onClick: with
        // offset 0 that is child 2, with offset 3 it is child 3.
        this.mViewFlipper.setDisplayedChild((currentId - this.mMessageOffset + PANELNUMER)%PANELNUMER);
        this.mLastDisplayID = this.mViewFlipper.getDisplayedChild();
	}
	
    public View getSeekBarView() {
        return mSeekBarView != null ? mSeekBarView : null;
    }
	/**
	 * Closes only the submenu; the first-level panel stays open.
	 */
	public void closeSubPanelOnly(){
		//only submenu close,other stay,so send CLOSE_SUB_MENU_MSG ,pay attention:be cautious about CLOSE ALL MENU
		startChangePanel(CLOSE_SUB_MENU_MSG);
	}
	
	public void closePopWindowOnly(){
	    if(mSettingsViewEx != null){
	        mSettingsViewEx.dismissPopupWindow(false);
	    }
	}
	
	public void closePopWindowNoAni() {
	    if(mSettingsViewEx != null) {
	        mSettingsViewEx.dismissPopupWindowNoAni();
	    }
	}
	/**
	 * Calls mSettingsViewEx without a null check, so it is only valid after onFinishInflate.
	 */
	public boolean isPopWindowShowing(){
		return mSettingsViewEx.isPopupWindowShowing();
	}
	
 
    /**
     * Sends the idle-timeout message at once, which closes only the top open layer, then returns
     * true.
     */
    public boolean closeAllMenu() {
        Message closemenu = new Message();
        closemenu.what = IDLE_TIME_OUT_MSG;
        mHandler.sendMessage(closemenu);
		return true;
	}
	
	/**
	 * Stores the front camera id. With isVideo true it refreshes through setCameraStateMenu,
	 * otherwise through setVideoStateMeun, passing the flag on.
	 */
	public void onChangeToFrontCamera(boolean isVideo) {
	    mCameraId = CameraInfo.CAMERA_FACING_FRONT;
        if (isVideo) {
            setCameraStateMenu(isVideo, mIsCameraCaptureIntent);
        } else {
            setVideoStateMeun(isVideo,mIsVideoCaptureIntent);
        }
	}
	
	/**
	 * Same as the front-camera case, but stores the back camera id.
	 */
	public void onChangeToBackCamera(boolean isVideo) {
	    mCameraId = CameraInfo.CAMERA_FACING_BACK;
        if (isVideo) {
            setCameraStateMenu(isVideo, mIsCameraCaptureIntent);
        } else {
            setVideoStateMeun(isVideo,mIsVideoCaptureIntent);
        }
	}
    
    /**
     * A capture intent disables the fourth item; otherwise the stored video quality, defaulting to
     * the camera's default, sets the fourth icon.
     */
    private void setVideoStateMeun(boolean isvideo,boolean isvideoCaptureIntent ) {
        if(isvideoCaptureIntent){
        	setCaptureIntentMenu(isvideo);
        }else {
        	String vidosizeValue = mComboPreferences.getString("pref_video_quality_key", 
        			CameraSettings.getDefaultVideoQuality(mCameraId));
        	((RotateImageView)findViewById(R.id.fourthPanelItem)).setEnabled(true);
        	menuItemIconRefresh(vidosizeValue,"pref_video_quality_key",R.id.fourthPanelItem);
        }

        // Third item: disabled with the effects-disabled icon when there is no video distortion
        // preference. When the preference exists but Util reports no distortion values, it shows
        // the distortion icon.
        if(mPreferenceGroup.findPreference("pref_video_distortion_key")==null){            
            setPanelItemEnable(COLOR_EFFECT_MENU_INDEX,false);
            ((RotateImageView)findViewById(R.id.thirdPanelItem))
                .setImageResource(R.drawable.ic_btn_effects_disabled);
        }else if(Util.getSupportedDistortionValues() == null) {
            ((RotateImageView)findViewById(R.id.thirdPanelItem))
                .setImageResource(R.drawable.ic_btn_distortion);
         }
        //add for video video_white_balance
        refreshWhitebalanceIcon(isvideo);
    }
    
    private void setCameraStateMenu(boolean isvideo,boolean isImageCaptureIntent ) {
    	// Capture intents apply the disabled fourth-item icon before the other checks run.
    	if(isImageCaptureIntent){
    		setCaptureIntentMenu(isvideo);
    	}

        // The white-balance icon is refreshed only when there is no camera distortion preference.
        if(mPreferenceGroup.findPreference("pref_camera_distortion_key")==null){			
            refreshWhitebalanceIcon(isvideo);
        }

        //add for front camera surport coloreffect or not 
        if ((mCameraId == CameraInfo.CAMERA_FACING_FRONT)&&
        		(!Util.getConfigValue(mContext.getContentResolver(),"hw_front_camera_support_coloreffect", 0))) {
        	// Front cameras keep the color-effect item disabled unless the config flag allows it.
        	setPanelItemEnable(COLOR_EFFECT_MENU_INDEX,false);
        }
    }
    
    private void setCaptureIntentMenu(boolean isvideo) {
        // The fourth item is disabled in both branches; only the non-video branch also chooses an
        // icon.
        if(isvideo){
            ((RotateImageView)findViewById(R.id.fourthPanelItem)).
            	setEnabled(false);
        } else {
        	((RotateImageView)findViewById(R.id.fourthPanelItem)).
        	setEnabled(false);
        	// Icon priority: the low-quality flag wins over the 480P flag, and otherwise the icon
        	// for the camera's default quality is shown.
        	if(mIsLowVideoRecord){
        		((RotateImageView)findViewById(R.id.fourthPanelItem)).
                setImageResource(R.drawable.ic_btn_resolution_176x144_disabled);
        	}else if(mIsVideoCapture480P){
        		((RotateImageView)findViewById(R.id.fourthPanelItem)).
                	setImageResource(R.drawable.ic_btn_resolution_640x480_disable);
        	} else {
				String defalutValue = CameraSettings.getDefaultVideoQuality(mCameraId);
				menuItemIconRefresh(defalutValue, "pref_video_quality_key", R.id.fourthPanelItem);
        	}
        }
    }

    /**
     * A null value leaves the icon unchanged.
     */
    public void menuItemIconRefresh(String modevalue, String valueKey, int longModeId) {
        if((modevalue != null)){
            int iDrawableResourcesId = 0;
            IconListPreference list = (IconListPreference)mPreferenceGroup.findPreference(valueKey);
			// For the video quality key, the value is parsed with Integer.parseInt only when the
			// height field matches, so it must then be a decimal integer string. Value 6 with
			// height 1088 and value 100 with height 544 use their own icons.
			if("pref_video_quality_key".equals(valueKey) &&
					m1080P_videosize_Height == 1088 && 
					Integer.parseInt(modevalue) == 6) {
				iDrawableResourcesId = R.drawable.ic_btn_resolution_1920x1088;
			}else if("pref_video_quality_key".equals(valueKey) &&
					mQHD_videosize_Height == 544 && 
					Integer.parseInt(modevalue) == 100) {
				iDrawableResourcesId = R.drawable.ic_btn_resolution_960x544;
			} else {
				// Otherwise the large icon at the value's index in the preference's entries is
				// used; an unknown value gives index -1 and no icon.
				int[] drawableIds = list.getLargeIconIds();
				int index = list.findIndexOfValue(modevalue);
				if(index >= 0) {
					iDrawableResourcesId = drawableIds[index];
				}
			}

            RotateImageView menuItem = ((RotateImageView)findViewById(longModeId));
            // Id 0 means no icon was found, so the current image stays.
            if(menuItem != null && iDrawableResourcesId != 0){
                menuItem.setImageResource(iDrawableResourcesId);
            }
        }
    }
    
    /**
     * add for refresh whitebalance icon
     */
    public void refreshWhitebalanceIcon(boolean isvideo) {
        // With isvideo true, the camera white-balance key and the second item are used. Otherwise
        // the video key is used on the third item, moving to the second item when Util reports no
        // distortion values.
        String whitebalanceKey = "pref_video_whitebalance_key";
        int whitebalanceIndex = COLOR_EFFECT_MENU_INDEX;
        int whitebalanceId = R.id.thirdPanelItem;
        if(isvideo){
            whitebalanceKey = "pref_camera_whitebalance_key";
            whitebalanceIndex = WHITE_BALANCE_MENU_INDEX;
            whitebalanceId = R.id.secondPanelItem;  
        } else{
            if(Util.getSupportedDistortionValues()==null){
                whitebalanceIndex = WHITE_BALANCE_MENU_INDEX;
                whitebalanceId = R.id.secondPanelItem;  
            }
        }
        
        // The stored value, falling back to the default string resource, chooses the icon, and the
        // item is enabled.
        if(mPreferenceGroup.findPreference(whitebalanceKey)!=null){
            String whitebalanceValue = mComboPreferences.getString(whitebalanceKey, mContext.getResources()
                    .getString(R.string.pref_camera_whitebalance_default));
            menuItemIconRefresh(whitebalanceValue, whitebalanceKey, whitebalanceId);
            setPanelItemEnable(whitebalanceIndex,true);
        } else{		
            ((RotateImageView)findViewById(whitebalanceId)).setImageResource(R.drawable.ic_btn_white_balance_auto_disable);
            // A missing preference shows the disabled auto icon and disables the item.
            setPanelItemEnable(whitebalanceIndex,false);
        }
    }
    
    public void initVideoSubPanel() {
        // Appends children 0, then 2 and 1 or 1 and 2, then 4. onClick reads only indices 0 to 3,
        // so only the first four views appended are ever used.
        this.mSubPanel.add(this.mViewFlipper.getChildAt(ID_FIRSTVIEW));
        
        //order of the second and third panels depends on distortion support
        if(Util.getSupportedDistortionValues() != null) {
            // With distortion values supported, panel 2 sits at menu position 1 and panel 1 at
            // position 2.
            this.mSubPanel.add(this.mViewFlipper.getChildAt(ID_THIRDVIEW));
            this.mSubPanel.add(this.mViewFlipper.getChildAt(ID_SECONDVIEW));
        } else {
            this.mSubPanel.add(this.mViewFlipper.getChildAt(ID_SECONDVIEW));
            this.mSubPanel.add(this.mViewFlipper.getChildAt(ID_THIRDVIEW));
        }
        this.mSubPanel.add(this.mViewFlipper.getChildAt(ID_VIDEO_RESOLUTION));
    }
    
    /**
     * Camera mode uses flipper children 0 to 3 in order; these are also appended.
     */
    public void initImageSubPanel() {
        this.mSubPanel.add(this.mViewFlipper.getChildAt(ID_FIRSTVIEW));
        this.mSubPanel.add(this.mViewFlipper.getChildAt(ID_SECONDVIEW));
        this.mSubPanel.add(this.mViewFlipper.getChildAt(ID_THIRDVIEW));
        this.mSubPanel.add(this.mViewFlipper.getChildAt(ID_FOURTHVIEW));
    }
    
    public void setCurrentState(boolean value){
    	mIsVideo = value;
    }
    
    public boolean isOnVideoState(){
    	return mIsVideo;
    }
    
    public void dissmissPopWindowNoAni(){
    	if(mSettingsViewEx != null)
    		mSettingsViewEx.dismissPopupWindowNoAni();
    }
    
    public void setVideoCaptureIntent(boolean value){
    	mIsVideoCaptureIntent = value;
    }
    
    public void setCameraCaptureIntent(boolean value){
    	mIsCameraCaptureIntent = value;
    }
	
    public void setMovieStudioVideoQuality(boolean is480Capture){
    	mIsVideoCapture480P = is480Capture;
    }
    
    public void setVideoRecordQuality(boolean isLowVideoRecore){
    	mIsLowVideoRecord = isLowVideoRecore;
    }
    
    public void set_videoSize_title(int videosize_height , int videosize_qhd_height){
    	mQHD_videosize_Height = videosize_qhd_height;
    	m1080P_videosize_Height = videosize_height;
    }
    
    /**
     * Maps a menu position to its item and sets its enabled state; any position outside 0 to 3
     * does nothing.
     */
    public void setPanelItemEnable(int index, boolean flag) {
        int menuItemId = 0;
        switch (index) {
            case ID_FIRSTVIEW:
                menuItemId = R.id.firstPanelItem;
                break;
            case ID_SECONDVIEW:
                menuItemId = R.id.secondPanelItem;
                break;
            case ID_THIRDVIEW:
                menuItemId = R.id.thirdPanelItem;
                break;
            case ID_FOURTHVIEW:
                menuItemId = R.id.fourthPanelItem;
                break;
            default:
                return;
        }
        ((RotateImageView)findViewById(menuItemId)).setEnabled(flag);
    }
    
    public void setFirstLevelMenuEnableByShoot(String sceneModeValue){
        // Applies the scene mode's default to the preference group before asking which items the
        // scene mode allows.
        ShootCommon shootcommon = new ShootCommon(mComboPreferences, mContext);
        shootcommon.setScenemodeDefaultValue(mPreferenceGroup);
        // states[0] controls color effect, and states[1] controls white balance when a camera
        // distortion preference exists.
        boolean[] states = shootcommon.getEffectDistortionEnableByShoot(sceneModeValue);
        if ((mCameraId != CameraInfo.CAMERA_FACING_FRONT)||
        		Util.getConfigValue(mContext.getContentResolver(),"hw_front_camera_support_coloreffect", 0)) {
        	// Front cameras change the color-effect item only when the config flag allows color
        	// effects.
        	setPanelItemEnable(COLOR_EFFECT_MENU_INDEX,states[0]);
        }
        // Without a distortion preference, white balance follows whatever isWhiteBalanceEnable
        // derives from states[0].
        if(mPreferenceGroup.findPreference("pref_camera_distortion_key")==null){
            boolean whitebalanceEnable = shootcommon.isWhiteBalanceEnable(states[0]);
            setPanelItemEnable(WHITE_BALANCE_MENU_INDEX,whitebalanceEnable);
        } else{
            setPanelItemEnable(WHITE_BALANCE_MENU_INDEX,states[1]);
        }
    }
    
	/**
	 * panel length for the given ratio, rounded to a multiple of the animation step
	 * */
    public int getSupperPanelHeight(float mSupperPanelRatio,
            int superPanelCollapseLength, int deviceSmallLength) {
		// The side length times the ratio is rounded to the nearest whole number of steps, so the
		// stepped animation lands exactly on the length. With a step of 60, 675 gives 11.25, which
		// rounds to 11, or 660; 690 gives 11.5, which rounds to 12, or 720.
		float superPanelHeightTemp = deviceSmallLength * mSupperPanelRatio;
        float fSupperStepBy = superPanelHeightTemp / superPanelCollapseLength;
		
        int iSupperStepBy = Math.round(fSupperStepBy);
        int mSuperMenuHeight = iSupperStepBy * superPanelCollapseLength;
        return mSuperMenuHeight;
    }
    
    
    /**
     * Starts the stepped close of the submenu, or closes the panel. Returns false only when
     * nothing is open and no animation is running, so a running animation counts as handled.
     */
    public boolean collapsePanelsControls() {
		boolean retValue = true;
        if (isSuperMenuOpened()) {
            onPanelStartClose();
        } else if (isOpen()) {
            setOpen(false, true);
		} else if(!isOnAnimating()){
			retValue = false;
		}
		return retValue;
    }
    
    public void collapseAllPanelsControls() {
    	// Closes without waiting: the popup goes without animation, the stepped close message is
    	// queued, and the base panel is closed at once without the stepped shrink.
    	if (isPopWindowShowing()) {
    		closePopWindowNoAni();
    		onPanelStartClose();
    		setOpen(false, false);
		} else if (isSuperMenuOpened()) {
			onPanelStartClose();
			setOpen(false, false);
		} else if (isOpen()) {
			setOpen(false, false);
	    }
	}
}
