/*
 * Stopwatch that adds up running spans on the monotonic Clock.now(). The running state lives only
 * in startMs, and total() is the accumulated time plus the open span.
 */
package com.obletia.util;

/**
 * Counts active time in milliseconds; startMs is -1 while stopped.
 */
public final class ActiveTimer {
    public long startMs = -1L;
    public long accumulatedMs = 0L;

    public boolean isRunning() {
        return startMs >= 0;
    }

    public long runningMs() {
        // Uses elapsed time since boot, so wall-clock changes do not alter the count.
        return isRunning() ? Clock.now() - startMs : 0L;
    }

    /**
     * Does nothing while running, so the first start is kept.
     */
    public void start() {
        if (!isRunning()) {
            startMs = Clock.now();
        }
    }

    /**
     * Sets the total to a saved value; a running span starts over from now.
     */
    public void restore(int totalMs) {
        // Example: restore(5000) while running gives total() 5000 right now, and it keeps growing
        // from there.
        accumulatedMs = totalMs;
        if (isRunning()) {
            startMs = Clock.now();
        }
    }

    public long total() {
        return accumulatedMs + runningMs();
    }

    /**
     * Folds the running span into the total and stops; returns whether it was running.
     */
    public boolean pause() {
        boolean running = isRunning();
        // The span must be added before startMs is cleared, because runningMs() returns 0 once
        // stopped. Example: accumulated 200, started at 1000, paused at 1500 gives 700.
        accumulatedMs += runningMs();
        startMs = -1L;
        return running;
    }

    /**
     * Unlike restore, this always stops the timer.
     */
    public void reset(long totalMs) {
        accumulatedMs = totalMs;
        startMs = -1L;
    }
}
