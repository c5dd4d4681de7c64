/*
 * Runs the review button bar (share, set-as, delete, play) found in a given root view, and drives
 * timing through a Handler owned by its caller, whose owner handles these message codes.
 * setIntervalReviewDisplay shows the bar and posts REVIEW_HIDE_MSG after the review time. Share
 * and set-as cancel pending hide and switch messages and open a ReviewPopup; its dismissal posts
 * REVIEW_SWITCH_MSG after SWITCH_TIME. Orientation is kept so popups opened later can be rotated
 * to match.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.hwcamera.ComboPreferences;
import com.android.hwcamera.R;
import com.android.hwcamera.Util;

public class Review implements View.OnClickListener, PopupWindowEx.OnDismissListener{
    /**
     * Delay in milliseconds before REVIEW_SWITCH_MSG is sent after the bar is shown or a popup
     * closes.
     */
    private static final int SWITCH_TIME = 2000;
    public static final int REVIEW_SWITCH_MSG = 16;
    public static final int REVIEW_HIDE_MSG = 14;
    // A code of its own: the camera takes 19 as "show the post-capture alert".
    private static final int REVIEW_PLAY_MSG = 25;

    private Context mContext;
    private ViewGroup mReviewRootView;
    private ViewGroup mReviewLayout;
    private Button mShareButton;
    private Button mSetasButton;
    private Button mDeleteButton;
    private Button mPlayButton;
    private Uri mUri;
    private ReviewPopup mReviewPopup;
    private int mReviewTime;
    private Handler mHandler;
    private int mOrientation = 0;
    private boolean mIsVideo = false;
    private ComboPreferences mPreferences;

    /**
     * initReview runs here, so the root view must already contain the layout and all four buttons.
     */
    public Review(Context context,ViewGroup rootView, Handler handler){
        mContext = context;
        mReviewRootView = rootView;
        mHandler = handler;
        initReview();
    }

    /**
     * The URI is always stored, but a review time of zero or less shows nothing and schedules no
     * hide.
     */
    public void setIntervalReviewDisplay(int review_time, Uri uri){
        mUri = uri;
        mReviewTime = review_time;
        if(mReviewTime > 0){
            showReviewButtons();
            mHandler.sendEmptyMessageDelayed(REVIEW_HIDE_MSG, mReviewTime);
        }
    }

    public void showReviewButtons(){
        if(mReviewLayout != null){
            mReviewLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideReviewButtons(){
        if(mReviewLayout != null){
            mReviewLayout.setVisibility(View.GONE);
        }
    }

    public void setUri(Uri uri){
        mUri = uri;
    }

    public void setComboPreference(ComboPreferences preferences){
        mPreferences = preferences;
    }

    public void initReview(){
        // The layout is cast to RotateLinearLayout, and setOrientationEx casts to it again.
        mReviewLayout = (RotateLinearLayout)mReviewRootView.findViewById(R.id.review_layout);
        mShareButton = (Button)mReviewRootView.findViewById(R.id.review_share_button);
        mSetasButton = (Button)mReviewRootView.findViewById(R.id.review_setas_button);
        mDeleteButton = (Button)mReviewRootView.findViewById(R.id.review_delete_button);
        mPlayButton = (Button)mReviewRootView.findViewById(R.id.review_play_button);
        mShareButton.setOnClickListener(this);
        mSetasButton.setOnClickListener(this);
        mDeleteButton.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
    }

    public ReviewPopup getReviewPopup(){
        return mReviewPopup;
    }

    public void onClick(View v) {
        switch(v.getId()){
            case R.id.review_share_button:
                initReviewPopup(Intent.ACTION_SEND);
                break;
            case R.id.review_setas_button:
                initReviewPopup(Intent.ACTION_ATTACH_DATA);
                break;
            // Cancels the timed hide so the bar stays, and asks for playback only when there is a
            // URI.
            case R.id.review_play_button:
                mHandler.removeMessages(REVIEW_HIDE_MSG);
                if(mUri != null){
                    mHandler.sendEmptyMessage(REVIEW_PLAY_MSG);
                }
                break;
            // Content is deleted only for a photo with a URI. Pending switch and hide messages are
            // cleared, then an immediate hide is sent carrying 1 as its obj, which the timed hide
            // does not carry.
            case R.id.review_delete_button:
                mReviewLayout.setVisibility(View.GONE);
                if(!mIsVideo && mUri != null){
                    mContext.getContentResolver().delete(mUri, null, null);
                }
                mHandler.removeMessages(REVIEW_SWITCH_MSG);
                mHandler.removeMessages(REVIEW_HIDE_MSG);
                mHandler.sendMessage(Message.obtain(mHandler, REVIEW_HIDE_MSG, 1));
                break;
            default:
                break;
        }
    }

    /**
     * Cancels both timers so the bar stays while the popup is open. A new popup replaces any
     * earlier reference, and this object listens for its dismissal to restart the switch timer.
     */
    private void initReviewPopup(String action){
        mHandler.removeMessages(REVIEW_HIDE_MSG);
        mHandler.removeMessages(REVIEW_SWITCH_MSG);
        mReviewPopup = new ReviewPopup(mContext,mUri,mReviewRootView);
        mReviewPopup.initReviewPopup(action);
        mReviewPopup.setOrientationEx(mOrientation);
        mReviewPopup.setUri(mUri);
        mReviewPopup.setComboPreference(mPreferences);
        mReviewPopup.getPopupWindow().setOnDismissListener(this);
    }

    public void setVideoState(boolean isVideo){
        mIsVideo = isVideo;
        // Video hides set-as and shows play; a photo restores set-as and hides play.
        mSetasButton.setVisibility(isVideo ? View.GONE : View.VISIBLE);
        mPlayButton.setVisibility(isVideo ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing until the layout exists. Orientation 90 applies only on tablets and 270 only on
     * phones; any other value is only stored and passed on to an open popup.
     */
    public void setOrientationEx(int orientation){
        if(mReviewLayout != null){
            mOrientation = orientation;

            int height;
            int width;
            // the layout spans the screen edge it lies on and keeps a fixed height of 90
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            height = dm.heightPixels;
            width = dm.widthPixels;

            switch(orientation){
                case 0:
                    ((RotateLinearLayout)mReviewLayout).setNewWithHeight(width,90);
                    ((RotateLinearLayout)mReviewLayout).setOrientation(Surface.ROTATION_0);
                    break;
                case 90:
                    if (Util.isTabletUI()){
                        ((RotateLinearLayout)mReviewLayout).setNewWithHeight(height,90);
                        ((RotateLinearLayout)mReviewLayout).setOrientation(Surface.ROTATION_90);
                    }
                    break;
                case 270:
                    if (!Util.isTabletUI()){
                        ((RotateLinearLayout)mReviewLayout).setNewWithHeight(height,90);
                        ((RotateLinearLayout)mReviewLayout).setOrientation(Surface.ROTATION_270);
                    }
                    break;
            }
            if(mReviewPopup != null){
                mReviewPopup.setOrientationEx(orientation);
            }
        }
    }

    /**
     * Showing the bar schedules REVIEW_SWITCH_MSG after SWITCH_TIME; hiding it leaves any pending
     * message in place.
     */
    public void switchVisible(){
        if(mReviewLayout.getVisibility() == View.GONE){
            mReviewLayout.setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessageDelayed(REVIEW_SWITCH_MSG, SWITCH_TIME);
        }else{
            mReviewLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDismiss() {
        mHandler.sendEmptyMessageDelayed(REVIEW_SWITCH_MSG,SWITCH_TIME);
    }

    /**
     * Closes and drops the popup if one is open, cancels the pending switch message and hides the
     * bar.
     */
    public void dismissReview(){
        if(mReviewPopup != null){
            mReviewPopup.getPopupWindow().dismiss();
            mReviewPopup = null;
        }
        mHandler.removeMessages(REVIEW_SWITCH_MSG);
        hideReviewButtons();
    }
}
