/*
 * Builds a horizontal row with a two-line text block (title above summary) and a check image,
 * putting the check image first when the default locale language is Arabic or Persian. The checked
 * state lives in a field and is shown only by swapping the image's drawable in setCheckBoxState;
 * the view never toggles it on its own. The title and summary accessors pass through to the inner
 * DoubleLineText.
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

/**
 * To add a listener to the check box, call getCheckBox, which returns the ImageView.
 */
public class DoubleLineCheckBox extends LinearLayout {

    private DoubleLineText mdlintext ;
    private Context mContext;
    /**
     * Minimum row height and side margin, both in dp and converted to pixels in layoutStyle.
     */
    private static final int MINI_HIGHT = 60;
    private static final int LAYOUT_LEFT_ARIGN = 12;
    private ImageView mCheckBox;
    
    /**
     * Mirrors the drawable currently shown and changes only through setCheckBoxState.
     */
    private boolean mCheckBoxState = false;
    
    public DoubleLineCheckBox(Context context) {
        super(context);
        mContext = context;
        mdlintext = new DoubleLineText(context);
        initdlincheck();
    }
    /**
     * mCheckBox must be created before layoutStyle runs, because layoutStyle adds it as a child.
     */
    private void initdlincheck(){
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.icontext_selector);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        mCheckBox = new ImageView(mContext);
        mCheckBox.setImageResource(R.drawable.btn_check_off);
        if (Locale.getDefault().getLanguage().equals("ar")||Locale.getDefault().getLanguage().equals("fa")) {
            layoutStyle(false);
        } 
        else {
            layoutStyle(true);
        }
    }
    
    /**
     * Converts 60 dp and 12 dp to pixels using the display density; at density 2.0 that gives a
     * 120 px minimum height and 24 px margins. The text block gets weight 1.0 so it takes the
     * leftover width and pushes the check image to the far edge. Both children are added on every
     * call, and a view that already has a parent can't be added again, so this runs once per
     * instance.
     */
    public void layoutStyle(boolean isleft){
        Resources r = getResources();
        final float fminheight = TypedValue.applyDimension(
                      TypedValue.COMPLEX_UNIT_DIP, MINI_HIGHT, r.getDisplayMetrics());
        final float fleftArgin = TypedValue.applyDimension(
                      TypedValue.COMPLEX_UNIT_DIP, LAYOUT_LEFT_ARIGN, r.getDisplayMetrics());
        int miniHight = Math.round(fminheight);
        int leftArgin = Math.round(fleftArgin);
        setMinimumHeight(miniHight);
        LayoutParams textcontlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1.0f);
        LayoutParams boxlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        textcontlp.setMargins(leftArgin, 0, 0, 0);
        boxlp.setMargins(0, 0, leftArgin, 0);
        // When true the text comes first and the check image sits at the right; otherwise the
        // order and margins are mirrored for right-to-left languages.
        if(isleft){
            textcontlp.setMargins(leftArgin, 0, 0, 0);
            boxlp.setMargins(0, 0, leftArgin, 0);
            addView(mdlintext,textcontlp);
            addView(mCheckBox,boxlp);
        }
        else{
            textcontlp.setMargins(0, 0, leftArgin, 0);
            boxlp.setMargins(leftArgin, 0, 0, 0);
            addView(mCheckBox,boxlp);
            addView(mdlintext,textcontlp);
        }
    }
    
    public ImageView getCheckBox(){
        return mCheckBox;
    }
    
    public void setTitle(String title){
        mdlintext.setTitle(title);
    }
    
    public void setSummary(String summary){
        mdlintext.setSummary(summary);
    } 
    
    /**
     * Only the image and the stored flag change; no listener is notified.
     */
    public void setCheckBoxState(boolean state){
        mCheckBoxState = state;
        if(state){
            mCheckBox.setImageResource(R.drawable.btn_check_on);
        }
        else {
            mCheckBox.setImageResource(R.drawable.btn_check_off);
        }
    }
    
    /**
     * The size is applied in sp units.
     */
    public void setTitleSize(float size){
        mdlintext.setTitleSize(size);
    }
    
    public void setSummarySize(float size){
        mdlintext.setSummarySize(size);
    }
    
    public String getTitle(){
        return mdlintext.getTitle();
    }
    
    public String getSummary(){
        return mdlintext.getSummary();
    }
    
    public boolean getCheckBoxState(){
        return mCheckBoxState;
    }
    
    
    
    /**
     * A vertical pair of TextViews: a medium white title over a small dark grey summary. Both are
     * right-aligned for Arabic or Persian and left-aligned otherwise.
     */
    public class DoubleLineText extends LinearLayout{
        private Context mContext;
        private TextView mCheckTitle;
        private TextView mCheckSummary;
        
        public DoubleLineText(Context context) {
            super(context);
            mContext = context;
            initdlintext();
        }
        
        private void initdlintext(){
            setOrientation(LinearLayout.VERTICAL);
            if (Locale.getDefault().getLanguage().equals("ar")||Locale.getDefault().getLanguage().equals("fa")) {
                setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else {
                setGravity(Gravity.CENTER_VERTICAL);
            }
            setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            mCheckTitle = new TextView(mContext);  
            mCheckTitle.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
            mCheckTitle.setTextColor(mContext.getResources().getColor(android.R.color.white));
            // Placeholder text shown until setTitle is called; the summary likewise shows "NO".
            mCheckTitle.setText("the first");
            if (Locale.getDefault().getLanguage().equals("ar")||Locale.getDefault().getLanguage().equals("fa")) {
                mCheckTitle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else {
                mCheckTitle.setGravity(Gravity.LEFT);
            }
            mCheckTitle.setId(1);
            addView(mCheckTitle,new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            mCheckSummary = new TextView(mContext);
            mCheckSummary.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
            
            if (Locale.getDefault().getLanguage().equals("ar")||Locale.getDefault().getLanguage().equals("fa")) {
                mCheckSummary.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else {
                mCheckSummary.setGravity(Gravity.LEFT);
            }
            mCheckSummary.setText("NO");
            mCheckSummary.setTextColor(mContext.getResources().getColor(android.R.color.darker_gray));
            addView(mCheckSummary,new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
        }
        
        public void setTitle(String title){
            mCheckTitle.setText(title);
        }
        
        public void setSummary(String summary){
            mCheckSummary.setText(summary);
        } 
        
        /**
         * Returns the displayed text as a String, so it yields the placeholder if setTitle was
         * never called.
         */
        public String getTitle(){
            return mCheckTitle.getText().toString();
        }
        
        public String getSummary(){
            return mCheckSummary.getText().toString();
        }
        
        public void setTitleSize(float size){
            mCheckTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
        
        public void setSummarySize(float size){
            mCheckSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
        
        
    }
}
