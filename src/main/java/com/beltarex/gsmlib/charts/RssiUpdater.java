/*
 * Every second, on its own looper thread, rebuilds per-SIM signal-strength time charts and hands
 * them to a listener on the main thread. start creates the thread and posts the repeating
 * RssiRunnable; stop cancels the pending run and quits the looper. Each run reads the cells seen
 * in the chart window for a slot, keeps one CellTrack per cell in a per-SIM map, refreshes each
 * track's points, and wraps the tracks in a new chart view. The update callbacks read the listener
 * only inside runnables posted to the main looper.
 */
package com.beltarex.gsmlib.charts;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.database.StrengthDao;
import com.beltarex.gsmlib.util.SimManager;
import com.beltarex.gsmsignalmonitoringpro.R;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class RssiUpdater {

    final static String TAG = RssiUpdater.class.getSimpleName();

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until start creates it.
     */
    Handler updateHandler;

    /**
     * One instance per updater, so the tracks and renderers inside it survive between runs and
     * across stop and start.
     */
    final Runnable updateRunnable = new RssiRunnable();

    RssiListener listener;

    /**
     * Keeps the first listener; later calls are ignored until clearListener sets the field back to
     * null.
     */
    public void setListener(RssiListener chartUpdateListener) {
        if (this.listener == null) {
            this.listener = chartUpdateListener;
        }
    }

    public void clearListener() {
        if (this.listener != null) {
            this.listener = null;
        }
    }

    /**
     * Each call makes a new HandlerThread, replaces updateHandler and runs the first update at
     * once; later runs reschedule themselves.
     */
    public void start() {
        HandlerThread updateThread = new HandlerThread("UpdateRssiDataThread");
        updateThread.start();
        updateHandler = new Handler(updateThread.getLooper());
        updateHandler.post(updateRunnable);
    }

    /**
     * Needs a prior start. The pending run is removed before the quit is posted, so the looper
     * ends after messages already queued; quitSafely is used from API 18, quit before.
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

    private class RssiRunnable implements Runnable {

        /**
         * Maps from cell id to that cell's track, one map and one renderer per SIM, the renderers
         * built once from dimension resources.
         */
        private final Map<Integer, CellTrack> sim1Tracks = new ConcurrentHashMap<>();
        private final XYMultipleSeriesRenderer sim1Chart;

        private final Map<Integer, CellTrack> sim2Tracks = new ConcurrentHashMap<>();
        private final XYMultipleSeriesRenderer sim2Chart;

        private final int valuesTextSize;

        RssiRunnable() {
            final int padding = (int) MonitoringApplication.getInstance().getResources().getDimension(R.dimen.dp8);
            final int textSize = (int) MonitoringApplication.getInstance().getResources().getDimension(R.dimen.text_size_very_small);
            final int labelSize = (int) MonitoringApplication.getInstance().getResources().getDimension(R.dimen.text_size_very_small);
            this.valuesTextSize = (int) MonitoringApplication.getInstance().getResources().getDimension(R.dimen.text_size_the_smallest);

            this.sim1Chart = StrengthChartFactory.createStrengthChart(padding, textSize, labelSize);
            this.sim2Chart = StrengthChartFactory.createStrengthChart(padding, textSize, labelSize);
        }

        @Override
        public void run() {
            // Rescheduling first keeps the one-second cadence whichever branch runs, and leaves
            // stop a pending post to remove.
            updateHandler.postDelayed(updateRunnable, 1000);
            final long now = System.currentTimeMillis();
            // 0 is PackageManager.PERMISSION_GRANTED; without it no data is read and the listener
            // gets four nulls.
            if (ContextCompat.checkSelfPermission(MonitoringApplication.getInstance(), "android.permission.READ_PHONE_STATE") == 0) {
                if (SimManager.getInstance().isSlotReady(0) || SimManager.getInstance().isSlotReady(1)) {
                    // Slot 0 feeds the SIM 1 tracks and chart; slot 1 feeds the SIM 2 ones.
                    if (SimManager.getInstance().hasDualSim()) {
                        final SparseArray<String> sim1Cells = readRssi(0, now);
                        final GraphicalView sim1View = buildSeries(sim1Cells, sim1Tracks, sim1Chart, now);
                        final SparseArray<String> sim2Cells = readRssi(1, now);
                        final GraphicalView sim2View = buildSeries(sim2Cells, sim2Tracks, sim2Chart, now);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null != listener) {
                                    listener.onRssiUpdate(sim1View, sim1Cells, sim2View, sim2Cells);
                                }
                            }
                        });
                    } else {
                        final SparseArray<String> sim1Cells = readRssi(0, now);
                        final GraphicalView sim1View = buildSeries(sim1Cells, sim1Tracks, sim1Chart, now);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null != listener) {
                                    listener.onRssiUpdate(sim1View, sim1Cells, null, null);
                                }
                            }
                        });
                    }
                } else {
                    // -1 is read when neither slot is ready, and the result goes to the SIM 1
                    // side.
                    final SparseArray<String> sim1Cells = readRssi(-1, now);
                    final GraphicalView sim1View = buildSeries(sim1Cells, sim1Tracks, sim1Chart, now);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != listener) {
                                listener.onRssiUpdate(sim1View, sim1Cells, null, null);
                            }
                        }
                    });
                }
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listener) {
                            listener.onRssiUpdate(null, null, null, null);
                        }
                    }
                });
            }
        }

        /**
         * The window starts chartSize seconds before now: a chart size of 60 with now = 100000
         * gives from = 40000, and points before 39000 are trimmed. New tracks use the cell id as
         * id and title and a 1000 ms step, matching the run interval.
         */
        private GraphicalView buildSeries(SparseArray<String> currentCells, Map<Integer, CellTrack> trackMap, XYMultipleSeriesRenderer chart, long now) {
            long from = now - MonitoringApplication.getPreferences().getChartSize() * 1000;
            // Drop tracks of cells no longer present
            for (Iterator<CellTrack> it = trackMap.values().iterator(); it.hasNext(); ) {
                CellTrack track = it.next();
                if (currentCells.indexOfKey(track.getId()) < 0) {
                    it.remove();
                }
            }
            for (int i = 0; i < currentCells.size(); i++) {
                final int cid = currentCells.keyAt(i);
                if (!trackMap.containsKey(cid)) {
                    trackMap.put(cid, new CellTrack(cid, Integer.toString(cid), 1000));
                }
            }
            for (CellTrack track : trackMap.values()) {
                StrengthDao.loadTrackPoints(track);
                // Repeats each track's last value up to now, so a cell with no new reading still
                // reaches the right edge.
                track.fillGaps(now);
                // Trimming one second before from can keep a point at or left of the axis minimum
                // set in fillStrengthChart.
                track.trimBefore(from - 1000);
            }
            // A new dataset each run, so dropped tracks disappear; fillStrengthChart rebuilds the
            // renderers to match it.
            XYMultipleSeriesDataset newDataSet = new XYMultipleSeriesDataset();
            for (CellTrack track : trackMap.values()) {
                newDataSet.addSeries(track.getSeries());
            }
            StrengthChartFactory.fillStrengthChart(chart,
                    newDataSet,
                    MonitoringApplication.getPreferences().isDisplayChartValues(),
                    valuesTextSize,
                    from);
            return ChartFactory.getTimeChartView(MonitoringApplication.getInstance(), newDataSet, chart, "HH:mm:ss");
        }

        /**
         * Returns the cells of one slot over the chart window, keyed by cell id, the key space
         * buildSeries uses for tracks.
         */
        private SparseArray<String> readRssi(int slot, long now) {
            return StrengthDao.loadCellTypes(now - MonitoringApplication.getPreferences().getChartSize() * 1000, slot,
                    MonitoringApplication.getPreferences().isHexFormat());
        }

    }

}
