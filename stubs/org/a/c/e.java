// Stand-in for the chart library: how one XY series looks.
package org.a.c;

public class e extends c {

    private org.a.a.h pointStyle;
    private float lineWidth = 1;
    private boolean showValues;
    private float valuesTextSize = 10;
    private int valuesSpacing = 100;

    public void a(org.a.a.h pointStyle) {
        this.pointStyle = pointStyle;
    }

    public void a(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void a(boolean showValues) {
        this.showValues = showValues;
    }

    public void b(float valuesTextSize) {
        this.valuesTextSize = valuesTextSize;
    }

    /**
     * Smallest distance in pixels between two shown values.
     */
    public void b(int valuesSpacing) {
        this.valuesSpacing = valuesSpacing;
    }

    public org.a.a.h getPointStyle() {
        return pointStyle;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public boolean isShowValues() {
        return showValues;
    }

    public float getValuesTextSize() {
        return valuesTextSize;
    }

    public int getValuesSpacing() {
        return valuesSpacing;
    }

}
