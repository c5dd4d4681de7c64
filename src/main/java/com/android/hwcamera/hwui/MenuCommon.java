/*
 * Holds layout dimensions for the camera menus in static fields, so every caller in the process
 * reads and writes one shared copy. Setters store values as given, with no checks or derived
 * results, and getters return them unchanged. Values read before the matching setter has run come
 * back as the initial field values. The two rectangles are single shared instances that are
 * changed in place rather than replaced.
 */
package com.android.hwcamera.hwui;

import android.graphics.Rect;

/**
 * This class is used as a common class for other menu adjustment.
 * It holds shared layout dimensions as static values.
 */
public class MenuCommon {
    /**
     * The int dimensions start at -1, except the zoom control height, which starts at 0. A caller
     * reading one before its setter runs gets that initial value back.
     */
    private static int mPanelContentLenght = -1;
    private static int mPanelSubContentLengthPortrait = -1;
    private static int mPanelSubContentLengthLandscape = -1;
    private static int mThirdMenuHeight = -1;
    private static int mThirdMenuWidth = -1;
    private static int mScreenWidth = -1;
    private static int mScreenHeight = -1;
    private static int mFrameWidth = -1;
    private static int mFrameHeight = -1;
    private static int mMenuCollapseLength = -1;
    private static int mThirdMenuMarginEdge = -1;
    private static int mFrameMarginBottom = -1;
    private static int mControlBarHeight = -1;
    private static int mFrameMarginRight = -1;
    private static int mZoomControlLayoutHeight = 0;
    /**
     * Each Rect is created once, and its setter overwrites its coordinates in place. Its getter
     * hands out that same instance, so a reference kept by a caller shows later setter calls, and
     * a change made through it alters the shared value.
     */
    private static Rect mValidTouchFocusArea = new Rect();
    private static Rect mZoomControlLayoutRect = new Rect();

    /**
     * return: The FrameMarginBottom value that used In this project
     */
    public static int getFrameMarginBottom() {
        return mFrameMarginBottom;
    }

    /**
     * set the frame margin bottom
     */
    public static void setFrameMarginBottom(int frameMarginBottom) {
        mFrameMarginBottom = frameMarginBottom;
    }

    /**
     * return: The ControlBarHeight value that used In this project
     */
    public static int getControlBarHeight() {
        return mControlBarHeight;
    }

    /**
     * set the control bar height
     */
    public static void setControlBarHeight(int controlBarHeight) {
        mControlBarHeight = controlBarHeight;
    }

    /**
     * get the frame margin right
     */
    public static int getFrameMarginRight() {
        return mFrameMarginRight;
    }

    public static void setFrameMarginRight(int frameMarginRight) {
        mFrameMarginRight = frameMarginRight;
    }

    public static Rect getZoomControlLayoutRect() {
        return mZoomControlLayoutRect;
    }

    /**
     * Arguments come in the order left, right, top, bottom, unlike setValidTouchFocusArea. For
     * example, a call with (0, 100, 20, 80) stores left 0, right 100, top 20 and bottom 80.
     */
    public static void setZoomControlLayoutRect(int left, int right, int top,
            int bottom) {
        mZoomControlLayoutRect.left = left;
        mZoomControlLayoutRect.right = right;
        mZoomControlLayoutRect.bottom = bottom;
        mZoomControlLayoutRect.top = top;
    }

    /**
     * get zoom control layout height
     */
    public static int getZoomControlLayoutHeight() {
        return mZoomControlLayoutHeight;
    }

    /**
     * set the zoom control layout height
     */
    public static void setZoomControlLayoutHeight(int height) {
        mZoomControlLayoutHeight = height;
    }

    public static Rect getValidTouchFocusArea() {
        return mValidTouchFocusArea;
    }

    /**
     * Arguments follow the order left, top, right, bottom. Each coordinate is copied as given, so
     * a left greater than right is stored without complaint.
     */
    public static void setValidTouchFocusArea(int left, int top, int right,
                    int bottom) {
        mValidTouchFocusArea.left = left;
        mValidTouchFocusArea.right = right;
        mValidTouchFocusArea.top = top;
        mValidTouchFocusArea.bottom = bottom;
    }

    /**
     * The length is stored without a range check, so a negative value simply replaces the -1
     * default.
     */
    public static void setPanelContentLength(int length) {
        mPanelContentLenght = length;
    }

    public static int getPanelContentLength() {
        return mPanelContentLenght;
    }

    /**
     * Portrait and landscape sub-content lengths are kept in separate fields, and nothing here
     * picks one by orientation; the caller chooses which getter to use.
     */
    public static void setPanelSubContentLengthPortrait(int length) {
        mPanelSubContentLengthPortrait = length;
    }

    public static int getPanelSubContentLengthPortrait() {
        return mPanelSubContentLengthPortrait;
    }

    public static void setPanelSubContentLengthLandscape(int length) {
        mPanelSubContentLengthLandscape = length;
    }

    public static int getPanelSubContentLengthLandscape() {
        return mPanelSubContentLengthLandscape;
    }

    public static void setThirdMenuHeight(int height) {
        mThirdMenuHeight = height;
    }

    public static int getThirdMenuHeight() {
        return mThirdMenuHeight;
    }

    public static void setThirdMenuWidth(int width) {
        mThirdMenuWidth = width;
    }

    public static int getThirdMenuWidth() {
        return mThirdMenuWidth;
    }

    /**
     * Screen and frame sizes are set independently, and none is computed from another, so callers
     * must set each one they later read.
     */
    public static void setScreenWidth(int width) {
        mScreenWidth = width;
    }

    public static int getScreenWidth() {
        return mScreenWidth;
    }

    public static void setScreenHeight(int height) {
        mScreenHeight = height;
    }

    public static int getScreenHeight() {
        return mScreenHeight;
    }

    public static void setFrameWidth(int width) {
        mFrameWidth = width;
    }

    public static int getFrameWidth() {
        return mFrameWidth;
    }

    public static void setFrameHeight(int height) {
        mFrameHeight = height;
    }

    public static int getFrameHeight() {
        return mFrameHeight;
    }

    public static void setMenuCollapseLength(int lenght) {
        mMenuCollapseLength = lenght;
    }

    public static int getMenuCollapseLength() {
        return mMenuCollapseLength;
    }

    public static void setThirdMenuMarginEdge(int margin) {
        mThirdMenuMarginEdge = margin;
    }

    /**
     * Returns the value stored by setThirdMenuMarginEdge, which is -1 if that setter has not run.
     */
    public static int getThirtMenuMarginEdge(){
        return mThirdMenuMarginEdge;
    }
}
