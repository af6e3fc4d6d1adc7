/*
 * Checks the speed section, drawer position 2. Thirty speed samples one second apart must appear
 * as one series on each chart, uplink and downlink, with fixed colours and three y labels. Saving
 * with storage refused must first ask with code 3, then write a chart-speed PNG once granted.
 * Native graphics mode makes the saved bitmap a real image.
 */
package com.beltarex.gsmlib.ui.chart;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.database.SpeedTable;
import com.beltarex.gsmlib.ui.activities.MonitoringBaseActivity;
import com.beltarex.gsmsignalmonitoringpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeedChartFragmentTest {

    @Before
    public void setUp() {
        Screens.setUp(Screens.ALL);
    }

    @Test
    public void drawerOpensUploadAndDownloadBars() throws Exception {
        long now = System.currentTimeMillis();
        // Oldest first: i = 30 gives time now-30000 with 630000 and 23000, and i = 1 gives
        // now-1000 with 601000 and 20100. The second value is checked on the downlink chart and
        // the third on the uplink chart.
        for (int i = 30; i > 0; i--) {
            SpeedTable.insertSpeedSample(now - i * 1000L, 600000 + i * 1000, 20000 + i * 100);
        }
        final MonitoringBaseActivity activity = Screens.open(2);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Screens.child(activity.getWindow().getDecorView(), R.id.chart_speed_uplink_container) != null;
            }
        });
        View root = activity.getWindow().getDecorView();
        // Uplink values run from 20100 to 23000 under a top label of 50000; downlink values run
        // from 601000 to 630000 under a top label of 1000000.
        check(Screens.child(root, R.id.chart_speed_uplink_container), now, 20000, 100, Color.parseColor("#b59750"), 50000);
        check(Screens.child(root, R.id.chart_speed_downlink_container), now, 600000, 1000, Color.parseColor("#50b552"), 1000000);
    }

    @Test
    public void saveAsksForStorageThenSavesOnceGranted() throws Exception {
        SpeedTable.insertSpeedSample(System.currentTimeMillis() - 2000, 600000, 20000);
        MonitoringBaseActivity activity = Screens.saveWithoutStorage(2, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        // Granted: the chart is saved on the next speed update.
        shadowOf(MonitoringApplication.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is set on the shadow before the result arrives, so a permission check made
        // while handling the result sees it granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The updater's next run is due a second later on Robolectric's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        File png = Screens.awaitExport(activity, "chart-speed");
        // A decoded width above zero shows the saved file is a readable image.
        assertTrue(Screens.decode(png).getWidth() > 0);
    }

    private static void check(View chart, long now, int base, int step, int colour, double max) {
        double[][] xs = ReflectionHelpers.getField(chart, "xs");
        double[][] ys = ReflectionHelpers.getField(chart, "ys");
        org.achartengine.renderer.XYMultipleSeriesRenderer looks = ReflectionHelpers.getField(chart, "renderer");
        assertEquals(1, ys.length);
        assertEquals(30, ys[0].length);
        for (int i = 30; i > 0; i--) {
            // Index 30 - i puts the oldest sample at index 0, so the points must be stored in time
            // order.
            assertEquals(now - i * 1000L, xs[0][30 - i], 0);
            assertEquals(base + i * step, ys[0][30 - i], 0);
        }
        assertEquals(colour, looks.getSeriesRendererAt(0).getColor());
        // The labels are compared as ordered lists, so they must come back exactly as 0, max/2 and
        // max in that order, for example 0, 25000 and 50000 for uplink.
        assertEquals(new ArrayList<>(Arrays.asList(0.0, max / 2, max)), new ArrayList<>(looks.getYTextLabels().keySet()));
    }
}
