/*
 * Checks what the home-screen widget shows as MonitoringService starts and stops. Robolectric's
 * telephony shadow is given one in-service, registered LTE cell, the service is created, and the
 * widget's host view is read back. While the service is off, the widget shows a no-data message.
 * While it is on, it shows the SIM 1 block with network type, TAC, cell and RSRP, and a click
 * starts the main screen.
 */
package com.beltarex.gsmlib.widget;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.beltarex.gsmlib.TestState;
import com.beltarex.gsmlib.service.MonitoringService;
import com.beltarex.gsmlib.ui.activities.MonitoringBaseActivity;
import com.beltarex.gsmlib.util.SignalColors;
import com.beltarex.gsmsignalmonitoringpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Application app;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted as well, since the platform's full cell list needs it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // the host builds the views from the last RemoteViews it was given, as after a launcher restart
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Places one widget of WidgetProvider with widget_layout; its id is kept for every view
        // lookup.
        widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
    }

    private View view(int id) {
        // The host view is fetched again on each call, because each update replaces it.
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private ServiceController<MonitoringService> startServiceWithLteCell() {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        ServiceState state = new ServiceState();
        // State, network type and cell list are all set before the service is created, so its
        // first reading already sees the cell.
        state.setState(ServiceState.STATE_IN_SERVICE);
        telephony.setServiceState(state);
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Expected on the widget: TAC 0x1A2B as 6699, CI 0x12345 (74565 = 291 * 256 + 69) as
        // 291-69, and RSRP -95 unchanged.
        CellInfo cell = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("250").setMnc("01")
                        .setCi(0x12345).setTac(0x1A2B).setPci(7).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRssi(-70).build())
                .build();
        telephony.setAllCellInfo(Collections.singletonList(cell));
        // create runs only onCreate; the idle then lets the posted widget update run.
        ServiceController<MonitoringService> service = Robolectric.buildService(MonitoringService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void showsNoDataWhileServiceIsOff() {
        // Destroying the service right after it starts must return the widget to the no-data
        // state.
        startServiceWithLteCell().destroy();
        assertEquals(View.VISIBLE, view(R.id.widget_message).getVisibility());
        assertEquals(app.getString(R.string.widget_msg_no_data), text(R.id.widget_message));
        assertEquals(View.GONE, view(R.id.widget_container).getVisibility());
    }

    @Test
    public void showsSimCellWhileServiceIsOn() {
        startServiceWithLteCell();
        assertEquals(View.GONE, view(R.id.widget_message).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.widget_container_for_sim_1).getVisibility());
        assertEquals("LTE", text(R.id.widget_sim_1_network_type));
        assertEquals(app.getString(R.string.summary_info_tac_label), text(R.id.widget_sim_1_ac_label));
        assertEquals("6699", text(R.id.widget_sim_1_ac));
        assertEquals("291-69", text(R.id.widget_sim_1_cid));
        assertEquals("-95", text(R.id.widget_sim_1_rsrp));
        // The RSRP text must take the colour that SignalColors gives for -95.
        assertEquals(SignalColors.signalColorFromRsrp(-95), ((TextView) view(R.id.widget_sim_1_rsrp)).getCurrentTextColor());
        assertEquals(View.VISIBLE, view(R.id.widget_sim_1_rsrp_container).getVisibility());
    }

    @Test
    public void clickOpensMainScreenAfterRedraw() {
        startServiceWithLteCell();
        // The click goes to the recreated view, so the click intent must be in the latest
        // RemoteViews, not only in an earlier one.
        view(R.id.widget).performClick();
        // The click's intent goes through the looper, so the looper is idled before checking for
        // the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MonitoringBaseActivity.class.getName(), started.getComponent().getClassName());
    }
}
