/*
 * Runs the camera's autofocus state machine and keeps the on-screen focus indicator in step with
 * it. Shutter half-press, long press, touch and tap events turn into Listener calls to autoFocus,
 * cancelAutoFocus, capture and setFocusParameters. The driver reports results back through
 * onAutoFocus. mState, mFocusArea and mMeteringArea are shared by every path, and MainHandler runs
 * the delayed resets and UI clears. initializeParameters must run with non-null parameters before
 * initialize, or mInitialized stays false and most entry points do nothing.
 */
package com.android.hwcamera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.Parameters;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.hwcamera.hwui.FaceView;
import com.android.hwcamera.hwui.FocusIndicator;
import com.android.hwcamera.hwui.FocusIndicatorView;

import java.util.ArrayList;
import java.util.List;

/**
 * 控制自动对焦
 */
public class FocusManager {
    private static final String TAG = "FocusManager";

    /**
     * Message codes for MainHandler: RESET_TOUCH_FOCUS runs cancelAutoFocus, CLEAR_FOCUS_UI clears
     * the indicator, and UPDATE_FOCUS_UI recenters the indicator and redraws it.
     */
    private static final int RESET_TOUCH_FOCUS = 0;

    private static final int UPDATE_FOCUS_UI = 2;

    private static final int CLEAR_FOCUS_UI = 1;

    /**
     * Delay in milliseconds between a capture the listener accepted and the clearing of the focus
     * indicator.
     */
    private static final int CLEAR_FOCUS_UI_DELAY = 800;

    private static final int STATE_IDLE = 0; // Focus is not active.

    public static final int STATE_FOCUSING = 1; // Focus is in progress.

    /**
     * Set only by doSnap while a focus is running, so that onAutoFocus captures as soon as the
     * result arrives, whether focus succeeded or failed.
     */
    private static final int STATE_FOCUSING_SNAP_ON_FINISH = 2;

    public static final int STATE_SUCCESS = 3; // Focus finishes and succeeds.

    public static final int STATE_FAIL = 4; // Focus finishes and fails.

    /**
     * autoFocus moves IDLE to FOCUSING, onAutoFocus moves FOCUSING to SUCCESS or FAIL, and
     * cancelAutoFocus, an accepted capture, or a preview start or stop moves back to IDLE.
     */
    private int mState = STATE_IDLE;

    // 点击屏幕触发对焦的X坐标
    private int mTouchPointX = 0;

    // 点击屏幕触发对焦的Y坐标
    private int mTouchPointY = 0;

    // 是否需要播放对焦状态声音
    private boolean mIsNeedPlaySound = false;

    /**
     * mFocusState is kept apart from mState: touches set AF, onAutoFocus sets CAF, and CAF_FACE
     * comes back through setFocusStateCAFFace, or through cancelAutoFocus when continuous-picture
     * mode is unsupported.
     */
    private static final int FOCUS_STATE_CAF = 0;// 连续对焦

    private static final int FOCUS_STATE_CAF_FACE = 1; // 有脸部的连续对焦

    private static final int FOCUS_STATE_AF = 2;// 自动对焦

    // 当前对焦状态
    private int mFocusState = FOCUS_STATE_CAF_FACE;

    /**
     * Inverse of the matrix built by Util.prepareMatrix, so it maps preview-view pixels into the
     * driver coordinate space that the focus and metering areas use.
     */
    private Matrix mMatrix;

    private String mDefaultFocusMode;// 默认的对焦模式

    private Parameters mParameters;

    private Handler mHandler;

    // 是否支持对焦区域
    private boolean mFocusAreaSupported;

    // 是否允许触摸对焦
    private boolean mTouchFocusEnable;

    private boolean mLockAeAwbNeeded;// 是否需要锁定曝光和白平衡

    private boolean mAeAwbLock;

    private String mFocusMode;// 当前对焦模式

    /**
     * When non-null, getFocusMode returns this and skips all of its own selection logic.
     */
    private String mOverrideFocusMode;

