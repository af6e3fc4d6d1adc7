// Stand-in for the chart library: a named list of labelled values, one pie slice each.
package org.a.b;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    private final String title;
    private final List<String> categories = new ArrayList<>();
    private final List<Double> values = new ArrayList<>();

    public a_2(String title) {
        this.title = title;
    }

    public synchronized void a(String category, double value) {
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
