/*
 * Wraps a Handler and one reusable Runnable. The synchronized methods post or remove that Runnable
 * and track whether a run is pending, while the stored delay lets schedule() and start() reuse the
 * last period.
 */
package com.obletia.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A one-shot timer that runs onTimer() on the Looper of the thread that created it (the main
 * Looper when that thread has none). Its methods may be called from any thread.
 */
public abstract class ScheduledTask {
    private final Handler handler;
    private boolean pending = false;
    protected long delay = 0L;

    /**
     * pending is cleared before onTimer runs, so onTimer can call schedule() to arm the next run.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ScheduledTask.this) {
                pending = false;
            }
            onTimer();
        }
    };

    public abstract void onTimer();

    public ScheduledTask() {
        // The Looper is captured at construction, so the calling thread decides where onTimer
        // runs.
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * Replaces any pending run with one after delayMs.
     */
    public final synchronized void schedule(long delayMs) {
        this.delay = delayMs;
        // Removing before posting keeps at most one run queued.
        handler.removeCallbacks(runnable);
        // Negative delays are clamped for posting but stored as given. Example: schedule(-5) runs
        // as soon as possible and getPeriod() returns -5.
        handler.postDelayed(runnable, Math.max(0L, delayMs));
        pending = true;
    }

    /**
     * Arms with the current delay only when nothing is pending, so repeated calls never postpone
     * the run already set.
     */
    public final synchronized void schedule() {
        if (!pending) {
            schedule(delay);
        }
    }

    public final synchronized void cancel() {
        handler.removeCallbacks(runnable);
        pending = false;
    }

    public final synchronized void setPeriod(long delayMs) {
        // Does not touch a pending run; it only affects the next schedule() or start().
        this.delay = delayMs;
    }

    public final synchronized long getPeriod() {
        return delay;
    }

    /**
     * Arms with the period set, replacing any pending run.
     */
    public final synchronized void start() {
        schedule(delay);
    }
}
