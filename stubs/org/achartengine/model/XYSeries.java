// Stand-in for the chart library: a named XY series. Points are kept in x order; a y of
// Double.MAX_VALUE marks a gap, where nothing is drawn.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

    private final String title;
    private final List<Double> xs = new ArrayList<>();
    private final List<Double> ys = new ArrayList<>();

    public XYSeries(String title) {
        this.title = title;
    }

    /**
     * Adds a point after every point whose x is the same or smaller.
     */
    public synchronized void add(double x, double y) {
        // Equal x values are kept exactly as given here, while the chart library nudges a repeated
        // x up by a tiny amount so that each point keeps its own key.
        int index = xs.size();
        // Points mostly come in x order, so the place is searched from the end.
        while (index > 0 && xs.get(index - 1) > x) {
            index--;
        }
        xs.add(index, x);
        ys.add(index, y);
    }

    /**
     * Removes the point at the index.
     */
    public synchronized void remove(int index) {
        xs.remove(index);
        ys.remove(index);
    }

    public synchronized void clear() {
        xs.clear();
        ys.clear();
    }

    public synchronized int getItemCount() {
        return xs.size();
    }

    /**
     * Smallest x; Double.MAX_VALUE when the series is empty.
     */
    public synchronized double getMinX() {
        return xs.isEmpty() ? Double.MAX_VALUE : xs.get(0);
    }

    /**
     * Largest x; -Double.MAX_VALUE when the series is empty.
     */
    public synchronized double getMaxX() {
        return xs.isEmpty() ? -Double.MAX_VALUE : xs.get(xs.size() - 1);
    }

    public synchronized double getX(int index) {
        return xs.get(index);
    }

    public synchronized double getY(int index) {
        return ys.get(index);
    }

}
