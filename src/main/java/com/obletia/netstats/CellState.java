/*
 * Holds the current cell identity and location; switching to a different mode clears the identity
 * first.
 */
package com.obletia.netstats;

import android.telephony.CellLocation;

public final class CellState {
    public final CellIdentity info = new CellIdentity();
    CellLocation cellLocation;

    public void setState(int mode) {
        if (info.state != mode) {
            info.clear();
        }
        info.state = mode;
    }
}
