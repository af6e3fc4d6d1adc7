/*
 * Polls stored signal samples every two seconds on a dedicated background thread and delivers them
 * per SIM slot to one listener on the main thread. start creates the thread and posts the first
 * update, each update reschedules itself, and stop cancels the schedule and ends the thread. The
 * listener field is read only inside runnables posted to the main thread.
 */
package com.beltarex.gsmlib.logging;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.database.StrengthDao;
import com.beltarex.gsmlib.util.SimManager;

import java.util.List;

public class StatsUpdater {
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final String tag = StatsUpdater.class.getSimpleName();
    final Runnable updateTask = new UpdateRunnable();
    private StatsListener listener;
    /**
     * Null until start runs, so stop must not be called before start.
     */
    Handler updateHandler;

    /**
     * A new listener is ignored while one is set, so clearListener must be called before replacing
     * it.
     */
    public void setListener(StatsListener listener) {
        if (this.listener == null)
            this.listener = listener;
    }

    public void clearListener() {
        if (listener != null)
            listener = null;
    }

    public void start() {
        HandlerThread updateThread = new HandlerThread("UpdateStatsDataThread");
        updateThread.start();
        updateHandler = new Handler(updateThread.getLooper());
        updateHandler.post(updateTask);
    }

    /**
     * Removes the pending update, then quits the looper from its own thread. An update already
     * running finishes first, and the update it re-posted for two seconds later is dropped by
     * either quit call.
     */
    public void stop() {
        updateHandler.removeCallbacks(updateTask);
        updateHandler.post( new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
                    updateHandler.getLooper().quitSafely();
                else
                    updateHandler.getLooper().quit();
            }
        });
    }

    private class UpdateRunnable implements Runnable {
        @Override
        public void run() {
            // Rescheduled before any work, so the 2-second cadence continues even while
            // READ_PHONE_STATE is denied.
            updateHandler.postDelayed(updateTask, 2000);

            if (ContextCompat.checkSelfPermission(MonitoringApplication.getInstance(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // If neither slot is ready, one update is sent for slot -1. A single-SIM device
                // gets slot 0 and a dual-SIM device gets both slots.
                if ((!SimManager.getInstance().isSlotReady(0)) && !SimManager.getInstance().isSlotReady(1))
                    notifyListener(-1);
                else if (!SimManager.getInstance().hasDualSim())
                    notifyListener(0);
                else {
                    notifyListener(0);
                    notifyListener(1);
                }
            }
        }

        private void notifyListener(final int slot) {
            // The window ends now. For example, a log size of 6 gives 6 * 3,600,000 = 21,600,000
            // ms back.
            long minTime = System.currentTimeMillis() - MonitoringApplication.getPreferences().getLogSize() * 60 * 60 * 1000;
            final List<SignalSample> samples = StrengthDao.loadServingRecords(minTime, MonitoringApplication.getPreferences().isLocationSearchParams(), slot);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is checked at delivery time, so results that arrive after
                    // clearListener are dropped.
                    if (listener != null)
                        listener.onStatsReady(slot, samples);
                }
            });
        }

    }

    public interface StatsListener {
        void onStatsReady(int slot, List<SignalSample> statsList);
    }
}
