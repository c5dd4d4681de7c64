package com.prirevik.app.rewind;

/** Told when a background job (tracking, time-warp update) starts and ends. */
public interface JobListener {
    void onJobStarted(int jobId);

    void onJobEnded(int jobId);
}
