package com.beltarex.gsmlib.charts;

import org.a.b_2;

/**
 * Called on the main thread about once a second with both freshly built views.
 */
public interface SpeedDataListener {

    void onSpeedUpdate(b_2 uplinkView, b_2 downlinkView);

}
