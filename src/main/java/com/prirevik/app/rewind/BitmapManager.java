/*
 * Keeps a fixed-size pool of same-sized bitmaps plus one displayed slot, so frames are drawn into
 * reused bitmaps. createBitmaps fills the pool and get hands out a free bitmap. display or
 * displayAndLock put a bitmap on screen and return the one it replaces to the free list. A reader
 * calls lockDisplayed or displayAndLock, uses the bitmap, then calls unlockDisplayed; until then
 * every other change to the displayed slot blocks. mSyncObj guards the two pool lists, mSemaphore
 * guards the displayed slot, and a bitmap that is not a pool member is recycled when released or
 * displayed.
 */
package com.prirevik.app.rewind;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Vector;
import java.util.concurrent.Semaphore;

public class BitmapManager {

    private static final String TAG = "BitmapManager";

    /**
     * Bitmap currently shown; read and replaced only while mSemaphore's single permit is held.
     */
    private Bitmap mScreen;
    /**
     * Every bitmap the pool owns, in use or free; membership here decides whether a released
     * bitmap is kept or recycled.
     */
    private Vector<Bitmap> mBitmaps = new Vector<Bitmap> ();
    /**
     * Free bitmaps, a subset of mBitmaps; get takes from the front, so bitmaps are reused in the
     * order they were released.
     */
    private Vector<Bitmap> mAvailableBitmaps = new Vector<Bitmap> ();
    private Semaphore mSemaphore = new Semaphore(1);
    private int mWidth = -1;
    private int mHeight = -1;
    Bitmap.Config mConfig;
    private int mSize;
    private Object mSyncObj = new Object();
    
    public BitmapManager(int size) {
        mSize = size;
    }
    
    public void createBitmaps(int width, int height, Bitmap.Config config) {
        synchronized(mSyncObj) {
            // Same geometry and a full pool: the existing bitmaps and the displayed slot are kept
            // as they are.
            if(width == mWidth && height == mHeight &&
                    config == mConfig && mBitmaps.size() == mSize) {
                return;
            }
            // Only free bitmaps are recycled here; bitmaps handed out stop being pool members
            // after the clear below, so releasing one later recycles it.
            for(Bitmap b : mAvailableBitmaps) {
                if(b != null) {
                    b.recycle();
                }
            }
            System.gc();
            mWidth = width;
            mHeight = height;
            mConfig = config;
            mBitmaps.clear();
            mAvailableBitmaps.clear();
            for(int i = 0; i < mSize; ++i) {
                Bitmap b = Bitmap.createBitmap(width, height, config);
                mBitmaps.add(b);
                mAvailableBitmaps.add(b);
            }
        }
        // Drops the displayed reference without returning it to the pool, since it belongs to the
        // old set; this waits if a reader holds the lock.
        try {
            mSemaphore.acquire();
            privateClearDisplayed();
            mSemaphore.release();
        } catch (InterruptedException e) {
            Log.e(TAG, "Failed to get semaphore.", e);
        }
    }
    
    /**
     * Returns null when every bitmap is in use, so callers must check.
     */
    public Bitmap get() {
        synchronized(mSyncObj) {
            if(!mAvailableBitmaps.isEmpty()) {
                return mAvailableBitmaps.remove(0);
            }
            
            return null;
        }
    }
    
    public void release(Bitmap bitmap) {
        synchronized(mSyncObj) {
            privateRelease(bitmap);
        }
    }
    
    public void display(Bitmap bitmap) {
        synchronized(mSyncObj) {
            // A bitmap from outside the pool is recycled and the screen is left unchanged.
            if(!contains(bitmap)) {
                release(bitmap);
                return;
            }
        }
        // The swap waits for any lockDisplayed holder; the old bitmap is released only after the
        // semaphore is given back, so both locks are never held together here.
        Bitmap bitmapToRemove = null;
        try {
            mSemaphore.acquire();
            bitmapToRemove = mScreen;
            mScreen = bitmap;
            mSemaphore.release();
        } catch (InterruptedException e) {
            Log.e(TAG, "Failed to get semaphore.", e);
        }
        if(bitmapToRemove != null) {
            release(bitmapToRemove);
        }
    }

    // The semaphore stays held until unlockDisplayed() is called.
    public Bitmap lockDisplayed() {
        // Returns null when nothing is displayed or the bitmap was recycled; the permit is kept
        // either way, so unlockDisplayed is still required.
        Bitmap ret = null;
        try {
            mSemaphore.acquire();
            if(mScreen != null && !mScreen.isRecycled()) {
                ret = mScreen;
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Failed to get semaphore.", e);
        }
        return ret;
    }
    
    // The semaphore stays held until unlockDisplayed() is called.
    public void displayAndLock(Bitmap bitmap) {
        // A foreign bitmap is recycled and nulled, so the lock is still taken but the current
        // screen stays.
        synchronized(mSyncObj) {
            if(!contains(bitmap)) {
                release(bitmap);
                bitmap = null;
            }
        }
        Bitmap bitmapToRemove = null;
        try {
            mSemaphore.acquire();
            if(bitmap != null) {
                bitmapToRemove = mScreen;
                mScreen = bitmap;
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Failed to get semaphore.", e);
        }
        if(bitmapToRemove != null) {
            release(bitmapToRemove);
        }        
    }
    
    /**
     * Must follow exactly one lockDisplayed or displayAndLock, because Semaphore.release adds a
     * permit even when none is held.
     */
    public void unlockDisplayed() {
        mSemaphore.release();
    }
    
    /**
     * Recycles every pool bitmap, free or in use, and empties both lists; the displayed slot is
     * not touched.
     */
    public void clear() {
        synchronized(mSyncObj) {
            for(Bitmap b : mBitmaps) {
                if(b != null) {
                    b.recycle();
                }
            }
            mBitmaps.clear();
            for(Bitmap b : mAvailableBitmaps) {
                if(b != null) {
                    b.recycle();
                }
            }
            mAvailableBitmaps.clear();
        }
    }

    /**
     * Empties the displayed slot and sends its bitmap through release, so it returns to the pool
     * or is recycled if it is no longer a member.
     */
    public void clearDisplayed() {
        Bitmap bitmapToRemove = null;
        try {
            mSemaphore.acquire();
            bitmapToRemove = mScreen;
            mScreen = null;
            mSemaphore.release();
        } catch (InterruptedException e) {
            Log.e(TAG, "Failed to get semaphore.", e);
        }
        if(bitmapToRemove != null) {
            release(bitmapToRemove);
        }
    }
    
    private void privateClearDisplayed() {
        mScreen = null;
    }
    
    public boolean contains(Bitmap bitmap) {
        synchronized(mSyncObj) {
            return mBitmaps.contains(bitmap);
        }
    }
    
    /**
     * A pool member is put on the free list at most once, so a double release does not duplicate
     * it; anything else is taken off the free list and recycled.
     */
    private void privateRelease(Bitmap bitmap) {
        if(bitmap != null) {
            synchronized(mSyncObj) {
                if(mBitmaps.contains(bitmap)) {
                    if(!mAvailableBitmaps.contains(bitmap)) {
                        mAvailableBitmaps.add(bitmap);
                    }
                }
                else {
                    if(mAvailableBitmaps.contains(bitmap)) {
                        mAvailableBitmaps.remove(bitmap);
                    }
                    bitmap.recycle();
                }
            }
        }
    }
    
}
