/*
 * Loads the RobotoCondensed-Regular.ttf asset through the application instance's assets on first
 * use and returns that same Typeface on later calls.
 */
package com.beltarex.gsmlib.util;

import android.graphics.Typeface;

import com.beltarex.gsmlib.app.MonitoringApplication;

public final class TypefaceCache {
    private static Typeface typeface = null;

    public static Typeface getTypeface() {
        if(typeface == null) {
            typeface = Typeface.createFromAsset(MonitoringApplication.getInstance().getAssets(), "RobotoCondensed-Regular.ttf");
        }

        return typeface;
    }
}
