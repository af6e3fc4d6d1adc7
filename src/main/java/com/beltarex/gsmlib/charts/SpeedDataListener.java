/*
 * Receives freshly built uplink and downlink speed chart views on each refresh.
 */
package com.beltarex.gsmlib.charts;

import org.achartengine.GraphicalView;

public interface SpeedDataListener {

    void onSpeedUpdate(GraphicalView uplinkView, GraphicalView downlinkView);

}
