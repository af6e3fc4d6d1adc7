package com.beltarex.gsmlib.charts;

import android.util.SparseArray;

import org.achartengine.GraphicalView;

/**
 * The SIM 2 arguments are null with one SIM; all four are null without phone-state permission.
 */
public interface RssiListener {

    void onRssiUpdate(GraphicalView sim1View, SparseArray<String> sim1Cells, GraphicalView sim2View, SparseArray<String> sim2Cells);

}
