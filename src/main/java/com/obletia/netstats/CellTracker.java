/*
 * Builds network statistics reports in fixed time windows. Each StatsReport covers one window
 * aligned to cellConfig.timeSampling and holds one CellRecord per serving cell, keyed by network
 * operator and cell ids, plus shared records for out-of-service and emergency-only time.
 * updateConfig picks the per-operator config, and refresh with the timer closes a window when it
 * ends and opens the next. onCellLocationChanged decodes the new cell and switches the current
 * record, and the embedded CallSession adds call counts to that record. A finished report leaves
 * through onSessionClosed.
 */
package com.obletia.netstats;

import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.obletia.client.QualityCodes.QualityOutcome;
import com.obletia.location.LocationFix;
import com.obletia.telemetry.AppConfig;
import com.obletia.telemetry.ProfileConfig;
import com.obletia.util.Clock;
import com.obletia.util.ScheduledTask;
import com.identity.device.provider.DeviceIdProvider;

import java.util.Map;
import java.util.regex.Pattern;

public abstract class CellTracker {
    private final ProfileConfig configRegistry;
    public final AppConfig sdkConfig;
    public final TelephonyManager telephonyManager;

    public boolean hasConfig = false;
    public boolean roaming = false;
    public ProfileConfig.NetEntry cellConfig;

    /**
     * currentSession is null between windows, and currentCell is null whenever no record is being
     * timed; endCell and closeSession reset them to null.
     */
    public StatsReport currentSession;
    public CellRecord currentCell;

    public final Metrics.OperatorId simOperator = new Metrics.OperatorId();
    public final Metrics.OperatorId networkOperator = new Metrics.OperatorId();

    /**
     * The radio state fields start at Integer.MAX_VALUE, which the stats classes here treat as no
     * value: NullableIntHolder.setValue ignores it, and DurationMap.switchKey stops counting on
     * it.
     */
    public int serviceState = Integer.MAX_VALUE;
    public int networkType = Integer.MAX_VALUE;
    public int generation = Integer.MAX_VALUE;
    public int callState = Integer.MAX_VALUE;
    public int dataState = Integer.MAX_VALUE;

    public final LocationFix position = new LocationFix();
    public final CellState cellInfo = new CellState();
    public final CallSession callSession;

    /**
     * Fires refresh at the end of the current window; openSession and refresh schedule it for
     * smplEnd - now, and closeSession cancels it.
     */
    public final ScheduledTask timer;

    public final String deviceId = DeviceIdProvider.getDeviceId();
    private final String deviceModel = Build.MODEL;
    public final String osVersion = "ANDROID_" + Build.VERSION.SDK_INT;

    public abstract void onSessionClosed(StatsReport report);

    public abstract void onCallEnded(QualityOutcome result);

    public abstract void onCallStarted();

    public CellTracker(AppConfig obletiaConfig, ProfileConfig configRegistry, TelephonyManager telephonyManager) {
        this.telephonyManager = telephonyManager;
        this.sdkConfig = obletiaConfig;
        this.configRegistry = configRegistry;

        this.timer = new ScheduledTask() {
            @Override
            public final void onTimer() {
                refresh();
            }
        };

        // Call counts go only into the current cell record, and only when ready and in service.
        // refresh runs first so the counts land in the window open at that moment. Every failure
        // outcome, not just a service drop, adds to callDropSys.
        this.callSession = new CallSession() {
            @Override
            protected final void onStarted() {
                refresh();
                if (currentCell != null && isReady() && serviceState == ServiceState.STATE_IN_SERVICE) {
                    currentCell.callStart.add(1);
                }
                onCallStarted();
            }

            @Override
            protected final void onStopped(QualityOutcome result) {
                refresh();
                if (currentCell != null && isReady() && serviceState == ServiceState.STATE_IN_SERVICE) {
                    currentCell.callEnd.add(1);
                    if (result.isFailure()) {
                        currentCell.callDropSys.add(1);
                    }
                }
                onCallEnded(result);
            }
        };
    }

