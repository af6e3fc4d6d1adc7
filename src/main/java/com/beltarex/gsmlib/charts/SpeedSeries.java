package com.beltarex.gsmlib.charts;

public class SpeedSeries {

    private final org.a.b.e series;

    /**
     * Floor for the scale. It only grows with larger values and resets to 5000 once the series is
     * empty.
     */
    private double maxValue = 5000;

    private double lastTime;

    public SpeedSeries(int seriesId) {
        series = new org.a.b.e(seriesId == 0 ? "Uplink" : "Downlink");
        lastTime = Double.MAX_VALUE;
    }

    public void addPoint(double time, double value) {
        // MAX_VALUE marks an empty series. Times not later than the last accepted one are dropped,
        // so duplicates and out-of-order reads are ignored.
        if (time > lastTime || lastTime == Double.MAX_VALUE) {
            if (value > maxValue) {
                maxValue = value;
            }
            // Missing readings are stored as gaps
            if (value == -1 || value == 0) {
                value = Double.MAX_VALUE;
            }
            series.a(time, value);
            lastTime = time;
        }
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void trimBefore(double from) {
        // Every accepted point is at or before lastTime, so none can be recent enough to keep.
        if (from > lastTime) {
            series.d();
        } else {
            while (series.i() < from && series.h() > 0) {
                series.a(0);
            }
        }
        if (series.h() == 0) {
            lastTime = Double.MAX_VALUE;
            maxValue = 5000;
        }
    }

    public double getLastTime() {
        return lastTime;
    }

    public org.a.b.e getSeries() {
        return series;
    }

}
