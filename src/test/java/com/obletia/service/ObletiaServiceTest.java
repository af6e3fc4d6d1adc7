/*
 * Tests ObletiaService through a real client binding, on a fresh SimulatedPhone for each test. The
 * client's listeners append short strings to heard, so a test asserts on what a host would see,
 * and tearDown stops the client and closes the phone. Several tests reach service internals
 * through phone.tracer() or send raw Messenger messages. measureInCell is the common start of a
 * measurement in cell 20801.1234.5.
 */
package com.obletia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Messenger;
import android.os.Parcel;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.obletia.SimulatedPhone;
import com.obletia.client.LocationServiceClient;
import com.obletia.client.OutcomeListener;
import com.obletia.client.QualityCodes;
import com.obletia.client.QualityEvent;
import com.obletia.client.QualityListener;
import com.obletia.example.HostExampleTest;
import com.obletia.location.LocationFix;
import com.obletia.location.LocationTypes;
import com.obletia.netstats.CellTracker;
import com.obletia.netstats.StatsReport;
import com.obletia.tracking.GpsListener;
import com.obletia.tracking.NetworkListener;
import com.obletia.tracking.PassiveListener;
import com.obletia.util.MessageFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.obletia.util")
public class ObletiaServiceTest {
    private SimulatedPhone phone;
    private LocationServiceClient client;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        phone = new SimulatedPhone(HostExampleTest.PROFILE);
        client = new LocationServiceClient(phone.app);
        client.setQualityListener(new QualityListener() {
            public void onQualityGood() {
                heard.add("state");
            }
            public void onFixReceived(LocationFix fix) {
                heard.add(fix.isValid() ? "fix " + fix.getLatitude() : "no fix");
            }
        });
        client.setOutcomeListener(new OutcomeListener() {
            public void onOutcomeSuccess() {
                heard.add("call");
            }
            public void onOutcomeFailure(QualityCodes.QualityOutcome cause) {
                heard.add("end " + cause);
            }
        });
    }

    @After
    public void tearDown() {
        client.stop();
        phone.close();
    }

    /** Starts measuring in cell 1234/5 at a network fix, with the gateway's profile in force. */
    private void measureInCell() {
        client.start();
        client.enableHighAccuracy();
        phone.advance(60000);
        phone.cell(1234, 5);
        phone.fix(LocationManager.NETWORK_PROVIDER, 50.0, 8.0, 30);
    }

    @Test
    public void startSubscribesAndStopUnsubscribesAndUnbinds() {
        client.start();
        phone.idle();
        assertEquals("[]", heard.toString()); // positioning is off
        // A second client on the same service: its enable turns positioning on, and the first
        // client's listener hears that too.
        LocationServiceClient other = new LocationServiceClient(phone.app);
        other.start();
        other.enableHighAccuracy();
        phone.idle();
        assertTrue(heard.toString(), heard.contains("state")); // the other's start reaches it
        client.stop();
        // Snapshot taken after the first client stops. Toggling high accuracy on the other client
        // must add nothing to heard, and each of the two clients unbinds once.
        String stopped = heard.toString();
        other.disableHighAccuracy();
        other.enableHighAccuracy();
        phone.idle();
        other.stop();
        assertEquals(stopped, heard.toString());
        assertEquals(2, shadowOf(phone.app).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutPermissionsNoMessageIsHandled() {
        // SimulatedPhone granted every required permission; taking back this one is enough for the
        // service to handle nothing, neither callbacks nor location requests.
        shadowOf(phone.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        client.start();
        client.enableHighAccuracy();
        phone.idle();
        assertTrue(heard.isEmpty());
        assertTrue(phone.location.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void listenersStartedBeforeLocationIsAllowedRegisterOnceItIs() {
        // An array so the anonymous LocationManager below can see the flag change between rounds.
        final boolean[] denied = {true};
        // Built on the real manager's mService, read by reflection, so only requestLocationUpdates
        // changes: it throws SecurityException while denied.
        LocationManager manager = new LocationManager(phone.app, org.robolectric.util.ReflectionHelpers
                .getField(phone.app.getSystemService(LocationManager.class), "mService")) {
            @Override
            public void requestLocationUpdates(String provider, long time, float distance, LocationListener listener) {
                if (denied[0]) {
                    throw new SecurityException("no location permission");
                }
                super.requestLocationUpdates(provider, time, distance, listener);
            }
        };
        GpsListener gps = new GpsListener(manager) {
            protected void onLocation(Location location) {
            }
            protected void onProviderState(boolean enabled) {
            }
            protected void onAvailabilityChanged(boolean isAvailable) {
            }
        };
        NetworkListener network = new NetworkListener(manager) {
            protected void onLocation(Location location) {
            }
            protected void onProviderState(boolean enabled) {
            }
            protected void onAvailabilityChanged(boolean isAvailable) {
            }
        };
        PassiveListener passive = new PassiveListener(manager) {
            protected void onLocation(Location location) {
            }
        };
        // Round one runs while denied and must not throw out of start; round two is allowed.
        // Exactly three registrations means the denied round left none and each listener
        // registered once after it.
        for (boolean allowed : new boolean[] {false, true}) {
            denied[0] = !allowed;
            gps.start(LocationTypes.AccuracyPriority.BALANCED);
            network.start(LocationTypes.AccuracyPriority.BALANCED);
            passive.start(LocationTypes.AccuracyPriority.BALANCED);
        }
        assertEquals(3, shadowOf(manager).getLocationUpdateListeners().size());
    }

    @Test
    public void highAccuracyStartsAndStopsPositioningAndMeasurement() {
        // Mode and user data are set before start. After the 60 s wait both providers have
        // listeners and the user data has reached the tracer's client.
        client.setMode(LocationTypes.AccuracyPriority.HIGH_ACCURACY);
        client.setUserData("host 7");
        client.start();
        client.enableHighAccuracy();
        phone.advance(60000);
        assertFalse(phone.location.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertFalse(phone.location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals("host 7", phone.tracer().client.userData);
        assertTrue(phone.tracer().tracer.enabled);
        assertTrue(phone.tracer().profile.hasVersion());
        // Disabling undoes both sides: every location listener is removed and the tracer is off.
        client.disableHighAccuracy();
        phone.idle();
        assertTrue(phone.location.getLocationUpdateListeners().isEmpty());
        assertFalse(phone.tracer().tracer.enabled);
    }

    @Test
    public void positioningStateIsPersistedAndRestoredOnTheNextStart() {
        client.start();
        client.enableHighAccuracy();
        phone.idle();
        phone.fix(LocationManager.NETWORK_PROVIDER, 50.0, 8.0, 30);
        client.disableHighAccuracy();
        phone.idle();
        // The stored positioning state contains the 50.0 latitude of the last fix.
        assertTrue(phone.app.getSharedPreferences("com.obletia.service.smartposition", 0)
                .getString("SmartPositionState", "").contains("50"));
        // Cleared so only what the re-enable delivers counts; the restored fix arrives with no new
        // fix simulated.
        heard.clear();
        client.enableHighAccuracy();
        phone.idle();
        assertTrue(heard.toString(), heard.contains("fix 50.0"));
    }

    @Test
    public void serviceLostDuringACallEndsItAsDroppedAndCountsTheLoss() {
        measureInCell();
        phone.callState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.advance(8000);
        ServiceState lost = new ServiceState();
        lost.setState(ServiceState.STATE_OUT_OF_SERVICE);
        // Service is lost without idling, so callState's idle handles the loss and the hang-up
        // together, and the call ends as dropped for service.
        phone.telephony.setServiceState(lost);
        phone.callState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(heard.toString(), heard.contains("end FAILURE_DROP_SERVICE"));
        // The first stored record carries cell 20801.1234.5 with one LOSS.
        String stored = phone.tracer().tracer.database.loadRecords(0).get(0).json;
        assertTrue(stored, stored.contains("\"ID\":\"20801.1234.5\"") && stored.contains("\"LOSS\":\"1\""));
    }

    @Test
    public void aCellChangeDuringACallCountsAHandoverOutOfTheOldCellAndIntoTheNew() throws Exception {
        measureInCell();
        phone.callState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The cell changes while the call is on, without time passing, and the counters are read
        // straight from the open session.
        phone.cell(1234, 6);
        StatsReport session = phone.tracer().tracer.stateTracker.currentSession;
        org.json.JSONObject counted = new org.json.JSONObject();
        // Each counter writes itself under the given key, so one JSONObject shows both counts.
        session.cells.get("20801.1234.5").callHoOut.toJson(counted, "CALL_HO_OUT");
        session.cells.get("20801.1234.6").callHoIn.toJson(counted, "CALL_HO_IN");
        assertEquals("{\"CALL_HO_OUT\":\"1\",\"CALL_HO_IN\":\"1\"}", counted.toString());
    }

    @Test
    public void userReportedDropCountsInTheCallsCellAndKeepsTheCurrentCell() throws Exception {
        measureInCell();
        phone.callState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.cell(1234, 5); // a cell seen during the call becomes the call's cell
        phone.advance(8000);
        phone.callState(TelephonyManager.CALL_STATE_IDLE);
        phone.cell(1234, 6);
        QualityEvent noCause = new QualityEvent(); // a new event has no cause yet
        assertTrue(noCause.toString().contains("cause=null"));
        // The cause-less event is round-tripped through a Parcel so it arrives as a parcelled
        // event would; the final count of 1 shows it adds nothing.
        Parcel empty = Parcel.obtain();
        noCause.writeToParcel(empty, 0);
        empty.setDataPosition(0);
        android.os.Message none = MessageFactory.create(201);
        none.getData().putParcelable("feedback", QualityEvent.CREATOR.createFromParcel(empty));
        // Each send goes through a new Messenger on the service's binder, the same path a bound
        // client uses; message 201 carries the event under the key feedback.
        new Messenger(phone.service.onBind(null)).send(none);
        Parcel parcel = Parcel.obtain();
        // Written in the order the test relies on CREATOR reading them: a long, the FailureCause
        // name, then a double.
        parcel.writeLong(0L);
        parcel.writeString(QualityCodes.FailureCause.CALL_DROPPED.name());
        parcel.writeDouble(0);
        parcel.setDataPosition(0);
        android.os.Message feedback = MessageFactory.create(201);
        feedback.getData().putParcelable("feedback", QualityEvent.CREATOR.createFromParcel(parcel));
        new Messenger(phone.service.onBind(null)).send(feedback);
        phone.idle();
        CellTracker tracker = phone.tracer().tracer.stateTracker;
        // The drop lands on cell .5, where the call was, while the current cell stays .6, the one
        // seen after the call.
        assertEquals("20801.1234.6", tracker.currentCell.cellId);
        org.json.JSONObject counted = new org.json.JSONObject();
        tracker.currentSession.cells.get("20801.1234.5").callDropUsr.toJson(counted, "DROP_USR");
        assertEquals("1", counted.getString("DROP_USR"));
    }

    @Test
    public void reportsStayStoredWhileTheGatewayCannotBeReached() {
        measureInCell();
        // The gateway stops before the ten-minute window closes, so the upload fails and the
        // records stay in the database.
        phone.gateway.stop();
        phone.advance(600000);
        assertTrue(phone.tracer().tracer.database.countRecords() > 0);
        assertTrue(phone.gateway.reports().isEmpty());
    }

    @Test
    public void destroyHandlesTheStopAndEndsTheServiceThread() throws Exception {
        client.start();
        client.enableHighAccuracy();
        phone.idle();
        // The private dispatcher field holds the service's thread; join waits at most 5 s for it
        // to end after onDestroy.
        Thread thread = org.robolectric.util.ReflectionHelpers.getField(phone.service, "dispatcher");
        phone.service.onDestroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(phone.location.getLocationUpdateListeners().isEmpty());
    }
}
