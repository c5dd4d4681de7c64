package com.android.hwcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The preview's frame: it keeps the preview's aspect ratio (height over width of the preview
 * size) within the space it is given, turned upright on a phone.
 */
public class PreviewFrameLayout extends RelativeLayout {
    private double mAspectRatio = 0;

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double ratio) {
        if (ratio <= 0.0) throw new IllegalArgumentException();
        if (mAspectRatio != ratio) {
            mAspectRatio = ratio;
            requestLayout();
        }
    }

    /**
     * Without the centring rule (see Camera.onCreate) the frame keeps to the top and is centred
     * across the width only, leaving the bottom to the control bar.
     */
    public void calPreviewFrameMargin() {
        LayoutParams params = (LayoutParams) getLayoutParams();
        if (params.getRule(CENTER_IN_PARENT) != 0) return;
        int left = Math.max(0, (((android.view.View) getParent()).getWidth() - getWidth()) / 2);
        if (params.leftMargin != left) {
            params.leftMargin = left;
            setLayoutParams(params);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mAspectRatio > 0) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            // A phone shows the preview turned upright: its width runs along the screen's height.
            double ratio = Util.isTabletUI() ? mAspectRatio : 1 / mAspectRatio;
            if (width * ratio > height) {
                width = (int) (height / ratio);
            } else {
                height = (int) (width * ratio);
            }
            widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