    /**
     * Created on the first tap in onTouch and set to null in resetTouchFocus. While it is
     * non-null, getFocusMode picks auto mode (if areas are supported) and updateFocusUI shows the
     * start indicator even when idle.
     */
    private List<Area> mFocusArea; // focus area in driver format

    private List<Area> mMeteringArea; // metering area in driver format

    /**
     * True only during shutterLongPressed, so that getFocusMode forces auto mode for the nested
     * shutter calls.
     */
    private boolean mInLongPress;// 是否是长按效果

    private boolean mInitialized;// 是否初始化

    // 以下是用于显示对焦效果的ui
    private View mFocusIndicatorRotateLayout;

    private FocusIndicatorView mFocusIndicator;

    private View mPreviewFrame;

    private FaceView mFaceView;

    // 对焦监听器
    Listener mListener;

    // 以下是不同对焦结果和异常时所播放的声音
    private SoundPlayer mSoundPlayerSuccess;

    private SoundPlayer mSoundPlayerFocusing;

    private SoundPlayer mSoundPlayerFailed;

    /**
     * 对焦回调接口。
     */
    public interface Listener {
        public void autoFocus();

        public void cancelAutoFocus(int type);

        /**
         * The return value matters: capture() resets mState and schedules the UI clear only when
         * this returns true.
         */
        public boolean capture();

        /**
         * Called right after mAeAwbLock flips or new tap areas are computed, so the camera
         * parameters can be rebuilt from this object's getters.
         */
        public void setFocusParameters();
    }

    public FocusManager(String defaultFocusMode) {
        mDefaultFocusMode = defaultFocusMode;
        // A no-argument Handler binds to the Looper of the constructing thread, so all delayed
        // resets run on that thread.
        mHandler = new MainHandler();
        mTouchFocusEnable = true;
        mMatrix = new Matrix();
    }

    /**
     * 初始化默认参数
     * @param parameters
     */
    public void initializeParameters(Parameters parameters) {
        if (parameters != null) {
            mParameters = parameters;
            // Below ICS, focus areas and AE/AWB locking are both turned off, and the capability
            // checks below are skipped.
            if (!Util.isBuildVersionAboveICS()) {
                mFocusAreaSupported = false;
                mLockAeAwbNeeded = false;
                return;
            }
            // Focus areas need both a driver that accepts at least one area and "auto" among the
            // supported modes, because getFocusMode switches to auto whenever a tap area exists.
            mFocusAreaSupported = (mParameters.getMaxNumFocusAreas() > 0 && isSupported(
                    "auto", mParameters.getSupportedFocusModes()));
            mLockAeAwbNeeded = (mParameters.isAutoExposureLockSupported() || mParameters
                    .isAutoWhiteBalanceLockSupported());
        }
    }

    /**
     * 初始化ui控件和缩放系数等信息。
     * @param focusIndicatorRotate
     * @param previewFrame
     * @param faceView
     * @param listener
     * @param mirror
     * @param displayOrientation
     */
    public void initialize(View focusIndicatorRotate, View previewFrame, FaceView faceView,
            Listener listener, boolean mirror, int displayOrientation) {
        mFocusIndicatorRotateLayout = focusIndicatorRotate;
        mFocusIndicator = (FocusIndicatorView) focusIndicatorRotate
                .findViewById(R.id.focus_indicator);
        mPreviewFrame = previewFrame;
        mFaceView = faceView;
        mListener = listener;
        Matrix matrix = new Matrix();
        Util.prepareMatrix(matrix, mirror, displayOrientation, previewFrame.getWidth(),
                previewFrame.getHeight());
        // If inversion fails, mMatrix keeps its previous value. The preview frame must already be
        // laid out, since its current width and height feed the matrix.
        matrix.invert(mMatrix);
        // A null mParameters leaves the manager uninitialized, because getFocusMode and
        // isCAFSupported read it without a null check.
        if (mParameters != null)
            mInitialized = true;
        else
            Log.e(TAG, "mParameters is not initialized.");
    }

