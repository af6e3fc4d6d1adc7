/*
 * Checks that a Tracer's saved session comes back field for field. The first Tracer starts, takes
 * a StatsReport with a distinct non-default value in almost every field as its current session,
 * and saves everything. A second Tracer with the same name, restore, then starts and must hold a
 * session whose JSON string equals the saved one. It also requires every gateway base URL of a
 * fresh Tracer to use https.
 */
package com.obletia.tracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.obletia.netstats.CellRecord;
import com.obletia.netstats.StatsReport;
import com.obletia.util.Clock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TracerRestoreTest {
    @Test
    public void savedReportIsRestoredFieldForField() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Tracer first = new Tracer(context, "restore");
        for (String gateway : first.client.baseUrl) {
            assertTrue(gateway, gateway.startsWith("https://"));
        }
        first.start();
        StatsReport report = new StatsReport();
        report.terminalId = "t1";
        report.userData = "u1";
        report.device = "d1";
        report.model = "m1";
        report.os = "ANDROID_35";
        long now = Clock.currentMillis();
        // A sampling window around the simulated now: opened a minute ago, ending in an hour.
        report.smplStart = now - 60000;
        report.smplEnd = now + 3600000;
        report.smplLat = 48.5;
        report.smplLon = 2.25;
        report.plmn.parse("20801");
        CellRecord cell = new CellRecord("20810.1234.5");
        cell.operator.parse("20810");
        cell.roaming = true;
        cell.radioType.setValue(3);
        cell.cidStat.setValue(5);
        cell.rncStat.setValue(6);
        cell.enbStat.setValue(7);
        cell.lacStat.setValue(8);
        cell.tacStat.setValue(9);
        cell.pscStat.setValue(10);
        cell.pciStat.setValue(11);
        cell.visibility.accumulated = 42;
        cell.lossStat.add(2);
        cell.callStart.add(3);
        cell.callEnd.add(4);
        cell.callHoOut.add(5);
        cell.callHoIn.add(6);
        cell.callDropSys.add(7);
        cell.callDropUsr.add(8);
        cell.ddlVol.add(900);
        cell.dulVol.add(901);
        int key = 1;
        // Each map gets one key counted and then stopped, with keys cycling 1, 2, 3 from one map
        // to the next, so neighbouring maps hold different keys.
        for (com.obletia.netstats.DurationMap map : new com.obletia.netstats.DurationMap[]{cell.speedStat,
                cell.qposNet, cell.qposGps, cell.typeCodec, cell.stateCodec, cell.dataStateCodec, cell.gRssi,
                cell.gBer, cell.wRscp, cell.lRsrp, cell.lRsrq, cell.lCqi, cell.lSnr, cell.adjWPsc, cell.adjLPci}) {
            map.switchKey(key == 4 ? 13 : key);
            map.stopCounting();
            key = key % 3 + 1;
        }
        cell.fb.increment(2);
        cell.fbPing.increment(20);
        cell.fbDnld.increment(30);
        cell.fbUpld.increment(40);
        report.cells.put(cell.cellId, cell);
        // The report is set straight into the state tracker, and saveAll then writes it.
        first.tracer.stateTracker.currentSession = report;
        first.saveAll();
        // Serialised after the save and compared as a whole string, so a field lost or changed on
        // the way back fails the test.
        String saved = report.toJson().toString();

        Tracer second = new Tracer(context, "restore");
        second.start();
        StatsReport restored = second.tracer.stateTracker.currentSession;
        assertNotNull(restored);
        assertEquals(saved, restored.toJson().toString());
    }
}
