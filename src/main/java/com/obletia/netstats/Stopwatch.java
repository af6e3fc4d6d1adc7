/*
 * Holds accumulated time and the start of a running span. Only start() is here;
 * CellTracker.endCell stops it by adding elapsedSeconds() to accumulated and setting startTime to
 * -1.
 */
package com.obletia.netstats;

import com.obletia.util.Clock;

public class Stopwatch {
    public long accumulated = 0L;
    public long startTime = -1L;

    /**
     * Starting a running stopwatch keeps the first start time.
     */
    public final void start() {
        if (!isRunning()) {
            startTime = Clock.now();
        }
    }

    public final boolean isRunning() {
        return startTime > 0;
    }

    /**
     * On failure this returns Integer.MAX_VALUE widened to long, not Long.MAX_VALUE.
     */
    public static long parseLongOrMax(String str) {
        try {
            return Long.parseLong(str);
        } catch (Exception ex) {
            return Integer.MAX_VALUE;
        }
    }

    final long elapsedSeconds() {
        return isRunning() ? DurationUtils.toSecondsCeil(Clock.now() - startTime) : 0;
    }
}
