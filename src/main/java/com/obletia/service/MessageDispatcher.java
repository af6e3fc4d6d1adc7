/*
 * Runs the service's work on one looper thread: each client request arrives as a Message whose
 * what code selects start, stop, mode change, subscribe, unsubscribe, user data or feedback
 * handling. The position manager and tracer are built on the first message that passes the
 * permission check. On start, two listeners are wired into them so that fixes and call events
 * become outgoing Messages. Every outgoing Message is copied once per subscribed Messenger, and
 * clients whose binder has died are dropped during that broadcast. Two scheduled tasks share the
 * running flag: one saves state on a growing delay, and the other checks battery and rest time
 * each minute to pause or resume measurement.
 */
package com.obletia.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.obletia.location.LocationFix;
import com.obletia.location.LocationFixListener;
import com.obletia.location.LocationTypes.AccuracyPriority;
import com.obletia.location.LocationTypes.FixSource;
import com.obletia.location.LocationTypes.ProviderState;
import com.obletia.location.SmartPositionManager;
import com.obletia.client.QualityCodes;
import com.obletia.client.QualityEvent;
import com.obletia.tracer.Tracer;
import com.obletia.tracer.TracerListener;
import com.obletia.telemetry.AppConfig;
import com.obletia.telemetry.NetworkMonitor;
import com.obletia.netstats.StatsReport;
import com.obletia.netstats.Metrics;
import com.obletia.netstats.CellTracker;
import com.obletia.netstats.CellRecord;
import com.obletia.util.Clock;
import com.obletia.util.MessageFactory;
import com.obletia.util.ScheduledTask;

import java.util.ArrayList;

public final class MessageDispatcher extends Handler {

    private final Context context;

    /**
     * Null until handleMessage sees a first message with all permissions granted; the listeners
     * and tasks only run after a start, which comes after creation.
     */
    private SmartPositionManager smartPosition;
    private Tracer measurement;

    /**
     * True between a handled start and stop; it makes repeated start or stop messages no-ops and
     * stops PeriodicTask from rescheduling itself once cleared.
     */
    private boolean running;

    /**
     * Subscribed client Messengers, matched by binder rather than by Messenger instance; entries
     * are removed on unsubscribe or when a send finds the binder dead.
     */
    private final ArrayList<Messenger> clients;

    /**
     * Forwards tracer events to all clients as code 303 (recorded fix under smartlocation), 301
     * (call started) and 302 (release outcome code under releasecause).
     */
    private final TracerListener tracerListener = new TracerListener() {
        @Override
        public final void onRecord(LocationFix location) {
            Message message = MessageFactory.create(303);
            message.getData().putParcelable("smartlocation", location);
            broadcast(clients, message);
        }
        @Override
        public final void onCallStarted() {
            broadcast(clients, MessageFactory.create(301));
        }
        @Override
        public final void onRelease(QualityCodes.QualityOutcome result) {
            Message message = MessageFactory.create(302);
            message.getData().putInt("releasecause", result.getCode());
            broadcast(clients, message);
        }
    };

