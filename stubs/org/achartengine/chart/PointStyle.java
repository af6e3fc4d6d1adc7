// Stand-in for the chart library: how the points of an XY series are marked.
package org.achartengine.chart;

public enum PointStyle {
    /**
     * Only POINT exists here; achartengine also has X, CIRCLE, TRIANGLE, SQUARE and DIAMOND.
     */
    POINT
}
