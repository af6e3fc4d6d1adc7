/*
 * Collects radio measurements from telephony callbacks into a CellTracker, stores each closed
 * statistics report in MeasureDatabase, and uploads stored reports in batches on a timer. Every
 * PhoneStateListener handler does nothing unless enabled is true. The handlers update the
 * tracker's call, data and service state and feed the current cell's counters, and all but the
 * cell-location handler call refresh on the tracker first. When the tracker closes a session, its
 * report is saved as JSON, and the oldest row is evicted once maxStored rows are held. The
 * scheduler runs at most one RecordUploader at a time, deletes the rows it sent once it succeeds,
 * and re-arms itself from nextDelay. Subclasses receive the call-start, call-end and data-changed
 * notifications through the abstract methods.
 */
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
import com.obletia.netstats.CallSession;
import com.obletia.netstats.CellState;
import com.obletia.netstats.CellTracker;
import com.obletia.netstats.Metrics;
import com.obletia.netstats.StatsReport;
import com.obletia.util.JsonUtils;
import com.obletia.util.ReflectionUtils;
import com.obletia.util.ScheduledTask;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class NetworkMonitor {
    final AppConfig config;
    private final ProfileConfig profile;
    public final CellTracker stateTracker;
    public final MeasureDatabase database;
    RecordUploader uploader;
    public final ScheduledTask scheduler;
    public final TelephonyManager telephony;
    /**
     * Used as the LIMIT for each upload batch; the default of Integer.MAX_VALUE sends every stored
     * row in one request.
     */
    public int batchSize = Integer.MAX_VALUE;
    /**
     * With the default of Integer.MAX_VALUE, the row count never reaches the limit, so no report
     * is evicted.
     */
    public int maxStored = Integer.MAX_VALUE;
    /**
     * Gates every listener handler and the upload timer; while it is false, nothing is measured or
     * sent.
     */
    public boolean enabled = false;
    public final PhoneStateListener phoneListener;

    public abstract void onCallEnded(QualityCodes.QualityOutcome qualityOutcome);

    public abstract void onDataChanged();

    public abstract void onCallStarted();

    public NetworkMonitor(Context context, AppConfig appConfig, ProfileConfig profileConfig, String dbName) {
        this.config = appConfig;
        this.profile = profileConfig;
        this.telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.database = new MeasureDatabase(context, dbName);
        // The anonymous tracker forwards its call events to this monitor's abstract methods and
        // saves each finished report.
        this.stateTracker = new CellTracker(this.config, this.profile, this.telephony) {
            @Override
            public final void onCallStarted() {
                // The subclass hears about the call first, and only then that stored data changed.
                NetworkMonitor.this.onCallStarted();
                NetworkMonitor.this.onDataChanged();
            }

            @Override
            public final void onSessionClosed(StatsReport statsReport) {
                // Only the single oldest row is removed for each new report. At 50 rows with
                // maxStored 50, one row is deleted and one is inserted, so the count stays at 50.
                // If 80 rows are held when maxStored is 50, the count also stays at 80.
                if (NetworkMonitor.this.database.countRecords() >= NetworkMonitor.this.maxStored) {
                    ArrayList<MeasRecord> oldest = NetworkMonitor.this.database.loadRecords(1);
                    Iterator<MeasRecord> it = oldest.iterator();
                    while (it.hasNext()) {
                        NetworkMonitor.this.database.deleteRecord(it.next());
                    }
                }
                try {
                    MeasRecord measRecord = new MeasRecord();
                    // Serializing the report before touching the table means a failure in toJson
                    // or stringify skips the insert.
                    measRecord.json = JsonUtils.stringify(statsReport.toJson());
                    if (NetworkMonitor.this.database.database != null) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("JSON", measRecord.json);
                        // The insert omits ID, so SQLite assigns it and the new row sorts after
                        // all existing rows.
                        NetworkMonitor.this.database.database.insert("MeasRecords", null, contentValues);
                    }
                } catch (Exception e) {
                    // a report that cannot be stored is dropped
                }
            }

            @Override
            public final void onCallEnded(QualityCodes.QualityOutcome qualityOutcome) {
                NetworkMonitor.this.onCallEnded(qualityOutcome);
                NetworkMonitor.this.onDataChanged();
            }
        };
        this.phoneListener = new PhoneStateListener() {
            @Override
            public final void onDataConnectionStateChanged(int dataState) {
                if (NetworkMonitor.this.enabled) {
                    CellTracker tracker = NetworkMonitor.this.stateTracker;
                    tracker.refresh();
                    // The new data state is stored even when the phone is out of service, so the
                    // next state update combines it with the call state.
                    tracker.dataState = dataState;
                    if (tracker.currentCell != null && tracker.isReady() && tracker.serviceState == ServiceState.STATE_IN_SERVICE) {
                        // The codec receives the combined call state and data state, and only for
                        // a current cell while the tracker is ready and in service.
                        tracker.currentCell.stateCodec.apply(tracker.callState, tracker.dataState);
                    }
                }
            }

            @Override
            public final void onDataActivity(int direction) {
                if (NetworkMonitor.this.enabled) {
                    CellTracker tracker = NetworkMonitor.this.stateTracker;
                    tracker.refresh();
                    if (tracker.currentCell != null && tracker.isReady() && tracker.serviceState == ServiceState.STATE_IN_SERVICE) {
                        // 1 = receiving, 2 = sending, 3 = both
                        boolean receiving = direction == TelephonyManager.DATA_ACTIVITY_IN || direction == TelephonyManager.DATA_ACTIVITY_INOUT;
                        boolean sending = direction == TelephonyManager.DATA_ACTIVITY_OUT || direction == TelephonyManager.DATA_ACTIVITY_INOUT;
                        // Each direction toggles an interval. When activity appears, the current
                        // mobile byte counter starts the volume and throughput measures; when it
                        // stops, the counter ends them. The isRunning checks keep repeated
                        // callbacks from restarting an interval that is already open. For example,
                        // IN at an rx count of 1000 and then NONE at 5000 passes 1000 to start and
                        // markStart, and 5000 to stop and markEnd.
                        if (!receiving) {
                            if (tracker.currentCell.ddlVol.isRunning()) {
                                long mobileRxBytes = TrafficStats.getMobileRxBytes();
                                tracker.currentCell.ddlVol.stop(mobileRxBytes);
                                tracker.currentCell.ddlThr.markEnd(mobileRxBytes);
                            }
                        } else if (!tracker.currentCell.ddlVol.isRunning()) {
                            long mobileRxBytes = TrafficStats.getMobileRxBytes();
                            tracker.currentCell.ddlVol.start(mobileRxBytes);
                            tracker.currentCell.ddlThr.markStart(mobileRxBytes);
                        }
                        if (!sending) {
                            if (tracker.currentCell.dulVol.isRunning()) {
                                long mobileTxBytes = TrafficStats.getMobileTxBytes();
                                tracker.currentCell.dulVol.stop(mobileTxBytes);
                                tracker.currentCell.dulThr.markEnd(mobileTxBytes);
                            }
                        } else if (!tracker.currentCell.dulVol.isRunning()) {
                            long mobileTxBytes = TrafficStats.getMobileTxBytes();
                            tracker.currentCell.dulVol.start(mobileTxBytes);
                            tracker.currentCell.dulThr.markStart(mobileTxBytes);
                        }
                        // Exactly one of the four branches below runs. Activity values that are
                        // neither in nor out, such as none or dormant, stop the direction
                        // counting.
                        if (sending && !receiving) {
                            tracker.currentCell.dataStateCodec.switchKey(Metrics.DirectionCodec.CODE_TX);
                        }
                        if (!sending && receiving) {
                            tracker.currentCell.dataStateCodec.switchKey(Metrics.DirectionCodec.CODE_RX);
                        }
                        if (sending && receiving) {
                            tracker.currentCell.dataStateCodec.switchKey(Metrics.DirectionCodec.CODE_TX_RX);
                        }
                        if (!sending && !receiving) {
                            tracker.currentCell.dataStateCodec.stopCounting();
                        }
                    }
                }
            }

            @Override
            public final void onCallStateChanged(int callState, String phoneNumber) {
                if (NetworkMonitor.this.enabled) {
                    CellTracker tracker = NetworkMonitor.this.stateTracker;
                    tracker.refresh();
                    // The call state is stored before the session logic, so the codec update at
                    // the end sees it.
                    tracker.callState = callState;
                    CallSession callMonitor = tracker.callSession;
                    // 2 = off hook, 0 = idle, -1 = no state seen yet
                    if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        // Going off hook from a different known state starts a new session, for
                        // example idle to off hook. When off hook is the first state ever seen,
                        // the call is only marked active, because the session start was never
                        // observed.
                        if (callMonitor.lastCallState != -1 && callMonitor.lastCallState != callState) {
                            callMonitor.reset();
                            callMonitor.start();
                        }
                        if (callMonitor.lastCallState == -1) {
                            callMonitor.active = true;
                        }
                    }
                    // Only a change from another known state to idle stops the session; a
                    // first-seen idle state or a repeated idle state does nothing.
                    if (callMonitor.lastCallState != -1 && callMonitor.lastCallState != callState && callState == TelephonyManager.CALL_STATE_IDLE) {
                        callMonitor.stop();
                    }
                    // This is updated only after both checks, because they compare the new state
                    // with the previous one.
                    callMonitor.lastCallState = callState;
                    // Unlike the data handlers, this update does not require the in-service state.
                    if (tracker.currentCell != null && tracker.isReady()) {
                        tracker.currentCell.stateCodec.apply(tracker.callState, tracker.dataState);
                    }
                }
            }

            @Override
            public final void onCellLocationChanged(CellLocation cellLocation) {
                if (NetworkMonitor.this.enabled) {
                    // Cell changes are handed to the tracker as they arrive.
                    NetworkMonitor.this.stateTracker.onCellLocationChanged(cellLocation);
                }
            }

            @Override
            public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
                if (NetworkMonitor.this.enabled) {
                    CellTracker tracker = NetworkMonitor.this.stateTracker;
                    tracker.refresh();
                    CellState cellState = tracker.cellInfo;
                    if (signalStrength != null) {
                        if (cellState.info.isGsm()) {
                            int gsmSignalStrength = signalStrength.getGsmSignalStrength();
                            int gsmBitErrorRate = signalStrength.getGsmBitErrorRate();
                            // The 0..31 reading is converted to dBm as asu * 2 - 113, so 20 gives
                            // -73. Readings outside that range, such as 99, keep the previous
                            // stored value.
                            if (gsmSignalStrength >= 0 && gsmSignalStrength <= 31) {
                                cellState.info.gsmSignal = gsmSignalStrength * 2 - 113;
                            }
                            if (gsmBitErrorRate >= 0 && gsmBitErrorRate <= 7) {
                                cellState.info.gsmBitErrorRate = gsmBitErrorRate;
                            }
                        }
                        if (cellState.info.isUmts()) {
                            // UMTS reuses the same reading and the same formula, stored separately
                            // in umtsSignal.
                            int gsmSignalStrength = signalStrength.getGsmSignalStrength();
                            if (gsmSignalStrength >= 0 && gsmSignalStrength <= 31) {
                                cellState.info.umtsSignal = gsmSignalStrength * 2 - 113;
                            }
                        }
                        if (cellState.info.isLte()) {
                            // LTE values are read from the hidden fields of SignalStrength
                            int rsrp = ReflectionUtils.getIntField(signalStrength, "mLteRsrp");
                            int rsrq = ReflectionUtils.getIntField(signalStrength, "mLteRsrq");
                            int rssnr = ReflectionUtils.getIntField(signalStrength, "mLteRssnr");
                            int cqi = ReflectionUtils.getIntField(signalStrength, "mLteCqi");
                            // Each LTE value is stored only inside its accepted range, so an
                            // out-of-range reading leaves the earlier value in place.
                            if (rsrp >= -140 && rsrp <= -44) {
                                cellState.info.lteRsrp = rsrp;
                            }
                            if (rsrq >= -20 && rsrq <= -3) {
                                cellState.info.lteRsrq = rsrq;
                            }
                            if (cqi >= 0 && cqi <= 15) {
                                cellState.info.lteCqi = cqi;
                            }
                            if (rssnr != Integer.MAX_VALUE) {
                                // Integer division truncates toward zero, so 125 becomes 12 and
                                // -37 becomes -3.
                                cellState.info.lteRssnr = rssnr / 10;
                            }
                        }
                    }
                    CallSession callMonitor = tracker.callSession;
                    // While a call is active, signal quality pauses or resumes the call session,
                    // using the stored values rather than this callback's raw readings. GSM counts
                    // as good at a signal of -105 or higher with a bit error rate of 4 or less, so
                    // -107 with rate 2 starts a pause. UMTS pauses below -105 and LTE below an
                    // RSRP of -120, so the boundary values themselves count as good.
                    if (callMonitor.active) {
                        if (cellState.info.isGsm()) {
                            if (cellState.info.gsmSignal >= -105 && cellState.info.gsmBitErrorRate <= 4) {
                                callMonitor.endPause();
                            } else {
                                callMonitor.startPause();
                            }
                        }
                        if (cellState.info.isUmts()) {
                            if (cellState.info.umtsSignal < -105) {
                                callMonitor.startPause();
                            } else {
                                callMonitor.endPause();
                            }
                        }
                        if (cellState.info.isLte()) {
                            if (cellState.info.lteRsrp < -120) {
                                callMonitor.startPause();
                            } else {
                                callMonitor.endPause();
                            }
                        }
                    }
                    if (tracker.currentCell != null && tracker.isReady() && tracker.serviceState == ServiceState.STATE_IN_SERVICE) {
                        if (tracker.cellInfo.info.isGsm()) {
                            tracker.currentCell.gRssi.switchKey(tracker.cellInfo.info.gsmSignal);
                            // The bit error rate is recorded only while a call is not idle.
                            if (tracker.callState != TelephonyManager.CALL_STATE_IDLE) {
                                tracker.currentCell.gBer.switchKey(tracker.cellInfo.info.gsmBitErrorRate);
                            }
                        }
                        if (tracker.cellInfo.info.isUmts()) {
                            tracker.currentCell.wRscp.switchKey(tracker.cellInfo.info.umtsSignal);
                        }
                        if (tracker.cellInfo.info.isLte()) {
                            tracker.currentCell.lRsrp.switchKey(tracker.cellInfo.info.lteRsrp);
                            tracker.currentCell.lRsrq.switchKey(tracker.cellInfo.info.lteRsrq);
                            tracker.currentCell.lCqi.switchKey(tracker.cellInfo.info.lteCqi);
                            tracker.currentCell.lSnr.switchKey(tracker.cellInfo.info.lteRssnr);
                        }
                    }
                }
            }

            @Override
            public final void onServiceStateChanged(ServiceState serviceState) {
                // The generation stays Integer.MAX_VALUE for network types not in the switch, and
                // whenever the SIM is not ready.
                int generation = Integer.MAX_VALUE;
                if (NetworkMonitor.this.enabled) {
                    CellTracker tracker = NetworkMonitor.this.stateTracker;
                    tracker.refresh();
                    int previousState = tracker.serviceState;
                    tracker.serviceState = serviceState.getState();
                    boolean simChanged;
                    // 5 = SIM ready
                    if (tracker.telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                        String simOperator = tracker.telephonyManager.getSimOperator();
                        // This is computed before parse overwrites the stored operator. The result
                        // is true when none is stored yet or the new operator string differs.
                        simChanged = !tracker.simOperator.isValid() || !tracker.simOperator.asString().equals(simOperator);
                        tracker.simOperator.parse(tracker.telephonyManager.getSimOperator());
                        tracker.networkOperator.parse(tracker.telephonyManager.getNetworkOperator());
                        tracker.roaming = tracker.telephonyManager.isNetworkRoaming();
                        tracker.networkType = tracker.telephonyManager.getNetworkType();
                        // network type to generation: 1 = 2G, 2 = 3G, 3 = 4G
                        switch (tracker.networkType) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                                generation = 1;
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                generation = 2;
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                generation = 3;
                                break;
                            default:
                                break;
                        }
                        tracker.generation = generation;
                    } else {
                        // Without a ready SIM, all operator and network details are reset and the
                        // config update is not treated as a SIM change.
                        tracker.simOperator.clear();
                        tracker.networkOperator.clear();
                        tracker.roaming = false;
                        tracker.networkType = Integer.MAX_VALUE;
                        tracker.generation = Integer.MAX_VALUE;
                        simChanged = false;
                    }
                    tracker.cellInfo.setState(tracker.generation);
                    CallSession callMonitor = tracker.callSession;
                    if (callMonitor.active) {
                        // During an active call, this records whether the newest service state is
                        // anything other than in service.
                        callMonitor.dropService = serviceState.getState() != ServiceState.STATE_IN_SERVICE;
                    }
                    // This runs on every enabled service-state callback, before the readiness
                    // check below.
                    tracker.updateConfig(simChanged);
                    if (tracker.isReady()) {
                        // service states: 0 = in service, 1 = out of service, 2 = emergency only, 3 = power off
                        if (tracker.currentCell != null && previousState != tracker.serviceState) {
                            if (previousState == ServiceState.STATE_IN_SERVICE && tracker.serviceState != ServiceState.STATE_POWER_OFF) {
                                tracker.currentCell.lossStat.add(1);
                            }
                            tracker.closeSession();
                        }
                        if (tracker.serviceState == ServiceState.STATE_IN_SERVICE) {
                            if (previousState != ServiceState.STATE_IN_SERVICE) {
                                // On regaining service, the current cell location is processed as
                                // if a location callback had arrived.
                                tracker.onCellLocationChanged(tracker.telephonyManager.getCellLocation());
                            }
                            if (tracker.currentCell != null) {
                                // The first in-service update fixes the cell's radio generation. A
                                // later change, for example from 3 to 2, closes the session and
                                // returns before the network type is recorded.
                                if (tracker.currentCell.radioType.isNull()) {
                                    tracker.currentCell.radioType.setValue(tracker.generation);
                                } else if (tracker.currentCell.radioType.intValue != tracker.generation) {
                                    tracker.closeSession();
                                    return;
                                }
                                tracker.currentCell.typeCodec.switchKey(tracker.networkType);
                            }
                        } else if (tracker.serviceState == ServiceState.STATE_OUT_OF_SERVICE || tracker.serviceState == ServiceState.STATE_EMERGENCY_ONLY) {
                            // Out of service or emergency-only opens a session only when none is
                            // open.
                            if (tracker.currentCell == null) {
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
                // When disabled or while an upload is running, the timer does nothing and does not
                // re-arm itself; the uploader callbacks re-arm it.
                if (NetworkMonitor.this.enabled && NetworkMonitor.this.uploader == null) {
                    // The batch holds up to batchSize rows, oldest ID first.
                    final ArrayList<MeasRecord> batch = NetworkMonitor.this.database.loadRecords(NetworkMonitor.this.batchSize);
                    if (batch.isEmpty()) {
                        NetworkMonitor.this.scheduler.schedule(NetworkMonitor.this.nextDelay());
                        return;
                    }
                    // Building the uploader starts the send at once; the field marks the upload as
                    // in flight until a callback clears it.
                    NetworkMonitor.this.uploader = new RecordUploader(NetworkMonitor.this.config, batch) {
                        @Override
                        final void onUploadSuccess() {
                            NetworkMonitor.this.uploader = null;
                            // Only the IDs that were sent are deleted, so rows inserted during the
                            // upload stay for the next batch.
                            Iterator<MeasRecord> it = batch.iterator();
                            while (it.hasNext()) {
                                NetworkMonitor.this.database.deleteRecord(it.next());
                            }
                            if (NetworkMonitor.this.database.countRecords() == 0) {
                                NetworkMonitor.this.scheduler.schedule(NetworkMonitor.this.nextDelay());
                                return;
                            }
                            // If rows remain, the next batch follows after config.defaultPeriod
                            // instead of nextDelay.
                            NetworkMonitor.this.scheduler.schedule(NetworkMonitor.this.config.defaultPeriod);
                        }

                        @Override
                        final void onUploadFailure() {
                            NetworkMonitor.this.uploader = null;
                            // On failure no rows are deleted, so the same rows are retried on a
                            // later timer.
                            NetworkMonitor.this.scheduler.schedule(NetworkMonitor.this.nextDelay());
                        }
                    };
                }
            }
        };
    }

    /**
     * Uses the profile's flush period only once a profile version is known; until then, the config
     * default applies.
     */
    final long nextDelay() {
        return this.profile.hasVersion() ? this.profile.flushPeriod : this.config.defaultPeriod;
    }
}