    /**
     * Besides forwarding fixes to clients, this feeds each fix into the cell statistics when
     * monitoring is enabled and a cell configuration is loaded.
     */
    private final LocationFixListener fixListener = new LocationFixListener() {
        @Override
        public final void onStateChanged(ProviderState state, AccuracyPriority mode) {
            // The arguments are ignored and state and mode are read back from the manager's fields
            // at send time.
            broadcast(clients, ServiceMessage.createStateMessage(smartPosition.state, smartPosition.mode));
        }
        @Override
        public final void onFixUpdate(LocationFix location) {
            NetworkMonitor monitor = measurement.tracer;
            boolean recordResult;
            if (monitor.enabled) {
                CellTracker tracker = monitor.stateTracker;
                tracker.refresh();
                // Everything below acts on tracker.position after this call, while the broadcast
                // at the end uses the incoming location.
                tracker.position.copyFrom(location);
                if (tracker.cellConfig != null) {
                    // drop a position that is too inaccurate or too old
                    if (tracker.position.isValid() && (tracker.position.getAccuracy() > tracker.cellConfig.maxPosDev || tracker.position.isExpired())) {
                        tracker.position.reset();
                    }
                    // A position reset by the check above is no longer valid here, so it falls to
                    // the else branch and is not recorded.
                    if (tracker.position.isValid()) {
                        if (tracker.currentSession != null) {
                            StatsReport area = tracker.currentSession;
                            LocationFix position = tracker.position;
                            float distance;
                            if (position == null) {
                                distance = Float.MAX_VALUE;
                            } else {
                                float[] results = new float[3];
                                Location.distanceBetween(position.getLatitude(), position.getLongitude(), area.smplLat, area.smplLon, results);
                                distance = results[0];
                            }
                            // moved too far away from the current area
                            if (distance > tracker.cellConfig.distSampling) {
                                tracker.closeSession();
                            }
                        }
                        // Opens a session on the first valid fix, after a close above, or while no
                        // current cell exists; currentCell is tested again afterwards because it
                        // can still be null.
                        if (tracker.currentSession == null || tracker.currentCell == null) {
                            tracker.openSession();
                        }
                        if (tracker.currentCell != null) {
                            // Each accepted fix goes to all three per-cell statistics of the
                            // current cell.
                            tracker.currentCell.qposNet.onSample(tracker.position);
                            tracker.currentCell.qposGps.onSample(tracker.position);
                            tracker.currentCell.speedStat.onSample(tracker.position);
                        }
                        recordResult = true;
                    } else {
                        tracker.position.reset();
                        recordResult = false;
                    }
                } else {
                    recordResult = false;
                }
            } else {
                recordResult = false;
            }
            // Only accepted fixes reach onRecord, which sends code 303; every fix, accepted or
            // not, still goes out as code 103 below.
            if (recordResult) {
                measurement.listener.onRecord(location);
            }
            broadcast(clients, ServiceMessage.createSmartLocationMessage(location));
        }
        @Override
        public final void onFixFromSource(FixSource source, Location data) {
            // Raw fixes from a single source are sent as code 104 under key location and do not
            // touch the statistics.
            Message message = MessageFactory.create(104);
            message.getData().putParcelable("location", data);
            broadcast(clients, message);
        }
    };

    //--------------------------------------

    public MessageDispatcher(Context context) {
        super();
        this.context = context;
        this.running = false;
        this.clients = new ArrayList<Messenger>();
        // Both tasks are created here but are only scheduled when a start message arrives.
        this.periodicTask = new PeriodicTask();
        this.locationTask = new LocationCheckTask();
    }

