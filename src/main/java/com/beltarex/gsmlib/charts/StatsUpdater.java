/*
 * Every two seconds, on a background looper thread, computes each cell's share of serving time for
 * the active SIM slots and posts a sorted list to a listener on the main thread. start launches
 * the thread and the repeating StatsRunnable, and stop cancels it and quits the looper. Slots 0
 * and 1 are published separately with two SIMs, slot 0 alone with one, and slot -1 when neither
 * slot is ready; without phone-state permission nothing is posted.
 */
package com.beltarex.gsmlib.charts;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.cellmetrics.CellStats;
import com.beltarex.gsmlib.cellmetrics.RankedCell;
import com.beltarex.gsmlib.database.StrengthDao;
import com.beltarex.gsmlib.util.SignalColors;
import com.beltarex.gsmlib.util.SimManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatsUpdater {

    final static String TAG = StatsUpdater.class.getSimpleName();

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    Handler updateHandler;

    final Runnable updateRunnable = new StatsRunnable();

    StatsListener listener;

    /**
     * Keeps the first listener; later calls are ignored until clearListener.
     */
    public void setListener(StatsListener dataUpdateListener) {
        if (this.listener == null) {
            this.listener = dataUpdateListener;
        }
    }

    public void clearListener() {
        if (this.listener != null) {
            this.listener = null;
        }
    }

    public void start() {
        HandlerThread updateThread = new HandlerThread("UpdateStatsDataThread");
        updateThread.start();
        updateHandler = new Handler(updateThread.getLooper());
        updateHandler.post(updateRunnable);
    }

    /**
     * Needs a prior start; the pending run is removed before the looper is told to quit.
     */
    public void stop() {
        updateHandler.removeCallbacks(updateRunnable);
        updateHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 18) {
                    updateHandler.getLooper().quitSafely();
                } else {
                    updateHandler.getLooper().quit();
                }
            }
        });
    }

    private class StatsRunnable implements Runnable {

        @Override
        public void run() {
            // Rescheduling first keeps the two-second cadence and leaves stop a pending post to
            // remove.
            updateHandler.postDelayed(updateRunnable, 2000);
            final long now = System.currentTimeMillis();
            if (ContextCompat.checkSelfPermission(MonitoringApplication.getInstance(), "android.permission.READ_PHONE_STATE") == 0) {
                if (SimManager.getInstance().isSlotReady(0) || SimManager.getInstance().isSlotReady(1)) {
                    if (SimManager.getInstance().hasDualSim()) {
                        publishStats(0);
                        publishStats(1);
                    } else {
                        publishStats(0);
                    }
                } else {
                    publishStats(-1);
                }
            }
        }

        /**
         * The window is getStatsSize minutes back from now, so 30 gives 30 * 60 * 1000 = 1800000
         * ms. A null result from computeCellStats still posts an empty list for the slot.
         */
        private void publishStats(final int slot) {
            final int period = MonitoringApplication.getPreferences().getStatsSize();
            SparseArray<CellStats> stats = StrengthDao.computeCellStats(System.currentTimeMillis() - period * 60 * 1000, slot);
            // total is the sum of servingTime over all cells and the base for each share.
            int total = 0;
            if (stats != null) {
                for (int i = 0; i < stats.size(); i++) {
                    total += stats.valueAt(i).servingTime;
                }
            }
            // Capacity is the cell count, or 12 when there are no stats.
            final List<RankedCell> rankedCells = new ArrayList<>(stats != null ? stats.size() : 12);
            if (stats != null) {
                for (int i = 0; i < stats.size(); i++) {
                    final int cid = stats.keyAt(i);
                    final CellStats statSet = stats.get(cid);
                    // Share of the total in percent
                    double share = total != 0 ? 100.0 * statSet.servingTime / total : 0;
                    // Example: servingTime values 30 and 10 give shares 75 and 25. A zero sum gives 0
                    // for every cell.
                    rankedCells.add(new RankedCell(cid, SignalColors.signalHue(cid), statSet.category, share, statSet.minStrength, statSet.maxStrength));
                }
            }
            // Ordering comes from RankedCell's own comparison.
            Collections.sort(rankedCells);
            // Each slot gets its own post, and the final slot tells the listener which slot this
            // list belongs to.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != listener) {
                        listener.onStatsUpdate(slot, rankedCells);
                    }
                }
            });
        }
    }

}
