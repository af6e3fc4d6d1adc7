/*
 * Checks which NET_LIST entry CellTracker picks for a SIM operator. Each matchFor call builds a
 * fresh config, profile and tracker with empty callbacks and applies a three-entry list. It then
 * parses the operator, runs updateConfig, and returns the chosen entry's id or null.
 */
package com.obletia.netstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.obletia.client.QualityCodes.QualityOutcome;
import com.obletia.telemetry.AppConfig;
import com.obletia.telemetry.ProfileConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The profile's NET_LIST picks the sampling settings for the SIM's network, or none. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetListMatchTest {
    /**
     * Kept in a field so the test can read the last match's settings after matchFor returns.
     */
    private CellTracker tracker;

    private String matchFor(String plmn) {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig config = new AppConfig(context) {
            public void onConfigChanged() {
            }
        };
        ProfileConfig profile = new ProfileConfig(config) {
            public void onProfileChanged() {
            }
        };
        profile.applyProfile("{\"NET_LIST\":[{\"TYPE\":\"ID\",\"ID\":\"20801\"},"
                + "{\"TYPE\":\"REGEXP\",\"ID\":\"208.*\"},"
                + "{\"TYPE\":\"OTHER\",\"ID\":\"310260\"}]}");
        tracker = new CellTracker(config, profile,
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)) {
            public void onSessionClosed(StatsReport report) {
            }
            public void onCallEnded(QualityOutcome result) {
            }
            public void onCallStarted() {
            }
        };
        tracker.simOperator.parse(plmn);
        tracker.updateConfig(true);
        return tracker.cellConfig == null ? null : tracker.cellConfig.id;
    }

    @Test
    public void anExactIdWinsThenAWholeMatchingPatternElseNothing() {
        // 20801 also fits 208.*, yet the exact ID wins. 20810 fits the pattern, while 120801 only
        // contains 20801 and fails the whole-string match. 310260 is not matched through its OTHER
        // entry.
        assertEquals("20801", matchFor("20801"));
        assertEquals(86400000, tracker.cellConfig.timeSampling); // no TIME_SAMPLING: one day
        assertEquals("208.*", matchFor("20810"));
        assertNull(matchFor("120801"));
        assertNull(matchFor("310260"));
    }
}
