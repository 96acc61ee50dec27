/*
 * Repeats a task on the main looper. start posts tick after 500 ms, and each tick runs the task
 * and then posts itself again. stop clears the flag and removes the pending tick.
 */
package com.mivorio.dev137436.app239156;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start until stop; a paused time label
 * blinks with it. Starting a running timer or stopping a stopped one changes nothing.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    /**
     * Reposts itself only after the task returns, so the next run comes one interval after this
     * one ends, not on a fixed clock.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start, not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
