/*
 * Checks when the rating dialog appears and how each of its buttons changes later prompts. The
 * launch counter is set before the main screen is built, and each build counts one launch. On the
 * 25th launch the dialog is shown, but only if some activity can open market: links. After a
 * button is tapped, shouldShowRateDialog is checked with the suggestion time moved a day back.
 * That separates cancel, which asks again, from ok and never, which stop asking.
 */
package com.beltarex.gsmlib.ui.dialog;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.beltarex.gsmlib.TestState;
import com.beltarex.gsmlib.app.AppPreferences;
import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.ui.activities.MonitoringBaseActivity;
import com.beltarex.gsmsignalmonitoringpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateAppDialogTest {
    /**
     * One day in milliseconds, used to age the stored suggestion time.
     */
    private static final long HOURS_24 = 24 * 60 * 60 * 1000L;
    private AppPreferences preferences;

    @Before
    public void setUp() {
        TestState.reset();
        preferences = MonitoringApplication.getPreferences();
    }

    private void installStore() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // An implicit ACTION_VIEW intent only resolves to activities with the DEFAULT category, so
        // the filter needs it along with the market scheme.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        ComponentName store = new ComponentName("org.example.store", "org.example.store.Details");
        shadowOf(MonitoringApplication.getInstance().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(MonitoringApplication.getInstance().getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    private void setLaunches(int launches) {
        MonitoringApplication app = MonitoringApplication.getInstance();
        // commit writes at once, so the next activity build reads the new count.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.preference_key_pref_launch_counter), launches).commit();
    }

    private MonitoringBaseActivity launch() {
        MonitoringBaseActivity activity = Robolectric.buildActivity(MonitoringBaseActivity.class).setup().get();
        // Showing the dialog is posted work, so the looper is idled before a test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private DialogFragment dialog(MonitoringBaseActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RateAppDialogFragment");
    }

    /** Shows the dialog on the 25th launch and taps one of its buttons. */
    private MonitoringBaseActivity tap(int buttonId) {
        installStore();
        // The build below counts this launch, raising 24 to 25.
        setLaunches(24);
        MonitoringBaseActivity activity = launch();
        dialog(activity).getDialog().findViewById(buttonId).performClick();
        // Dismissal completes on the looper; 100 ms of idle time lets it run, so the fragment is
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(dialog(activity));
        return activity;
    }

    @Test
    public void dialogAppearsOnThe25thLaunch() {
        installStore();
        setLaunches(23);
        // This launch raises 23 to 24, too early for the dialog; the next launch makes it 25.
        assertNull(dialog(launch()));
        MonitoringBaseActivity activity = launch();
        assertEquals(25, preferences.getLaunchCounter());
        assertTrue(dialog(activity).getDialog().isShowing());
    }

    @Test
    public void noDialogWithoutAStore() {
        // No installStore here, so nothing handles market: links and the 25th launch shows no
        // dialog.
        setLaunches(24);
        assertNull(dialog(launch()));
    }

    @Test
    public void okOpensTheStoreAndStopsAsking() {
        MonitoringBaseActivity activity = tap(R.id.dialog_ok);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        // Even with the suggestion a full day old, ok keeps the dialog from returning.
        preferences.setRatingSuggestionTime(System.currentTimeMillis() - HOURS_24);
        assertFalse(RateAppDialog.shouldShowRateDialog());
    }

    @Test
    public void cancelAsksAgainAfter23Hours() {
        tap(R.id.dialog_cancel);
        // Right after cancel the wait has not passed; moving the suggestion time a day back passes
        // it.
        assertFalse(RateAppDialog.shouldShowRateDialog());
        preferences.setRatingSuggestionTime(System.currentTimeMillis() - HOURS_24);
        assertTrue(RateAppDialog.shouldShowRateDialog());
    }

    @Test
    public void neverStopsAsking() {
        tap(R.id.dialog_do_not_ask);
        preferences.setRatingSuggestionTime(System.currentTimeMillis() - HOURS_24);
        assertFalse(RateAppDialog.shouldShowRateDialog());
    }
}
