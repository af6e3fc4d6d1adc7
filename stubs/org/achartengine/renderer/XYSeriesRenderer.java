// Stand-in for the chart library: how one XY series looks.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

    /**
     * This defaults to null here, unlike the chart library, whose series renderer starts with
     * PointStyle.POINT.
     */
    private PointStyle pointStyle;
    private float lineWidth = 1;
    private boolean showValues;
    private float valuesTextSize = 10;
    private int valuesSpacing = 100;

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setDisplayChartValues(boolean showValues) {
        this.showValues = showValues;
    }

    public void setChartValuesTextSize(float valuesTextSize) {
        this.valuesTextSize = valuesTextSize;
    }

    /**
     * Smallest distance in pixels between two shown values.
     */
    public void setDisplayChartValuesDistance(int valuesSpacing) {
        this.valuesSpacing = valuesSpacing;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public boolean isDisplayChartValues() {
        return showValues;
    }

    public float getChartValuesTextSize() {
        return valuesTextSize;
    }

    public int getDisplayChartValuesDistance() {
        return valuesSpacing;
    }

}
