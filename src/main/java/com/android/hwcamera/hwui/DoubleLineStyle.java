/*
 * Builds a vertical block with a medium white title over a small dark grey summary, used as a
 * selectable row with a minimum height of 60 dp and 12 dp side padding. Both constructors run the
 * same setup, so inflating from XML and creating in code give the same look. The block is
 * right-aligned for an Arabic or Persian default locale and left-aligned otherwise. setEnableEx
 * only recolours the title.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.hwcamera.R;

import java.util.Locale;

public class DoubleLineStyle extends LinearLayout {

    private TextView mTextTitle;
    private TextView mTextSummary;
    private Context mContext;
    private static final int ZERO = 0;
    private static final int MINI_HIGHT = 60;
    private static final int LAYOUT_LEFT_ARIGN = 12;

    /**
     * Used when the view is inflated from a layout file; attrs are passed to LinearLayout.
     */
    public DoubleLineStyle(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initStyle();
    }

    public DoubleLineStyle(Context context) {
        super(context);
        mContext = context;
        initStyle();
    }

    private void initStyle() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.icontext_selector);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // Converts the dp constants to whole pixels; at density 1.5, 60 dp becomes 90 px and 12 dp
        // becomes 18 px.
        Resources r = getResources();
        final float fminheight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, MINI_HIGHT, r.getDisplayMetrics());
        final float fleftArgin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, LAYOUT_LEFT_ARIGN, r.getDisplayMetrics());
        int miniHight = Math.round(fminheight);
        int leftArgin = Math.round(fleftArgin);
        setMinimumHeight(miniHight);
        setPadding(leftArgin,ZERO,ZERO,ZERO);
        
        // Decides where the text block sits within the row; each TextView's own gravity stays
        // left.
        if (Locale.getDefault().getLanguage().equals("ar")||Locale.getDefault().getLanguage().equals("fa")) {
            setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else {
            setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        
        // Leaves 12 dp on both sides, so the text doesn't touch either edge in either direction.
        setPadding(leftArgin,ZERO,leftArgin,ZERO);
        
        mTextTitle = new TextView(mContext);
        mTextTitle.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
        mTextTitle.setTextColor(mContext.getResources().getColor(android.R.color.white));
        mTextTitle.setGravity(Gravity.LEFT);
        
        addView(mTextTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        mTextSummary = new TextView(mContext);
        mTextSummary.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
        
        mTextSummary.setTextColor(mContext.getResources().getColor(android.R.color.darker_gray));
        mTextSummary.setGravity(Gravity.LEFT);
        addView(mTextSummary, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTextTitle(String title) {
        mTextTitle.setText(title);
    }

    public void setTextSummary(String summary) {
        mTextSummary.setText(summary);
    }

    public String getTextTitle() {
        return mTextTitle.getText().toString();
    }

    public String getTextSummary() {
        return mTextSummary.getText().toString();
    }

    public void setTitleSize(float titlesize) {
        mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titlesize);
    }

    public void setSummarySize(float summarysize) {
        mTextSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, summarysize);
    }

    /**
     * Replaces the full-width, wrap-height parameters set during initStyle.
     */
    public void setDoubleLineLayoutParment(LinearLayout.LayoutParams lp) {
        setLayoutParams(lp);
    }

    /**
     * Changes only the title colour, white when enabled and dark grey otherwise; the summary
     * colour and the view's enabled state don't change.
     */
    public void setEnableEx(boolean enable) 
    {
        if (enable) {
            mTextTitle.setTextColor(mContext.getResources().getColor(android.R.color.white));
        }
        else {
            mTextTitle.setTextColor(mContext.getResources().getColor(android.R.color.darker_gray));
        }

    }

}
