/*
 * Holds one direction of speed samples as an XYSeries, with a running maximum for Y scaling.
 * Double.MAX_VALUE in lastTime marks an empty series.
 */
package com.beltarex.gsmlib.charts;

import org.achartengine.model.XYSeries;

public class SpeedSeries {

    private final XYSeries series;

    private double maxValue = 5000;

    private double lastTime;

    public SpeedSeries(int seriesId) {
        series = new XYSeries(seriesId == 0 ? "Uplink" : "Downlink");
        lastTime = Double.MAX_VALUE;
    }

    /**
     * Accepts only later times, or any time when empty. The maximum is raised before -1 or 0
     * becomes Double.MAX_VALUE.
     */
    public void addPoint(double time, double value) {
        if (time > lastTime || lastTime == Double.MAX_VALUE) {
            if (value > maxValue) {
                maxValue = value;
            }
            // Missing readings are stored as gaps
            if (value == -1 || value == 0) {
                value = Double.MAX_VALUE;
            }
            series.add(time, value);
            lastTime = time;
        }
    }

    public double getMaxValue() {
        return maxValue;
    }

    /**
     * A from past lastTime clears everything; otherwise front points go until the first is at or
     * after from. Emptying resets the maximum to 5000.
     */
    public void trimBefore(double from) {
        if (from > lastTime) {
            series.clear();
        } else {
            while (series.getMinX() < from && series.getItemCount() > 0) {
                series.remove(0);
            }
        }
        if (series.getItemCount() == 0) {
            lastTime = Double.MAX_VALUE;
            maxValue = 5000;
        }
    }

    public double getLastTime() {
        return lastTime;
    }

    public XYSeries getSeries() {
        return series;
    }

}
