/*
 * Drives a ScheduledTask subclass on Robolectric's paused main looper and counts its onTimer calls
 * in runs, moving fake time forward with idle to check when schedule, start, setPeriod and cancel
 * let a run fire. JUnit makes a fresh instance for each test, so runs and task start at zero every
 * time.
 */
package com.obletia.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScheduledTaskTest {
    private int runs = 0;

    private final ScheduledTask task = new ScheduledTask() {
        @Override
        public void onTimer() {
            runs++;
        }
    };

    private void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every message that falls due, so
        // onTimer fires only once idle passes its due time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void scheduleWithDelayReplacesThePendingRun() {
        task.schedule(1000);
        task.schedule(5000);
        // A 1000 ms run would have fired long before this point if it had survived, so runs
        // staying 0 shows that the second call replaced it.
        idle(4999);
        assertEquals(0, runs);
        idle(1);
        assertEquals(1, runs);
        idle(10000);
        assertEquals(1, runs);
    }

    @Test
    public void scheduleArmsOnlyWhenIdle() {
        task.setPeriod(1000);
        task.start();
        idle(600);
        // At 600 ms the run armed by start() is still pending, so this call keeps its due time at
        // 1000 ms, and the run fires after 400 ms more.
        task.schedule();
        idle(400);
        assertEquals(1, runs);
        // nothing pending after the run: schedule() arms again with the current delay
        task.schedule();
        idle(1000);
        assertEquals(2, runs);
    }

    @Test
    public void cancelDropsThePendingRunAndLetsScheduleArmAgain() {
        task.schedule(1000);
        task.cancel();
        idle(2000);
        assertEquals(0, runs);
        task.schedule();
        idle(1000);
        assertEquals(1, runs);
    }
}
