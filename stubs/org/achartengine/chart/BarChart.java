// Stand-in for the chart library: the bar chart, here only the place of its Type.
package org.achartengine.chart;

public class BarChart {

    /**
     * The kind of bar chart. DEFAULT puts the bars of several series side by side.
     */
    public enum Type {
        /**
         * achartengine also has STACKED, which draws series over each other; only DEFAULT exists
         * here.
         */
        DEFAULT
    }

}
