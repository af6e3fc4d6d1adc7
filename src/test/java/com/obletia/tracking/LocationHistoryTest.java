/*
 * Checks how LocationHistory averages network fixes. Fixes are weighted by inverse accuracy and
 * dropped when older than maxAgeMs or far from the newest, and a restored average acts as a single
 * sample.
 */
package com.obletia.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.location.Location;
import android.os.SystemClock;

import com.obletia.location.LocationTypes.FixSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.obletia.util")
public class LocationHistoryTest {
    private final LocationHistory history = new LocationHistory(FixSource.NETWORK);

    private void add(double lat, float accuracy) {
        Location fix = new Location("network");
        fix.setLatitude(lat);
        fix.setLongitude(8.0);
        fix.setAccuracy(accuracy);
        history.add(fix);
    }

    @Test
    public void theAverageWeighsFixesByInverseAccuracy() {
        history.maxAgeMs = 60000;
        history.setActive(true);
        add(50.0, 20);
        add(50.0001, 5); // 11 m north: inside both circles
        // Weights 1/20 and 1/5 give 50 + 0.0001 × 0.2 / 0.25 = 50.00008; accuracy 8 is 2 / (1/20 +
        // 1/5), the harmonic mean of 20 and 5.
        assertEquals(50.00008, history.average.getLatitude(), 1e-9);
        assertEquals(8, history.average.getAccuracy(), 1e-9);
    }

    @Test
    public void oldFixesAndFixesTheNewestDisagreesWithArePruned() {
        history.maxAgeMs = 60000;
        history.setActive(true);
        add(50.0, 10);
        add(50.01, 10); // 1.1 km away: the older fix is dropped
        assertEquals(50.01, history.average.getLatitude(), 1e-9);
        // 61 s is past the 60 s maxAgeMs, so 50.01 no longer counts once the next fix arrives.
        SystemClock.sleep(61000);
        add(50.0101, 10); // the fix before is now too old to count
        assertEquals(50.0101, history.average.getLatitude(), 1e-9);
        history.setActive(false);
        // Inactive and past maxAgeMs again, the last fix is gone at the refresh.
        SystemClock.sleep(61000);
        history.refreshIfOpen();
        assertFalse(history.isValid());
    }

    @Test
    public void aRestoredAverageIsOneSampleOfItsOwn() throws Exception {
        history.maxAgeMs = 60000;
        history.setActive(true);
        add(50.0, 10);
        history.fromJson(history.toJson());
        history.setActive(true);
        add(50.00002, 10);
        add(50.00002, 10);
        // All three samples weigh 1/10: (50.0 + 2 × 50.00002) / 3 = 50.0000133333.
        assertEquals(50.0000133333, history.average.getLatitude(), 1e-9);
    }
}
