/*
 * Shows an indeterminate "saving" ProgressDialog whose content is replaced by an inflated
 * RotateLinearLayout, so the waiting indicator can be turned to match device orientation. The
 * layout is inflated in the constructor, the dialog is created on the first showWaitDialog and
 * reused after that, and both orientation setters look up the inner rotateProgressbar layout and
 * pass it a degree value.
 */
package com.android.hwcamera.hwui;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;

import com.android.hwcamera.R;

/**
 * 等待进度框. <br/>
 */
public class RotateProgress {
    private String TAG = "RotateProgress";
    private int mOrientation = 0;
    private ProgressDialog mWaitingDialog;
    private RotateLinearLayout mRotateLinearLayout = null;
    /**
     * When false, setOrientation is ignored, while setOriginOrientation still applies.
     */
    private boolean mRotateEnable = true;
    private Context mContext;

    public RotateProgress(Context context) {
        mContext = context;
        // 加载进度框布局
        initRotateProgress();
    }

    /**
     * 显示ProgressDialog.
     */
    public void showWaitDialog() {
        Log.v(TAG, "show progress dialog");

        // Created once and reused by later calls.
        if (null == mWaitingDialog) {
            mWaitingDialog = createProcessDialogNoTitle(mContext.getResources().getString(R.string.camera_hdr_saving));
        }

        mWaitingDialog.show();

        // Set after show because a ProgressDialog installs its own layout when first shown, which
        // would replace a view set earlier.
        mWaitingDialog.setContentView(mRotateLinearLayout);

    }

    /**
     * 初始化旋转方向的进度框
     */
    private void initRotateProgress() {
        // 获取布局
        mRotateLinearLayout = (RotateLinearLayout) ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.stitching_progressbar, null);
    }

    /**
     * 隐藏ProgressDialog.
     */
    public void hideWaitDialog() {
        Log.v(TAG, "hide progress dialog");

        // Can be called before any show or more than once.
        if (null != mWaitingDialog && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
    }

    /**
     * 取得当前进度条是否显示(供外部调用).
     * 
     * @return 显示状态
     */
    public boolean getWaitingDialogShowing() {
        return null != mWaitingDialog && mWaitingDialog.isShowing();
    }

    /**
     * 返回按钮事件をもらう.
     */
    public void onBackPressedEvent() {
        // とりあえず何もしない
    }

    public void setOrientation(int orient) {
        // orient is in degrees; setDegree takes 0, 90, 180 or 270 and treats any other value as 0.
        if (mRotateEnable) {
            mOrientation = orient;
            RotateLinearLayout progressbarlayout = (RotateLinearLayout) mRotateLinearLayout
                    .findViewById(R.id.rotateProgressbar);
            progressbarlayout.setDegree(mOrientation);
        }
    }

    /**
     * 等待进度窗口の生成.
     * 
     * @return 等待进度窗口.
     */
    protected ProgressDialog createProcessDialogNoTitle(final String waitContent) {
        ProgressDialog dialog = new ProgressDialog(mContext) {
            @Override
            public boolean onSearchRequested() {
                Log.w(RotateProgress.this.TAG, "Camera stActivity onSearchRequested");
                // Returning false ignores the search key while the dialog is up.
                return false;
            }

            @Override
            public void onBackPressed() {
                Log.w(RotateProgress.this.TAG, "Camera stActivity onBackPressed");
                // super is not called, so Back does not close the dialog; it only calls
                // onBackPressedEvent, which does nothing here.
                onBackPressedEvent();
            }
        };
        dialog.setMessage(waitContent);
        dialog.setIndeterminate(true);
        return dialog;
    }

    /**
     * 设置进度条之否可以旋转
     * <p>
     * 默认是可以旋转
     * 
     * @param able 旋转与否flag
     */
    public void setRotateEnable(boolean able) {
        mRotateEnable = able;
    }

    /**
     * Applies the degree whatever mRotateEnable holds.
     */
    public void setOriginOrientation(int origin) {
        mOrientation = origin;
        RotateLinearLayout progressbarlayout = (RotateLinearLayout) mRotateLinearLayout
                .findViewById(R.id.rotateProgressbar);
        progressbarlayout.setDegree(mOrientation);
    }
}
