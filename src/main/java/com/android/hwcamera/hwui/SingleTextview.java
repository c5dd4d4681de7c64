/*
 * Builds a one-label settings row: a vertical LinearLayout with a 60 dp minimum height, 12 dp side
 * padding and a single white TextView. The label sits at the right for Arabic and Farsi and at the
 * left otherwise. Both constructors run the same setup, and setEnableEx changes only the label's
 * color and enabled flag.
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

public class SingleTextview extends LinearLayout {
    private static final int MINI_HIGHT = 60;
    private TextView mText;
    private Context mContext;
    private static final int LAYOUT_LEFT_ARIGN =12;    

    public SingleTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initStyle();
    }

    public SingleTextview(Context context) {
        super(context);
        mContext = context;
        initStyle();
    }
    
    private void initStyle() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.icontext_selector);
        
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT));    
        Resources r = getResources();
          // dp constants become pixels through the display density; at density 1.5 this gives 90
          // px height and 18 px padding.
          float fMinHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MINI_HIGHT, r.getDisplayMetrics());
          float fLeftArginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LAYOUT_LEFT_ARIGN, r.getDisplayMetrics());
          int iMinHeightPx = Math.round(fMinHeightPx);
          int iLeftArginPx = Math.round(fLeftArginPx);
          setMinimumHeight(iMinHeightPx);
          // Replaces the gravity set above, keeping CENTER_VERTICAL and adding RIGHT for the ar
          // and fa language codes, LEFT otherwise.
          if( Locale.getDefault().getLanguage().equals("ar") | Locale.getDefault().getLanguage().equals("fa"))//for arabic & Farsi
          setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
          else
          setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);

          // Side padding equals the converted 12 dp on both ends; top and bottom stay 0.
          setPadding (iLeftArginPx,0,iLeftArginPx,0);          
          setPadding (iLeftArginPx,0,iLeftArginPx,0);  

          
          mText = new TextView(mContext);
          mText.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
          mText.setTextColor(mContext.getResources().getColor(android.R.color.white));
          addView (mText, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    
    public void setContent(String Textcontent)
    {
        mText.setText(Textcontent);
    }
    
    public String getContent()
    {
      return mText.getText().toString();
    }
    
    public void setTextSize(float textsize)
    {
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize);
    }
    
    /**
     * Replaces the MATCH_PARENT by WRAP_CONTENT params set during construction.
     */
    public void setSingleLineLayoutParament(LinearLayout.LayoutParams layoutParment)
    {
        this.setLayoutParams(layoutParment);
    }
    
    /**
     * Only the label is recolored and toggled; the row's own enabled state and background selector
     * are left unchanged.
     */
    public void setEnableEx(boolean isEnable)
    {
        if(isEnable)
        {
            mText.setTextColor(mContext.getResources().getColor(android.R.color.white));
        }
        else
        {
            mText.setTextColor(mContext.getResources().getColor(android.R.color.darker_gray));
        }
        mText.setEnabled(isEnable);
    }
}
