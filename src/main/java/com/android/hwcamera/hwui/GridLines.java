/*
 * Draws a rule-of-thirds grid over its own area and fades when its visibility changes. onDraw
 * splits the measured size into thirds and draws two vertical and two horizontal lines with a
 * light grey 2-pixel paint. setVisibility plays a short alpha animation before applying the new
 * state unless setAnimationState(false) has turned that off.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * @Descriptioncontrol gridlines show or dismiss and the appearance
 */
public class GridLines extends View
{
    /**
     * @Fields bAnimation 开启关闭gridline控件的显示与隐藏动画
     */
    private boolean bAnimation = true;

    /**
     * @Fields VISABLE_ANIMATION_DURATION 渐变效果所持续的时间，单位毫秒
     */
    private static final int VISABLE_ANIMATION_DURATION = 150;

    /**
     * @Fields mPaint 描述画刷对象
     */
    private Paint mPaint;

	/**
	 * 该控件的构造方法
	 * @param context 系统上下文
	 * @param attrs 控件属性
	 */
	public GridLines(Context context, AttributeSet attrs)
	{
		super(context, attrs);

        if (mPaint == null)
        {
            mPaint = new Paint();
            mPaint.setARGB(255, 230, 230, 230);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeWidth(2);
        }
    }

    /**
     * 设置控件的显隐状态
     * @param state 参数state的描述
     */
    public void setAnimationState(boolean state)
    {
        bAnimation = state;
    }

    /**
     * 绘制表格
     * @param canvas 参数canvas的描述
     */
    @Override
	protected void onDraw(Canvas canvas)
	{
        int mHeight = super.getMeasuredHeight();
        int mWith = super.getMeasuredWidth();

        int mGridWith = mWith / 3;
        int mGridHeight = mHeight / 3;
        Log.e("GridLines", "onDraw mHeight=" + mHeight + "mWith=" + mWith);

        // Vertical lines are inset 100 px from top and bottom, horizontal ones 40 px from the
        // sides; for a 900 by 600 view the columns sit at x 300 and 600 from y 100 to 500, and the
        // rows at y 200 and 400 from x 40 to 860.
        Point startPoint = new Point(mGridWith, 100);
        Point endPoint = new Point(mGridWith, mHeight - 100);
        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, mPaint);//draw vertical line column1

        // Doubling only the x values reuses the same points for the second column; the y range
        // carries over unchanged.
        startPoint.x *= 2;
        endPoint.x *= 2;
        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, mPaint);//draw vertical line column2

        startPoint.x = 40;
        startPoint.y = mGridHeight;
        endPoint.x = mWith - 40;
        endPoint.y = mGridHeight;
        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, mPaint);//draw horizontal line row1

        startPoint.y *= 2;
        endPoint.y *= 2;
        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, mPaint);//draw horizontal line row2
    }

    /**
     * 重写显隐方法，加上渐变效果动画
     * @param visibility 参数visibility的描述
     */
    @Override
	public void setVisibility(int visibility)
    {
		// The early return keeps a repeated call with the same state from replaying the fade.
		if (super.getVisibility() == visibility)
		{
			return;
		}
        if (bAnimation)
        {
            if (visibility == View.VISIBLE)
            {
                Animation aThumbInAnim = new AlphaAnimation(0.3f, 1.0f);

                aThumbInAnim.setDuration(VISABLE_ANIMATION_DURATION);
                super.startAnimation(aThumbInAnim);
            }
            else
            {
                // Fading out runs from full to 0.3 alpha over the same 150 ms; both animations
                // start before super.setVisibility applies the new state.
                Animation aThumbOutAnim = new AlphaAnimation(1.0f, 0.3f);

                aThumbOutAnim.setDuration(VISABLE_ANIMATION_DURATION);
                super.startAnimation(aThumbOutAnim);
            }
        }
        super.setVisibility(visibility);
	}

}
