/*
 * Builds the line-chart renderer for per-cell signal strength and, on each refresh, rebuilds its
 * series renderers to match the dataset. The Y range is fixed at -150 to -50, and the chart is
 * transparent and static, with no zoom or pan. Colours come from each cell id through
 * SignalColors.signalHue, so a cell keeps its colour across refreshes.
 */
package com.beltarex.gsmlib.charts;

import android.graphics.Color;
import android.graphics.Paint;

import com.beltarex.gsmlib.util.SignalColors;
import com.beltarex.gsmlib.util.TypefaceCache;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

final class StrengthChartFactory {

    private static final PointStyle POINT_STYLE = PointStyle.POINT;

    static XYMultipleSeriesRenderer createStrengthChart(int padding, int textSize, int labelSize) {
        XYMultipleSeriesRenderer chart = new XYMultipleSeriesRenderer();
        chart.setTextTypeface(TypefaceCache.getTypeface());
        chart.setInScroll(true);
        chart.setApplyBackgroundColor(true);
        chart.setBackgroundColor(Color.argb(0, 1, 1, 1));
        chart.setMarginsColor(Color.argb(0, 1, 1, 1));
        chart.setMargins(new int[]{padding * 2, padding * 4, padding, padding});
        chart.setShowGrid(true);
        chart.setZoomEnabled(false, false);
        chart.setPanEnabled(false, false);
        chart.setAntialiasing(true);
        chart.setAxesColor(Color.GRAY);
        chart.setLabelsColor(Color.LTGRAY);
        chart.setYLabelsAlign(Paint.Align.RIGHT);
        chart.setYLabelsPadding(padding);
        chart.setLabelsTextSize(textSize);
        chart.setAxisTitleTextSize(labelSize);
        chart.setShowLegend(false);
        chart.setYAxisMin(-150.0);
        chart.setYAxisMax(-50.0);
        return chart;
    }

    /**
     * Renderers are cleared and recreated on each call because the set of series changes as cells
     * come and go; renderer i pairs with series i, so the counts must match. Every series must be
     * a CellSeries, since the cast reads its id.
     */
    static void fillStrengthChart(XYMultipleSeriesRenderer chart, XYMultipleSeriesDataset dataSet, boolean showValues, int valuesTextSize, long from) {
        chart.setXAxisMin(from);
        chart.removeAllRenderers();
        // One renderer per cell series
        for (int i = 0; i < dataSet.getSeriesCount(); i++) {
            int cid = ((CellSeries) dataSet.getSeriesAt(i)).getId();
            XYSeriesRenderer seriesRenderer = createStrengthRenderer(cid);
            seriesRenderer.setDisplayChartValues(showValues);
            seriesRenderer.setChartValuesTextSize(valuesTextSize);
            chart.addSeriesRenderer(seriesRenderer);
        }
    }

    private static XYSeriesRenderer createStrengthRenderer(int cid) {
        final int color = SignalColors.signalHue(cid);
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        seriesRenderer.setPointStyle(POINT_STYLE);
        seriesRenderer.setLineWidth(3.0f);
        seriesRenderer.setColor(color);
        seriesRenderer.setDisplayChartValuesDistance(30);
        return seriesRenderer;
    }

}
