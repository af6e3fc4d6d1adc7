// Stand-in for the chart library: how a chart looks, with one look per series or slice. The view
// draws from a copy, so it can be changed while an earlier view draws.
package org.a.c;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class b implements Cloneable {

    private Typeface typeface;
    private int backgroundColor = Color.BLACK;
    private int axesColor = Color.LTGRAY;
    private int labelsColor = Color.LTGRAY;
    private boolean applyBackground;
    private boolean showLabels = true;
    private boolean showGrid;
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
    private List<c> renderers = new ArrayList<>();

    public void a(Typeface typeface) {
        this.typeface = typeface;
    }

    public void b(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void c(int axesColor) {
        this.axesColor = axesColor;
    }

    public void f(int labelsColor) {
        this.labelsColor = labelsColor;
    }

    public void a(boolean applyBackground) {
        this.applyBackground = applyBackground;
    }

    public void b(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public void e(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void f(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void g(boolean antialias) {
        this.antialias = antialias;
    }

    public void h(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    public void i(boolean zoomButtonsVisible) {
        this.zoomButtonsVisible = zoomButtonsVisible;
    }

    public void j(boolean externalZoomEnabled) {
        this.externalZoomEnabled = externalZoomEnabled;
    }

    public void k(boolean panEnabled) {
        this.panEnabled = panEnabled;
    }

    public void l(boolean inScroll) {
        this.inScroll = inScroll;
    }

    public void m(boolean showValues) {
        this.showValues = showValues;
    }

    public void a(float labelsTextSize) {
        this.labelsTextSize = labelsTextSize;
    }

    /**
     * Margins in pixels: top, left, bottom, right.
     */
    public void a(int[] margins) {
        this.margins = margins;
    }

    public void c() {
        renderers.clear();
    }

    public void a(c renderer) {
        renderers.add(renderer);
    }

    public c a(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public Typeface getTypeface() {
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

    public boolean isApplyBackground() {
        return applyBackground;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public boolean isAntialias() {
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
    public b clone() {
        try {
            b copy = (b) super.clone();
            copy.margins = margins.clone();
            copy.renderers = new ArrayList<>(renderers.size());
            for (c renderer : renderers) {
                copy.renderers.add(renderer.clone());
            }
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

}
