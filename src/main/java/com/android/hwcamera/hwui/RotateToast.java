/*
 * Wraps an Android Toast whose content view is an inflated RotateLinearLayout holding a centered
 * message TextView, so the toast's text can be turned to follow device rotation. All setup happens
 * once in the constructor, which both factory methods call. Later setters change either the inner
 * text view or the underlying Toast, and show and cancel pass straight through to that Toast.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.android.hwcamera.R;

public class RotateToast {
    Context mContext;
    private TextView mTextView;
    private Toast mOrigenToast;
    private RotateLinearLayout mRotateLayout;
    
    @SuppressWarnings("unused")
    private static final String TAG = "RotateToast";

    protected RotateToast(Context context, CharSequence text, int duration){
        mContext  = context;
        // The Toast is created with a single-space message because its default view is replaced by
        // the rotate layout further down; the real text goes on the inflated TextView.
        mOrigenToast = Toast.makeText(context, " ", duration);
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, since the Toast hosts this view once setView is called.
        mRotateLayout = (RotateLinearLayout)inflate.inflate(R.layout.rotatetoastlayout, null);
        mTextView = (TextView)mRotateLayout.findViewById(R.id.message);
        mTextView.setText(text);
        // TextView.setMinWidth takes raw pixels, so this minimum is 80 px at every screen density.
        mTextView.setMinWidth(80);
        mTextView.setGravity(Gravity.CENTER);
        mOrigenToast.setView(mRotateLayout);
        mOrigenToast.setGravity(Gravity.CENTER,0,0);

    }

    public static RotateToast makeRotateText(Context context, CharSequence text, int duration) {
        RotateToast result = new RotateToast(context, text, duration);
        result.mTextView.setText(text);
        return result;
    }

    public static RotateToast makeRotateText(Context context, int resId, int duration) {
        return makeRotateText(context, context.getResources().getText(resId), duration);
    }

    public void setOrientationEx(int orientation)
    {
        // Degrees become whole quarter turns by integer division before reaching the layout: 90
        // gives 1, 270 gives 3, and 45 truncates to 0.
        orientation = orientation/90;
        mRotateLayout.setOrientation(orientation);
    }
    
    public void setText(CharSequence s) {
        mTextView.setText(s);
    }

    public void setText(int resId) {
        setText(mContext.getText(resId));
    }
    
    public void setTextSize(float size) { 
        mTextView.setTextSize(size);  
    }  
    
    public float getTextSize() {
      return mTextView.getTextSize();
    } 
    
    public void show() {
      mOrigenToast.show();    
    }   
    
    public void cancel() {
      mOrigenToast.cancel();    
    }   
    
    /**
     * Overrides the centered placement that the constructor sets.
     */
    public void setGravity(int gravity, int xOffset, int yOffset) {
      mOrigenToast.setGravity(gravity, xOffset, yOffset);
    }

    public int getGravity() {
        return mOrigenToast.getGravity();
    }
  
    public void setDuration(int duration) {
        mOrigenToast.setDuration(duration);
    }

    public int getDuration() {
        return mOrigenToast.getDuration();
    }

}