    /**
     * refresh runs before the config can change, so an expired window is closed under the config
     * it was opened with. With reloadConfig false, the chosen entry stays and only hasConfig is
     * recomputed. Losing readiness closes the open session at once.
     */
    public final void updateConfig(boolean reloadConfig) {
        refresh();
        if (reloadConfig) {
            ProfileConfig registry = this.configRegistry;
            Metrics.OperatorId operator = this.simOperator;
            ProfileConfig.NetEntry found = null;
            // With an invalid SIM operator no lookup happens and cellConfig becomes null, so
            // isReady() turns false below. Pattern.matches must match the whole PLMN string, and
            // the patterns are tried in the map's iteration order.
            if (operator.isValid()) {
                String plmn = operator.asString();
                // Exact PLMN match first, then the first matching pattern
                found = registry.idNetworks.get(plmn);
                if (found == null) {
                    for (Map.Entry<String, ProfileConfig.NetEntry> candidate : registry.regexpNetworks.entrySet()) {
                        if (Pattern.matches(candidate.getKey(), plmn)) {
                            found = candidate.getValue();
                            break;
                        }
                    }
                }
            }
            this.cellConfig = found;
        }
        this.hasConfig = this.cellConfig != null;
        if (!isReady()) {
            closeSession();
        }
    }

