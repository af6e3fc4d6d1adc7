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

final class SpeedChartFactory {

    private static final org.a.a.h POINT_STYLE = org.a.a.h.POINT;
    private static final int GREEN_COLOR = Color.parseColor("#50b552");
    private static final int GOLD_COLOR = Color.parseColor("#b59750");

    static org.a.c.d createSpeedChart(int padding, int textSize, int labelSize) {
        org.a.c.d chart = new org.a.c.d();
        chart.a(TypefaceCache.getTypeface());
        chart.l(true);
        chart.a(true);
        // Alpha 0 makes this color fully transparent.
        chart.b(Color.argb(0, 1, 1, 1));
        chart.v(Color.argb(0, 1, 1, 1));
        chart.a(new int[]{padding * 2, padding * 7, padding * 3, padding * 2});
        chart.e(true);
        chart.c(false, false);
        chart.b(false, false);
        chart.g(true);
        chart.c(Color.GRAY);
        chart.f(Color.LTGRAY);
        chart.b(Paint.Align.RIGHT);
        chart.e((float) padding);
        chart.b(0.0);
        chart.a((float) textSize);
        chart.f(false);
        chart.c((float) labelSize);
        chart.d(1d);
        chart.d(-45f);
        chart.a(Paint.Align.RIGHT);
        return chart;
    }

    /**
     * now is the left edge of the window; SpeedDataUpdater passes its from value here.
     */
    static void fillSpeedChart(org.a.c.d chart, SpeedSeries speedSeries, boolean showLabels, int labelSize, long now) {
        ((org.a.c.e) chart.a(0)).a(showLabels);
        ((org.a.c.e) chart.a(0)).b((float) labelSize);
        chart.a((double) now);
        // The scale top follows the series maximum, which SpeedSeries keeps at 5000 or more.
        double maxValue = RoundingUtil.roundToScale(speedSeries.getMaxValue());
        chart.c(maxValue);
        chart.u(Color.TRANSPARENT);
        chart.W();
        // Three axis labels: zero, half scale and full scale.
        chart.b(0.0, "0 ");
        chart.b(maxValue / 2, formatSpeedLabel(maxValue / 2));
        chart.b(maxValue, formatSpeedLabel(maxValue));
        chart.r(0);
        // The first label is floored to a 20 s boundary, so from 1,000,047,000 ms it sits at
        // 1,000,040,000, up to 20 s before the window.
        DateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // Time labels every 20 seconds
        for (double d = now - (now % 20000); d <= speedSeries.getSeries().k(); d = d + 20000) {
            chart.a(d, format.format(new Date((long) d)));
        }
    }

    static org.a.c.e createSpeedSeries(int seriesId) {
        // Id 0 is gold; any other id is green.
        int color = seriesId == 0 ? GOLD_COLOR : GREEN_COLOR;
        org.a.c.e chartSeries = new org.a.c.e();
        chartSeries.a(POINT_STYLE);
        chartSeries.a(3.0f);
        chartSeries.a(color);
        chartSeries.b(30);
        return chartSeries;
    }

    /**
     * Scales by powers of 1000 with %.0f, so 2,400,000 prints 2 with the mega prefix. Below 1000
     * the raw double prints, e.g. 500.0.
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
