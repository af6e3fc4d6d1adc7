/*
 * Runs the host app's whole path. A LocationServiceClient binds, registers quality and outcome
 * listeners and enables high accuracy. The simulated phone then goes through a profile download, a
 * cell, a fix, a signal level and an 8 s call, and a ten-minute wait lets a report reach the
 * gateway. The listeners record what the host hears, and the assertions check both those callbacks
 * and the fields of the first stored report.
 */
package com.obletia.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.obletia.SimulatedPhone;
import com.obletia.client.LocationServiceClient;
import com.obletia.client.OutcomeListener;
import com.obletia.client.QualityCodes;
import com.obletia.client.QualityListener;
import com.obletia.location.LocationFix;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The host app's part: bind the client, listen, turn high accuracy on. The phone around it is
 * simulated (SimulatedPhone); its reports reach the stand-in gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.obletia.util")
public class HostExampleTest {
    /**
     * Shared with ObletiaServiceTest; its single NET_LIST entry matches the simulated SIM operator
     * 20801 by exact ID.
     */
    public static final String PROFILE = "{\"FLUSH_PERIOD\":60,\"NET_LIST\":[{\"TYPE\":\"ID\",\"ID\":\"20801\","
            + "\"TIME_SAMPLING\":120,\"DIST_SAMPLING\":1000,\"MAX_POS_DEV\":500}]}";

    @Test
    public void hostGetsFixesAndOutcomesAndTheGatewayGetsReports() throws Exception {
        SimulatedPhone phone = new SimulatedPhone(PROFILE);
        final List<String> heard = new ArrayList<>();
        final List<LocationFix> fixes = new ArrayList<>();

        LocationServiceClient client = new LocationServiceClient(phone.app);
        client.setQualityListener(new QualityListener() {
            public void onQualityGood() {
                heard.add("provider state");
            }
            public void onFixReceived(LocationFix location) {
                LocationFix copy = new LocationFix(); // the service goes on updating its own
                copy.copyFrom(location);
                fixes.add(copy);
            }
        });
        client.setOutcomeListener(new OutcomeListener() {
            public void onOutcomeSuccess() {
                heard.add("call started");
            }
            public void onOutcomeFailure(QualityCodes.QualityOutcome cause) {
                heard.add("call ended " + cause);
            }
        });
        client.start();
        client.enableHighAccuracy();
        // Handles the bind and the enable on the loopers before any time passes.
        phone.idle();

        phone.advance(60000); // the profile comes from the gateway
        phone.cell(1234, 5);
        phone.fix(LocationManager.NETWORK_PROVIDER, 48.8566, 2.3522, 40);
        phone.signal(-85, 2);
        phone.callState(TelephonyManager.CALL_STATE_OFFHOOK);
        // An 8 s call is longer than the 5 s that CallSessionTest finds too short, so it ends
        // NORMAL.
        phone.advance(8000);
        phone.callState(TelephonyManager.CALL_STATE_IDLE);
        phone.advance(600000); // the sampling window closes; the upload task posts its report
        client.stop();
        phone.close();

        System.out.println("host heard " + heard + ", fixes " + fixes);
        assertEquals("provider state", heard.get(0));
        assertTrue(heard.contains("call started") && heard.contains("call ended NORMAL"));
        // Index 1: the test expects one fix to reach the host before the simulated one.
        LocationFix fix = fixes.get(1);
        assertEquals(48.8566, fix.getLatitude(), 1e-9);
        assertEquals(40, fix.getAccuracy(), 1e-9);
        JSONObject report = phone.gateway.reports().get(0);
        System.out.println("gateway holds " + report);
        // The report's HMCC is expected to be the first three digits of the SIM operator 20801.
        assertEquals("208", report.getString("HMCC"));
        JSONObject cell = report.getJSONArray("SMPL_MEAS").getJSONObject(0);
        // The cell ID joins operator, LAC and CID from phone.cell with dots. CALL_END counts the
        // one call that ended, and G_RSSI is keyed by the -85 dBm level from phone.signal.
        assertEquals("20801.1234.5", cell.getString("ID"));
        assertEquals("GSM", cell.getString("NET"));
        assertEquals("1234", cell.getString("LAC"));
        assertEquals("1", cell.getString("CALL_END"));
        assertTrue(cell.getJSONObject("G_RSSI").has("-85"));
    }
}
