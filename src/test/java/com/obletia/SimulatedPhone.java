/*
 * Builds a simulated handset under Robolectric. The constructor aligns the clock and serves the
 * profile JSON from a StandInGateway, whose URL goes into a JVM-wide system property. It then
 * creates ObletiaService, registers its binder, and readies a SIM in service plus both location
 * providers. fix, cell, signal and callState each change a shadow and then call idle, so the
 * service has reacted before the next step. close undoes the service, the gateway and the
 * property, and must run at the end.
 */
package com.obletia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.obletia.gateway.StandInGateway;
import com.obletia.service.ObletiaService;
import com.obletia.tracer.Tracer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The phone a host app runs on, under Robolectric: ObletiaService bound in-process, the stand-in
 * gateway serving the given profile, a GSM cell of operator 20801 and location providers on.
 */
public final class SimulatedPhone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ObletiaService service;
    public final StandInGateway gateway;
    public final ShadowTelephonyManager telephony;
    public final ShadowLocationManager location;

    public SimulatedPhone(String profile) throws IOException {
        // the SDK's wall clock (com.obletia.util.Clock, instrumented by the tests' @Config) follows
        // Robolectric's clock: start it at the next whole ten minutes of today, where windows begin
        long now = System.currentTimeMillis();
        // Worked example: if now % 600000 is 250000, the clock jumps 350000 ms ahead to a multiple
        // of 600000. A time already on a boundary still moves a full 600000 ahead. It is set
        // before the service exists, so everything created below starts from the aligned time.
        SystemClock.setCurrentTimeMillis(now - now % 600000 + 600000);
        File file = File.createTempFile("profile", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), profile.getBytes("UTF-8"));
        gateway = new StandInGateway(file);
        // close clears this property again; left set, it would carry this gateway's URL into later
        // tests of the same JVM.
        System.setProperty("com.obletia.gateway", gateway.baseUrl());
        // gateway requests run on the thread that starts them, so idle() sees them finish
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(ObletiaService.getRequiredPermissions());
        service = Robolectric.buildService(ObletiaService.class).create().get();
        // With this mapping every bindService, and each Messenger a test builds on onBind(null),
        // talks to this one in-process instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObletiaService.class), service.onBind(null));
        telephony = shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimOperator("20801");
        inService(telephony, "20801", TelephonyManager.NETWORK_TYPE_GPRS);
        location = shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Puts the phone in service on the operator's network of the given type. */
    public static void inService(ShadowTelephonyManager telephony, String operator, int networkType) {
        telephony.setNetworkOperator(operator);
        telephony.setNetworkType(networkType);
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        telephony.setServiceState(state);
    }

    /** Runs what is due on the main looper and the service's own looper until both are idle. */
    public void idle() {
        // Idling one looper can post work to another that was already swept, so the sweep over all
        // loopers repeats four times. A chain of hand-offs longer than that stays queued until the
        // next idle.
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Lets time pass in steps of at most 5 s, so timers run close to when they are due. */
    public void advance(long millis) {
        idle();
        // Example: advance(12000) idles for 5000, 5000 and 2000 ms, idling every looper after each
        // step. A zero or negative millis only runs the first idle.
        for (long left = millis; left > 0; left -= 5000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, 5000)));
            idle();
        }
    }

    public void fix(String provider, double lat, double lon, float accuracy) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.simulateLocation(fix);
        idle();
    }

    public void cell(int lac, int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        telephony.setCellLocation(cell);
        idle();
    }

    public void signal(int gsmDbm, int ber) {
        telephony.setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(),
                new CellSignalStrengthGsm(gsmDbm, ber, Integer.MAX_VALUE), new CellSignalStrengthWcdma(),
                new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
        idle();
    }

    public void callState(int state) {
        telephony.setCallState(state);
        idle();
    }

    /** The service's measurement side, as its dispatcher made it. */
    public Tracer tracer() {
        // dispatcher, handler and measurement are private fields read by reflection, so renaming
        // any of them fails here at run time rather than at compile time.
        Object thread = ReflectionHelpers.getField(service, "dispatcher");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(thread, "handler"), "measurement");
    }

    public void close() {
        service.onDestroy();
        gateway.stop();
        System.clearProperty("com.obletia.gateway");
    }
}