    /**
     * refresh runs first so that a window that has ended is closed before the new cell is counted.
     */
    public final void onCellLocationChanged(CellLocation cellLocation) {
        refresh();
        // The technology checks below run on cellInfo.info after setState(generation) and reset(),
        // so any field the location does not supply keeps its reset value.
        this.cellInfo.setState(this.generation);
        this.cellInfo.info.reset();
        this.cellInfo.cellLocation = cellLocation;
        // GsmCellLocation reports -1 for an unknown field, and each such field is skipped.
        if (this.cellInfo.cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) this.cellInfo.cellLocation;
            int cid = gsmCellLocation.getCid();
            int lac = gsmCellLocation.getLac();
            int psc = gsmCellLocation.getPsc();
            // The raw cell id packs different parts depending on the radio technology
            if (cid != -1) {
                if (this.cellInfo.info.isGsm()) {
                    this.cellInfo.info.cid = cid & 65535;
                }
                // For UMTS the low 16 bits are cid and the next 16 bits are rnc: a raw 327696
                // (0x50010) gives rnc 5 and cid 16.
                if (this.cellInfo.info.isUmts()) {
                    this.cellInfo.info.cid = cid & 65535;
                    this.cellInfo.info.rnc = (cid >> 16) & 65535;
                }
                // For LTE the low 8 bits are cid and the next 20 bits are enb: a raw 4611 gives
                // cid 3 and enb 18.
                if (this.cellInfo.info.isLte()) {
                    this.cellInfo.info.cid = cid & 255;
                    this.cellInfo.info.enb = (cid >> 8) & 1048575;
                }
            }
            // The area code goes to tac on LTE and to lac otherwise. Below, psc is kept as psc on
            // UMTS, as pci on LTE, and dropped on GSM.
            if (lac != -1) {
                if (this.cellInfo.info.isLte()) {
                    this.cellInfo.info.tac = lac;
                } else {
                    this.cellInfo.info.lac = lac;
                }
            }
            if (psc != -1) {
                if (this.cellInfo.info.isUmts()) {
                    this.cellInfo.info.psc = psc;
                }
                if (this.cellInfo.info.isLte()) {
                    this.cellInfo.info.pci = psc;
                }
            }
        }
        // During a call, a UMTS or LTE cell sets qualityAlert, and a GSM cell seen after that
        // marks the call downgraded. stop() then reports FAILURE_DOWNGRADE if nothing ranks
        // higher. The GSM check runs before the alert is set, so a call that stays on GSM is never
        // marked.
        if (callSession.active) {
            if (this.cellInfo.info.isGsm() && callSession.qualityAlert) {
                callSession.downgraded = true;
            }
            if (this.cellInfo.info.isUmts()) {
                callSession.qualityAlert = true;
            }
            if (this.cellInfo.info.isLte()) {
                callSession.qualityAlert = true;
            }
        }
        if (this.cellConfig != null && isReady() && this.serviceState == ServiceState.STATE_IN_SERVICE) {
            // Close the old cell's timers before openSession picks the record for the new cell; the
            // old cell is handed back so openSession can count a call's handover out of it.
            CellRecord oldCell = this.currentCell;
            endCell();
            this.currentCell = oldCell;
            openSession();
        }
    }

    /**
     * Uses wall time from Clock.currentMillis, unlike CallSession's uptime. A window is closed
     * when now reaches smplEnd, or when now lies before smplStart as after the clock is set back;
     * openSession then starts the window that holds now. With no open session refresh does
     * nothing, so a first window has to come from openSession called directly, as
     * onCellLocationChanged does.
     */
    public final void refresh() {
        if (this.currentSession != null) {
            long now = Clock.currentMillis();
            if (this.currentSession != null && now >= this.currentSession.smplEnd) {
                closeSession();
            }
            if (this.currentSession != null && now < this.currentSession.smplStart) {
                closeSession();
            }
            if (this.currentSession != null) {
                this.timer.schedule(this.currentSession.smplEnd - now);
            } else {
                openSession();
            }
        }
    }

    public final boolean isReady() {
        return this.hasConfig && this.simOperator.isValid() && this.networkOperator.isValid();
    }

    /**
     * A new session needs isReady and a valid position fix. Then the CellRecord for the current
     * service state is selected or created and its timers resume.
     */
    public final void openSession() {
        if (isReady()) {
            if (this.currentSession == null && this.position.isValid()) {
                long now = Clock.currentMillis();
                // Windows are aligned to multiples of timeSampling: with timeSampling 900000 and
                // now 1000000, the window runs from 900000 to 1800000 and the timer is set 800000
                // ahead.
                long windowStart = now - (now % this.cellConfig.timeSampling);
                long windowEnd = this.cellConfig.timeSampling + windowStart;
                this.currentSession = new StatsReport();
                this.currentSession.terminalId = this.sdkConfig.terminalId;
                this.currentSession.userData = this.sdkConfig.userData;
                this.currentSession.plmn.copy(this.simOperator);
                this.currentSession.device = this.deviceId;
                this.currentSession.model = this.deviceModel;
                this.currentSession.os = this.osVersion;
                this.currentSession.smplStart = windowStart;
                this.currentSession.smplEnd = windowEnd;
                this.currentSession.smplLat = this.position.getLatitude();
                this.currentSession.smplLon = this.position.getLongitude();
                this.currentSession.plmn.copy(this.simOperator);
                this.timer.schedule(this.currentSession.smplEnd - now);
                // A new window starts without a current record, so no hand-out is counted for it
                // below, while an active call still counts a hand-in on the first cell.
                this.currentCell = null;
            }
            if (this.currentSession != null) {
                if (this.serviceState == ServiceState.STATE_IN_SERVICE) {
                    if (this.currentCell != null && this.callSession.active) {
                        this.currentCell.callHoOut.add(1);
                    }
                    // The key joins the network operator string, then lac, rnc or enb, then cid,
                    // separated by ".": on GSM, lac 12 and cid 345 give the operator string
                    // followed by ".12.345". Without both ids for the current technology no record
                    // is chosen, and the return also skips the position samples at the end.
                    String cellKey;
                    if (this.cellInfo.info.isGsm() && this.cellInfo.info.lac != Integer.MAX_VALUE && this.cellInfo.info.cid != Integer.MAX_VALUE) {
                        cellKey = this.networkOperator.asString() + "." + this.cellInfo.info.lac + "." + this.cellInfo.info.cid;
                    } else if (this.cellInfo.info.isUmts() && this.cellInfo.info.rnc != Integer.MAX_VALUE && this.cellInfo.info.cid != Integer.MAX_VALUE) {
                        cellKey = this.networkOperator.asString() + "." + this.cellInfo.info.rnc + "." + this.cellInfo.info.cid;
                    } else if (this.cellInfo.info.isLte() && this.cellInfo.info.enb != Integer.MAX_VALUE && this.cellInfo.info.cid != Integer.MAX_VALUE) {
                        cellKey = this.networkOperator.asString() + "." + this.cellInfo.info.enb + "." + this.cellInfo.info.cid;
                    } else {
                        cellKey = null;
                    }
                    if (cellKey == null) {
                        this.currentCell = null;
                        return;
                    }
                    if (this.callSession.active) {
                        this.callSession.cellKey = cellKey;
                    }
                    // Returning to a cell within the same window reuses its record, so times and
                    // counts add up across visits. For a new record the ids are copied once; any
                    // id still at Integer.MAX_VALUE stays null in its holder.
                    this.currentCell = this.currentSession.cells.get(cellKey);
                    if (this.currentCell == null) {
                        this.currentCell = new CellRecord(cellKey);
                        this.currentCell.roaming = this.roaming;
                        this.currentCell.operator.copy(this.networkOperator);
                        this.currentCell.cidStat.setValue(this.cellInfo.info.cid);
                        this.currentCell.rncStat.setValue(this.cellInfo.info.rnc);
                        this.currentCell.enbStat.setValue(this.cellInfo.info.enb);
                        this.currentCell.lacStat.setValue(this.cellInfo.info.lac);
                        this.currentCell.tacStat.setValue(this.cellInfo.info.tac);
                        this.currentCell.pscStat.setValue(this.cellInfo.info.psc);
                        this.currentCell.pciStat.setValue(this.cellInfo.info.pci);
                        this.currentSession.cells.put(cellKey, this.currentCell);
                    }
                    // These run on every visit: radioType is overwritten, visibility.start() does
                    // nothing if already running, and typeCodec moves its running time to the
                    // current networkType.
                    this.currentCell.radioType.setValue(this.generation);
                    this.currentCell.visibility.start();
                    this.currentCell.typeCodec.switchKey(this.networkType);
                    this.currentCell.stateCodec.apply(this.callState, this.dataState);
                    if (this.callSession.active) {
                        this.currentCell.callHoIn.add(1);
                    }
                }
                // Out-of-service and emergency-only time each go into one shared record per
                // window, under a fixed key and with no cell ids.
                if (this.serviceState == ServiceState.STATE_OUT_OF_SERVICE) {
                    this.currentCell = this.currentSession.cells.get("$OUT_OF_SERVICE$");
                    if (this.currentCell == null) {
                        this.currentCell = new CellRecord("$OUT_OF_SERVICE$");
                        this.currentCell.operator.copy(this.networkOperator);
                        this.currentSession.cells.put("$OUT_OF_SERVICE$", this.currentCell);
                    }
                    this.currentCell.visibility.start();
                }
                if (this.serviceState == ServiceState.STATE_EMERGENCY_ONLY) {
                    this.currentCell = this.currentSession.cells.get("$EMERGENCY_ONLY$");
                    if (this.currentCell == null) {
                        this.currentCell = new CellRecord("$EMERGENCY_ONLY$");
                        this.currentCell.operator.copy(this.networkOperator);
                        this.currentSession.cells.put("$EMERGENCY_ONLY$", this.currentCell);
                    }
                    this.currentCell.visibility.start();
                    this.currentCell.stateCodec.apply(this.callState, this.dataState);
                }
                // The current position is fed to the chosen record's location statistics each time
                // a record is chosen here.
                if (this.currentCell != null) {
                    CellRecord cellRecord = this.currentCell;
                    LocationFix locationFix = this.position;
                    cellRecord.speedStat.onSample(locationFix);
                    cellRecord.qposNet.onSample(locationFix);
                    cellRecord.qposGps.onSample(locationFix);
                }
            }
        }
    }

    /**
     * endCell runs first so the current record's running times are folded in before the report is
     * handed to onSessionClosed; the report is then dropped from this tracker.
     */
    public final void closeSession() {
        endCell();
        if (this.currentSession != null) {
            this.timer.cancel();
            onSessionClosed(this.currentSession);
            this.currentSession = null;
        }
    }

    /**
     * Stops every running statistic of the current record and clears currentCell; a later
     * openSession starts them again. The visibility stopwatch is stopped by hand: its elapsed
     * span, divided by 1000 and rounded up with a minimum of 1, is added to accumulated, so a span
     * of 2500 adds 3. Setting startTime to -1 marks it stopped.
     */
    public final void endCell() {
        if (this.currentCell != null) {
            CellRecord cellRecord = this.currentCell;
            cellRecord.speedStat.stopCounting();
            cellRecord.qposNet.stopCounting();
            cellRecord.qposGps.stopCounting();
            Stopwatch stopwatch = cellRecord.visibility;
            if (stopwatch.isRunning()) {
                stopwatch.accumulated += stopwatch.elapsedSeconds();
            }
            stopwatch.startTime = -1;
            cellRecord.typeCodec.stopCounting();
            cellRecord.stateCodec.stopCounting();
            cellRecord.dataStateCodec.stopCounting();
            cellRecord.gRssi.stopCounting();
            cellRecord.gBer.stopCounting();
            cellRecord.wRscp.stopCounting();
            cellRecord.lRsrp.stopCounting();
            cellRecord.lRsrq.stopCounting();
            cellRecord.lSnr.stopCounting();
            cellRecord.lCqi.stopCounting();
            cellRecord.adjWPsc.stopCounting();
            cellRecord.adjLPci.stopCounting();
            this.currentCell = null;
        }
    }
}
