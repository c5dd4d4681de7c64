/*
 * Shows a horizontal strip of selectable icon-and-label items for one list preference and keeps
 * the choice stored in preferences. The constructor inflates the layout and computes the strip
 * height in pixels. setPreferenceGroup and setComboPreferences must be called before init, which
 * fills the strip from the preference's entries, large icons and values, then highlights the
 * stored value. Each item's view id is its index into those parallel arrays, which is how onClick
 * maps a tap back to a value, saves it and reports it to the registered SuperPanel listeners.
 * setOrientationEx resizes and reorients the rotating container as the device turns.
 */
package com.android.hwcamera.hwui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.android.hwcamera.ComboPreferences;
import com.android.hwcamera.IconListPreference;
import com.android.hwcamera.PreferenceGroup;
import com.android.hwcamera.R;
import com.android.hwcamera.Util;

/**
 * @Description该控件用于实现彩色拍照效果
 */
public class GalleryEx implements View.OnClickListener
{
	/**
	 * @Fields TAG 打印调试标记
	 */
	private static final String TAG = "ColorEffects";

	/**
	 * @Fields COLOR_EFFECT_NONE 无效果常量
	 */
	public static final String COLOR_EFFECT_NONE = "none";

	/**
	 * @Fields COLOREFFECTS_VIEW_HIGHT 效果控件的高度
	 */
	private static final int COLOREFFECTS_VIEW_HIGHT = 100;
	
	/**
	 * Tablet strip height in dip, used instead of COLOREFFECTS_VIEW_HIGHT when Util.isTabletUI is
	 * true.
	 */
	private static final int COLOREFFECTS_VIEW_HIGHT_PAD = 140;
	
	/**
	 * @Fields mContext Activity上下文
	 */
	private Context mContext = null;

	/**
	 * @Fields mResources 资源存取句柄
	 */
	private Resources mResources = null;

	/**
	 * @Fields mListeners 监听注册句柄
	 */
	private SuperPanel.Listeners mListeners = null;
    
    private RotateLinearLayout mRotateLinearLayout = null;
    
    private HorizontalScrollView mHorizontalScrollView = null;


	/**
	 * @Fields mParentView 父控件
	 */
	private LinearLayout mParentView = null;

	/**
	 * @Fields mPreferenceGroup 偏好设置组,相机的基本属性
	 */
	private PreferenceGroup mPreferenceGroup = null;

	/**
	 * @Fields KEY 该控件的key键值
	 */
	private String mKEY;

	/**
	 * @Fields mComboPreferences 偏好合并接口
	 */
	private ComboPreferences mComboPreferences = null;

	/**
	 * @Fields mIconListPreference 包含图片的列表偏好接口
	 */
	private IconListPreference mIconListPreference = null;

	/**
	 * @Fields mKeyValues 列表偏好索值所对应的key值
	 */
	private CharSequence[] mKeyValues;

	/**
	 * @Fields mIconIds 列表偏好图片id
	 */
	private int[] mIconIds;

	/**
	 * @Fields mEntryValue 列表偏好名称
	 */
	private CharSequence[] mEntryValue;
    
    private int mScreenWidth = 0;
    
    private int mScreenHeight = 0;
    
    /**
     * Strip height in pixels, computed once in the constructor; stays 0 when the context is null.
     */
    private int mGalleryExViewHeight = 0;

	/**
	 * @param context 参数的描述 
	 * @param inflater
	 * @param parent
	 */
	public GalleryEx(Context context, LayoutInflater inflater, ViewGroup parent, int id)
	{
		mContext = context;
        
		if (mContext != null)
		{
			mResources = mContext.getResources();
            // The cast requires a non-null context to be an Activity. Screen width and height are
            // read once here and not refreshed later.
            Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
            mScreenWidth = display.getWidth();
            mScreenHeight = display.getHeight();
            
            int unit = 0; // 1 for dip
            int value = 0; // default value will change later
            
            if (Util.isTabletUI())
            {
                unit = 1;
                value = COLOREFFECTS_VIEW_HIGHT_PAD;
            }
            else
            {
                unit = 1;
                value = COLOREFFECTS_VIEW_HIGHT;
            }
            
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the result is value times display density;
            // e.g. 100 dip at density 2.0 gives 200 px, and 140 dip on a tablet gives 280 px.
            float dimesion = TypedValue.applyDimension(unit, // changable
                        value, // changable
                        mContext.getResources().getDisplayMetrics());
            mGalleryExViewHeight = Math.round(dimesion);
		}
		
		// With a non-null root the layout is attached to parent and parent is returned, so the
		// lookups below search the whole parent tree.
		View view = inflater.inflate(id, parent);
                
        mRotateLinearLayout = (RotateLinearLayout)view.findViewById(R.id.galleryex_rotate);
        
        mHorizontalScrollView = (HorizontalScrollView)view.findViewById(R.id.horizontalScroll);
		
        mParentView = (LinearLayout) view.findViewById(R.id.galleryexs);
	}

