/*
 * Shows the focus state as the view's background: each of the three states swaps in its own
 * drawable resource, and clear removes the background so nothing is drawn.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.android.hwcamera.R;

/** The focus ring: focusing, focused and failed each show their own drawable. */
public class FocusIndicatorView extends View implements FocusIndicator {
    public FocusIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces whatever background the previous state left.
     */
    private void setDrawable(int resid) {
        setBackgroundResource(resid);
    }

    @Override
    public void showStart() {
        setDrawable(R.drawable.ic_focus_focusing);
    }

    @Override
    public void showSuccess() {
        setDrawable(R.drawable.ic_focus_focused);
    }

    @Override
    public void showFail() {
        setDrawable(R.drawable.ic_focus_failed);
    }

    @Override
    public void clear() {
        setBackground(null);
    }
}
