/*
 * Every second, on a background looper thread, reads speed samples into uplink and downlink
 * series, trims them to the chart window and posts two new bar-chart views to an observer on the
 * main thread. The constructor builds the repeating runnable, which owns both series, datasets and
 * renderers; start launches the thread and posts it, and stop cancels it and quits the looper. The
 * window length and the show-values flag are read from preferences once, in the constructor, so
 * later changes need a new instance.
 */
package com.beltarex.gsmlib.charts;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.database.SpeedTable;
import com.beltarex.gsmlib.util.NullLogger;
import com.beltarex.gsmsignalmonitoringpro.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class SpeedDataUpdater {

    private static final String TAG = SpeedDataUpdater.class.getSimpleName();

    private final Handler mainHandler;
    private SpeedDataListener observer;
    private Handler updateHandler;

    private final Runnable updateRunnable;

    public SpeedDataUpdater(final Context context) {
        NullLogger.logEvent(TAG, "Constructor called");
        mainHandler = new Handler(Looper.getMainLooper());
        final int interval = MonitoringApplication.getPreferences().getChartSize();
        final boolean showValues = MonitoringApplication.getPreferences().isDisplayChartValues();
        final int padding = (int) context.getResources().getDimension(R.dimen.dp8);
        final int textSize = (int) context.getResources().getDimension(R.dimen.text_size_very_small);
        final int labelSize = (int) context.getResources().getDimension(R.dimen.text_size_very_small);
        final int valuesTextSize = (int) context.getResources().getDimension(R.dimen.text_size_the_smallest);

        // An anonymous runnable whose fields live as long as this updater, so series data builds
        // up across runs.
        updateRunnable = new Runnable() {

            final XYMultipleSeriesDataset uplinkDataSet = new XYMultipleSeriesDataset();
            final SpeedSeries uplinkSeries = new SpeedSeries(0);

            final XYMultipleSeriesDataset downlinkDataSet = new XYMultipleSeriesDataset();
            final SpeedSeries downlinkSeries = new SpeedSeries(1);

            final XYMultipleSeriesRenderer uplinkChart = SpeedChartFactory.createSpeedChart(padding, textSize, labelSize);
            final XYMultipleSeriesRenderer downlinkChart = SpeedChartFactory.createSpeedChart(padding, textSize, labelSize);

            {
                // Each dataset holds one series and each chart one series renderer; fillSpeedChart
                // reads renderer index 0, so it must be added here before the first run.
                uplinkDataSet.addSeries(uplinkSeries.getSeries());
                downlinkDataSet.addSeries(downlinkSeries.getSeries());
                uplinkChart.addSeriesRenderer(SpeedChartFactory.createSpeedRenderer(0));
                downlinkChart.addSeriesRenderer(SpeedChartFactory.createSpeedRenderer(1));
            }

            @Override
            public void run() {
                // Posting this again first keeps the one-second cadence; this is the same object
                // as updateRunnable, which stop removes.
                updateHandler.postDelayed(this, 1000);
                // Example: a 60-second chart at time 100000 gives from = 40000, and trimming at
                // 39000 keeps points down to one second before the axis start.
                final long from = System.currentTimeMillis() - interval * 1000;
                // The downlink series is passed first and the uplink series second.
                SpeedTable.readSpeedSeries(downlinkSeries, uplinkSeries);
                uplinkSeries.trimBefore(from - 1000);
                downlinkSeries.trimBefore(from - 1000);
                SpeedChartFactory.fillSpeedChart(uplinkChart, uplinkSeries, showValues, valuesTextSize, from);
                SpeedChartFactory.fillSpeedChart(downlinkChart, downlinkSeries, showValues, valuesTextSize, from);
                final GraphicalView uplinkView = ChartFactory.getBarChartView(context, uplinkDataSet, uplinkChart, BarChart.Type.DEFAULT);
                final GraphicalView downlinkView = ChartFactory.getBarChartView(context, downlinkDataSet, downlinkChart, BarChart.Type.DEFAULT);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != observer) {
                            observer.onSpeedUpdate(uplinkView, downlinkView);
                        }
                    }
                });
            }

        };
    }

    /**
     * Keeps the first observer; later calls are ignored until clearObserver.
     */
    public void setObserver(SpeedDataListener observer) {
        if (this.observer == null) {
            this.observer = observer;
        }
    }

    public void clearObserver() {
        if (this.observer != null) {
            this.observer = null;
            NullLogger.logEvent(TAG, "Removed observer");
        }
    }

    /**
     * Each call creates a new thread, replaces updateHandler and runs the first update at once.
     */
    public void start() {
        NullLogger.logEvent(TAG, "Starting thread");
        HandlerThread updateThread = new HandlerThread("UpdateSpeedDataThread");
        updateThread.start();
        updateHandler = new Handler(updateThread.getLooper());
        updateHandler.post(updateRunnable);
    }

    /**
     * Needs a prior start. Pending updates are removed before the quit is posted, so the looper
     * ends after messages already queued; quitSafely is used from API 18, quit before.
     */
    public void stop() {
        NullLogger.logEvent(TAG, "Stopping thread");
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

}
