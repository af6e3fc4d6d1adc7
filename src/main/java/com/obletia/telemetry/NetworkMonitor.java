package com.obletia.telemetry;

import android.content.ContentValues;
import android.content.Context;
import android.net.TrafficStats;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.obletia.client.QualityCodes;
import com.obletia.telemetry.network.cell.CallQualityMonitor;
import com.obletia.netstats.CellState;
import com.obletia.netstats.CellTracker;
import com.obletia.netstats.StatsReport;
import com.obletia.util.JsonUtils;
import com.obletia.util.ReflectionUtils;
import com.obletia.util.ScheduledTask;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * While enabled, listens to telephony events and feeds them to the state tracker. It stores each
 * closed session's report and uploads stored reports in batches on its own timer.
 */
public abstract class NetworkMonitor {
    final AppConfig config;
    private final ProfileConfig profile;
    public final CellTracker stateTracker;
    public final MeasureDatabase database;
    RecordUploader uploader;
    public final ScheduledTask scheduler;
    public final TelephonyManager telephony;
    /**
     * These defaults mean no batch limit and no storage cap until they are set.
     */
    public int batchSize = Integer.MAX_VALUE;
    public int maxStored = Integer.MAX_VALUE;
    public boolean enabled = false;
    public final android.telephony.PhoneStateListener phoneListener;

    public abstract void onCellChanged(QualityCodes.QualityOutcome qualityOutcome);

    public abstract void onDataChanged();

    public abstract void onStateChanged();

