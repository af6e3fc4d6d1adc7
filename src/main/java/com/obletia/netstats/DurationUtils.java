/*
 * Divides a span by 1000 and rounds up, with a minimum of 1.
 */
package com.obletia.netstats;

public final class DurationUtils {
    public static long toSecondsCeil(long durationMillis) {
        return durationMillis > 1000 ? (long) Math.ceil(durationMillis / 1000.0) : 1;
    }
}
