/*
 * Wraps a one-stream SoundPool holding a single sound, loaded from an asset descriptor at
 * construction. play starts it at full volume with no loop. release frees the pool, after which
 * play and release do nothing.
 */
package com.android.hwcamera;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;

/** Plays one short sound, loaded once; an enforced-audible sound uses the system-enforced stream. */
public class SoundPlayer {
    private static final String TAG = "SoundPlayer";
    // AudioManager.STREAM_SYSTEM_ENFORCED, which the SDK hides.
    private static final int STREAM_SYSTEM_ENFORCED = 7;

    private SoundPool mSoundPool;
    private final int mSoundId;

    public SoundPlayer(AssetFileDescriptor afd, boolean enforceAudible) {
        mSoundPool = new SoundPool(1,
                enforceAudible ? STREAM_SYSTEM_ENFORCED : AudioManager.STREAM_MUSIC, 0);
        mSoundId = mSoundPool.load(afd, 1);
        try {
            // The constructor closes the descriptor itself once the sound has been passed to load;
            // a close failure is only logged.
            afd.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed", e);
        }
    }

    public void play() {
        if (mSoundPool != null) mSoundPool.play(mSoundId, 1f, 1f, 0, 0, 1f);
    }

    public void release() {
        if (mSoundPool != null) {
            mSoundPool.release();
            // Clearing the field makes a second release, or any later play, a no-op.
            mSoundPool = null;
        }
    }
}
