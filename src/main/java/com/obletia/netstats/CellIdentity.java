/*
 * Mutable record that a reader fills one field at a time. Every field starts at Integer.MAX_VALUE.
 * reset and clear return it to that unknown state at two depths: ids only, or everything.
 */
package com.obletia.netstats;

/**
 * The serving cell's radio state (1 GSM, 2 UMTS, 3 LTE), ids and signal values;
 * Integer.MAX_VALUE marks an unknown value.
 */
public final class CellIdentity {
    /**
     * Any value other than 1, 2 or 3, including the initial Integer.MAX_VALUE, makes all three isX
     * checks false.
     */
    public int state = Integer.MAX_VALUE;
    public int cid = Integer.MAX_VALUE;
    public int rnc = Integer.MAX_VALUE;
    public int enb = Integer.MAX_VALUE;
    public int lac = Integer.MAX_VALUE;
    public int tac = Integer.MAX_VALUE;
    public int psc = Integer.MAX_VALUE;
    public int pci = Integer.MAX_VALUE;
    public int gsmSignal = Integer.MAX_VALUE;
    public int gsmBitErrorRate = Integer.MAX_VALUE;
    public int umtsSignal = Integer.MAX_VALUE;
    public int lteRsrp = Integer.MAX_VALUE;
    public int lteRsrq = Integer.MAX_VALUE;
    public int lteCqi = Integer.MAX_VALUE;
    public int lteRssnr = Integer.MAX_VALUE;

    public boolean isGsm() {
        return state == 1;
    }

    public boolean isUmts() {
        return state == 2;
    }

    public boolean isLte() {
        return state == 3;
    }

    /**
     * Clears the cell and area ids; state and signal values stay.
     */
    public void reset() {
        // Keeps state and the signal values, so a reading can be refilled with new ids without
        // losing the signal.
        cid = Integer.MAX_VALUE;
        rnc = Integer.MAX_VALUE;
        enb = Integer.MAX_VALUE;
        lac = Integer.MAX_VALUE;
        tac = Integer.MAX_VALUE;
        psc = Integer.MAX_VALUE;
        pci = Integer.MAX_VALUE;
    }

    /**
     * Clears everything, state included.
     */
    public void clear() {
        // Calls reset first for the ids, then clears the rest.
        reset();
        state = Integer.MAX_VALUE;
        gsmSignal = Integer.MAX_VALUE;
        gsmBitErrorRate = Integer.MAX_VALUE;
        umtsSignal = Integer.MAX_VALUE;
        lteRsrp = Integer.MAX_VALUE;
        lteRsrq = Integer.MAX_VALUE;
        lteCqi = Integer.MAX_VALUE;
        lteRssnr = Integer.MAX_VALUE;
    }
}
