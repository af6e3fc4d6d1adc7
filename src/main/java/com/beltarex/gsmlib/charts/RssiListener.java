package com.beltarex.gsmlib.charts;

import android.util.SparseArray;

import org.a.b_2;

/**
 * Downlink arguments are null with one SIM; all four are null without phone-state permission.
 */
public interface RssiListener {

    void onRssiUpdate(b_2 uplinkView, SparseArray<String> uplinkCells, b_2 downlinkView, SparseArray<String> downlinkCells);

}
