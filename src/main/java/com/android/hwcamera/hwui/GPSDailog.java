/*
 * Builds the camera's GPS-related popup dialogs and drives a blinking GPS indicator animation.
 * creatGpsDialogBox and creatFirstTimeDialogBox each build a new RotateDailog inside the given
 * parent view, replacing the one held before. Each wires OK and cancel actions plus a dismiss
 * listener that report the GPS state back through the SuperPanel given to setSuperPanel.
 * setSuperPanel, and for the GPS dialog's OK path also setKey and the two-argument constructor's
 * preferences, must be in place before a button or dismissal fires. The three animation methods
 * share one AlphaAnimation that initGpsAnimation creates and attaches to a view.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.android.hwcamera.ComboPreferences;
import com.android.hwcamera.R;
import com.android.hwcamera.RecordLocationPreference;
import com.android.hwcamera.Util;

public class GPSDailog implements RotateDailog.RotateDailogListener 
{
    
    private Context   			  	mContext;
    private RotateDailog 			mDialogBoxView;
    private  String 				TAG = "GPSDailog";
    private  SuperPanel 			mSuperPanel;
	
	private AlphaAnimation		    mGpsAnimation  = null;  
	private String					mKey;
	/**
	 * Stays null with the one-argument constructor, yet the GPS dialog's OK action and the
	 * first-time dialog's dismiss listener both read or write through it.
	 */
	private ComboPreferences 		mPreferences;
	
    
    public GPSDailog(Context context)
    {
        this.mContext = context;
    }
    
    public GPSDailog(Context context, ComboPreferences preference)
    {
        this.mContext = context;
        this.mPreferences = preference;
    }

	public void setKey(String key)
    {
        this.mKey = key;
    }
	
    public void setSuperPanel(SuperPanel SuperPanel)
    {
        mSuperPanel = SuperPanel;
    }
    
    // dialog to notice gps is on.
    public void creatGpsDialogBox(ViewGroup sp)
    {
 
        Runnable runnableOk = new Runnable(){
            @Override
            public void run()
            {
                // Security settings is the fallback screen; builds for which
                // Util.isBuildVersionAboveICS is true open the location-source settings screen
                // instead.
                String actionStr = Settings.ACTION_SECURITY_SETTINGS;
				if(Util.isBuildVersionAboveICS())
				{
					actionStr = Settings.ACTION_LOCATION_SOURCE_SETTINGS;                 
                }
				Intent myIntent = new Intent(actionStr);
                mContext.startActivity(myIntent);
				// Stores "on" for mKey right after launching settings, before the user has changed
				// anything there, so setKey must have been called first.
				RecordLocationPreference.setLocationPreference(mPreferences,mKey,"on");
                
            }
        };
        Runnable runableCancel = new Runnable() {
            
            @Override
            public void run() {

                mSuperPanel.setGPSstatus(false);    
            }
        };
        mDialogBoxView = new RotateDailog(mContext,null,mContext.getResources().getString(R.string.gps_attention_dialog_info),runnableOk,runableCancel);
        mDialogBoxView.setParentView(sp);
        mDialogBoxView.createPopupWindowEx();
        // Registering this object means a dismissal without a button press also turns the GPS
        // status off, via cancelGpsStateByDailogDismiss below.
        mDialogBoxView.setRotateDailogListener(this);

    }
    
	public void creatFirstTimeDialogBox(ViewGroup sp, Runnable runnableOk, final String cameraSettingKey)
    {
        Runnable runnableCancel = new Runnable() {
            
            @Override
            public void run() {

                mSuperPanel.setGPSstatus(false);
                
            }
        };
        mDialogBoxView = new RotateDailog(mContext,null,mContext.getResources().getString(R.string.eula_agreement),runnableOk,runnableCancel);
        mDialogBoxView.setParentView(sp);
        mDialogBoxView.createPopupWindowEx();
        // Unlike the GPS dialog, dismissing this one restores the GPS status from the preference
        // stored under cameraSettingKey instead of forcing it off.
        mDialogBoxView.setRotateDailogListener(new RotateDailog.RotateDailogListener()
        {
        
            // restore the GPS state from the stored location preference
            @Override
            public void cancelGpsStateByDailogDismiss()
            {
				boolean location = RecordLocationPreference.getLocationPreference(mPreferences,cameraSettingKey);
                if(location)
                {
                    mSuperPanel.setGPSstatus(true);                
                }
                else
                {
                    mSuperPanel.setGPSstatus(false);
                }                    
                
            }
        
        });

    }
    public RotateDailog getDialogBoxView()
    {
        return mDialogBoxView;
    }
    
    /**
     * Only the most recently created dialog is held, so one replaced by a later creat call cannot
     * be dismissed here; does nothing before any dialog exists.
     */
    public void dismissDialogBox(){
        if(mDialogBoxView != null)
        {
            mDialogBoxView.dismissPoupWindowEx();
        }
    }

	/**
	 * @see com.android.hwcamera.hwui.RotateDailog.RotateDailogListener#cancelGpsStateByDailogDismiss()
	 */
	@Override
	public void cancelGpsStateByDailogDismiss()
	{
		mSuperPanel.setGPSstatus(false);
	}

    public void initGpsAnimation(View view)
    {
        // Fades from fully transparent to opaque over 1000 ms and restarts from transparent each
        // cycle, so the view blinks until cancelled.
        mGpsAnimation = new AlphaAnimation(0.0f, 1.0f);
        mGpsAnimation.setDuration(1000);
        mGpsAnimation.setRepeatCount(Animation.INFINITE);
        mGpsAnimation.setRepeatMode(Animation.RESTART);
        view.setAnimation(mGpsAnimation);
    }
    
    public void hideGpsAnimation()
    {
        // Both hide and show do nothing until initGpsAnimation has run.
        if(mGpsAnimation != null)
        {
            mGpsAnimation.cancel();
        }
    }
    
    public void showGpsAnimation()
    {
        if(mGpsAnimation != null)
        {
            // reset rewinds the animation so the blink begins again from transparent before start
            // schedules it.
            mGpsAnimation.reset();
            mGpsAnimation.start();
        }
    }

}
