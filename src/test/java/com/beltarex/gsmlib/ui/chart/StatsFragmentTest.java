/*
 * Checks the stats section, drawer position 4, for the first SIM. Two serving cells recorded back
 * to back must give a pie with one slice per cell, largest first, each in its cell's hue, and a
 * matching ranked list. The queries must also leave no database open behind them.
 */
package com.beltarex.gsmlib.ui.chart;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.beltarex.gsmlib.database.DatabaseManager;
import com.beltarex.gsmlib.ui.activities.MonitoringBaseActivity;
import com.beltarex.gsmlib.util.SignalColors;
import com.beltarex.gsmsignalmonitoringpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatsFragmentTest {

    @Before
    public void setUp() {
        Screens.setUp(Screens.ALL);
    }

    @Test
    public void drawerOpensRankedCellsAndTheirSlices() throws Exception {
        long now = System.currentTimeMillis();
        // Cell 1001 serves for 30 s, then 1002 for the last 10 s: shares 30 and 9 of 39 s.
        Screens.recordCell(1001, 7, now - 10000, 30, -90, true);
        Screens.recordCell(1002, 7, now, 10, -110, true);
        MonitoringBaseActivity activity = Screens.open(4);
        final View sim1 = activity.findViewById(R.id.stats_widgets_for_sim_1);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Screens.child(sim1, R.id.stats_chart_container) != null;
            }
        });
        View pie = Screens.child(sim1, R.id.stats_chart_container);
        String[] labels = ReflectionHelpers.getField(pie, "labels");
        double[] values = ReflectionHelpers.getField(pie, "values");
        org.achartengine.renderer.DefaultRenderer looks = ReflectionHelpers.getField(pie, "renderer");
        // 3000/39 is about 76.92 and 900/39 about 23.08; each label shows its value rounded to one
        // decimal, the larger share first.
        assertArrayEquals(new String[]{"76.9%", "23.1%"}, labels);
        assertArrayEquals(new double[]{3000.0 / 39, 900.0 / 39}, values, 1e-9);
        assertEquals(SignalColors.signalHue(1001), looks.getSeriesRendererAt(0).getColor());
        assertEquals(SignalColors.signalHue(1002), looks.getSeriesRendererAt(1).getColor());

        RecyclerView list = (RecyclerView) sim1.findViewById(R.id.stats_list);
        // Three items with the top cell at child 1, so one item stands ahead of the two cell rows.
        assertEquals(3, list.getAdapter().getItemCount());
        TextView first = (TextView) list.getChildAt(1).findViewById(R.id.stats_cid);
        // Cell 1001 is shown as 3-233 (3 * 256 + 233 = 1001), in the same hue as its slice.
        assertEquals("3-233", first.getText().toString());
        assertEquals(SignalColors.signalHue(1001), first.getCurrentTextColor());

        // The stats queries leave no database open behind them.
        synchronized (DatabaseManager.class) {
            // One open and one close are made while holding the class lock. The database ending
            // closed shows that no earlier query still holds it open.
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            DatabaseManager.getInstance().closeDatabase();
            assertFalse(db.isOpen());
        }
    }
}
