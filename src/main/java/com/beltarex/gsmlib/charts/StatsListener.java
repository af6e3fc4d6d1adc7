/*
 * Receives, on the main thread, a slot id and its ranked cells.
 */
package com.beltarex.gsmlib.charts;

import com.beltarex.gsmlib.cellmetrics.RankedCell;

import java.util.List;

public interface StatsListener {

    void onStatsUpdate(int slotId, List<RankedCell> cells);

}
