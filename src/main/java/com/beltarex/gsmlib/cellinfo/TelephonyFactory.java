package com.beltarex.gsmlib.cellinfo;

import android.os.Build;

import com.beltarex.gsmlib.util.SimManager;

final class TelephonyFactory {

    /**
     * Order matters: API 21 and later always get DefaultTelephony, while older dual-SIM devices
     * try Gemini first, then DualSimTelephonyWrapper.
     */
    static TelephonyWrapper createTelephony(int i) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return new DefaultTelephony(i, SimManager.getInstance().hasDualSim());
        else if (!SimManager.getInstance().hasDualSim())
            return new DefaultTelephony(i, false);
        else if (GeminiTelephony.isSupported())
            return new GeminiTelephony(i);
        else if (DualSimTelephonyWrapper.isSupported())
            return new DualSimTelephonyWrapper(i);
        else
            return new DefaultTelephony(i, true);
    }

}
