// Stand-in for the Google Analytics tracker, which no registry serves: hits are written to the
// Android log instead of being sent.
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
    public void enableExceptionReporting(boolean enabled) {
    }

    /** Sets the screen name that the following hits carry. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Sends one hit built by a builder of {@link HitBuilders}. */
    public void send(Map<String, String> hit) {
        Log.i(TAG, trackingId + " screen=" + screenName + " " + hit);
    }
}
