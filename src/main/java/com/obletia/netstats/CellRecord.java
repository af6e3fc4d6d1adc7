/*
 * Gathers every metric kept for one cell into one record, with one public field per metric.
 * Collectors update these objects in place, and StatsReport.toJson reads each field and writes it
 * under its own key. All metric fields are final and created with the record; only cellId and
 * roaming can be reassigned.
 */
package com.obletia.netstats;

import com.obletia.location.LocationTypes;
import com.obletia.netstats.Metrics.AccuracySampler;
import com.obletia.netstats.Metrics.CallSessionCodec;
import com.obletia.netstats.Metrics.CodecMapper;
import com.obletia.netstats.Metrics.DirectionCodec;
import com.obletia.netstats.Metrics.DurationTimer;
import com.obletia.netstats.Metrics.ErrorStat;
import com.obletia.netstats.Metrics.LocationTracker;
import com.obletia.netstats.Metrics.ModeCodec;
import com.obletia.netstats.Metrics.NetworkTypeCodec;
import com.obletia.netstats.Metrics.OperatorId;
import com.obletia.netstats.Metrics.ProviderSampler;
import com.obletia.netstats.Metrics.RadioTypeCodec;
import com.obletia.netstats.Metrics.RatioStat;
import com.obletia.netstats.Metrics.SignalStat;
import com.obletia.netstats.Metrics.SpeedStat;
import com.obletia.netstats.Metrics.ThroughputTracker;
import com.obletia.netstats.Metrics.TimerStat;

public final class CellRecord {
    // identity
    public       String  cellId    = "";
    /**
     * Written to the report only when true; false leaves the ROAMING key out entirely.
     */
    public       boolean roaming   = false;
    /**
     * StatsReport reads its mcc and mnc directly and writes them as the cell's MCC and MNC.
     */
    public final OperatorId operator   = new OperatorId();

    // RAT
    public final RadioTypeCodec radioType    = new RadioTypeCodec();

    // cell and area codes
    public final ModeCodec cidStat = new ModeCodec();
    /**
     * Each of these code holders is written under its own key: CID, RNC, ENB, LAC and TAC.
     */
    public final ModeCodec rncStat = new ModeCodec();
    public final ModeCodec enbStat = new ModeCodec();
    public final ModeCodec lacStat = new ModeCodec();
    public final ModeCodec tacStat = new ModeCodec();

    // PSCs and PCIs
    public final ModeCodec pscStat = new ModeCodec();
    public final ModeCodec pciStat = new ModeCodec();

    // visibility
    public final RatioStat visibility  = new RatioStat();

    // connectivity loss
    public final TimerStat lossStat = new TimerStat();

    // speed mode
    public final AccuracySampler speedStat = new AccuracySampler();

    // positioning quality
    public final ProviderSampler qposNet = new ProviderSampler(LocationTypes.FixSource.NETWORK);
    /**
     * Each sampler accepts only fixes from the source given here, so one fix updates at most one
     * of the pair.
     */
    public final ProviderSampler qposGps = new ProviderSampler(LocationTypes.FixSource.GPS);

    // technology
    public final NetworkTypeCodec typeCodec = new NetworkTypeCodec();

    // call states
    public final CallSessionCodec stateCodec = new CallSessionCodec();

    // data states
    public final DirectionCodec dataStateCodec = new DirectionCodec();

    // call events
    public final SpeedStat callStart   = new SpeedStat();
    /**
     * Six independent integer accumulators, written as CALL_START through CALL_DROP_USR.
     */
    public final SpeedStat callEnd     = new SpeedStat();
    public final SpeedStat callHoOut   = new SpeedStat();
    public final SpeedStat callHoIn    = new SpeedStat();
    public final SpeedStat callDropSys = new SpeedStat();
    public final SpeedStat callDropUsr = new SpeedStat();

    // throughputs
    public final ThroughputTracker ddlThr = new ThroughputTracker();
    /**
     * A tracker needs a positive markStart byte count before markEnd can add a bucket; download
     * and upload are kept apart.
     */
    public final ThroughputTracker dulThr = new ThroughputTracker();

    // volumes
    public final DurationTimer ddlVol = new DurationTimer();
    /**
     * Volume timers add stop minus start only when both are positive; a stop without a start adds
     * nothing.
     */
    public final DurationTimer dulVol = new DurationTimer();

    // signal metrics
    public final ErrorStat gRssi = new ErrorStat();
    public final ErrorStat gBer  = new ErrorStat();
    public final ErrorStat wRscp = new ErrorStat();
    public final ErrorStat lRsrp = new ErrorStat();
    public final ErrorStat lRsrq = new ErrorStat();
    public final ErrorStat lSnr  = new ErrorStat();
    public final ErrorStat lCqi  = new ErrorStat();

    // adjacent cells
    public final SignalStat adjWPsc = new SignalStat();
    public final SignalStat adjLPci = new SignalStat();

    /**
     * Counts per failure cause code; each key is written as the cause name, or ? when the code is
     * unknown.
     */
    public final CodecMapper fb     = new CodecMapper();

    /**
     * Counts events by value, skipping one whose cause and value match the last counted event
     * within 10 000 timestamp units.
     */
    public final LocationTracker fbPing = new LocationTracker();

    public final LocationTracker fbDnld = new LocationTracker();

    public final LocationTracker fbUpld = new LocationTracker();

    /**
     * Leaves cellId as the empty string.
     */
    public CellRecord() {

    }

    /**
     * The no-argument constructor runs first, then cellId is replaced; a null argument is stored
     * as is.
     */
    public CellRecord(String cellId) {
        this();
        this.cellId = cellId;
    }
}
