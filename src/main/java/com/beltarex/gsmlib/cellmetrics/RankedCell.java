package com.beltarex.gsmlib.cellmetrics;

/**
 * Raw Comparable: compareTo casts, so comparing with anything other than a RankedCell throws
 * ClassCastException.
 */
public class RankedCell implements Comparable {
    final public int cid;
    final public int lac;
    final public int psc;
    final public double signal;
    final public int technology;
    final public int netType;

    @Override
    public int compareTo(Object another) {
        return compareSignal((RankedCell) another);
    }

    /**
     * New instance of ranked cell information
     */
    public RankedCell(int cid, int lac, int psc, double signal, int technology, int netType) {
        this.cid = cid;
        this.lac = lac;
        this.psc = psc;
        this.signal = signal;
        this.technology = technology;
        this.netType = netType;
    }

    /**
     * Compare two cells to rank them by signal, strongest first
     */
    public int compareSignal(RankedCell another) {
        // The stronger signal sorts first and equal signals compare as 0. A NaN signal compares as
        // equal to every other signal.
        if (signal > another.signal)
            return -1;
        else if (signal < another.signal)
            return 1;
        else
            return 0;
    }
}
