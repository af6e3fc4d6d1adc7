/*
 * Receives the file that a saved strength chart was written to.
 */
package com.beltarex.gsmlib.charts;

import java.io.File;

public interface StrengthChartCallback {

    void onChartReady(File file);

}