    @Override
    public final void handleMessage(Message msg) {
        // While any required permission is missing, every message is dropped without a reply and
        // nothing is built.
        if (ObletiaService.hasRequiredPermissions(context)) {
            if (smartPosition == null) {
                // Built once and kept across stop and start cycles.
                smartPosition = new SmartPositionManager(context, "com.obletia.service.smartposition");
            }
            if (measurement == null) {
                measurement = new Tracer(context, "com.obletia.service.meastracer");
            }
            ServiceMessage data = new ServiceMessage();
            data.message = msg;
            if (data.message != null && data.message.what == 1) {
                // start
                if (! running) {
                    running = true;
                    measurement.listener = tracerListener;
                    measurement.start();
                    smartPosition.listener = fixListener;
                    smartPosition.start();
                    // Right after start, state is notified and the stored current fix is reported
                    // through the manager.
                    smartPosition.notifyStateListener();
                    smartPosition.reportLocation(smartPosition.currentFix.fix);
                    // The first periodic save runs 30 s after start.
                    periodicTask.lastRun = Clock.now();
                    periodicTask.schedule(30000L);
                    locationTask.setPeriod(0L);
                    locationTask.start();
                    // Code 102 with the current state and mode goes to every subscriber.
                    broadcast(clients, ServiceMessage.createStateMessage(smartPosition.state, smartPosition.mode));
                }
            }
            else
            if (data.message != null && data.message.what == 2) {
                // stop
                if (running) {
                    // The tasks are cancelled before the managers stop, because LocationCheckTask
                    // calls start on both managers and would otherwise restart them.
                    locationTask.cancel();
                    periodicTask.cancel();
                    smartPosition.stop();
                    measurement.stop();
                    running = false;
                    broadcast(clients, ServiceMessage.createStateMessage(smartPosition.state, smartPosition.mode));
                }
            }
            else
            if (data.message != null && data.message.what == 101) {
                // mode change
                AccuracyPriority mode = data.getMode();
                // Requesting the current mode again does nothing, so repeated requests do not
                // reset the state.
                if (smartPosition.mode != mode) {
                    smartPosition.mode = mode;
                    smartPosition.notifyStateListener();
                    // The mode is written to prefs only when a preferences object exists, but
                    // commit is called either way.
                    if (smartPosition.prefs != null) {
                        smartPosition.prefsEditor.putInt("SmartPositionMode", AccuracyPriority.toCode(smartPosition.mode));
                    }
                    smartPosition.commit();
                    if (smartPosition.state != ProviderState.OFF) {
                        // clear the state so that the new one is reported
                        smartPosition.state = null;
                        smartPosition.setState(ProviderState.WAIT_SOURCE);
                    }
                }
            }
            else
            if (data.message != null && data.message.what == 3) {
                // subscribe
                final Messenger client = data.message.replyTo;
                // Matching by binder means a client that subscribes twice is listed once, yet it
                // still receives the state and mode replies each time.
                boolean exists = false;
                for (int index = clients.size() - 1; index >= 0; index--) {
                    IBinder clientBinder = clients.get(index).getBinder();
                    if (clientBinder.equals(client.getBinder())) {
                        exists = true;
                        break;
                    }
                }
                if (! exists) {
                    clients.add(client);
                }
                // Only the subscribing client gets these replies: code 102 with state and mode,
                // then code 101 with mode.
                sendSafely(client, ServiceMessage.createStateMessage(smartPosition.state, smartPosition.mode));
                sendSafely(client, ServiceMessage.createModeMessage(smartPosition.mode));
            }
            else
            if (data.message != null && data.message.what == 4) {
                // unsubscribe
                final Messenger client = data.message.replyTo;
                // Scans from the end so that removal by index skips nothing, and removes every
                // entry with the same binder.
                for (int index = clients.size() - 1; index >= 0; index--) {
                    IBinder clientBinder = clients.get(index).getBinder();
                    if (clientBinder.equals(client.getBinder())) {
                        clients.remove(index);
                    }
                }
            }
            else
            if (data.message != null && data.message.what == 5) {
                // user data
                AppConfig config = measurement.client;
                // Stored in the tracer's config and saved at once; a missing key gives null from
                // Bundle.getString.
                config.userData = data.message.getData().getString("user_data");
                config.save();
            }
            else
            if (data.message != null && data.message.what == 201) {
                // feedback
                data.message.getData().setClassLoader(QualityEvent.class.getClassLoader());
                // The class loader is set first so the QualityEvent parcel can be unmarshalled.
                final QualityEvent feedback = data.message.getData().getParcelable("feedback");
                NetworkMonitor monitor = measurement.tracer;
                if (monitor.enabled) {
                    CellTracker tracker = monitor.stateTracker;
                    // The tracker is refreshed before its current cell and readiness are read.
                    tracker.refresh();
                    // an event without a cause has nothing to count
                    if (tracker.currentCell != null && tracker.isReady() && feedback.getCause() != null) {
                        // Same-cause events count once per ten seconds from the last counted one:
                        // events at t=1000 and t=9000 count once, and one at t=11000 counts again.
                        Metrics.CodecMapper feedbackState = tracker.currentCell.fb;
                        // count an event of the same type at most once every ten seconds
                        if (feedback.getCause() != feedbackState.lastEvent.getCause() || feedback.getTimestamp() >= feedbackState.lastEvent.getTimestamp() + 10000L) {
                            feedbackState.lastEvent = feedback;
                            feedbackState.increment(feedback.getCause().getCode());
                        }
                        // Measurement causes update their per-type stats on every event, including
                        // events skipped by the ten-second rule.
                        switch (feedback.getCause()) {
                            case MEAS_PING_TIME:
                                tracker.currentCell.fbPing.update(feedback);
                                break;
                            case MEAS_DOWNLOAD:
                                tracker.currentCell.fbDnld.update(feedback);
                                break;
                            case MEAS_UPLOAD:
                                tracker.currentCell.fbUpld.update(feedback);
                                break;
                            default:
                                break;
                        }
                        boolean callFailed;
                        switch (feedback.getCause()) {
                            case CALL_NO_ACCESS:
                            case CALL_DROPPED:
                                callFailed = true;
                                break;
                            default:
                                callFailed = false;
                                break;
                        }
                        // A drop or no-access event counts only when markRecentFailure(true)
                        // returns true and the call's own result is not a failure; the cell is
                        // then looked up by the call's key, which may differ from currentCell.
                        if (callFailed && tracker.callSession.markRecentFailure(true) && !tracker.callSession.result.isFailure()) {
                            String cellId = tracker.callSession.cellKey;
                            CellRecord callCell = tracker.currentSession.cells.get(cellId);
                            if (callCell != null) {
                                callCell.callDropUsr.add(1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns whether the client's binder was alive; a RemoteException during send is swallowed
     * and the result stays true, so only a dead binder leads broadcast to drop the client.
     */
    private static boolean sendSafely(final Messenger client, final Message message) {
        boolean result = false;
        if (client.getBinder().isBinderAlive()) {
            try {
                client.send(message);
            } catch (RemoteException e) {
            }
            result = true;
        }
        return result;
    }

    /**
     * Each client receives its own copy; iterating from the end lets dead clients be removed by
     * index without skipping the next entry.
     */
    private static void broadcast(ArrayList<Messenger> list, Message message) {
        for (int index = list.size() - 1; index >= 0; index--) {
            Message copy = MessageFactory.copy(message);
            if (! sendSafely(list.get(index), copy)) {
                list.remove(index);
            }
        }
    }

    private final PeriodicTask periodicTask;

    private final LocationCheckTask locationTask;

    //----------------------------------------------------------------------------------------------

    //region Periodic tasks

    private final class LocationCheckTask extends ScheduledTask {

        @Override
        public final void onTimer() {
            boolean atRest = false;
            boolean charged = false;
            // A negative maxActivity turns the check off: neither manager is started or stopped,
            // and the check runs again in 60 s.
            if (measurement.profile.maxActivity < 0) {
                schedule(60000L);
                return;
            }
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without subscribing.
            Intent batteryStatus = context.registerReceiver(null, filter);
            int status =
                    (batteryStatus != null) ? batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                            : BatteryManager.BATTERY_STATUS_UNKNOWN;
            int level = (batteryStatus != null) ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;
            int scale = (batteryStatus != null) ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : 1;
            // Fraction of full charge, e.g. level 45 of scale 50 gives 0.9, which does not count
            // as nearly full below; with no intent the result is 0/1 = 0.
            float batteryLevel = ((scale != 0) ? (level / ((float)scale)) : 0);
            boolean isCharging = ((status == BatteryManager.BATTERY_STATUS_CHARGING) ||
                    (status == BatteryManager.BATTERY_STATUS_FULL));
            if (! isCharging) {
                // On battery, measurement stops once activeTimer's total reaches maxActivity, e.g.
                // a total of 3600000 against 3600000 counts as at rest.
                long atRestMillis = smartPosition.activeTimer.total();
                long maxRestMillis = measurement.profile.maxActivity;
                atRest = (atRestMillis >= maxRestMillis);
            }
            else {
                // always active while charging; a (nearly) full battery restarts the rest timer
                charged = ((status == BatteryManager.BATTERY_STATUS_FULL) || (batteryLevel > 0.9));
            }
            // This check does not read running, so each pass either restarts both managers and
            // periodic saving or stops all three.
            if (! atRest) {
                measurement.start();
                smartPosition.start();
                periodicTask.schedule();
            }
            else {
                periodicTask.cancel();
                smartPosition.stop();
                measurement.stop();
            }
            if (charged) {
                // pause reports whether the timer was running, so after the reset to zero it is
                // restarted only in that case.
                boolean timerRunning = smartPosition.activeTimer.pause();
                smartPosition.activeTimer.reset(0);
                if (timerRunning) {
                    smartPosition.activeTimer.start();
                }
            }
            //restart periodic check
            schedule(60000L);
        }
    }

    private final class PeriodicTask extends ScheduledTask {

        long lastRun = 0;

        @Override
        public final void onTimer() {
            // Once running is cleared, the task stops rescheduling itself.
            if (running) {
                // Saves happen before rescheduling; after the 30 s first delay, the later delays
                // are 90 s, 150 s and so on, capped at 600 s.
                lastRun = Clock.now();
                smartPosition.persist();
                measurement.saveAll();
                // grow the delay by a minute per run, up to ten minutes
                schedule(Math.min(delay + 60000, 600000));
            }
        }
    }

    //endregion
}
