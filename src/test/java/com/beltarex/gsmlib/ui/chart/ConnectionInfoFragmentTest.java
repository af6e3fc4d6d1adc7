/*
 * Robolectric tests for the connection info section. A simulated single-SIM phone and a location
 * row feed the monitoring service, and the test reads the operator fields, the cell table rows and
 * their location text from the opened screen. Screens.setUp, Screens.idle and Screens.open come
 * from a shared helper, while gsmCell, setPhone and startService are package-visible statics. A
 * further test pins three points of the dBm-to-percent scale.
 */
package com.beltarex.gsmlib.ui.chart;

import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.database.LocationTable;
import com.beltarex.gsmlib.service.MonitoringService;
import com.beltarex.gsmlib.ui.activities.MonitoringBaseActivity;
import com.beltarex.gsmlib.util.CellInfoUtils;
import com.beltarex.gsmsignalmonitoringpro.R;
import com.obletia.SimulatedPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionInfoFragmentTest {

    @Before
    public void setUp() {
        Screens.setUp(Screens.ALL);
    }

    static CellInfo gsmCell(int cid, int lac, int rssi, boolean registered) {
        // Every cell gets MCC 262 and MNC 02, the parts of the operator numeric 26202 that
        // setPhone uses.
        return CellInfoGsmBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(cid).setLac(lac).setMcc("262").setMnc("02").build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build()).build();
    }

    /** A single SIM on EDGE with a serving and a neighbour cell, as the shadows report it. */
    static void setPhone() {
        ShadowTelephonyManager phone = shadowOf(MonitoringApplication.getInstance().getSystemService(TelephonyManager.class));
        // EDGE with operator numeric 26202, which the screen must split into MCC 262 and MNC 02.
        SimulatedPhone.inService(phone, "26202", TelephonyManager.NETWORK_TYPE_EDGE);
        phone.setNetworkOperatorName("Vodafone");
        // The serving cell 5001 at -73 and neighbour 5002 at -91 share LAC 300, which the location
        // row in the first test matches.
        phone.setAllCellInfo(Arrays.asList(gsmCell(5001, 300, -73, true), gsmCell(5002, 300, -91, false)));
    }

    static ServiceController<MonitoringService> startService() {
        // The service is only created, with no start command, then idled before any screen opens.
        ServiceController<MonitoringService> service = Robolectric.buildService(MonitoringService.class).create();
        Screens.idle();
        return service;
    }

    @Test
    public void showsServingAndNeighbourCellsWithOperatorAndLocation() {
        setPhone();
        // Enables the display-location preference; commit writes it synchronously, before the
        // service and the screen start.
        PreferenceManager.getDefaultSharedPreferences(MonitoringApplication.getInstance()).edit()
                .putBoolean(MonitoringApplication.getInstance().getString(R.string.preference_key_pref_display_location_data), true).commit();
        // The location row is keyed by raw cid 5002 and area code 300, so it matches the neighbour
        // only. The serving row therefore has no location and its field must be hidden.
        ContentValues location = new ContentValues();
        location.put("l_raw_cid", 5002);
        location.put("l_ac", 300);
        location.put("l_cell_data", "Main Street mast");
        LocationTable.insertLocations(new ArrayList<>(Arrays.asList(location)));
        startService();

        MonitoringBaseActivity activity = Screens.open(0);
        View sim1 = activity.findViewById(R.id.connection_info_for_sim1_container);
        assertEquals(View.VISIBLE, sim1.getVisibility());
        assertEquals("Vodafone", text(sim1, R.id.connection_info_for_sim_operator));
        assertEquals("262", text(sim1, R.id.connection_info_for_sim_mcc));
        assertEquals("02", text(sim1, R.id.connection_info_for_sim_mnc));
        assertEquals(View.VISIBLE, sim1.findViewById(R.id.connection_info_for_sim_operator_logo).getVisibility());
        View serving = sim1.findViewById(R.id.cells_info_row_0);
        View neighbour = sim1.findViewById(R.id.cells_info_row_1);
        assertEquals("5001", text(serving, R.id.connection_info_for_sim_table_row_cid));
        // Only the serving row gets the primary-cell image; the neighbour's ImageView has no
        // drawable.
        assertNotNull(((ImageView) serving.findViewById(R.id.connection_info_for_sim_table_row_primary)).getDrawable());
        assertEquals("5002", text(neighbour, R.id.connection_info_for_sim_table_row_cid));
        assertNull(((ImageView) neighbour.findViewById(R.id.connection_info_for_sim_table_row_primary)).getDrawable());
        assertEquals("Main Street mast", text(neighbour, R.id.connection_info_for_sim_table_row_location));
        assertEquals(View.GONE, serving.findViewById(R.id.connection_info_for_sim_table_row_location).getVisibility());
        // With two cells the third row is hidden.
        assertEquals(View.GONE, sim1.findViewById(R.id.cells_info_row_2).getVisibility());
    }

    @Test
    public void showsServiceOffMessageWhenServiceStops() {
        setPhone();
        ServiceController<MonitoringService> service = startService();
        MonitoringBaseActivity activity = Screens.open(0);
        // Destroying the service while the screen is open must swap the widgets for the message
        // container.
        service.destroy();
        assertEquals(View.GONE, activity.findViewById(R.id.connection_widgets_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_container).getVisibility());
    }

    @Test
    public void signalScaleRisesToItsTop() {
        // The points fit a linear scale from -113 dBm to -51 dBm over 0 to 10000: -52 is 61 of 62
        // steps, and 10000 × 61 / 62 = 9838.7, truncated to 9838.
        assertEquals(0, CellInfoUtils.dbmToPercent(-113));
        assertEquals(9838, CellInfoUtils.dbmToPercent(-52));
        assertEquals(10000, CellInfoUtils.dbmToPercent(-51));
    }

    /**
     * Reads the text of a TextView found under the given parent, so rows and SIM containers can be
     * checked separately.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
