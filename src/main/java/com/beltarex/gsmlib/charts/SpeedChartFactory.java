/*
 * Builds and refreshes the bar-chart renderers for upload and download speed. createSpeedChart
 * sets the fixed look once, createSpeedRenderer supplies the single series renderer, and
 * fillSpeedChart runs on each refresh to move the X window, rescale the Y axis to the series
 * maximum and rewrite the axis text labels. Speeds are labelled with a unit string and kilo, mega
 * or giga prefixes taken from resources.
 */
package com.beltarex.gsmlib.charts;

import android.graphics.Color;
import android.graphics.Paint;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.util.RoundingUtil;
import com.beltarex.gsmlib.util.TypefaceCache;
import com.beltarex.gsmsignalmonitoringpro.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

final class SpeedChartFactory {

    private static final PointStyle POINT_STYLE = PointStyle.POINT;
    private static final int GREEN_COLOR = Color.parseColor("#50b552");
    private static final int GOLD_COLOR = Color.parseColor("#b59750");

    /**
     * Margins go top, left, bottom, right; the wider left and bottom ones hold the right-aligned Y
     * labels and the X labels tilted by -45 degrees. Both background colours have alpha 0, so the
     * chart is transparent, and the Y axis always starts at 0.
     */
    static XYMultipleSeriesRenderer createSpeedChart(int padding, int textSize, int labelSize) {
        XYMultipleSeriesRenderer chart = new XYMultipleSeriesRenderer();
        chart.setTextTypeface(TypefaceCache.getTypeface());
        chart.setInScroll(true);
        chart.setApplyBackgroundColor(true);
        chart.setBackgroundColor(Color.argb(0, 1, 1, 1));
        chart.setMarginsColor(Color.argb(0, 1, 1, 1));
        chart.setMargins(new int[]{padding * 2, padding * 7, padding * 3, padding * 2});
        chart.setShowGrid(true);
        chart.setZoomEnabled(false, false);
        chart.setPanEnabled(false, false);
        chart.setAntialiasing(true);
        chart.setAxesColor(Color.GRAY);
        chart.setLabelsColor(Color.LTGRAY);
        chart.setYLabelsAlign(Paint.Align.RIGHT);
        chart.setYLabelsPadding(padding);
        chart.setYAxisMin(0.0);
        chart.setLabelsTextSize(textSize);
        chart.setShowLegend(false);
        chart.setAxisTitleTextSize(labelSize);
        chart.setBarSpacing(1d);
        chart.setXLabelsAngle(-45f);
        chart.setXLabelsAlign(Paint.Align.RIGHT);
        return chart;
    }

    /**
     * from is the left edge of the window; SpeedDataUpdater passes its from value here.
     */
    static void fillSpeedChart(XYMultipleSeriesRenderer chart, SpeedSeries speedSeries, boolean showValues, int valuesTextSize, long from) {
        ((XYSeriesRenderer) chart.getSeriesRendererAt(0)).setDisplayChartValues(showValues);
        ((XYSeriesRenderer) chart.getSeriesRendererAt(0)).setChartValuesTextSize(valuesTextSize);
        chart.setXAxisMin(from);
        // The input is SpeedSeries' running maximum, which stays at 5000 or more.
        double maxValue = RoundingUtil.roundToScale(speedSeries.getMaxValue());
        chart.setYAxisMax(maxValue);
        // Zero automatic Y labels leaves only the three text labels at 0, half and full scale;
        // clearing first keeps earlier refreshes' labels from piling up.
        chart.setYLabels(0);
        chart.clearYTextLabels();
        chart.addYTextLabel(0.0, "0 ");
        chart.addYTextLabel(maxValue / 2, formatSpeedLabel(maxValue / 2));
        chart.addYTextLabel(maxValue, formatSpeedLabel(maxValue));
        // Automatic X labels are likewise switched off in favour of the time labels added below.
        chart.setXLabels(0);
        DateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // Time labels every 20 seconds
        for (double d = from - (from % 20000); d <= speedSeries.getSeries().getMaxX(); d = d + 20000) {
            // The first label is from rounded down to a multiple of 20000 ms: for from =
            // 1000012345 the remainder is 12345, so labels run 1000000000, 1000020000 and on up to
            // the newest point's time.
            chart.addXTextLabel(d, format.format(new Date((long) d)));
        }
    }

    /**
     * Id 0, which SpeedDataUpdater uses for uplink, is drawn gold; any other id is green.
     */
    static XYSeriesRenderer createSpeedRenderer(int seriesId) {
        int color = seriesId == 0 ? GOLD_COLOR : GREEN_COLOR;
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        seriesRenderer.setPointStyle(POINT_STYLE);
        seriesRenderer.setLineWidth(3.0f);
        seriesRenderer.setColor(color);
        seriesRenderer.setDisplayChartValuesDistance(30);
        return seriesRenderer;
    }

    /**
     * Negative values give an empty label and zero gives "0". Below 1000 the raw double is printed
     * with %s, so 500 shows as "500.0" plus the unit; from 1000 up it is divided by 1e3, 1e6 or
     * 1e9 and rounded to a whole number, so 2400000 becomes "2" with the mega prefix and unit.
     */
    private static String formatSpeedLabel(double value) {
        if (value < 0) {
            return "";
        } else if (value == 0) {
            return "0";
        } else if (value < 1e3) {
            return String.format(Locale.getDefault(), "%s %s", value,
                    MonitoringApplication.getInstance().getString(R.string.chart_speed_bits_per_second));
        } else if (value < 1e6) {
            return String.format(Locale.getDefault(), "%.0f %s%s", 1.0 * value / 1e3,
                    MonitoringApplication.getInstance().getString(R.string.chart_speed_prefix_kilo),
                    MonitoringApplication.getInstance().getString(R.string.chart_speed_bits_per_second));
        } else if (value < 1e9) {
            return String.format(Locale.getDefault(), "%.0f %s%s", 1.0 * value / 1e6,
                    MonitoringApplication.getInstance().getString(R.string.chart_speed_prefix_mega),
                    MonitoringApplication.getInstance().getString(R.string.chart_speed_bits_per_second));
        } else {
            return String.format(Locale.getDefault(), "%.0f %s%s", 1.0 * value / 1e9,
                    MonitoringApplication.getInstance().getString(R.string.chart_speed_prefix_giga),
                    MonitoringApplication.getInstance().getString(R.string.chart_speed_bits_per_second));
        }
    }

}
