/*
 * Process-wide holder of a list of JPEG byte arrays, reached through getInstance, whose data can
 * be cleared at once or after a delay through a Handler message.
 */
package com.prirevik.app.rewind;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class JpegHolder {
    private final static int MSG_CLEAR_DATA = 0x01;

    private final List<byte[]> mJpegList;
    private static JpegHolder sJpegHolder = null;
    private static Object sLock = new Object();

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * first calls getInstance, and the delayed clear runs on that thread.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLEAR_DATA:
                {
                    Log.d("JpegHolder", "clear data in handler");
                    clearData();
                }
            }
        }
    };

    private JpegHolder() {
        mJpegList = new ArrayList<byte[]>(5);
    }
    
    /**
     * Lazy creation with double-checked locking on sLock.
     */
    public static JpegHolder getInstance() {
        if (sJpegHolder == null) {
            synchronized (sLock) {
                if (sJpegHolder == null) {
                    sJpegHolder = new JpegHolder();
                }
            }
        }
        return sJpegHolder;
    }

    public void addJpegData(byte[] jpegData) {
        mJpegList.add(jpegData);
    }

    public byte[] getJpegData(int index) {
        if (index < 0 || index >= mJpegList.size()) {
            throw new IllegalArgumentException("index is invalide");
        }
        return mJpegList.get(index);
    }

    /**
     * Returns the live list, not a copy; changes through it change the holder.
     */
    public List<byte[]> getAllJpegData() {
        return mJpegList;
    }

    public int getNumOfJpegData() {
        return mJpegList.size();
    }

    public void clearData() {
        mJpegList.clear();
    }

    /**
     * Posts MSG_CLEAR_DATA; clearData() runs once the delay passes, so data added in the meantime
     * is cleared too.
     */
    public void clearData(long delayMills) {
        mHandler.sendEmptyMessageDelayed(MSG_CLEAR_DATA, delayMills);
    }
    
    
}