    public NetworkMonitor(Context context, AppConfig appConfig, ProfileConfig profileConfig, String dbName) {
        this.config = appConfig;
        this.profile = profileConfig;
        this.telephony = (TelephonyManager) context.getSystemService("phone");
        this.database = new MeasureDatabase(context, dbName);
        this.stateTracker = new CellTracker(this.config, this.profile, this.telephony) {
            @Override
            public final void onCallStart() {
                NetworkMonitor.this.onStateChanged();
                NetworkMonitor.this.onDataChanged();
            }

            @Override
            public final void onSessionClosed(StatsReport statsReport) {
                // At the cap, the lowest-ID record is evicted, one for each new report.
                if (NetworkMonitor.this.database.countRecords() >= ((long) NetworkMonitor.this.maxStored)) {
                    ArrayList loadRecords = NetworkMonitor.this.database.loadRecords(1);
                    MeasureDatabase measureDatabase = NetworkMonitor.this.database;
                    Iterator it = loadRecords.iterator();
                    while (it.hasNext()) {
                        measureDatabase.deleteRecord((MeasRecord) it.next());
                    }
                }
                try {
                    MeasRecord measRecord = new MeasRecord();
                    // ID is left out of the insert so SQLite assigns it.
                    measRecord.json = JsonUtils.stringify(statsReport.toJson());
                    MeasureDatabase measureDatabase2 = NetworkMonitor.this.database;
                    if (measureDatabase2.database != null) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("JSON", measRecord.json);
                        measureDatabase2.database.insert("MeasRecords", null, contentValues);
                    }
                } catch (Exception e) {
                    // a report that cannot be stored is dropped
                }
            }

            @Override
            public final void onCallEnded(QualityCodes.QualityOutcome qualityOutcome) {
                NetworkMonitor.this.onCellChanged(qualityOutcome);
                NetworkMonitor.this.onDataChanged();
            }
        };
        this.phoneListener = new android.telephony.PhoneStateListener() {
            @Override
            public final void onDataConnectionStateChanged(int dataState) {
                // Each callback refreshes the tracker before reading or writing its state.
                if (NetworkMonitor.this.enabled) {
                    CellTracker tracker = NetworkMonitor.this.stateTracker;
                    tracker.refresh();
                    tracker.dataState = dataState;
                    // Data state changes are logged to the session only while in service.
                    if (tracker.session != null && tracker.isTracking() && tracker.serviceState == 0) {
                        tracker.session.phoneStates.add(tracker.callState, tracker.dataState);
                    }
                }
            }

            @Override
            public final void onDataActivity(int direction) {
                if (NetworkMonitor.this.enabled) {
                    CellTracker tracker = NetworkMonitor.this.stateTracker;
                    tracker.refresh();
                    if (tracker.session != null && tracker.isTracking() && tracker.serviceState == 0) {
                        // 1 = receiving, 2 = sending, 3 = both
                        boolean receiving = direction == 1 || direction == 3;
                        boolean sending = direction == 2 || direction == 3;
                        // A counter starts on the first event with traffic in its direction and
                        // stops on the first without it. Activity and byte counters read the same
                        // byte total, so their spans match.
                        if (!receiving) {
                            if (tracker.session.rxActivity.isRunning()) {
                                long mobileRxBytes = TrafficStats.getMobileRxBytes();
                                tracker.session.rxActivity.stop(mobileRxBytes);
                                tracker.session.rxBytes.stop(mobileRxBytes);
                            }
                        } else if (!tracker.session.rxActivity.isRunning()) {
                            long mobileRxBytes = TrafficStats.getMobileRxBytes();
                            tracker.session.rxActivity.start(mobileRxBytes);
                            tracker.session.rxBytes.start(mobileRxBytes);
                        }
                        if (!sending) {
                            if (tracker.session.txActivity.isRunning()) {
                                long mobileTxBytes = TrafficStats.getMobileTxBytes();
                                tracker.session.txActivity.stop(mobileTxBytes);
                                tracker.session.txBytes.stop(mobileTxBytes);
                            }
                        } else if (!tracker.session.txActivity.isRunning()) {
                            long mobileTxBytes = TrafficStats.getMobileTxBytes();
                            tracker.session.txActivity.start(mobileTxBytes);
                            tracker.session.txBytes.start(mobileTxBytes);
                        }
                        // The session stores 1 for sending only and 2 for receiving only, the
                        // reverse of the platform's direction values. No traffic clears the
                        // record.
                        if (sending && !receiving) {
                            tracker.session.dataActivity.add(1);
                        }
                        if (!sending && receiving) {
                            tracker.session.dataActivity.add(2);
                        }
                        if (sending && receiving) {
                            tracker.session.dataActivity.add(3);
                        }
                        if (!sending && !receiving) {
                            tracker.session.dataActivity.clear();
                        }
                    }
                }
            }

            @Override
            public final void onCallStateChanged(int callState, String phoneNumber) {
                if (NetworkMonitor.this.enabled) {
                    CellTracker tracker = NetworkMonitor.this.stateTracker;
                    tracker.refresh();
                    tracker.callState = callState;
                    CallQualityMonitor callMonitor = tracker.callMonitor;
                    // 2 = off hook, 0 = idle, -1 = no state seen yet
                    if (callState == 2) {
                        // Moving to off hook from another known state restarts the monitor for a
                        // new call.
                        if (callMonitor.lastCallState != -1 && callMonitor.lastCallState != callState) {
                            callMonitor.reset();
                            callMonitor.start();
                        }
                        // If off hook is the first state seen, a call was already under way, so
                        // the monitor is only marked active.
                        if (callMonitor.lastCallState == -1) {
                            callMonitor.active = true;
                        }
                    }
                    if (callMonitor.lastCallState != -1 && callMonitor.lastCallState != callState && callState == 0) {
                        callMonitor.stop();
                    }
                    // Updated last, because the checks above compare against the previous state.
                    callMonitor.lastCallState = callState;
                    if (tracker.session != null && tracker.isTracking()) {
                        // Call state changes are logged whatever the service state.
                        tracker.session.phoneStates.add(tracker.callState, tracker.dataState);
                    }
                }
            }

            @Override
            public final void onCellLocationChanged(CellLocation cellLocation) {
                if (NetworkMonitor.this.enabled) {
                    NetworkMonitor.this.stateTracker.onCellLocationChanged(cellLocation);
                }
            }

            @Override
            public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
                if (NetworkMonitor.this.enabled) {
                    CellTracker tracker = NetworkMonitor.this.stateTracker;
                    tracker.refresh();
                    CellState cellState = tracker.cellState;
                    if (signalStrength != null) {
                        if (cellState.metrics.isGsm()) {
                            int gsmSignalStrength = signalStrength.getGsmSignalStrength();
                            int gsmBitErrorRate = signalStrength.getGsmBitErrorRate();
                            // ASU to dBm is 2 * ASU - 113, so 0 gives -113 and 31 gives -51.
                            // Out-of-range readings keep the previous value.
                            if (gsmSignalStrength >= 0 && gsmSignalStrength <= 31) {
                                cellState.metrics.gsmSignal = gsmSignalStrength * 2 - 113;
                            }
                            if (gsmBitErrorRate >= 0 && gsmBitErrorRate <= 7) {
                                cellState.metrics.gsmBitErrorRate = gsmBitErrorRate;
                            }
                        }
                        if (cellState.metrics.isUmts()) {
                            int gsmSignalStrength = signalStrength.getGsmSignalStrength();
                            if (gsmSignalStrength >= 0 && gsmSignalStrength <= 31) {
                                cellState.metrics.umtsSignal = gsmSignalStrength * 2 - 113;
                            }
                        }
                        if (cellState.metrics.isLte()) {
                            // LTE values are read from the hidden fields of SignalStrength
                            int rsrp = ReflectionUtils.getIntField(signalStrength, "mLteRsrp");
                            int rsrq = ReflectionUtils.getIntField(signalStrength, "mLteRsrq");
                            int rssnr = ReflectionUtils.getIntField(signalStrength, "mLteRssnr");
                            int cqi = ReflectionUtils.getIntField(signalStrength, "mLteCqi");
                            // Readings outside these ranges leave the old metric in place.
                            if (rsrp >= -140 && rsrp <= -44) {
                                cellState.metrics.lteRsrp = rsrp;
                            }
                            if (rsrq >= -20 && rsrq <= -3) {
                                cellState.metrics.lteRsrq = rsrq;
                            }
                            if (cqi >= 0 && cqi <= 15) {
                                cellState.metrics.lteCqi = cqi;
                            }
                            // MAX_VALUE marks an unreported value. Other values are tenths of a
                            // dB, truncated to whole dB, so 125 becomes 12.
                            if (rssnr != Integer.MAX_VALUE) {
                                cellState.metrics.lteRssnr = rssnr / 10;
                            }
                        }
                    }
                    CallQualityMonitor callMonitor = tracker.callMonitor;
                    CellState currentState = tracker.cellState;
                    if (callMonitor.active) {
                        if (currentState.metrics.isGsm()) {
                            // During a call, GSM counts as good at -105 dBm or more with a bit
                            // error rate of 4 or less. UMTS and LTE judge only level, against -105
                            // and -120 dBm.
                            if (currentState.metrics.gsmSignal >= -105 && currentState.metrics.gsmBitErrorRate <= 4) {
                                callMonitor.onGoodSignal();
                            } else {
                                callMonitor.onBadSignal();
                            }
                        }
                        if (currentState.metrics.isUmts()) {
                            if (currentState.metrics.umtsSignal < -105) {
                                callMonitor.onBadSignal();
                            } else {
                                callMonitor.onGoodSignal();
                            }
                        }
                        if (currentState.metrics.isLte()) {
                            if (currentState.metrics.lteRsrp < -120) {
                                callMonitor.onBadSignal();
                            } else {
                                callMonitor.onGoodSignal();
                            }
                        }
                    }
                    if (tracker.session != null && tracker.isTracking() && tracker.serviceState == 0) {
                        if (tracker.cellState.metrics.isGsm()) {
                            tracker.session.gsmSignal.add(tracker.cellState.metrics.gsmSignal);
                            // Bit error rate is sampled only when the call state is not idle.
                            if (tracker.callState != 0) {
                                tracker.session.gsmBitErrorRate.add(tracker.cellState.metrics.gsmBitErrorRate);
                            }
                        }
                        if (tracker.cellState.metrics.isUmts()) {
                            tracker.session.umtsSignal.add(tracker.cellState.metrics.umtsSignal);
                        }
                        if (tracker.cellState.metrics.isLte()) {
                            tracker.session.lteRsrp.add(tracker.cellState.metrics.lteRsrp);
                            tracker.session.lteRsrq.add(tracker.cellState.metrics.lteRsrq);
                            tracker.session.lteCqi.add(tracker.cellState.metrics.lteCqi);
                            tracker.session.lteRssnr.add(tracker.cellState.metrics.lteRssnr);
                        }
                    }
                }
            }

