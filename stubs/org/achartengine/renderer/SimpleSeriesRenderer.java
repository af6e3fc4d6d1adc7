// Stand-in for the chart library: how one series or pie slice looks.
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer implements Cloneable {

    private int color = Color.BLUE;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    @Override
    public SimpleSeriesRenderer clone() {
        try {
            return (SimpleSeriesRenderer) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

}
