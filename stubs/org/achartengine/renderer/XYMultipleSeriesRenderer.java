// Stand-in for the chart library: how an XY chart looks, with its ranges and labels.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer extends DefaultRenderer {

    private int marginsColor;
    private boolean marginsColorSet;
    /**
     * The per-axis pan and zoom flags and the axis title size are stored but never read back here,
     * while the chart library returns them through isPanXEnabled, isZoomXEnabled,
     * getAxisTitleTextSize and the like.
     */
    private boolean panX = true;
    private boolean panY = true;
    private boolean zoomX = true;
    private boolean zoomY = true;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private Paint.Align yLabelsAlign = Paint.Align.RIGHT;
    private float axisTitleTextSize = 12;
    private float xLabelsAngle;
    private float yLabelsPadding;
    /**
     * Unset limits are NaN in this stub, whereas the chart library marks an unset minimum with
     * Double.MAX_VALUE and an unset maximum with its negative.
     */
    private double xMin = Double.NaN;
    private double yMin = Double.NaN;
    private double yMax = Double.NaN;
    private double barSpacing;
    private int xLabels = 5;
    private int yLabels = 5;
    private TreeMap<Double, String> xTextLabels = new TreeMap<>();
    private TreeMap<Double, String> yTextLabels = new TreeMap<>();

    public void setMarginsColor(int marginsColor) {
        this.marginsColor = marginsColor;
        this.marginsColorSet = true;
    }

    public void setPanEnabled(boolean panX, boolean panY) {
        this.panX = panX;
        this.panY = panY;
    }

    public void setZoomEnabled(boolean zoomX, boolean zoomY) {
        this.zoomX = zoomX;
        this.zoomY = zoomY;
    }

    public void setXLabelsAlign(Paint.Align xLabelsAlign) {
        this.xLabelsAlign = xLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align yLabelsAlign) {
        this.yLabelsAlign = yLabelsAlign;
    }

    public void setAxisTitleTextSize(float axisTitleTextSize) {
        this.axisTitleTextSize = axisTitleTextSize;
    }

    /**
     * Angle in degrees the x labels are turned by.
     */
    public void setXLabelsAngle(float xLabelsAngle) {
        this.xLabelsAngle = xLabelsAngle;
    }

    public void setYLabelsPadding(float yLabelsPadding) {
        this.yLabelsPadding = yLabelsPadding;
    }

    public void setXAxisMin(double xMin) {
        this.xMin = xMin;
    }

    public void setYAxisMin(double yMin) {
        this.yMin = yMin;
    }

    public void setYAxisMax(double yMax) {
        this.yMax = yMax;
    }

    /**
     * Space between bars as a share of a bar's width.
     */
    public void setBarSpacing(double barSpacing) {
        this.barSpacing = barSpacing;
    }

    /**
     * Number of automatic x labels; 0 leaves only the text labels.
     */
    public void setXLabels(int xLabels) {
        this.xLabels = xLabels;
    }

    /**
     * Number of automatic y labels; 0 leaves only the text labels.
     */
    public void setYLabels(int yLabels) {
        this.yLabels = yLabels;
    }

    public void clearYTextLabels() {
        yTextLabels.clear();
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public void addYTextLabel(double y, String text) {
        yTextLabels.put(y, text);
    }

    public boolean hasMarginsColor() {
        return marginsColorSet;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public Paint.Align getXLabelsAlign() {
        return xLabelsAlign;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public float getXLabelsAngle() {
        return xLabelsAngle;
    }

    public float getYLabelsPadding() {
        return yLabelsPadding;
    }

    /**
     * NaN while not set; the data's range is used then.
     */
    public double getXAxisMin() {
        return xMin;
    }

    public double getYAxisMin() {
        return yMin;
    }

    public double getYAxisMax() {
        return yMax;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    public int getXLabels() {
        return xLabels;
    }

    public int getYLabels() {
        return yLabels;
    }

    public Map<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public Map<Double, String> getYTextLabels() {
        return yTextLabels;
    }

    @Override
    public XYMultipleSeriesRenderer clone() {
        XYMultipleSeriesRenderer copy = (XYMultipleSeriesRenderer) super.clone();
        copy.xTextLabels = new TreeMap<>(xTextLabels);
        copy.yTextLabels = new TreeMap<>(yTextLabels);
        return copy;
    }

}
