/*
 * Chooses a TelephonyWrapper by API level and SIM count. From API 21 it always returns
 * DefaultTelephony. Below that it tries, in order, DefaultTelephony for a single SIM,
 * GeminiTelephony, DualSimTelephonyWrapper, and finally DefaultTelephony in dual-SIM mode.
 */
package com.beltarex.gsmlib.cellinfo;

import android.os.Build;

import com.beltarex.gsmlib.util.SimManager;

final class TelephonyFactory {

    static TelephonyWrapper createTelephony(int subId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return new DefaultTelephony(subId, SimManager.getInstance().hasDualSim());
        else if (!SimManager.getInstance().hasDualSim())
            return new DefaultTelephony(subId, false);
        else if (GeminiTelephony.isSupported())
            return new GeminiTelephony(subId);
        else if (DualSimTelephonyWrapper.isSupported())
            return new DualSimTelephonyWrapper(subId);
        else
            return new DefaultTelephony(subId, true);
    }

}
