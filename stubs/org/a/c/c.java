// Stand-in for the chart library: how one series or pie slice looks.
package org.a.c;

import android.graphics.Color;

public class c implements Cloneable {

    private int color = Color.BLUE;

    public void a(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    @Override
    public c clone() {
        try {
            return (c) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

}
