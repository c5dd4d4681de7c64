/*
 * Wraps a single divider image in a full-width vertical LinearLayout so it can be added as a
 * separator row.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.hwcamera.R;

/**
 * @Description 主要用于显示vertical dispacederline
 */
public class ImageLine extends LinearLayout
{

    /**
     * @Fields LINE_HEIGHT 图像高度值
     */
    private static final int LINE_HEIGHT = 2;

    /**
     * @Fields ZERO 无用的间距
     */
    private static final int ZERO = 0;

    /**
     * @Fields mLine 描述一个图像视图
     */
    private ImageView mLine;

    /**
     * 初始化函数
     * @param context 参数context的描述
     */
    public ImageLine(Context context)
    {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                         LayoutParams.WRAP_CONTENT));

        mLine = new ImageView(context);
        mLine.setBackgroundResource(R.drawable.divider_vertical_dark);
        mLine.setScaleType(ImageView.ScaleType.FIT_XY);
        // Only the top padding is non-zero; with no source image set, that padding adds to the
        // view's height while the background drawable fills the view.
        mLine.setPadding(ZERO, LINE_HEIGHT, ZERO, ZERO);//根据资源适当的添加间距
        addView(mLine);
    }
}
