// Stand-in for the chart library: the XY series shown in one chart.
package org.a.b;

import java.util.ArrayList;
import java.util.List;

public class d {

    private final List<e> series = new ArrayList<>();

    public synchronized void a(e series) {
        this.series.add(series);
    }

    public synchronized int a() {
        return series.size();
    }

    public synchronized e a(int index) {
        return series.get(index);
    }

}