    /**
     * 按住快门时调用
     */
    public void onShutterDown() {
        if (!mInitialized)
            return;
        // AE/AWB is locked before focusing starts and stays locked until onShutterUp.
        if (mLockAeAwbNeeded && !mAeAwbLock) {
            mAeAwbLock = true;
            mListener.setFocusParameters();
        }
        // A focus is started only when no result is held yet. A SUCCESS or FAIL from an earlier
        // half-press is kept so doSnap can capture at once.
        if (needAutoFocusCall() && (mState != STATE_SUCCESS && mState != STATE_FAIL)) {
            autoFocus();
        }
    }

    /**
     * 松开快门时调用。
     */
    public void onShutterUp() {
        if (!mInitialized)
            return;
        // Releasing the shutter drops any running or finished focus. A pending snap-on-finish is
        // not cancelled here.
        if (needAutoFocusCall() && (mState == STATE_FOCUSING || mState == STATE_SUCCESS || mState == STATE_FAIL)) {
            cancelAutoFocus();
        }
        // The lock is kept while a snap is waiting on focus, so exposure stays fixed for that
        // capture.
        if (mLockAeAwbNeeded && mAeAwbLock && (mState != STATE_FOCUSING_SNAP_ON_FINISH)) {
            mAeAwbLock = false;
            mListener.setFocusParameters();
        }
    }

