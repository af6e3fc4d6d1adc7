// Stand-in for the chart library: how a chart looks, with one look per series or slice. The view
// draws from a copy, so it can be changed while an earlier view draws.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer implements Cloneable {

    private Typeface typeface;
    private int backgroundColor = Color.BLACK;
    private int axesColor = Color.LTGRAY;
    private int labelsColor = Color.LTGRAY;
    private boolean applyBackground;
    private boolean showLabels = true;
    private boolean showGrid;
    /**
     * The legend, zoom, pan, scroll and value-display settings are stored but no getter reads them
     * back here, while the chart library exposes each one through an is... getter and acts on it
     * when drawing.
     */
    private boolean showLegend = true;
    private boolean antialias = true;
    private boolean zoomEnabled = true;
    private boolean zoomButtonsVisible;
    private boolean externalZoomEnabled;
    private boolean panEnabled = true;
    private boolean inScroll;
    private boolean showValues;
    private float labelsTextSize = 10;
    private int[] margins = new int[]{20, 30, 10, 20};
    private List<SimpleSeriesRenderer> renderers = new ArrayList<>();

    public void setTextTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setAxesColor(int axesColor) {
        this.axesColor = axesColor;
    }

    public void setLabelsColor(int labelsColor) {
        this.labelsColor = labelsColor;
    }

    public void setApplyBackgroundColor(boolean applyBackground) {
        this.applyBackground = applyBackground;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setAntialiasing(boolean antialias) {
        this.antialias = antialias;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    public void setZoomButtonsVisible(boolean zoomButtonsVisible) {
        this.zoomButtonsVisible = zoomButtonsVisible;
    }

    public void setExternalZoomEnabled(boolean externalZoomEnabled) {
        this.externalZoomEnabled = externalZoomEnabled;
    }

    public void setPanEnabled(boolean panEnabled) {
        this.panEnabled = panEnabled;
    }

    public void setInScroll(boolean inScroll) {
        this.inScroll = inScroll;
    }

    public void setDisplayValues(boolean showValues) {
        this.showValues = showValues;
    }

    public void setLabelsTextSize(float labelsTextSize) {
        this.labelsTextSize = labelsTextSize;
    }

    /**
     * Margins in pixels: top, left, bottom, right.
     */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void removeAllRenderers() {
        renderers.clear();
    }

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public Typeface getTextTypeface() {
        return typeface;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackground;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public boolean isAntialiasing() {
        return antialias;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public int[] getMargins() {
        return margins;
    }

    /**
     * A copy whose lists and series looks are copies too.
     */
    @Override
    public DefaultRenderer clone() {
        try {
            DefaultRenderer copy = (DefaultRenderer) super.clone();
            copy.margins = margins.clone();
            copy.renderers = new ArrayList<>(renderers.size());
            for (SimpleSeriesRenderer renderer : renderers) {
                copy.renderers.add(renderer.clone());
            }
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

}
