/*
 * Opens and closes a content view, by a handle click or a direct setOpen call, either at once or
 * with a slide from the configured side. State lives in mIsOpen and mAnimating: setOpen flips
 * mIsOpen before any animation and refuses calls while one runs, and finish then updates the
 * handle drawable and tells the listener. The inflated layout must contain both the handle and
 * content ids before anything else is used.
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.android.hwcamera.R;

/**
 * A sliding panel: a handle (R.id.panelHandle) that opens and closes a content view
 * (R.id.panelContent) from the side given by the "position" attribute.
 */
public class Panel extends LinearLayout {
    public static final int TOP = 0;
    public static final int BOTTOM = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;

    public static interface OnPanelListener {
        public void onPanelClosed(Panel panel);

        public void onPanelOpened(Panel panel);

        /** True when the listener closes the panel itself, after its own steps. */
        public boolean onPanelStartClose();
    }

    private final int mDuration;
    private final int mPosition;
    private final Drawable mOpenedHandle;
    private final Drawable mClosedHandle;
    private View mHandle;
    private View mContent;
    private boolean mIsOpen = false;
    private boolean mAnimating = false;
    private boolean mFlyable = true;
    private OnPanelListener mListener;

    public Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Panel);
        // Defaults are a 300 ms slide from TOP; a duration of 0 or less makes every change
        // instant.
        mDuration = a.getInteger(R.styleable.Panel_animationDuration, 300);
        mPosition = a.getInteger(R.styleable.Panel_position, TOP);
        mOpenedHandle = a.getDrawable(R.styleable.Panel_openedHandle);
        mClosedHandle = a.getDrawable(R.styleable.Panel_closedHandle);
        a.recycle();
        // Top and bottom panels stack handle and content vertically, side panels horizontally.
        setOrientation(mPosition == TOP || mPosition == BOTTOM ? VERTICAL : HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHandle = findViewById(R.id.panelHandle);
        mContent = findViewById(R.id.panelContent);
        // Content starts hidden to match the closed state of mIsOpen.
        mContent.setVisibility(GONE);
        updateHandle();
        mHandle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are dropped while disabled or mid-slide.
                if (!mFlyable || mAnimating) return;
                if (!mIsOpen) {
                    setOpen(true, true);
                } else if (mListener == null || !mListener.onPanelStartClose()) {
                    setOpen(false, true);
                }
            }
        });
    }

    public void setOnPanelListener(OnPanelListener listener) {
        mListener = listener;
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public boolean isOnAnimating() {
        return mAnimating;
    }

    /** Whether the handle opens and closes the panel. */
    public void setFlyable(boolean flyable) {
        mFlyable = flyable;
    }

    public void setHandleVisiable(int visibility) {
        mHandle.setVisibility(visibility);
    }

    /** Opens or closes the content, sliding it when asked; false when it is so already. */
    public boolean setOpen(final boolean open, boolean animate) {
        // A request matching the current state, or arriving mid-slide, changes nothing.
        if (open == mIsOpen || mAnimating) return false;
        mIsOpen = open;
        if (!animate || mDuration <= 0) {
            mContent.setVisibility(open ? VISIBLE : GONE);
            finish();
            return true;
        }
        // Visible in both directions so the closing slide can be seen; GONE is set only once it
        // ends.
        mContent.setVisibility(VISIBLE);
        int length = (mPosition == TOP || mPosition == BOTTOM) ? mContent.getHeight() : mContent.getWidth();
        // Content that has not been laid out measures 0, so the panel's own size stands in.
        if (length == 0) length = (mPosition == TOP || mPosition == BOTTOM) ? getHeight() : getWidth();
        // Top and left panels hide towards negative offsets; a BOTTOM panel 200 px tall opens from
        // 200 to 0 and closes from 0 to 200.
        int sign = (mPosition == TOP || mPosition == LEFT) ? -1 : 1;
        float from = open ? sign * length : 0;
        float to = open ? 0 : sign * length;
        boolean vertical = mPosition == TOP || mPosition == BOTTOM;
        Animation animation = vertical ? new TranslateAnimation(0, 0, from, to)
                : new TranslateAnimation(from, to, 0, 0);
        animation.setDuration(mDuration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The translation does not persist, so the final visibility is what leaves the
                // content shown or hidden.
                mAnimating = false;
                mContent.setVisibility(open ? VISIBLE : GONE);
                finish();
            }
        });
        mAnimating = true;
        mContent.startAnimation(animation);
        return true;
    }

    /**
     * Runs after each completed change, instant or animated, and never for a refused one.
     */
    private void finish() {
        updateHandle();
        if (mListener == null) return;
        if (mIsOpen) {
            mListener.onPanelOpened(this);
        } else {
            mListener.onPanelClosed(this);
        }
    }

    private void updateHandle() {
        Drawable handle = mIsOpen ? mOpenedHandle : mClosedHandle;
        // A missing drawable keeps the handle's current background.
        if (handle != null) mHandle.setBackground(handle);
    }
}
