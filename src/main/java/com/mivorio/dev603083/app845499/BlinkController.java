/*
 * Repeats a tick on the main thread until stopped: startBlinking posts a loop that runs the tick
 * and reposts itself, and stopBlinking removes the pending post.
 */
package com.mivorio.dev603083.app845499;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while blinking, e.g. to flash the elapsed time
 * while playback is paused. Starting or stopping twice does no harm.
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Guards against posting a second loop, which would double the tick rate.
     */
    private boolean blinking;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the tick keeps roughly 500 ms between the end of one tick and the
            // next.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void startBlinking() {
        if (!blinking) {
            blinking = true;
            handler.post(loop);
        }
    }

    public void stopBlinking() {
        blinking = false;
        // Removes the pending loop; called on the main thread, it cannot land in the middle of a
        // tick.
        handler.removeCallbacks(loop);
    }
}
