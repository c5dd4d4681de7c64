/*
 * Runs RectTracker work on its own looper thread and reports progress through a handler on the
 * caller's thread. Public methods only post messages to the worker: set a tracker, track an image
 * by index, or quit. The worker tracks each image, counts successes in mCompleted, and when the
 * count reaches mSize runs analyzeImages and notifies the job listener. It forwards per-image and
 * completion events to ToUiHandler, which calls the RectTrackerListener. The constructors wait
 * until the worker's handler exists, so posting is possible at once. A tracker must be set before
 * images are added, since images handled without one are dropped uncounted.
 */
package com.prirevik.app.rewind;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AsyncTracker {
    private static final String TAG = AsyncTracker.class.getSimpleName();
    private static final int MSG_TRACK_ALL = 1;
    private static final int MSG_TRACK_IMAGE = 2;
    private static final int MSG_ANALYZE_COMPLETE = 4;
    private static final int MSG_SET_TRACKER = 50;
    private static final int MSG_QUIT = 100;

    /**
     * Started by the constructors; its handler is created on the worker thread inside run().
     */
    private LooperThread mLooperThread = new LooperThread();
    /**
     * How many images are complete
     */
    private int mCompleted = 0;
    /** how many images to do */
    private int mSize;
    /** Our real work horse */
    private RectTracker mRectTracker;

    /** Used to report to user of events */
    private RectTracker.RectTrackerListener mListener;

    private JobListener mJobListener;

    private int mJobId;

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * constructs the AsyncTracker; that thread needs a looper, and listener callbacks run on it.
     */
    private final ToUiHandler mToUiHandler = new ToUiHandler();

    public AsyncTracker() {
        mLooperThread.start();
        awaitHandler();
    }

    public AsyncTracker(int numberOfImages) {
        mLooperThread.start();
        awaitHandler();
        mSize = numberOfImages;
    }

    /**
     * Spins, yielding, until run() has assigned the worker's handler; the field is volatile so the
     * write is seen here. Without this wait, the posting methods could find a null handler right
     * after construction.
     */
    private void awaitHandler() {
        while (mLooperThread.mHandler == null) {
            Thread.yield();
        }
    }

    /**
     * Sets how many images we expect to analyze.
     */
    public void setSize(int numberOfImages) {
        mSize = numberOfImages;
    }

    /**
     * Sets the RectTracker
     */
    public void setTracker(RectTracker rectTracker) {
        // The tracker is stored on the worker thread, so it is set in order with any image
        // messages posted later.
        Message msg = mLooperThread.mHandler.obtainMessage(MSG_SET_TRACKER, rectTracker);
        mLooperThread.mHandler.sendMessage(msg);
    }

    /**
     * Triggers the analyzation.
     */
    public void trackAll() {
        Message msg = mLooperThread.mHandler.obtainMessage(MSG_TRACK_ALL);
        mLooperThread.mHandler.sendMessage(msg);
    }

    /** Called at the start of tracking */
    public void start() {

    }

    /**
     * Adds an image for tracking
     * @param index Which image it is
     */
    public void addImage(int index) {
        // The image index travels in arg1; arg2 is unused.
        Message msg = mLooperThread.mHandler.obtainMessage(MSG_TRACK_IMAGE, index, 0);
        mLooperThread.mHandler.sendMessage(msg);
    }

    /**
     * Finishes the tracking and properly shuts down the working thread.
     */
    public void finish() {
        if (mLooperThread != null) {
            Message msg = mLooperThread.mHandler.obtainMessage(MSG_QUIT);
            // Placed at the front so the worker handles the quit before anything still queued.
            mLooperThread.mHandler.sendMessageAtFrontOfQueue(msg);
            // Drops image requests still pending, so no tracking starts after the quit.
            mLooperThread.mHandler.removeMessages(MSG_TRACK_IMAGE);
        }
    }

    /**
     * Sets the listener that will report images back
     */
    public void setListener(RectTracker.RectTrackerListener listener) {
        mListener = listener;
    }

    /**
     * Sets an object that will notify when tracking starts/ends (i.e. completes all images).
     */
    public void setJobListener(JobListener listener, int jobId) {
        mJobListener = listener;
        mJobId = jobId;
    }

    private class LooperThread extends Thread {
        private volatile MyHandler mHandler;

        @Override
        public void run() {
            Looper.prepare();

            mHandler = new MyHandler();
            Looper.loop();
        }

        private class MyHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                Message backMsg;
                switch (msg.what) {
                    case MSG_SET_TRACKER: {
                        // A null object also fails the instanceof test; the exception is thrown on
                        // the worker thread.
                        if (msg.obj == null || !(msg.obj instanceof RectTracker)) {
                            throw new IllegalArgumentException("Bad object.");
                        }
                        mRectTracker = (RectTracker)msg.obj;
                    } break;

                    case MSG_TRACK_IMAGE:
                        // Fires while no image has been counted; because the count only rises when
                        // a tracker is set, this repeats for each image handled before one is.
                        if (mCompleted == 0) {
                            if (mJobListener != null) {
                                mJobListener.onJobStarted(mJobId);
                            }
                        }
                        if (mRectTracker != null) {
                            mRectTracker.trackImage(msg.arg1);
                            // Sends the same index back so the listener learns which image
                            // finished.
                            backMsg = mToUiHandler.obtainMessage(MSG_TRACK_IMAGE, msg.arg1, 0);
                            mToUiHandler.sendMessage(backMsg);
                            // Example: with mSize 3, the third tracked image makes mCompleted 3
                            // and analysis runs once. mCompleted is never reset, so later images
                            // on the same instance count on past mSize and do not trigger it
                            // again.
                            if (++mCompleted == mSize) {
                                mRectTracker.analyzeImages();
                                if (mJobListener != null) {
                                    mJobListener.onJobEnded(mJobId);
                                }
                                backMsg = mToUiHandler.obtainMessage(MSG_ANALYZE_COMPLETE);
                                mToUiHandler.sendMessage(backMsg);
                            }
                        }

                        break;

                    case MSG_QUIT:
                        // quit() ends the loop after this message returns and discards any
                        // messages still queued; the rest of this case still runs, recycling the
                        // tracker on the worker thread.
                        Looper.myLooper().quit();
                        if (mRectTracker != null) {
                            mRectTracker.recycle();
                            mRectTracker = null;
                        }
                        mToUiHandler.sendEmptyMessage(MSG_QUIT);
                        break;
                }
            }
        }
    }

    public class ToUiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TRACK_IMAGE:
                    if (mListener != null) {
                        mListener.onImageAnalyzed(msg.arg1);
                    }
                    break;
                case MSG_ANALYZE_COMPLETE:
                    if (mListener != null) {
                        mListener.onAnalyzeComplete();
                    }
                    break;
            }
        }

        /**
         * Drops every UI event still queued, so no listener callback arrives after this call.
         */
        public void removeAllMessages() {
            removeMessages(MSG_TRACK_IMAGE);
            removeMessages(MSG_ANALYZE_COMPLETE);
            removeMessages(MSG_QUIT);
        }
    }

}
