/*
 * An XYSeries that also carries an integer id, which StrengthChartFactory reads to colour each
 * series.
 */
package com.beltarex.gsmlib.charts;

import org.achartengine.model.XYSeries;

public class CellSeries extends XYSeries {

    private final int id;

    public CellSeries(String title, int id) {
        super(title);
        this.id = id;
    }

    public int getId() {
        return id;
    }

}