	/**
	 * 初始化效果控件
	 * @param KEY 参数KEY的描述
	 */
	public void init(String KEY)
	{
		// mComboPreferences is not checked here but is read below, so it must also be set before
		// init.
		if (mParentView == null || mPreferenceGroup == null)
		{
			Log.e(TAG, "mParentView is null");
			return;
		}

		mKEY = KEY;
		// Clearing first lets init run again, for example with another key, without duplicating
		// items.
		mParentView.removeAllViews();
		String colorEffectValue;
		mIconListPreference = (IconListPreference) mPreferenceGroup.findPreference(KEY);
		mIconIds = mIconListPreference.getLargeIconIds();
		mEntryValue = mIconListPreference.getEntries();
		mKeyValues = mIconListPreference.getEntryValues();

		// Item i gets view id i; the large icon ids must hold at least as many elements as the
		// entries for this loop to complete.
		for (int i = 0; i < mEntryValue.length; i++)
		{
			addItem(i, mEntryValue[i].toString(), mResources.getDrawable(mIconIds[i]));
		}

		// Falls back to the preference's default when nothing is stored; a stored value matching
		// no entry value ends up selecting item 0.
		colorEffectValue = mComboPreferences.getString(mKEY, mIconListPreference.getDefaultValue());
		int index = getIndexByValue(colorEffectValue);
		setSelectedById(index);
	}

	/**
	 * 注册监听
	 * @param listeners 参数listeners的描述
	 */
	public void registerListeners(SuperPanel.Listeners listeners)
	{
		mListeners = listeners;
	}

	/**
	 * provide preferenceGroup
	 * @param preferenceGroup 参数preferenceGroup的描述
	 */
	public void setPreferenceGroup(PreferenceGroup preferenceGroup)
	{
		mPreferenceGroup = preferenceGroup;
	}

	/**
	 * provide comboPreferences
	 * @param comboPreferences 参数comboPreferences的描述
	 */
	public void setComboPreferences(ComboPreferences comboPreferences)
	{
		mComboPreferences = comboPreferences;
	}

	/**
	 * Get the parent view for check
	 * @return LinearLayout
	 */
	public LinearLayout getLinearLayout()
	{
		return mParentView;
	}
    
    public HorizontalScrollView getHorizontalScrollView()
    {
        return mHorizontalScrollView;
    }
    
    public RotateLinearLayout getRotateLinearLayout()
    {
        return mRotateLinearLayout;
    }

	/**
	 * a effect item view
	 * @param itemID 参数itemID的描述
	 * @param text 参数text的描述
	 * @param image 参数image的描述
	 * @return 返回值的描述
	 */
	private boolean addItem(int itemID, String text, Drawable image)
	{

		IconText iconText = new IconText(text, image);
		IconTextView itemView = new IconTextView(mContext, iconText);
		itemView.setId(itemID);
		itemView.setOnClickListener(this);
		mParentView.addView(itemView);

		return true;
	}

	/**
	 * 点击回调
	 * @param v 参数v的描述
	 */
	public void onClick(View v)
	{
		// The view id is the item's index, set in addItem, so it indexes mKeyValues and the
		// preference's value list directly.
		int colorEffectValue = v.getId();
		setSelectedById(colorEffectValue);

		//取当前设置项的值
		int oldValue = mIconListPreference.findIndexOfValue(mIconListPreference.getValue());

		//当前值即将要切换到的值
		int newValue = colorEffectValue;

		if (oldValue != newValue)
		{
			// The write happens under the shared-preferences object's lock and is skipped when the
			// tapped item is already stored, but listeners below are notified either way.
			synchronized (mIconListPreference.getSharedPreferences())
			{
				mIconListPreference.setValueIndex(newValue);
			}
		}
		if (mListeners != null)
		{
			mListeners.onSharedPreferencesChanged(mKEY, mKeyValues[colorEffectValue].toString());
		}
	}

	/**
	 * 通过值获得索引
	 * @param value 参数值
	 * @return 返回值的描述
	 */
	private int getIndexByValue(String value)
	{
		// Linear search by string equality that returns 0 when nothing matches, so an unknown
		// value selects the first item; a null value throws here.
		for (int i = 0; i < mKeyValues.length; i++)
		{
			if (value.equals(mKeyValues[i].toString()))
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * 设置当前效果选择id
	 * @param id 参数id的描述
	 */
	private void setSelectedById(int id)
	{
		IconTextView itemView;
		// Exactly one child ends up highlighted when id matches an item; an id matching none
		// clears every highlight.
		int nItemCounts = mParentView.getChildCount();
		for (int i = 0; i < nItemCounts; i++)
		{
			itemView = (IconTextView) mParentView.getChildAt(i);
			if (itemView.getId() == id)
			{
				itemView.setSelected(true);
			}
			else
			{
				itemView.setSelected(false);
			}
		}
	}

	/**
	 *控制界面变化
	 * @param oritation 参数oritation的描述
	 */

	public void setOrientationEx(int oritation)
	{
		if (mRotateLinearLayout == null)
		{
			return;
		}
        // Angles 0 and 360 lay out horizontally across the screen width on every device; 90 acts
        // only on tablets and 270 only on phones, both sized by screen height; any other angle
        // leaves the layout unchanged.
        switch (oritation)
        {
            case 0:
            case 360:

                //show in horizontal
                mRotateLinearLayout.setNewWithHeight(mScreenWidth, mGalleryExViewHeight);
                mRotateLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                break;
            case 90:

                //for pad,show in vertical
                if(Util.isTabletUI())
                {
                    mRotateLinearLayout.setNewWithHeight(mScreenHeight, mGalleryExViewHeight);
                    mRotateLinearLayout.setOrientation(RotateLinearLayout.LEFT);
                }
                break;
            case 270:

                //for phone,show in reversed vertical
                if(!Util.isTabletUI())
                {                
                    mRotateLinearLayout.setNewWithHeight(mScreenHeight, mGalleryExViewHeight);
                    mRotateLinearLayout.setOrientation(3);
                }
                break;
            default:
            break;
        }  
	}

}