    public void shutterLongPressed() {
        // mFocusMode is the value last computed by getFocusMode, so this acts only when
        // continuous-picture mode was chosen and auto mode is also available.
        if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(mFocusMode)
                && isSupported(Camera.Parameters.FOCUS_MODE_AUTO,
                        mParameters.getSupportedFocusModes())) {
            if (mState == STATE_IDLE || mState == STATE_FOCUSING_SNAP_ON_FINISH) {
                Log.e(TAG, "Invalid focus state=" + mState);
            }
            Log.i(TAG, "FocusManager::shutterLongPressed - do focus.");
            // While mInLongPress is true, needAutoFocusCall sees auto mode. onShutterUp therefore
            // cancels the current focus, and onShutterDown starts a fresh auto focus with sound
            // enabled.
            mInLongPress = true;
            onShutterUp();
            mIsNeedPlaySound = true;
            onShutterDown();
            mInLongPress = false;
        }
    }

    /**
     * 调用拍摄。
     */
    public void doSnap() {
        if (!mInitialized)
            return;
        // Capture happens at once for fixed-style modes or when a result is already held. While
        // FOCUSING, capture waits for onAutoFocus. SNAP_ON_FINISH ignores repeat calls.
        if (!needAutoFocusCall() || (mState == STATE_SUCCESS || mState == STATE_FAIL)) {
            capture();
        } else if (mState == STATE_FOCUSING) {
            Log.i(TAG, "FocusManger doSnap()  mState = STATE_FOCUSING_SNAP_ON_FINISH ");
            // Half pressing the shutter (i.e. the focus button event) will
            // already have requested AF for us, so just request capture on
            // focus here.
            mState = STATE_FOCUSING_SNAP_ON_FINISH;
        } else if (mState == STATE_IDLE) {
            // Focus key down event is dropped for some reasons. Just capture.
            capture();
        }
    }

    /**
     * 触发对焦事件
     */
    public void onShutter() {
        resetTouchFocus();
        updateFocusUI();
    }

    /**
     * 对焦完成后调用
     * @param focused
     */
    public void onAutoFocus(boolean focused) {
        Log.v(TAG, "FocusManager On autofocus result(" + focused + "), mState is " + mState);
        // Every autofocus result switches mFocusState to CAF, including a result that arrives
        // while idle.
        mFocusState = FOCUS_STATE_CAF;
        if (mState == STATE_FOCUSING_SNAP_ON_FINISH) {
            // Take the picture no matter focus succeeds or fails. No need
            // to play the AF sound if we're about to play the shutter
            // sound.
            // 无论对焦成功失败。直接拍摄。
            if (focused) {
                mState = STATE_SUCCESS;
            } else {
                mState = STATE_FAIL;
            }
            updateFocusUI();
            capture();
        } else if (mState == STATE_FOCUSING) {
            // This happens when (1) user is half-pressing the focus key or
            // (2) touch focus is triggered. Play the focus tone. Do not
            // take the picture now.

            // 当用户半按下对焦按钮时会根据当前场景设置自动对焦模式
            // 点击屏幕时触发范围对焦。 此时不拍摄。
            SoundPlayer soundPlayer = null;
            if (focused) {
                mState = STATE_SUCCESS;
                soundPlayer = mSoundPlayerSuccess;
            } else {
                mState = STATE_FAIL;
                soundPlayer = mSoundPlayerFailed;
            }
            // No tone is played in continuous-picture mode, and none is played unless a touch,
            // long press or enableFocusSound asked for one.
            if (!Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(mFocusMode)
                    && (null != soundPlayer) && mIsNeedPlaySound) {
                soundPlayer.play();
            }
            // Three seconds after the result, RESET_TOUCH_FOCUS runs cancelAutoFocus, which clears
            // the tap area and goes back to IDLE.
            updateFocusUI();
            // Cancel focus after a while.
            mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, 3000);
        } else if (mState == STATE_IDLE) {
            // Do nothing. The focus was triggered by touch focus because
            // the still picture was taken.
        }
    }

    /**
     * 是否允许触摸对焦。
     * @param enable
     */
    public void setTouchFocusEnable(boolean enable) {
        this.mTouchFocusEnable = enable;
    }

    public boolean onTouch(MotionEvent event) {
        mFocusState = FOCUS_STATE_AF;
        mIsNeedPlaySound = true;
        // Returning false lets the touch pass on. Every other path returns true, so the touch
        // counts as handled even when touch focus is disabled.
        if (!mInitialized || mState == STATE_FOCUSING_SNAP_ON_FINISH) {
            return false;
        }

        // Ignore touches while a touch focus is in progress.
        if ((mFocusArea != null) && (mState == STATE_FOCUSING)) {
            return true;
        }

        if (!mTouchFocusEnable) {
            Log.e(TAG, "onTouch, !mTouchFocusEnable return");
            return true;
        }

        // Cancel the previous touch focus.
        if (mFocusArea != null) {
            // A previous tap's focus or result is cancelled first. That call sets mFocusArea to
            // null, so the block below rebuilds both area lists.
            if (mState == STATE_FOCUSING || mState == STATE_SUCCESS || mState == STATE_FAIL) {
                cancelAutoFocus();
            }
        }
        // Touch coordinates are in preview-view pixels, the same space as the indicator layout
        // sizes read below.
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        int focusWidth = mFocusIndicatorRotateLayout.getWidth();
        int focusHeight = mFocusIndicatorRotateLayout.getHeight();
        int previewWidth = mPreviewFrame.getWidth();
        int previewHeight = mPreviewFrame.getHeight();

        // Initialize mFocusArea.
        synchronized (this) {
            // The lists are built under the object lock that getFocusAreas and getMeteringAreas
            // also take. Each list holds a single Area with weight 1.
            if (mFocusArea == null) {
                mFocusArea = new ArrayList<Area>();
                mFocusArea.add(new Area(new Rect(), 1));
                mMeteringArea = new ArrayList<Area>();
                mMeteringArea.add(new Area(new Rect(), 1));
            }
            // 对焦区域。
            calculateTapArea(focusWidth, focusHeight, 1f, x, y, previewWidth, previewHeight,
                    mFocusArea.get(0).rect);
            // Refine the focus area around the mapped touch point.
            float[] tmp = { x, y };
            // The tap point goes through the same view-to-driver matrix, so
            // Util.optmizeFocusAreaRect can refine the area around it. A null result keeps the
            // rect from calculateTapArea.
            mMatrix.mapPoints(tmp);
            Rect rect = Util.optmizeFocusAreaRect(mFocusArea.get(0).rect,
                    new Point((int) tmp[0], (int) tmp[1]),
                    (float) previewHeight / (float) previewWidth);
            if (rect != null) {
                mFocusArea.get(0).rect = rect;
            }
            // 测光区域。
            calculateTapArea(focusWidth, focusHeight, 1.5f, x, y, previewWidth,
                    previewHeight, mMeteringArea.get(0).rect);
            }

        // Set the focus indicator to the touched area.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)
                mFocusIndicatorRotateLayout.getLayoutParams();
        // The indicator is centered on the touch. For example, with a 100 px wide indicator, x =
        // 500 gives left = 450 within the range 0..900 of a 1000 px preview.
        int left = Util.clamp(x - focusWidth / 2, 0, previewWidth - focusWidth);
        int top = Util.clamp(y - focusHeight / 2, 0, previewHeight - focusHeight);
        p.setMargins(left, top, 0, 0);
        // Disable "center" rule because we no longer want to put it in the
        // center.
        // 关闭“中心”规则，因为我们不再需要把它放在中心。
        p.getRules()[RelativeLayout.CENTER_IN_PARENT] = 0;
        mFocusIndicatorRotateLayout.requestLayout();
        // Autofocus starts only on finger-up when areas are supported. Other actions just move the
        // indicator and schedule a reset in three seconds.
        if (mFocusAreaSupported && event.getAction() == MotionEvent.ACTION_UP) {
            // Do auto focus.
            mListener.setFocusParameters();
            if (null != mSoundPlayerFocusing) {
                mSoundPlayerFocusing.play();
            }
            Log.i(TAG, "FocusMange autoFocus");
            autoFocus();
        } else { // Update the UI immediately if touch-to-focus is not
                 // supported.
            updateFocusUI();
            // Reset the UI after 3 seconds.
            mHandler.removeMessages(RESET_TOUCH_FOCUS);
            mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, 3000);
        }
        return true;
    }

    /**
     * * 触发对焦事件。
     * @param x
     * @param y
     * @param action
     * @param isTouchFocus
     * @return
     */
    public boolean handleFocus(int x, int y, int action, boolean isTouchFocus) {
        // Works like onTouch, but takes raw coordinates and does not build mFocusArea or
        // mMeteringArea. It also plays the focusing tone only when isTouchFocus is true.
        mFocusState = FOCUS_STATE_AF;
        mIsNeedPlaySound = isTouchFocus;
        if (!mInitialized || mState == STATE_FOCUSING_SNAP_ON_FINISH)
            return false;
        // 取消之前的对焦
        if (mState == STATE_FOCUSING || mState == STATE_SUCCESS || mState == STATE_FAIL) {
            cancelAutoFocus();
            // cancelAutoFocus calls resetTouchFocus, which sets mIsNeedPlaySound to false, so the
            // flag is restored here.
            mIsNeedPlaySound = isTouchFocus;
        } 
        int focusWidth = mFocusIndicatorRotateLayout.getWidth();
        int focusHeight = mFocusIndicatorRotateLayout.getHeight();
        int previewWidth = mPreviewFrame.getWidth();
        int previewHeight = mPreviewFrame.getHeight();
        // Stored for transformCoordinate, which maps this point into preview-size coordinates.
        mTouchPointX = x;
        mTouchPointY = y;

        // Set the focus indicator to the touched area.
        // 设置需要对焦的范围
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mFocusIndicatorRotateLayout
                .getLayoutParams();
        int left = Util.clamp(x - focusWidth / 2, 0, previewWidth - focusWidth);
        int top = Util.clamp(y - focusHeight / 2, 0, previewHeight - focusHeight);
        p.setMargins(left, top, 0, 0);
        // Disable "center" rule because we no longer want to put it in the
        // center.
        // 禁用"中心"规则，因为我们不再需要把它放在中心。
        p.getRules()[RelativeLayout.CENTER_IN_PARENT] = 0;
        mFocusIndicatorRotateLayout.requestLayout();
        // Unlike onTouch, this starts autofocus on ACTION_UP without checking mFocusAreaSupported.
        if (action == MotionEvent.ACTION_UP) {
            // Do auto focus.
            mListener.setFocusParameters();
            if (null != mSoundPlayerFocusing && mIsNeedPlaySound) {
                mSoundPlayerFocusing.play();
            }
            autoFocus();
        } else { // Update the UI immediately if touch-to-focus is not
                 // supported.
            updateFocusUI();
            // Reset the UI after 3 seconds.
            mHandler.removeMessages(RESET_TOUCH_FOCUS);
            mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, 3000);
        }
        return true;
    }

    // 是否支持对焦
    public boolean canDoFocus() {
        // False while a focus is running or a snap is waiting on it.
        return (mState != STATE_FOCUSING && mState != STATE_FOCUSING_SNAP_ON_FINISH);
    }

    public void onPreviewStarted() {
        mState = STATE_IDLE;
    }

    public void onPreviewStopped() {
        mState = STATE_IDLE;
        // If auto focus was in progress, it would have been canceled.
        // 如果在自动对焦，就会取消。
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
        // Only a message is posted here. The indicator reset and redraw run later on the handler's
        // thread, through updatePreviewStoppedUi.
        mHandler.sendEmptyMessage(UPDATE_FOCUS_UI);
    }

    private void updatePreviewStoppedUi() {
        resetTouchFocus();
        updateFocusUI();
    }

    public void onCameraReleased() {
        onPreviewStopped();
    }

    private void autoFocus() {
        Log.i(TAG, "FocusManager autoFocus() mState : " + mState);
        // A second request during a running focus is ignored, so the listener never gets
        // overlapping autofocus calls.
        if (mState != STATE_FOCUSING) {
            mState = STATE_FOCUSING;
            mListener.autoFocus();
            updateFocusUI();
            mHandler.removeMessages(RESET_TOUCH_FOCUS);
        }
    }

    public void cancelAutoFocus() {
        // Reset the tap area before calling mListener.cancelAutofocus().
        // Otherwise, focus mode stays at auto and the tap area passed to the
        // Camera driver
        // 在调用cancelAutofocus之前,重置抽头区域 . 否则，聚焦模式保持在自动和传递到camera的区域
        if (!mInitialized)
            return;
        resetTouchFocus();
        // The argument 1 is passed to the listener unchanged.
        mListener.cancelAutoFocus(1);
        Log.i(TAG, "FocusManager cancelAutoFocus() mState = STATE_IDLE");
        mState = STATE_IDLE;
        updateFocusUI();
        // Without continuous-picture support, the focus state falls back to CAF_FACE after each
        // cancel.
        if (!isCAFSupported()) {
            mFocusState = FOCUS_STATE_CAF_FACE;
        }
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
    }

    private void capture() {
        // If the listener refuses the capture, mState stays as it was, for example SUCCESS, so a
        // later doSnap can retry at once.
        if (mListener.capture()) {
            mState = STATE_IDLE;
            mHandler.sendEmptyMessageDelayed(CLEAR_FOCUS_UI, CLEAR_FOCUS_UI_DELAY);
            mHandler.removeMessages(RESET_TOUCH_FOCUS);
        }
    }

    /**
     * 初始化对焦声音。
     * @param context
     * @param isEnforceAudible
     */
    public void initializeSoundPlayer(Context context, boolean isEnforceAudible) {
        // Any earlier players are released first, so calling this twice does not leave the old
        // players unreleased.
        releaseSoundPlayer();
        Resources res = context.getResources();
        mSoundPlayerSuccess = new SoundPlayer(res.openRawResourceFd(R.raw.focus_success),
                isEnforceAudible);
        mSoundPlayerFailed = new SoundPlayer(res.openRawResourceFd(R.raw.focus_failed),
                isEnforceAudible);
        mSoundPlayerFocusing = new SoundPlayer(res.openRawResourceFd(R.raw.focusing),
                isEnforceAudible);
    }

    public void releaseSoundPlayer() {
        if (mSoundPlayerSuccess != null) {
            mSoundPlayerSuccess.release();
            mSoundPlayerSuccess = null;
        }
        if (mSoundPlayerFailed != null) {
            mSoundPlayerFailed.release();
            mSoundPlayerFailed = null;
        }
        if (mSoundPlayerFocusing != null) {
            mSoundPlayerFocusing.release();
            mSoundPlayerFocusing = null;
        }
    }

    public String getFocusMode() {
        if (mOverrideFocusMode != null) {
            return mOverrideFocusMode;
        }
        // Besides returning the mode, this stores it in mFocusMode. needAutoFocusCall and
        // shutterLongPressed rely on that stored value.
        if (mInLongPress) {
            mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        } else if (mFocusAreaSupported && (mFocusArea != null)) {
            mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        } else {
            mFocusMode = mDefaultFocusMode;
        }
        // An unsupported mode falls back to auto if auto is supported. Otherwise the mode the
        // driver already has is used.
        if (!isSupported(mFocusMode, mParameters.getSupportedFocusModes())) {
            // The driver does not support the current focus mode.
            // Fall back to auto, or to the current mode.
            if (isSupported(Camera.Parameters.FOCUS_MODE_AUTO,
                    mParameters.getSupportedFocusModes())) {
                mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
            } else {
                mFocusMode = mParameters.getFocusMode();
            }
        }
        return mFocusMode;
    }

    /**
     * Returns the live list, not a copy. It is null whenever no tap area is active.
     */
    public synchronized List<Area> getFocusAreas() {
        return mFocusArea;
    }

    public synchronized List<Area> getMeteringAreas() {
        return mMeteringArea;
    }

    public void updateFocusUI() {
        if (!mInitialized)
            return;
        FocusIndicator focusIndicator = mFocusIndicator;

        // Idle with no tap area clears the indicator, and idle with a tap area shows the start
        // state. A snap waiting on focus shows the same start state as a running focus.
        if (mState == STATE_IDLE) {
            if (mFocusArea == null) {
                focusIndicator.clear();
            } else {
                // Users touch on the preview and the indicator represents the
                // metering area. Either focus area is not supported or
                // autoFocus call is not required.
                focusIndicator.showStart();
            }
        } else if (mState == STATE_FOCUSING || mState == STATE_FOCUSING_SNAP_ON_FINISH) {
            focusIndicator.showStart();
        } else {
            if (mState == STATE_SUCCESS) {
                focusIndicator.showSuccess();
            } else if (mState == STATE_FAIL) {
                focusIndicator.showFail();
            }
        }
    }

    public void resetTouchFocus() {
        if (!mInitialized)
            return;
        // Put focus indicator to the center.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mFocusIndicatorRotateLayout
                .getLayoutParams();
        p.getRules()[RelativeLayout.CENTER_IN_PARENT] = RelativeLayout.TRUE;
        p.setMargins(0, 0, 0, 0);
        // Setting both area lists to null tells getFocusMode to stop forcing auto mode, and tells
        // updateFocusUI to clear the indicator once idle.
        mFocusArea = null;
        mMeteringArea = null;
        // Play sound when the focus process finished , so clear mIsNeedPlaySound
        mIsNeedPlaySound = false ;
    }

    public void calculateTapArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y,
            int previewWidth, int previewHeight, Rect rect) {
        // The area is the indicator size times areaMultiple, centered on the tap with bounds
        // 0..preview size minus area size. For example, a 100x100 indicator with multiple 1.5
        // gives a 150x150 area.
        int areaWidth = (int) (focusWidth * areaMultiple);
        int areaHeight = (int) (focusHeight * areaMultiple);
        int left = Util.clamp(x - areaWidth / 2, 0, previewWidth - areaWidth);
        int top = Util.clamp(y - areaHeight / 2, 0, previewHeight - areaHeight);
        RectF rectF = new RectF(left, top, left + areaWidth, top + areaHeight);

        // The view-space rectangle is mapped into driver coordinates and then written into the
        // caller's rect in place.
        mMatrix.mapRect(rectF);
        Util.rectFToRect(rectF, rect);
    }

    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Unknown message codes are ignored.
            switch (msg.what) {
            case RESET_TOUCH_FOCUS: {
                cancelAutoFocus();
                break;
            }
            case CLEAR_FOCUS_UI:
                clearFocusUI();
                break;

            case UPDATE_FOCUS_UI:
                updatePreviewStoppedUi();
                break;
            }
        }
    }

    public boolean isFocusCompleted() {
        return (mState == STATE_SUCCESS || mState == STATE_FAIL);
    }

    public void removeMessages() {
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
    }

    public void overrideFocusMode(String focusMode) {
        mOverrideFocusMode = focusMode;
        mFocusMode = focusMode;
    }

    public void setAeAwbLock(boolean lock) {
        mAeAwbLock = lock;
    }

    public boolean getAeAwbLock() {
        return mAeAwbLock;
    }

    public void transformCoordinate(float[] coordinate, SurfaceView surfaceview, Camera.Size size) {
        if (null == size) {
            Log.e(TAG, "previewSize is null");
            return;
        }

        int[] location = new int[2];
        surfaceview.getLocationOnScreen(location);

        // The stored tap point is made relative to the surface and scaled to the preview size. For
        // example, a tap at (540, 820) on a 1080x1440 surface at (0, 100) with a 1920x1080 preview
        // gives (960, 540).
        float x = mTouchPointX - location[0];
        float y = mTouchPointY - location[1];

        int width = surfaceview.getWidth();
        int hight = surfaceview.getHeight();

        coordinate[0] = size.width * x / width;
        coordinate[1] = size.height * y / hight;
    }

    public boolean isFocusStateCAFFace() {
        return mFocusState == FOCUS_STATE_CAF_FACE;
    }

    public boolean setFocusStateCAFFace() {
        // 状态变为待机时才能强制对焦
        if (mState != STATE_IDLE) {
            return false;
        }
        mFocusState = FOCUS_STATE_CAF_FACE;
        return true;
    }

    public boolean isCAFSupported(){
        // Reads mParameters without a null check, so initializeParameters must have run with
        // non-null parameters first.
        return isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, mParameters.getSupportedFocusModes());
    }

    public void clearFocusUI() {
        if (mFocusIndicator != null) {
            mFocusIndicator.clear();
        }
    }

    public boolean isFocusing() {
        return mState == STATE_FOCUSING || mState == STATE_FOCUSING_SNAP_ON_FINISH;
    }

    public void enableFocusSound() {
        mIsNeedPlaySound = true;
    }

    private static boolean isSupported(String value, List<String> supported) {
        // A null supported list counts as unsupported for every value.
        return supported == null ? false : supported.indexOf(value) >= 0;
    }

    // 当对焦模式为“infinity”“fixed”“edof”时不调用autofocus。
    private boolean needAutoFocusCall() {
        String focusMode = getFocusMode();
        // These three modes cannot run an autofocus cycle, so the shutter methods and doSnap skip
        // autofocus for them and capture directly.
        return !(focusMode.equals(Parameters.FOCUS_MODE_INFINITY)
                || focusMode.equals(Parameters.FOCUS_MODE_FIXED) || focusMode
                    .equals(Parameters.FOCUS_MODE_EDOF));
    }

    public boolean isLongPress() {
        return mInLongPress;
    }
}
