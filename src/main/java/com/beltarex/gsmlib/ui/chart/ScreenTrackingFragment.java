/*
 * Reports a screen view to Analytics on every resume, named from the runtime class so each
 * subclass reports its own, and passes itself to the application's RefWatcher when destroyed.
 */
package com.beltarex.gsmlib.ui.chart;

import android.support.v4.app.Fragment;

import com.beltarex.gsmlib.ScreenNames;
import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.util.Analytics;

public class ScreenTrackingFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        Analytics.sendScreenView(ScreenNames.getScreenName(getClass()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MonitoringApplication.getRefWatcher().watch(this);
    }
}
