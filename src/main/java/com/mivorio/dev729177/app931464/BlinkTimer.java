package com.mivorio.dev729177.app931464;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop().
 */
final class BlinkTimer {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The task is reposted only after each run, so the period counts from the end of a
            // run, and removing this callback ends the chain.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starts (or restarts) the runs; the first one is a period from now.
     */
    void start() {
        // Removing any pending tick first keeps a restart from running two chains at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
