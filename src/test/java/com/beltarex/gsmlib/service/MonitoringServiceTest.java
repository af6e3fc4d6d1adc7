/*
 * Robolectric tests that run the monitoring service, either started through the main activity's
 * toggle or built directly, and check what it writes to the Strength and Speed tables by counting
 * rows with raw SQL. setUp gives the shadow telephony manager an in-service phone and three GSM
 * cells. Each test then grants permissions, starts the activity or the service, and idles the main
 * looper so posted work runs before the asserts. Rows with m_service_state -1 are counted as start
 * markers and -2 as stop markers, one per SIM slot, with slot -1 when no subscription is listed.
 * The service state held by MonitoringApplication and the Analytics log are checked too.
 */
package com.beltarex.gsmlib.service;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.CellInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.ToggleButton;

import com.beltarex.gsmlib.TestState;
import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.database.DatabaseManager;
import com.beltarex.gsmlib.database.StrengthDao;
import com.beltarex.gsmlib.ui.activities.MonitoringBaseActivity;
import com.beltarex.gsmlib.util.SimManager;
import com.beltarex.gsmsignalmonitoringpro.R;
import com.obletia.SimulatedPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitoringServiceTest {
    private Application app;
    /**
     * Shadow of the real telephony manager; setCells replaces its cell list later so that the next
     * reading sees a new signal.
     */
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Operator numeric 25001 and GPRS match the MCC 250 and MNC 01 that gsmCell gives every
        // cell.
        SimulatedPhone.inService(telephony, "25001", TelephonyManager.NETWORK_TYPE_GPRS);
        telephony.setNetworkOperatorName("Testnet");
        // The serving cell starts at -75, the RSSI the toggle test expects in its first serving
        // row.
        setCells(-75);
        TestState.reset();
    }

    /**
     * Builds three cells in a fixed order: a neighbour whose cid is Integer.MAX_VALUE, the
     * registered serving cell 1001 at the given RSSI, and neighbour 1002 at -91. Setting the list
     * again replaces the old one, so a second call with -61 changes only the serving reading.
     */
    private void setCells(int servingRssi) {
        List<CellInfo> cells = new ArrayList<>();
        // A neighbour with an unknown cell id, before the serving cell, is skipped alone.
        cells.add(gsmCell(Integer.MAX_VALUE, false, -95));
        cells.add(gsmCell(1001, true, servingRssi));
        cells.add(gsmCell(1002, false, -91));
        telephony.setAllCellInfo(cells);
    }

    /**
     * All cells share LAC 7, MCC 250 and MNC 01; only the registered flag tells the serving cell
     * from a neighbour.
     */
    private static CellInfo gsmCell(int cid, boolean registered, int rssi) {
        return CellInfoGsmBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(cid).setLac(7).setMcc("250").setMnc("01").build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())
                .build();
    }

    /**
     * The argument is appended raw after FROM, so callers pass a table with an optional JOIN and
     * WHERE. COUNT(*) always yields exactly one row, which moveToFirst selects. The cursor is
     * closed before the database is released, and each call opens and closes the database on its
     * own.
     */
    private static int count(String where) {
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery("SELECT COUNT(*) FROM " + where, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /**
     * Both permissions are needed for the toggle to start the service;
     * toggleAsksForPermissionsFirst leaves them out so it can see the request instead.
     */
    private void grantPhonePermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Takes the next start request recorded by the shadow application and checks that it targets
     * MonitoringService. It then builds the service from that same intent, with create and a start
     * command of flags 0 and start id 1. The intent is consumed, so a later getNextStartedService
     * sees only newer starts.
     */
    private ServiceController<MonitoringService> startedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("the toggle started no service", intent);
        assertEquals(MonitoringService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(MonitoringService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void toggleStartsRecordsAndStopsMonitoring() {
        grantPhonePermissions();
        ActivityController<MonitoringBaseActivity> activity = Robolectric.buildActivity(MonitoringBaseActivity.class).setup();
        // Idling runs the work the activity posted, so the toggle's start request is recorded
        // before startedService reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ServiceController<MonitoringService> service = startedService();
        // A second idle lets the service's first reading reach the database.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        MonitoringApplication application = MonitoringApplication.getInstance();
        assertEquals(MonitoringServiceState.ServiceOn, application.getServiceState());
        // No subscriptions are set in this test, so the single start marker carries slot -1.
        assertEquals(1, count("Strength WHERE m_service_state = -1 AND m_sim_slot_index = -1"));
        // Measurements link to Cells through m_c_id. The serving cell 1001 is stored with flag 1
        // at the -75 set in setUp, and neighbour 1002 with flag 0.
        assertEquals(1, count("Strength JOIN Cells ON m_c_id = Cells._id WHERE c_raw_cid = 1001 AND m_serving_cell_flag = 1 AND m_rssi = -75"));
        assertEquals(1, count("Strength JOIN Cells ON m_c_id = Cells._id WHERE c_raw_cid = 1002 AND m_serving_cell_flag = 0"));
        // The log opens with the start marker, above the first cell.
        assertEquals(MonitoringService.STATE_SERVICE_STARTED, StrengthDao.loadServingRecords(0, false, -1).get(0).serviceState);

        // After the new cell list, one idle is enough for a fresh reading: exactly one serving row
        // at -61.
        setCells(-61);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, count("Strength WHERE m_rssi = -61 AND m_serving_cell_flag = 1"));

        // Arguments 5000, 800 and 1600 give two Speed rows at time 5000: 1600 with direction 0 and
        // 800 with direction 1.
        MonitoringApplication.getThroughputMonitor().notifyListeners(5000, 800, 1600);
        assertEquals(1, count("Speed WHERE s_time = 5000 AND s_direction = 0 AND s_speed = 1600"));
        assertEquals(1, count("Speed WHERE s_time = 5000 AND s_direction = 1 AND s_speed = 800"));

        ToggleButton toggle = (ToggleButton) activity.get().findViewById(R.id.action_bar_service_toggle_button);
        toggle.setChecked(false);
        assertEquals(MonitoringService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Stopping only records the request in Robolectric, so the test destroys the service
        // itself; that writes the stop marker, whose RSSI is 0.
        service.destroy();
        assertEquals(1, count("Strength WHERE m_service_state = -2 AND m_rssi = 0"));
        assertEquals(MonitoringServiceState.ServiceOff, application.getServiceState());

        // The operator events are sent once, however often the slots report.
        int logoEvents = 0;
        // The message must have the action followed by a comma or a closing brace, so a longer
        // action name that starts the same way is not counted.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            logoEvents += item.msg.contains("action=OperatorLogoFound,") || item.msg.contains("action=OperatorLogoFound}") ? 1 : 0;
        }
        assertEquals(1, logoEvents);
    }

    @Test
    public void toggleAsksForPermissionsFirst() {
        MonitoringBaseActivity activity = Robolectric.buildActivity(MonitoringBaseActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{-1});
        assertNull(shadowOf(app).getNextStartedService());
        grantPhonePermissions();
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void markersPerActiveSlotAndNoDoubleStart() {
        // Two active subscriptions in slots 0 and 1 give a dual-SIM phone.
        ShadowSubscriptionManager subscriptions = shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE));
        List<SubscriptionInfo> infos = Arrays.asList(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        subscriptions.setActiveSubscriptionInfoList(infos);
        // A default subscription that is not active leaves slot 0 the active one.
        ShadowSubscriptionManager.setDefaultSubscriptionId(9);
        TestState.reset();
        grantPhonePermissions();

        // The service is built without an intent and started twice, with start ids 1 and 2. The
        // second start must add no markers, so the total stays at one per slot.
        ServiceController<MonitoringService> service = Robolectric.buildService(MonitoringService.class)
                .create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, count("Strength WHERE m_service_state = -1 AND m_sim_slot_index = 0"));
        assertEquals(1, count("Strength WHERE m_service_state = -1 AND m_sim_slot_index = 1"));
        assertEquals(2, count("Strength WHERE m_service_state = -1"));
        assertEquals(0, SimManager.getInstance().getActiveSlot());
        service.destroy();
        // Destroying writes one stop marker per slot, and no row anywhere falls back to slot -1.
        assertEquals(2, count("Strength WHERE m_service_state = -2"));
        assertFalse(count("Strength WHERE m_sim_slot_index = -1") > 0);
        assertTrue(MonitoringServiceState.ServiceOff == MonitoringApplication.getInstance().getServiceState());
    }
}
