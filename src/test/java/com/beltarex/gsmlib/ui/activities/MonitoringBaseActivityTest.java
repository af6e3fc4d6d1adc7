/*
 * Robolectric tests for the main activity's navigation. Each test picks a drawer entry or swipes,
 * then checks which fragment fills content_frame, the action bar title, or which activity was
 * started. Drawer positions 0 to 5 are the six sections, 6 opens the settings and 7 the system
 * network settings. setUp grants the phone permissions, builds the activity and idles so its first
 * screen is in place.
 */
package com.beltarex.gsmlib.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.beltarex.gsmlib.TestState;
import com.beltarex.gsmlib.ui.chart.ConnectionInfoFragment;
import com.beltarex.gsmlib.ui.chart.DbManagerFragment;
import com.beltarex.gsmlib.ui.chart.SimLogFragment;
import com.beltarex.gsmlib.ui.chart.SpeedChartFragment;
import com.beltarex.gsmlib.ui.chart.StatsFragment;
import com.beltarex.gsmlib.ui.chart.StrengthChartFragment;
import com.beltarex.gsmsignalmonitoringpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitoringBaseActivityTest {
    private MonitoringBaseActivity activity;

    @Before
    public void setUp() {
        TestState.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(MonitoringBaseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the drawer row with id equal to its position, then idles so the fragment transaction
     * is committed before content() looks.
     */
    private void choose(int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String title() {
        return ((TextView) activity.getSupportActionBar().getCustomView()
                .findViewById(R.id.action_bar_title)).getText().toString();
    }

    @Test
    public void drawerEntriesShowTheirSections() {
        Class<?>[] sections = {ConnectionInfoFragment.class, StrengthChartFragment.class,
                SpeedChartFragment.class, SimLogFragment.class, StatsFragment.class, DbManagerFragment.class};
        String[] titles = activity.getResources().getStringArray(R.array.section_titles);
        // Walks down from 5 to 0 so that every pick changes the section. The activity opens on
        // position 0, which networkEntryOpensSystemSettings shows is still there after a
        // non-section entry.
        for (int i = 5; i >= 0; i--) {
            choose(i);
            assertEquals(sections[i], content().getClass());
            assertEquals(titles[i], title());
        }
    }

    @Test
    public void settingsEntryOpensPreferences() {
        choose(6);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MonitoringPreferenceActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void networkEntryOpensSystemSettings() {
        // The phone app's network settings screen is what a device resolves this intent to.
        Intent phone = new Intent("android.settings.DATA_ROAMING_SETTINGS")
                .setClassName("com.android.phone", "com.android.phone.MobileNetworkSettings");
        // The shadow package manager resolves nothing until an activity and a matching filter are
        // registered for it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(phone.getComponent());
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(phone.getComponent(),
                new android.content.IntentFilter("android.settings.DATA_ROAMING_SETTINGS"));
        choose(7);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.phone.MobileNetworkSettings", started.getComponent().getClassName());
        // Opening the system settings leaves the first section in place.
        assertTrue(content() instanceof ConnectionInfoFragment);
    }

    @Test
    public void flingSwitchesSections() {
        // Down at x 400, a move to 250 and up at 50 within 40 ms, all on y 300: a fast 350 px
        // leftward swipe, which moves from the first section to the second.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content() instanceof StrengthChartFragment);
    }
}
