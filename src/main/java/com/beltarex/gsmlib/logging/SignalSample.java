/*
 * Immutable record of one stored signal reading, passed from the sample loader to log export and
 * to the statistics updater.
 */
package com.beltarex.gsmlib.logging;

public class SignalSample {
    public final long time;
    public final int areaCode;
    public final int rawCid;
    public final int netType;
    public final int rssi;
    public final int rsrp;
    public final String cellData;
    public final String operator;
    public final int serviceState;

    /**
     * The parameter order differs from the field order, with rawCid before areaCode, so callers
     * must pass the values in that order.
     */
    public SignalSample(long time, int rawCid, int areaCode, String operator, int netType, int rssi, int rsrp, String cellData, int serviceState) {
        this.time = time;
        this.rawCid = rawCid;
        this.areaCode = areaCode;
        this.operator = operator;
        this.netType = netType;
        this.rssi = rssi;
        this.rsrp = rsrp;
        this.cellData = cellData;
        this.serviceState = serviceState;
    }

    @Override
    public String toString() {
        // Omits cellData, so two samples differing only in cell data print the same.
        return "{" +
                "time: " + time +
                ", rawCid: " + rawCid +
                ", areaCode: " + areaCode +
                ", operator: " + operator +
                ", netType: " + netType +
                ", rssi: " + rssi +
                ", rsrp: " + rsrp +
                ", serviceState: " + serviceState +
                "}";
    }
}
