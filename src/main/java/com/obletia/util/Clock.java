/*
 * Collects the app's time sources in one place, plus conversion between wall-clock milliseconds
 * and ISO-8601 UTC text in one fixed format. Each format or parse call builds its own strict
 * formatter.
 */
package com.obletia.util;

import android.os.SystemClock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time sources in milliseconds: now() is monotonic (elapsed since boot, sleep included),
 * uptimeMillis() excludes deep sleep, currentMillis() is the wall clock.
 */
public final class Clock {
    /**
     * The Z is a quoted literal, so the time zone is not parsed from the text; the formatter fixes
     * it to UTC.
     */
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private Clock() {
    }

    public static long now() {
        return SystemClock.elapsedRealtime();
    }

    public static long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }

    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Wall-clock milliseconds as UTC text, e.g. 0 gives "1970-01-01T00:00:00.000Z".
     */
    public static String format(long millis) {
        // A new formatter on every call, because SimpleDateFormat is not thread-safe.
        return formatter().format(millis);
    }

    /**
     * The inverse of format; text that does not parse (an empty string included) gives 0.
     */
    public static long parseTime(String text) {
        try {
            return formatter().parse(text).getTime();
        } catch (ParseException | RuntimeException e) {
            return 0L;
        }
    }

    private static SimpleDateFormat formatter() {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        format.setLenient(false);
        return format;
    }
}
