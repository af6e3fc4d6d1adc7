/*
 * Maps eight fragment and activity classes to string screen names. The static initializer fills
 * the map once, and it is read only through getScreenName.
 */
package com.beltarex.gsmlib;

import com.beltarex.gsmlib.ui.chart.ConnectionInfoFragment;
import com.beltarex.gsmlib.ui.chart.SimLogFragment;
import com.beltarex.gsmlib.ui.chart.SpeedChartFragment;
import com.beltarex.gsmlib.ui.chart.StatsFragment;
import com.beltarex.gsmlib.ui.chart.StrengthChartFragment;
import com.beltarex.gsmlib.ui.chart.DbManagerFragment;
import com.beltarex.gsmlib.ui.activities.FileSelectorActivity;
import com.beltarex.gsmlib.ui.activities.MonitoringPreferenceActivity;

import java.util.HashMap;
import java.util.Map;

public class ScreenNames {
    /**
     * The map uses raw Class keys. It is written only during class initialization, which the JVM
     * finishes before any caller can run getScreenName, so every later read sees all entries.
     */
    private static final Map<Class,String> screenNames = new HashMap<Class, String>();

    static {
        // Stored names need not match the simple class name: ConnectionInfoFragment gives
        // ConnectionFragment, SimLogFragment gives LogFragment, and DbManagerFragment gives
        // DBManagerFragment.
        screenNames.put(ConnectionInfoFragment.class, "ConnectionFragment");
        screenNames.put(StrengthChartFragment.class, "StrengthChartFragment");
        screenNames.put(SpeedChartFragment.class, "SpeedChartFragment");
        screenNames.put(SimLogFragment.class, "LogFragment");
        screenNames.put(StatsFragment.class, "StatsFragment");
        screenNames.put(DbManagerFragment.class, "DBManagerFragment");
        screenNames.put(FileSelectorActivity.class, "FileSelectorActivity");
        screenNames.put(MonitoringPreferenceActivity.class, "MonitoringPreferenceActivity");
    }

    /**
     * The lookup uses exact Class equality, so a subclass of a listed class, an unlisted class or
     * null each return null.
     */
    public static String getScreenName(Class cl) {
        return screenNames.get(cl);
    }
}
