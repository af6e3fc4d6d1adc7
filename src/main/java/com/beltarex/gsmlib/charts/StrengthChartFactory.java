package com.beltarex.gsmlib.charts;

import android.graphics.Color;
import android.graphics.Paint;

import com.beltarex.gsmlib.util.SignalColors;
import com.beltarex.gsmlib.util.TypefaceCache;

final class StrengthChartFactory {

    private static final org.a.a.h POINT_STYLE = org.a.a.h.POINT;

    static org.a.c.d createStrengthChart(int padding, int textSize, int labelSize) {
        org.a.c.d chart = new org.a.c.d();
        chart.a(TypefaceCache.getTypeface());
        chart.l(true);
        chart.a(true);
        chart.b(Color.argb(0, 1, 1, 1));
        chart.v(Color.argb(0, 1, 1, 1));
        chart.a(new int[]{padding * 2, padding * 4, padding, padding});
        chart.e(true);
        chart.c(false, false);
        chart.b(false, false);
        chart.g(true);
        chart.c(Color.GRAY);
        chart.f(Color.LTGRAY);
        chart.b(Paint.Align.RIGHT);
        chart.e((float) padding);
        chart.a((float) textSize);
        chart.c((float) labelSize);
        chart.f(false);
        chart.b(-150.0);
        chart.c(-50.0);
        return chart;
    }

    /**
     * Every series in dataSet must be a CellSeries, or the cast below throws ClassCastException.
     * Styles are added in dataSet order, one per series.
     */
    static void fillStrengthChart(org.a.c.d chart, org.a.b.d dataSet, boolean showLabels, int labelSize, long now) {
        chart.a((double) now);
        chart.c();
        // One renderer per cell series
        for (int i = 0; i < dataSet.a(); i++) {
            int cid = ((CellSeries) dataSet.a(i)).getId();
            org.a.c.e chartSeries = createStrengthSeries(cid);
            chartSeries.a(showLabels);
            chartSeries.b((float) labelSize);
            chart.a(chartSeries);
        }
    }

    private static org.a.c.e createStrengthSeries(int cid) {
        // Color depends only on cid, so a cell keeps the same color across runs and in
        // StatsUpdater's ranked list.
        final int color = SignalColors.signalHue(cid);
        org.a.c.e chartSeries = new org.a.c.e();
        chartSeries.a(POINT_STYLE);
        chartSeries.a(3.0f);
        chartSeries.a(color);
        chartSeries.b(30);
        return chartSeries;
    }

}
