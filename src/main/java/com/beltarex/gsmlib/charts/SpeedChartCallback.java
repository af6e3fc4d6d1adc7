/*
 * Receives the file that a saved speed chart was written to.
 */
package com.beltarex.gsmlib.charts;

import java.io.File;

public interface SpeedChartCallback {

    void onChartReady(File file);

}
