// Stand-in for the chart library: makes chart views. Each view gets copies of the series and the
// looks as they are now, so the caller may go on changing them on its own thread while the view
// draws.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    /**
     * A line chart with x in epoch milliseconds; automatic x labels use the date pattern.
     */
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
        // There is no check that the dataset and the renderer hold as many series; achartengine
        // throws IllegalArgumentException on a mismatch or on null.
        double[][][] points = copyPoints(dataset);
        return new GraphicalView(context, false, points[0], points[1], renderer.clone(), format);
    }

    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        double[][][] points = copyPoints(dataset);
        // The type argument is ignored; achartengine passes it to the BarChart, whose STACKED type
        // draws series over each other.
        return new GraphicalView(context, true, points[0], points[1], renderer.clone(), null);
    }

    public static GraphicalView getPieChartView(Context context, CategorySeries series, DefaultRenderer renderer) {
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
        return new GraphicalView(context, labels, values, renderer.clone());
    }

    /**
     * Returns the x values of each series at [0] and the y values at [1].
     */
    private static double[][][] copyPoints(XYMultipleSeriesDataset dataset) {
        synchronized (dataset) {
            int count = dataset.getSeriesCount();
            double[][][] points = new double[2][count][];
            for (int s = 0; s < count; s++) {
                XYSeries series = dataset.getSeriesAt(s);
                synchronized (series) {
                    int size = series.getItemCount();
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
