/*
 * Checks how CallSession turns a call's length, pause and flags into an outcome. An anonymous
 * subclass's onStopped keeps the last outcome, and SystemClock.sleep advances Robolectric's clock
 * instead of blocking.
 */
package com.obletia.netstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import com.obletia.client.QualityCodes.QualityOutcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallSessionTest {
    private QualityOutcome reported;
    private final CallSession call = new CallSession() {
        protected void onStarted() {
        }
        protected void onStopped(QualityOutcome outcome) {
            reported = outcome;
        }
    };

    /**
     * The pause is never ended, so it lasts from startPause to stop, pauseMillis plus millis in
     * all. reset comes first so one case's flags do not leak into the next.
     */
    private QualityOutcome callFor(long millis, boolean serviceLost, long pauseMillis) {
        call.reset();
        call.start();
        call.dropService = serviceLost;
        if (pauseMillis > 0) {
            call.startPause();
            SystemClock.sleep(pauseMillis);
        }
        SystemClock.sleep(millis);
        call.stop();
        return reported;
    }

    @Test
    public void theFirstFailingRuleDecidesTheOutcome() {
        // By total length: 5 s with service lost is still TOO_SHORT, so length is checked first.
        // 12 s with service lost and an open pause is DROP_SERVICE, 11 s with only the open pause
        // is DROP_QUALITY, and a clean 6 s is NORMAL.
        assertEquals(QualityOutcome.FAILURE_TOO_SHORT, callFor(5000, true, 0));
        assertEquals(QualityOutcome.FAILURE_DROP_SERVICE, callFor(6000, true, 6000));
        assertEquals(QualityOutcome.FAILURE_DROP_QUALITY, callFor(6000, false, 5000));
        assertEquals(QualityOutcome.NORMAL, callFor(6000, false, 0));
    }

    @Test
    public void aPauseThatEndedLongBeforeTheHangUpIsBadQualityAndDowngradeComesLast() {
        call.start();
        call.startPause();
        SystemClock.sleep(5000);
        call.endPause();
        call.downgraded = true;
        SystemClock.sleep(5000);
        call.stop();
        assertEquals(QualityOutcome.FAILURE_BAD_QUALITY, reported);
        // There is no reset, so downgraded stays true from the first call; clearing lowQuality by
        // hand lets the downgrade rule decide the second.
        call.lowQuality = false;
        call.start();
        SystemClock.sleep(6000);
        call.stop();
        assertEquals(QualityOutcome.FAILURE_DOWNGRADE, reported);
    }

    @Test
    public void aRecentEndCanBeMarkedOnlyOnceAndOnlyWithinThirtySeconds() {
        call.start();
        SystemClock.sleep(6000);
        call.stop();
        assertTrue(call.markRecentFailure(true));
        assertFalse(call.markRecentFailure(true));
        // Cleared by hand so that only the age, 30 s after the end, makes the last mark fail.
        call.endReported = false;
        SystemClock.sleep(30000);
        assertFalse(call.markRecentFailure(true));
    }
}
