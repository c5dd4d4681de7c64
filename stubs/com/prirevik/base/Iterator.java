package com.prirevik.base;

import java.util.concurrent.Callable;

/** REPLACEMENT of the imaging library's job handle (see README): step(any) runs the job to its end. */
public class Iterator {
    private final Callable<Object> mJob;
    private Object mObject;
    private boolean mDone;

    public Iterator(Callable<Object> job) {
        mJob = job;
    }

    public void step(int millis) throws Exception {
        if (mDone) return;
        mObject = mJob.call();
        mDone = true;
    }

    public Object getObject() {
        return mObject;
    }

    public boolean done() {
        return mDone;
    }
}
