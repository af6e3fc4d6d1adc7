package com.beltarex.gsmlib.ui.chart;

import android.support.v4.b.m;

import com.beltarex.gsmlib.ScreenNames;
import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.util.Analytics;

public class ScreenTrackingFragment extends m {

    @Override
    public void r() {
        super.r();
        // Uses the runtime class, so each subclass is reported under its own screen name.
        Analytics.sendScreenView(ScreenNames.getScreenName(getClass()));
    }

    @Override
    public void t() {
        super.t();
        MonitoringApplication.getEventBus().unregister(this);
    }
}
