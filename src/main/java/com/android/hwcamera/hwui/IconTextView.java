/*
 * Builds one vertical picker item, an icon above its label, centred, with density-scaled padding;
 * the selected state is shown by swapping the icon's background drawable. GalleryEx creates one
 * per preference entry and toggles it through setSelected.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.hwcamera.R;

/**
 * @Description register effect item view
 */
public class IconTextView extends LinearLayout
{
	/**
	 * @Fields HORIZONTAL_PADDING 文字和图片周围水平间距
	 */
	private static final int HORIZONTAL_PADDING = 6;

	/**
	 * @Fields VERTICAL_PADDING 文字和图片周围垂直间距
	 */
	private static final int VERTICAL_PADDING = 4;

	/**
	 * @Fields ICON_PADDING 图片的四个内边距
	 */
	private static final int ICON_PADDING = 2;

	/**
	 * @Fields mText 文字视图
	 */
	private TextView mText;

	/**
	 * @Fields mIcon 图标视图
	 */
	private ImageView mIcon;

	/**
	 * @Fields mContext 上下文
	 */
	private Context mContext;

	/**
	 * 构造函数
	 * @param context 参数context的描述
	 * @param it 参数it的描述
	 */
	public IconTextView(Context context, IconText it)
	{
		super(context);
		mContext = context;
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);// 居中
		// Padding is given in dip and rounded to whole pixels; at density 1.5, 6 dip becomes 9 px
		// horizontally and 4 dip becomes 6 px vertically.
		float dimesionHorizontal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					HORIZONTAL_PADDING,
					mContext.getResources().getDisplayMetrics());
		float dimesionVertical = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					VERTICAL_PADDING,
					mContext.getResources().getDisplayMetrics());
		int paddingHorizontal = Math.round(dimesionHorizontal);
		int paddingVertical = Math.round(dimesionVertical);
		setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

		mIcon = new ImageView(context);
		mIcon.setImageDrawable(it.getIcon());
		mIcon.setBackgroundResource(R.drawable.color_effects_normal);
		// This inner padding is in raw pixels rather than dip and leaves a 2 px band between the
		// icon image and the edge of its background drawable.
		mIcon.setPadding(ICON_PADDING, ICON_PADDING, ICON_PADDING, ICON_PADDING);
		mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(mIcon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));

		mText = new TextView(context);
		mText.setText(it.getText());
		addView(mText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Set the text of the view.
	 */
	public void setText(String text)
	{
		mText.setText(text);
	}

	/**
	 * Set the icon for the view.
	 */
	public void setIcon(Drawable image)
	{
		mIcon.setImageDrawable(image);
	}

	/**
	 * 设定选中某该项
	 * @param bSelected 参数bSelected的描述
	 */
	@Override
	public void setSelected(boolean bSelected)
	{
		// Only the icon background changes here; the selected flag is not passed on to the base
		// view.
		if (bSelected)
		{
			mIcon.setBackgroundResource(R.drawable.color_effects_focused);
		}
		else
		{
			mIcon.setBackgroundResource(R.drawable.color_effects_normal);
		}
	}
}
