// Stand-in for the Google Analytics tracker (member names as the callers use them), which no
// registry serves: hits are written to the Android log instead of being sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Exception reporting on or off: nothing is reported by this stand-in. */
    public void a(boolean enabled) {
    }

    /** Sets the screen name that the following hits carry. */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    /** Sends one hit built by a builder of {@link b}. */
    public void a(Map<String, String> hit) {
        Log.i(TAG, trackingId + " screen=" + screenName + " " + hit);
    }
}
