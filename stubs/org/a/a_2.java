// Stand-in for the chart library: makes chart views. Each view gets copies of the series and the
// looks as they are now, so the caller may go on changing them on its own thread while the view
// draws.
package org.a;

import android.content.Context;

public class a_2 {

    /**
     * A line chart with x in epoch milliseconds; automatic x labels use the date pattern.
     */
    public static b_2 a(Context context, org.a.b.d dataset, org.a.c.d renderer, String format) {
        double[][][] points = copyPoints(dataset);
        return new b_2(context, false, points[0], points[1], renderer.clone(), format);
    }

    public static b_2 a(Context context, org.a.b.d dataset, org.a.c.d renderer, org.a.a.b.a_2 type) {
        double[][][] points = copyPoints(dataset);
        return new b_2(context, true, points[0], points[1], renderer.clone(), null);
    }

    public static b_2 a(Context context, org.a.b.a_2 series, org.a.c.b renderer) {
        String[] labels;
        double[] values;
        synchronized (series) {
            labels = new String[series.getItemCount()];
            values = new double[labels.length];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = series.getCategory(i);
                values[i] = series.getValue(i);
            }
        }
        return new b_2(context, labels, values, renderer.clone());
    }

    /**
     * Returns the x values of each series at [0] and the y values at [1].
     */
    private static double[][][] copyPoints(org.a.b.d dataset) {
        synchronized (dataset) {
            int count = dataset.a();
            double[][][] points = new double[2][count][];
            for (int s = 0; s < count; s++) {
                org.a.b.e series = dataset.a(s);
                synchronized (series) {
                    int size = series.h();
                    points[0][s] = new double[size];
                    points[1][s] = new double[size];
                    for (int i = 0; i < size; i++) {
                        points[0][s][i] = series.getX(i);
                        points[1][s][i] = series.getY(i);
                    }
                }
            }
            return points;
        }
    }

}
