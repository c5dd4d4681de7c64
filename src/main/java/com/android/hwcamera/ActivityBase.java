package com.android.hwcamera;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

/**
 * <code>ActivityBase</code> is the base class for all activities.
 */
public abstract class ActivityBase extends Activity {

    private static final String TAG = "ActivityBase";
    private static boolean LOGV = false;

    protected HwCamera mCameraDevice;

    private boolean mOnResumePending;
    private int mResultCodeForTesting;
    private Intent mResultDataForTesting;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Set the default volume control stream type to STREAM_MUSIC. The
        // hardware volume keys will control its volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (Util.isTabletUI()) {
            // force landscape in tablet mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (LOGV) Log.v(TAG, "onWindowFocusChanged."
                    + "hasFocus=" + hasFocus + ".mOnResumePending=" + mOnResumePending);
        // Runs the resume that onResume deferred while the keyguard was locked. The flag is
        // cleared so a later focus gain does not resume twice.
        if (hasFocus && mOnResumePending) {
            doOnResume();
            mOnResumePending = false;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Resuming is deferred only when no camera device exists yet, the window lacks focus and
        // the keyguard is locked. The deferred doOnResume() then runs from onWindowFocusChanged
        // once focus arrives.
        if (mCameraDevice == null && !hasWindowFocus() && isKeyguardLocked()) {
            if (LOGV) Log.v(TAG, "onRsume. mOnResumePending=true");
            // While the keyguard is locked, wait for the window focus
            // before resuming.
            mOnResumePending = true;
        } else {
            if (LOGV) Log.v(TAG, "onRsume. mOnResumePending=false");
            doOnResume();
            mOnResumePending = false;
        }
    }

    @Override
    protected void onPause() {
        if (LOGV) Log.v(TAG, "onPause");
        super.onPause();
        // Drops any deferred resume, so gaining focus after a pause does not call doOnResume() on
        // a paused activity.
        mOnResumePending = false;
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Prevent software keyboard or voice search from showing up.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) {
            // Long presses of MENU and SEARCH are consumed here. Short presses still reach the
            // default handling.
            if (event.isLongPress()) return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets the result code and data for the activity, keeping them so they
     * can be read back through getResultCode() and getResultData().
     */
    protected void setResultEx(int resultCode) {
        mResultCodeForTesting = resultCode;
        setResult(resultCode);
    }

    protected void setResultEx(int resultCode, Intent data) {
        mResultCodeForTesting = resultCode;
        mResultDataForTesting = data;
        setResult(resultCode, data);
    }

    public int getResultCode() {
        return mResultCodeForTesting;
    }

    public Intent getResultData() {
        return mResultDataForTesting;
    }

    protected abstract void doOnResume();

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // whether the keyguard is currently locked
    private boolean isKeyguardLocked() {
        KeyguardManager kgm = (KeyguardManager)
            getSystemService(Context.KEYGUARD_SERVICE);
        // Reads as unlocked when the keyguard service is unavailable.
        return ((kgm != null) && kgm.isKeyguardLocked());
    }
}
