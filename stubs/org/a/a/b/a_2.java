// Stand-in for the chart library: the kind of bar chart. DEFAULT puts the bars of several series
// side by side.
package org.a.a.b;

public enum a_2 {
    DEFAULT
}
