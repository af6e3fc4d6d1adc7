/*
 * Checks the strength section, drawer position 1. Forty seconds of rows for a serving cell and a
 * neighbour must give one line per cell on a fixed -150 to -50 axis, each coloured like its legend
 * entry. Saving must write a chart-strength PNG the same size as the chart view, which native
 * graphics mode makes measurable.
 */
package com.beltarex.gsmlib.ui.chart;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.beltarex.gsmlib.ui.activities.MonitoringBaseActivity;
import com.beltarex.gsmlib.util.SignalColors;
import com.beltarex.gsmsignalmonitoringpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StrengthChartFragmentTest {

    @Before
    public void setUp() {
        Screens.setUp(Screens.ALL);
    }

    @Test
    public void drawerOpensLinePerCellColouredLikeItsLegend() throws Exception {
        long now = System.currentTimeMillis();
        Screens.recordCell(1001, 7, now, 40, -90, true);
        // Uses the same timestamps as 1001 but as a neighbour, so both series cover the same forty
        // seconds.
        Screens.recordCell(1002, 7, now, 40, -110, false);
        MonitoringBaseActivity activity = Screens.open(1);
        final View sim1 = activity.findViewById(R.id.chart_strength_widgets_for_sim_1);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Screens.child(sim1, R.id.chart_strength_chart_view_container) != null;
            }
        });
        View chart = Screens.child(sim1, R.id.chart_strength_chart_view_container);
        double[][] xs = ReflectionHelpers.getField(chart, "xs");
        double[][] ys = ReflectionHelpers.getField(chart, "ys");
        org.achartengine.renderer.XYMultipleSeriesRenderer looks = ReflectionHelpers.getField(chart, "renderer");
        assertEquals(2, ys.length);
        assertEquals(-150.0, looks.getYAxisMin(), 0);
        assertEquals(-50.0, looks.getYAxisMax(), 0);
        for (int s = 0; s < 2; s++) {
            // The first points are the rows, one a second; the series' colour is its cell's.
            int cid = ys[s][0] > -100 ? 1001 : 1002;
            int rsrp = cid == 1001 ? -90 : -110;
            for (int i = 40; i > 0; i--) {
                // Index 40 - i puts the oldest row, at now-40000, at index 0.
                assertEquals(now - i * 1000L, xs[s][40 - i], 0);
                assertEquals(rsrp - i % 5, ys[s][40 - i], 0);
            }
            assertEquals(SignalColors.signalHue(cid), looks.getSeriesRendererAt(s).getColor());
        }
        GridView legend = (GridView) sim1.findViewById(R.id.chart_strength_cid_list);
        assertEquals(2, legend.getChildCount());
        for (int i = 0; i < 2; i++) {
            TextView label = (TextView) legend.getChildAt(i).findViewById(R.id.chart_strength_legend_item_cid);
            int cid = i == 0 ? 1001 : 1002;
            // 1001 reads "— 3-233" and comes first; 1002 reads "— 3-234".
            assertEquals("— 3-" + (cid - 768), label.getText().toString());
            assertEquals(SignalColors.signalHue(cid), label.getCurrentTextColor());
        }
    }

    @Test
    public void saveWritesChartPng() throws Exception {
        Screens.recordCell(1001, 7, System.currentTimeMillis(), 20, -90, true);
        final MonitoringBaseActivity activity = Screens.open(1);
        final View sim1 = activity.findViewById(R.id.chart_strength_widgets_for_sim_1);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Screens.child(sim1, R.id.chart_strength_chart_view_container) != null;
            }
        });
        // Save is pressed only after the chart is attached, so there is a drawn chart to export.
        activity.findViewById(R.id.action_bar_save).performClick();
        File png = Screens.awaitExport(activity, "chart-strength");
        Bitmap saved = Screens.decode(png);
        View chart = sim1.findViewById(R.id.chart_strength_chart_view_container);
        // The PNG must have the chart view's laid-out size, both width and height.
        assertEquals(chart.getWidth(), saved.getWidth());
        assertEquals(chart.getHeight(), saved.getHeight());
    }
}
