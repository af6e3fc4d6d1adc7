// Stand-in for the chart library: how the points of an XY series are marked.
package org.a.a;

public enum h {
    POINT
}
