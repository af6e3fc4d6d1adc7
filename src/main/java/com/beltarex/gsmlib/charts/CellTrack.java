/*
 * Keeps one cell's readings as a CellSeries, pads gaps by repeating the last value at a fixed
 * step, and trims points that fall before a window start. Double.MAX_VALUE in lastTime marks an
 * empty track.
 */
package com.beltarex.gsmlib.charts;

public class CellTrack {

    private final CellSeries series;
    private final int step;

    private double lastTime;
    private double lastValue;

    CellTrack(int id, String name, int step) {
        this.series = new CellSeries(name, id);
        this.step = step;
        lastTime = Double.MAX_VALUE;
        lastValue = Double.MAX_VALUE;
    }

    /**
     * Only times later than lastTime are accepted, or any time when the track is empty. Values 0
     * and Integer.MAX_VALUE are stored as Double.MAX_VALUE, and fillGaps then repeats that marker.
     */
    public void addPoint(double time, double value) {
        if (time > lastTime || lastTime == Double.MAX_VALUE) {
            fillGaps(time);
            if (value == 0 || value == Integer.MAX_VALUE) {
                value = Double.MAX_VALUE;
            }
            this.series.add(time, value);
            this.lastValue = value;
            lastTime = time;
        }
    }

    // Repeats the last value every step up to the given time
    void fillGaps(double time) {
        if (lastTime != Double.MAX_VALUE) {
            // Example: lastTime 10000, step 1000 and time 13500 add points at 11000, 12000 and
            // 13000, which leaves lastTime at 13000.
            for (double d = lastTime + step; d < time; d += step) {
                series.add(d, lastValue);
                lastTime = d;
            }
        }
    }

    void trimBefore(double from) {
        if (lastTime < from) {
            series.clear();
        } else {
            while (series.getItemCount() > 0) {
                if (series.getMinX() >= from) {
                    break;
                }
                series.remove(0);
            }
        }
        if (series.getItemCount() == 0) {
            lastTime = Double.MAX_VALUE;
            lastValue = Double.MAX_VALUE;
        }
    }

    public double getLastTime() {
        return lastTime;
    }

    public int getId() {
        return series.getId();
    }

    CellSeries getSeries() {
        return series;
    }

}
