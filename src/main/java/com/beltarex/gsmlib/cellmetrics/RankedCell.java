package com.beltarex.gsmlib.cellmetrics;

/**
 * Raw Comparable: compareTo casts, so comparing with anything other than a RankedCell throws
 * ClassCastException.
 */
public class RankedCell implements Comparable {
    final public int cid;
    final public int color;
    final public int category;
    final public double share;
    final public int minStrength;
    final public int maxStrength;

    @Override
    public int compareTo(Object another) {
        return compareShare((RankedCell) another);
    }

    /**
     * New instance of ranked cell information
     */
    public RankedCell(int cid, int color, int category, double share, int minStrength, int maxStrength) {
        this.cid = cid;
        this.color = color;
        this.category = category;
        this.share = share;
        this.minStrength = minStrength;
        this.maxStrength = maxStrength;
    }

    /**
     * Compare two cells to rank them by share, largest first
     */
    public int compareShare(RankedCell another) {
        // The larger share sorts first and equal shares compare as 0. A NaN share compares as
        // equal to every other share.
        if (share > another.share)
            return -1;
        else if (share < another.share)
            return 1;
        else
            return 0;
    }
}
