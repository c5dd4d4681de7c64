package com.android.hwcamera.hwui;

/**
 * Callbacks showing autofocus progress; clear hides the indicator between focus attempts.
 */
public interface FocusIndicator {
    /**
     * @brief start autofocus
     *
     */
    public void showStart();

    /**
     * @brief autofocus success
     *
     */
    public void showSuccess();

    /**
     * @brief autofocus fail
     *
     */
    public void showFail();

    /**
     * @brief clear the autofocus indicator
     *
     */
    public void clear();
}
