// Stand-in for the Crashlytics crash-reporting kit, which no registry serves: it sends nothing and
// writes each reported exception to the Android log instead.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Reported exception", throwable);
    }
}
