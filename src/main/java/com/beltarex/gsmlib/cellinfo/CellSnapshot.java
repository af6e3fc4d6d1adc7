package com.beltarex.gsmlib.cellinfo;

import com.beltarex.gsmlib.util.CellInfoUtils;

/**
 * A snapshot of information that describes a cell each time we see it.
 */
public class CellSnapshot implements Comparable {
    private final int rawCid;
    private final int areaCode;
    private final String operator;
    private final int technology;
    private final int netType;
    private final int channel;
    private final int signalLevel;
    private final int asu;
    private final int rsrp;
    // if this is primary cell
    private final boolean primary;

    // SIM slot associated with this cell snapshot
    private final int slot;

    @Override
    public int compareTo(Object another) {
        // The cast throws ClassCastException if the argument is not a CellSnapshot.
        return compareRank((CellSnapshot) another);
    }

    /**
     * Called by {@link CellInfoMonitor} to instantiate
     */
    CellSnapshot(int slot, int rawCid, int areaCode, String operator, int netType,
                 int channel, int signalLevel, int asu, int rsrp, boolean primary) {
        this.rawCid = rawCid;
        this.areaCode = areaCode;
        this.operator = operator;
        this.netType = netType;
        // Technology is derived from netType once, so the two always agree within a snapshot.
        this.technology = CellInfoUtils.getNetworkTypeCategory(netType);
        this.channel = channel;
        this.signalLevel = signalLevel;
        this.asu = asu;
        this.rsrp = rsrp;
        this.primary = primary;
        this.slot = slot;
    }

    public int getRawCid() {
        return rawCid;
    }

    /**
     * -1 for CDMA cells, which carry no area code.
     */
    public int getAreaCode() {
        return areaCode;
    }

    public String getOperator() {
        return operator;
    }

    public int getTechnology() {
        return technology;
    }

    public int getNetType() {
        return netType;
    }

    public boolean isPrimary() {
        return primary;
    }

    public int getAsu() {
        return asu;
    }

    /**
     * Integer.MAX_VALUE when no RSRP was available, which is the case for every non-LTE snapshot.
     */
    public int getRsrp() {
        return rsrp;
    }

    /**
     * The subId of the monitor that built the snapshot; -1 for the default monitor.
     */
    public int getSlot() {
        return slot;
    }

    @Override
    public String toString() {
        return "{" +
                "rawCid: " + rawCid +
                ", ac: " + areaCode +
                ", operator: " + operator +
                ", netType: " + netType +
                ", technology: " + technology +
                ", asu: " + asu +
                ", rsrp: " + rsrp +
                ", primary: " + primary +
                ", slot: " + slot + '}';
    }

    /**
     * Compare two snapshots to rank them based on primary state and signal strength
     */
    public int compareRank(final CellSnapshot another) {
        // In an ascending sort, non-primary cells come first, weaker before stronger, and the
        // primary cell comes last. For example, asu 10 against asu 20 gives -1. Equal primary
        // state and equal asu give 0.
        int result = 0;

        // Comparing a snapshot with itself always gives 0.
        if (this != another) {
            if (this.primary != another.primary) {
                // the primary cell is ranked after non-primary cells
                result = this.primary ? 1 : -1;
            } else if (this.asu != another.asu) {
                // the cell with the greater signal strength is ranked after the weaker one
                result = (this.asu > another.asu) ? 1 : -1;
            }
        }

        return result;
    }
}
