// Stand-in for the chart library: a named list of labelled values, one pie slice each.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {

    /**
     * The title is kept but can't be read back here; achartengine's CategorySeries returns it from
     * getTitle.
     */
    private final String title;
    private final List<String> categories = new ArrayList<>();
    private final List<Double> values = new ArrayList<>();

    public CategorySeries(String title) {
        this.title = title;
    }

    public synchronized void add(String category, double value) {
        categories.add(category);
        values.add(value);
    }

    public synchronized int getItemCount() {
        return values.size();
    }

    public synchronized String getCategory(int index) {
        return categories.get(index);
    }

    public synchronized double getValue(int index) {
        return values.get(index);
    }

}
