package com.beltarex.gsmlib.charts;

import android.util.SparseArray;

import org.achartengine.GraphicalView;

/**
 * Downlink arguments are null with one SIM; all four are null without phone-state permission.
 */
public interface RssiListener {

    void onRssiUpdate(GraphicalView uplinkView, SparseArray<String> uplinkCells, GraphicalView downlinkView, SparseArray<String> downlinkCells);

}
