/*
 * Shows a centered popup listing the activities that can handle a share or set-as intent for the
 * image at mUri, and launches the one the user taps. initReviewPopup inflates the layout, fills
 * the list through createShareMenu, then creates and shows the PopupWindowEx over the parent view.
 * createShareMenu keeps mComponent in the same order as the adapter rows, so onItemClick can map a
 * tapped position to its component. setOrientationEx resizes the shown window and turns its
 * RotateLinearLayout content, and it relies on initReviewPopup having run first.
 */
package com.android.hwcamera.hwui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.hwcamera.ComboPreferences;
import com.android.hwcamera.R;
import com.android.hwcamera.ResetPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReviewPopup implements AdapterView.OnItemClickListener {
    private static final String ADAPTER_COLUMN_ICON = "icon";
    private static final String ADAPTER_COLUMN_TITLE = "title";
    private static final int ZERO = 0;
    /**
     * Intent action given to initReviewPopup; it is used both to query handlers and as the action
     * of the launched intent.
     */
    private String mIntent;
    private Context mContext;
    private Uri mUri;
    /**
     * Resolved once from the constructor's uri; setUri replaces mUri but leaves this type as it
     * was.
     */
    private String mMimeType;
    private PopupWindowEx mPopupWindowEx = null;
    private ListView mShareList;// 分享列表
    private RotateLinearLayout mRotateLayout;
    /**
     * Row count of the share list, used by setOrientationEx to estimate the list height.
     */
    private int mPopupItemNum = ZERO;
    /**
     * Target component for each list row, in the same order as the adapter data.
     */
    private ArrayList<ComponentName> mComponent = new ArrayList<ComponentName>();
    /**
     * 分享弹出列表布局
     */
    private ViewGroup mpopupLayout;
    private View mParentView;
    private ComboPreferences mPreferences;

    public ReviewPopup(Context context, Uri uri, View ParentView) {
        mParentView = ParentView;
        mContext = context;
        mUri = uri;
        // Resolved through the ContentResolver; the result is the intent type both when querying
        // handlers and when launching one.
        mMimeType = mContext.getContentResolver().getType(mUri);
    }

    public void setUri(Uri uri) {
        this.mUri = uri;
    }
    public void setComboPreference(ComboPreferences pre) {
        this.mPreferences = pre;
    }
    public void initReviewPopup(String intent) {
        mIntent = intent;
        String title;
        // Any action other than ACTION_SEND gets the set-as title, while the intent still uses the
        // given action.
        if (Intent.ACTION_SEND.equals(mIntent)) {
            title = mContext.getString(R.string.review_share);
        } else {
            title = mContext.getString(R.string.review_setas);
        }

        // Inflated with no parent, so it becomes the root view of the popup window.
        mpopupLayout = (ViewGroup) ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.review_popup, null);
        mRotateLayout = (RotateLinearLayout) mpopupLayout
                .findViewById(R.id.rotate_review);
        mShareList = (ListView) mpopupLayout
                .findViewById(R.id.review_list_style);
        TextView titleText = (TextView) mpopupLayout.findViewById(R.id.review_title);
        if (titleText != null) {
            titleText.setText(title);
        }
        // 设置分享列表项
        createShareMenu();
        /**
         * PopupWindow宽度为parent的宽度减去40
         */
        int width = mParentView.getWidth() - 40;
        // The width is the parent width less 40 pixels, e.g. 680 for a 720-wide parent; the parent
        // must already be laid out, since getWidth is 0 before layout and would give -40.
        mPopupWindowEx = new PopupWindowEx(mpopupLayout, width,
                MarginLayoutParams.WRAP_CONTENT, true);
        // 设置窗口背景
        mPopupWindowEx.setBackgroundDrawable(mContext.getResources()
                .getDrawable(R.drawable.bg_submenu));
        // 设置触屏可用
        mPopupWindowEx.setOutsideTouchable(true);
        // 设置获取焦点，这样弹出的PopupWindow才可以拦截Back事件
        mPopupWindowEx.setFocusable(true);
        mPopupWindowEx.showAtLocation(mParentView, Gravity.CENTER, ZERO, ZERO);
    }

    public void createShareMenu() {
        PackageManager pm = mContext.getPackageManager();
        // Queried with the same action and MIME type the launched intent will carry, so each
        // listed activity matched that combination; flags 0 add no filtering.
        final List<ResolveInfo> infos = pm.queryIntentActivities(new Intent(
                mIntent).setType(mMimeType), ZERO);
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        // Cleared before refilling so repeated calls leave no stale components out of step with
        // the new rows.
        mComponent.clear();
        for (ResolveInfo ri : infos) {
            ComponentName componentName = new ComponentName(
                    ri.activityInfo.packageName, ri.activityInfo.name);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(ADAPTER_COLUMN_ICON, ri.loadIcon(pm));
            map.put(ADAPTER_COLUMN_TITLE, ri.loadLabel(pm).toString());
            data.add(map);
            mComponent.add(componentName);
        }
        mPopupItemNum = data.size();

        // The from keys match the map keys: "title" binds to the item's text view and "icon" to
        // its image view.
        SimpleAdapter adapter = new MySimpleAdapter(mContext, data,
                R.layout.review_popup_item, new String[] { "title", "icon" },
                new int[] { R.id.review_item_title, R.id.review_item_icon });
        adapter.setViewBinder(mViewBinder);

        mShareList.setAdapter(adapter);
        mShareList.setOnItemClickListener(this);
    }

    /**
     * 继承SimpleAdapter的列表适配器
     */
    private class MySimpleAdapter extends SimpleAdapter {
        public MySimpleAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // Delegates straight to SimpleAdapter, so rows are built and bound exactly as the base
            // adapter does it.
            View view = super.getView(position, convertView, parent); // 调用父类的的函数
            return view;
        }

    }

    /**
     * 自定义绑定图片的函数
     */
    private final SimpleAdapter.ViewBinder mViewBinder = new SimpleAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Object data,
                String textRepresentation) {
            // Returning true for the ImageView sets the loaded Drawable directly; returning false
            // for other views, such as the title TextView, lets SimpleAdapter bind the text
            // itself.
            boolean bind = false;
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable((Drawable) data);
                bind = true;
            }
            return bind;
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // For ACTION_SEND the image goes in EXTRA_STREAM with the type set; for other actions the
        // uri becomes the intent data and the type is also put in a "mimeType" extra.
        Intent intent = new Intent(mIntent);
        if(mIntent.equals(Intent.ACTION_SEND)){
            intent.setType(mMimeType);
            intent.putExtra(Intent.EXTRA_STREAM, mUri);
        }else{
            intent.setDataAndType(mUri, mMimeType);
            intent.putExtra("mimeType", mMimeType);
        }
        // The "noreset" tag is written only when setComboPreference has supplied preferences.
        if (mPreferences != null) {
            ResetPreference.writePreferredTag(
                    mPreferences, "pref_camera_reset_tag", "noreset");
        }

        // position indexes mComponent, which createShareMenu filled in row order, so the explicit
        // intent goes to exactly the tapped activity.
        intent.setComponent(mComponent.get(position));
        mContext.startActivity(intent);
    }
    /**
     * 获取分享菜单窗口
     */
    public PopupWindowEx getPopupWindow() {
        return mPopupWindowEx;
    }

    public void setOrientationEx(int degree) {
        // Does nothing before initReviewPopup has inflated the layout.
        if (mRotateLayout != null ) {
            int shareWidth = mParentView.getWidth() - 40;
            // Estimated list height at 82 pixels per row plus one more row; e.g. 5 handlers give 6
            // * 82 = 492.
            int popupWindowHeigth = (mPopupItemNum+1)*82;
            int realWidth = mContext.getResources().getDisplayMetrics().heightPixels;
            // realWidth holds the display's heightPixels, and realHeight is half of it; it becomes
            // the window height at 270 degrees.
            int realHeight = realWidth/2;
            switch (degree) {
            case ZERO:
                // In a landscape parent at 0 degrees the width is halved, e.g. 680 becomes 340.
                if (mParentView.getWidth() > mParentView.getHeight()) {
                    shareWidth = shareWidth/2;
                    // 横拍模式，PopupWindow宽度所为parent宽度的一半
                    mPopupWindowEx.update(0, 0, shareWidth, MarginLayoutParams.WRAP_CONTENT);
                }
                mPopupWindowEx.update(0, 0, shareWidth, MarginLayoutParams.WRAP_CONTENT);
                mRotateLayout.setOrientation(RotateLinearLayout.UP);
                break;
            case 270:
                // At 270 the window wraps its content width when shareWidth exceeds the estimated
                // height, otherwise it takes shareWidth; in both cases it is half the display
                // height tall.
                if(shareWidth > popupWindowHeigth) {
                    mPopupWindowEx.update(0, 0, MarginLayoutParams.WRAP_CONTENT, realHeight);
                } else {
                    mPopupWindowEx.update(0, 0, shareWidth, realHeight);
                }
                mRotateLayout.setOrientation(RotateLinearLayout.RIGHT);
                break;
            // Any other degree leaves the window size and content orientation unchanged.
            default:
                break;
            }
        }
    }
 }