            @Override
            public final void onServiceStateChanged(ServiceState serviceState) {
                // Stays at MAX_VALUE for network types the switch below does not map.
                int generation = Integer.MAX_VALUE;
                if (NetworkMonitor.this.enabled) {
                    CellTracker tracker = NetworkMonitor.this.stateTracker;
                    tracker.refresh();
                    // Read before it is overwritten so transitions can be detected.
                    int previousState = tracker.serviceState;
                    tracker.serviceState = serviceState.getState();
                    boolean simChanged;
                    // 5 = SIM ready
                    if (tracker.telephony.getSimState() == 5) {
                        String simOperator = tracker.telephony.getSimOperator();
                        // The first operator read also counts as a change.
                        simChanged = !tracker.simOperator.isSet() || !tracker.simOperator.get().equals(simOperator);
                        tracker.simOperator.set(tracker.telephony.getSimOperator());
                        tracker.networkOperator.set(tracker.telephony.getNetworkOperator());
                        tracker.roaming = tracker.telephony.isNetworkRoaming();
                        tracker.networkType = tracker.telephony.getNetworkType();
                        // network type to generation: 1 = 2G, 2 = 3G, 3 = 4G
                        switch (tracker.networkType) {
                            case 1:
                            case 2:
                                generation = 1;
                                break;
                            case 3:
                            case 8:
                            case 9:
                            case 10:
                            case 15:
                                generation = 2;
                                break;
                            case 13:
                                generation = 3;
                                break;
                            default:
                                break;
                        }
                        tracker.generation = generation;
                    } else {
                        tracker.simOperator.clear();
                        tracker.networkOperator.clear();
                        tracker.roaming = false;
                        tracker.networkType = Integer.MAX_VALUE;
                        tracker.generation = Integer.MAX_VALUE;
                        simChanged = false;
                    }
                    tracker.cellState.setGeneration(tracker.generation);
                    CallQualityMonitor callMonitor = tracker.callMonitor;
                    if (callMonitor.active) {
                        // Loss of service during a call is flagged on the monitor.
                        callMonitor.noService = serviceState.getState() != 0;
                    }
                    tracker.onSimChanged(simChanged);
                    if (tracker.isTracking()) {
                        // service states: 0 = in service, 1 = out of service, 2 = emergency only, 3 = power off
                        if (tracker.session != null && previousState != tracker.serviceState) {
                            // Leaving service counts as a loss unless the radio was powered off.
                            // Any change of service state ends the session.
                            if (previousState == 0 && tracker.serviceState != 3) {
                                tracker.session.serviceLosses.add(1);
                            }
                            tracker.closeSession();
                        }
                        if (tracker.serviceState == 0) {
                            if (previousState != 0) {
                                // On regaining service, the current cell location is passed to the
                                // tracker as a change.
                                tracker.onCellLocationChanged(tracker.telephony.getCellLocation());
                            }
                            if (tracker.session != null) {
                                if (tracker.session.generation.isEmpty()) {
                                    tracker.session.generation.add(tracker.generation);
                                } else if (tracker.session.generation.value.intValue() != tracker.generation) {
                                    tracker.closeSession();
                                    return;
                                }
                                tracker.session.networkTypes.add(tracker.networkType);
                            }
                        } else if (tracker.serviceState == 1 || tracker.serviceState == 2) {
                            // Out of service or emergency only opens a session when none is open.
                            if (tracker.session == null) {
                                tracker.openSession();
                            }
                        }
                    }
                }
            }
        };
        this.scheduler = new ScheduledTask() {
            @Override
            public final void onTimer() {
                if (NetworkMonitor.this.enabled && NetworkMonitor.this.uploader == null) {
                    // A non-null uploader means an upload is in flight, so only one batch is sent
                    // at a time.
                    final ArrayList loadRecords = NetworkMonitor.this.database.loadRecords(NetworkMonitor.this.batchSize);
                    if (loadRecords.isEmpty()) {
                        NetworkMonitor.this.scheduler.schedule(NetworkMonitor.this.nextDelay());
                        return;
                    }
                    NetworkMonitor.this.uploader = new RecordUploader(NetworkMonitor.this.config, loadRecords) {
                        @Override
                        final void onUploadSuccess() {
                            NetworkMonitor.this.uploader = null;
                            MeasureDatabase measureDatabase = NetworkMonitor.this.database;
                            // Only the uploaded records are deleted, so ones stored during the
                            // upload stay.
                            Iterator it = loadRecords.iterator();
                            while (it.hasNext()) {
                                measureDatabase.deleteRecord((MeasRecord) it.next());
                            }
                            long countRecords = NetworkMonitor.this.database.countRecords();
                            // With records still left, the next batch goes after defaultPeriod
                            // instead of the flush delay.
                            if (countRecords == 0) {
                                NetworkMonitor.this.scheduler.schedule(NetworkMonitor.this.nextDelay());
                                return;
                            }
                            NetworkMonitor.this.scheduler.schedule(NetworkMonitor.this.config.defaultPeriod);
                        }

                        @Override
                        final void onUploadFailure() {
                            // On failure the records stay stored and are sent again on a later
                            // tick.
                            NetworkMonitor.this.uploader = null;
                            NetworkMonitor.this.scheduler.schedule(NetworkMonitor.this.nextDelay());
                        }
                    };
                }
            }
        };
    }

    /**
     * flushPeriod applies only once a profile version is known.
     */
    final long nextDelay() {
        return this.profile.hasVersion() ? this.profile.flushPeriod : this.config.defaultPeriod;
    }
}
