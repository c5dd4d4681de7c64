/*
 * Builds a settings row that pairs a text label with a check-mark image inside a horizontal
 * LinearLayout. The label comes first for most locales, and the image comes first for Arabic and
 * Farsi. The checked state lives in a boolean field and shows only through which image resource is
 * set. setEnableEx picks disabled image variants and grays the label without changing that state.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.hwcamera.R;

import java.util.Locale;

public class SingleLineCheckBox extends LinearLayout {
    /**
     * Kept apart from the image so setEnableEx can restore the matching normal image when the row
     * is re-enabled.
     */
    private boolean mCheckBoxState = false;
    /**
     * Both this and LAYOUT_LEFT_ARIGN are in dp and are converted to pixels in layoutStyle.
     */
    private static final int MINI_HIGHT = 60;
    private ImageView mCheckBox;
    private TextView mTextContent;
    private Context mContext;
    private static final int LAYOUT_LEFT_ARIGN =12;
    public SingleLineCheckBox(Context context) {
        super(context);
        mContext = context;
        initStyle();
    }
    
    private void initStyle()
    {
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.icontext_selector);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT));    
        // The child views are created here but added only by layoutStyle, which decides their
        // order.
        mCheckBox = new ImageView(mContext);
        mCheckBox.setImageResource(R.drawable.btn_check_off);
        
        mTextContent = new TextView(mContext);
        mTextContent.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
        mTextContent.setTextColor(getResources().getColor(android.R.color.white));
        
        // The non-short-circuit | still yields true if either language code matches; right-to-left
        // Arabic and Farsi get leftStyle false.
        if(Locale.getDefault().getLanguage().equals("ar") | Locale.getDefault().getLanguage().equals("fa")) {
          layoutStyle(false);
        } else {
          
          layoutStyle(true);
        }
    }
    
    /**
     * Adds both child views, so it must run only once: a second call throws IllegalStateException
     * because the children already have this row as parent.
     */
    public void layoutStyle(boolean leftStyle)
    {
      Resources r = getResources();
      // Converts the dp constants with the display density; at density 2.0 this gives a 120 px
      // minimum height and a 24 px margin after rounding.
      float fMinHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MINI_HIGHT, r.getDisplayMetrics());
      float fLeftArginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LAYOUT_LEFT_ARIGN, r.getDisplayMetrics());
      int iMinHeightPx = Math.round(fMinHeightPx);
      int iLeftArginPx = Math.round(fLeftArginPx);
      setMinimumHeight(iMinHeightPx);
      // Weight 1 makes the label take the leftover width, pushing the check image to the row's far
      // edge.
      LinearLayout.LayoutParams lpTextContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
                                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
      LinearLayout.LayoutParams lpcheckBox = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 12 dp margins mirror between branches, always sitting on the outer edge of each
        // child.
        if (leftStyle) {
          lpTextContent.setMargins(iLeftArginPx, 0, 0, 0);
          lpcheckBox.setMargins(0, 0, iLeftArginPx, 0);
          addView(mTextContent,lpTextContent);
          addView(mCheckBox, lpcheckBox);
        }
        else
        {
          lpTextContent.setMargins(0,0,iLeftArginPx,0);
          lpcheckBox.setMargins(iLeftArginPx,0,0,0);
          addView(mCheckBox,lpcheckBox);
          addView(mTextContent,lpTextContent); 
        }
    } 
    
    public String getTextContent()
    {
      return mTextContent.getText().toString();
    }
    
    public void setTextContent(String text)
    {
      mTextContent.setText(text);
    }
    
    public void setTextSize(float size)
    {
        mTextContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
    
    public void setEnableEx(boolean isEnable)
    {
        if(isEnable)
        {
          // Re-applies the enabled-style image for the stored state, undoing the disabled variant.
          setCheckBoxState(mCheckBoxState);
          mTextContent.setTextColor(mContext.getResources().getColor(android.R.color.white));
        }
        else 
        {
          if(mCheckBoxState) {
            mCheckBox.setImageResource(R.drawable.btn_check_on_disable);
          }
          else {
            mCheckBox.setImageResource(R.drawable.btn_check_off_disable);
          }
        mTextContent.setTextColor(mContext.getResources().getColor(android.R.color.darker_gray));
        }
      // Only the label's enabled flag changes; the row and the image view keep theirs.
      mTextContent.setEnabled(isEnable);          
    }
    
    /**
     * Always sets the enabled-style image, even while the row is disabled, so setEnableEx(false)
     * must be called again afterwards to keep the grayed look.
     */
    public void setCheckBoxState(boolean isChecked)
    {
        mCheckBoxState = isChecked;
        if(isChecked)
        {
            mCheckBox.setImageResource(R.drawable.btn_check_on);
        }
        else
        {
            mCheckBox.setImageResource(R.drawable.btn_check_off);
        }
    }
    
    public boolean getCheckBoxState()
    {
        return mCheckBoxState;
    }
}
