/*
 * Shows a two-button confirm dialog as a PopupWindowEx centered over a parent view, with its
 * content in a RotateLinearLayout so it can be turned to match device orientation. Callers
 * construct it with title, summary and runnables, call setParentView, then createPopupWindowEx to
 * inflate and show it; setOrientationEx can then resize and rotate it. Either button runs its
 * runnable, if one is set, and closes the window, and the window's dismiss callback is forwarded
 * to the optional RotateDailogListener.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

import com.android.hwcamera.R;

public class RotateDailog implements View.OnClickListener, PopupWindowEx.OnDismissListener {
    /**
     * Dialog width in dp, converted to pixels in createPopupWindowEx.
     */
    private static final int DIALOG_POPUPWINDOW_DX = 273;
    private static final int ZERO = 0;
    private PopupWindowEx mPopupWindowEx = null;
    /**
     * Dialog width in pixels, set in createPopupWindowEx.
     */
    int iWidthPx = ZERO;
    /**
     * Window height used at 90 and 270 degrees; equal to iWidthPx, so the turned dialog keeps the
     * same extent along its long side.
     */
    int iHeightPX_H = ZERO;
    private Context mContext;
    /**
     * Run when OK is tapped; both constructors set it, and onClick calls it with no null check.
     */
    private Runnable mRunnable;
    /**
     * Set only by the five-argument constructor; when null, Cancel just closes the window.
     */
    private Runnable mRunnableCancel;
    private ViewGroup mpopupLayout;
    private RotateLinearLayout mRotateLayout;
    private TextView mTitleView;
    private TextView mSummaryView;
    private TextView mOKButton;
    private TextView mCancelButton;
    private View mParentView;
    private String mTitle;
    private String mSummary;
    private RotateDailogListener mListener;

    public RotateDailog(Context context, String title, String Summary, Runnable runableOK) {
        mContext = context;
        mTitle = title;
        mSummary = Summary;
        mRunnable = runableOK;
    }

    public RotateDailog(Context context, String title, String Summary, Runnable runableOK,Runnable runableCancel) {
        mContext = context;
        mTitle = title;
        mSummary = Summary;
        mRunnable = runableOK;
        mRunnableCancel = runableCancel;
    }

    public void setParentView(View view) {
        mParentView = view;
    }

    /**
     * 创建 PopWindowEx对象,为了支持旋转UI,先创建一个dialog布局,再copy到PopWindowEx中
     */
    public void createPopupWindowEx() {
        // 转化值定义的dp像素为像素
        float fwidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DIALOG_POPUPWINDOW_DX, mContext.getResources().getDisplayMetrics());
        // E.g. on a screen of density 2.0, 273 dp rounds to 546 pixels.
        iWidthPx = Math.round(fwidthPx);
        iHeightPX_H = iWidthPx;
        initdialogview();
        // The width is fixed and the height wraps the content.
        mPopupWindowEx = new PopupWindowEx(mpopupLayout, iWidthPx, MarginLayoutParams.WRAP_CONTENT, true);
        // 设置窗口背景
        mPopupWindowEx.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_submenu));
        // 设置触屏可用
        mPopupWindowEx.setOutsideTouchable(true);
        // 设置获取焦点，这样弹出的PopupWindow才可以拦截Back事件
        mPopupWindowEx.setFocusable(true);
        // mParentView must already be set through setParentView.
        mPopupWindowEx.showAtLocation(mParentView, Gravity.CENTER, ZERO, ZERO);// 设置弹出框在屏幕的中间

        // Routes the window's dismiss callback to onDismiss.
        mPopupWindowEx.setOnDismissListener(this);
    }

    private void initdialogview() {
        // 获得弹出布局
        mpopupLayout = (ViewGroup) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.rotatedialog, null);
        // 获得旋转弹出父亲布局
        mRotateLayout = (RotateLinearLayout) mpopupLayout.findViewById(R.id.rotateRestorDialog);
        // 获得标题布局
        mTitleView = (TextView) mRotateLayout.findViewById(R.id.dialogtitle);
        // A null title hides both the title view and the divider below it.
        if (mTitle == null) {
            // 没有标题
            mTitleView.setVisibility(View.GONE);
            mpopupLayout.findViewById(R.id.dialogdivide).setVisibility(View.GONE);
        } else {
            // 有标题
            mTitleView.setText(mTitle);
        }
        // 获得 提醒内容
        mSummaryView = (TextView) mRotateLayout.findViewById(R.id.dialogsummary);
        mSummaryView.setText(mSummary);

        // 获得2个按钮
        mOKButton = (TextView) mpopupLayout.findViewById(R.id.dialog_btn_ok);
        mCancelButton = (TextView) mpopupLayout.findViewById(R.id.dialog_btn_cancel);
        mOKButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
    }

    public void setOrientationEx(int degree) {
        // Does nothing until createPopupWindowEx has inflated the layout.
        if (mRotateLayout != null) {
            switch (degree) {
            // At 90 and 270 degrees the content is turned sideways, so the window wraps its width
            // and takes iHeightPX_H as its height.
            case 90:
                mPopupWindowEx.update(ZERO, ZERO, MarginLayoutParams.WRAP_CONTENT, iHeightPX_H);
                mRotateLayout.setOrientation(RotateLinearLayout.LEFT);
                break;
            case 180:
                mPopupWindowEx.update(ZERO, ZERO, iWidthPx, MarginLayoutParams.WRAP_CONTENT);
                mRotateLayout.setOrientation(RotateLinearLayout.DOWN);
                break;
            case 270:
                mPopupWindowEx.update(ZERO, ZERO, MarginLayoutParams.WRAP_CONTENT, iHeightPX_H);
                mRotateLayout.setOrientation(RotateLinearLayout.RIGHT);
                break;
            // 0 and any unlisted value restore the upright size and orientation.
            default:
                mPopupWindowEx.update(ZERO, ZERO, iWidthPx, MarginLayoutParams.WRAP_CONTENT);
                mRotateLayout.setOrientation(RotateLinearLayout.UP);
                break;
            }
        }
    }
    /**
     * 设置关闭popDialog后的操作
     */
    public void setRotateDailogListener(RotateDailogListener listener) {
        mListener = listener;
    }
    public void dismissPoupWindowEx() {
        if (mPopupWindowEx != null) {
            mPopupWindowEx.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.dialog_btn_ok:
            mRunnable.run();
            break;
        default:
            break;
        }
        // Cancel runs its runnable only when one was given; a click on any other view runs neither
        // runnable, and every path then dismisses the window.
        if (mRunnableCancel != null && v.getId() == R.id.dialog_btn_cancel) {
            mRunnableCancel.run();
        }
        // 关闭 Dialog
        dismissPoupWindowEx();
    }
    @Override
    public void onDismiss() {
        Log.i("gpsstate","onDismiss");
        // The listener is optional and is set through setRotateDailogListener.
        if(mListener != null){
            mListener.cancelGpsStateByDailogDismiss();
        }
    }

    public interface RotateDailogListener {
        void cancelGpsStateByDailogDismiss();
    }
}
