/*
 * Receives CellImportTask's progress text through onMessage and its final number through
 * onPercent.
 */
package com.beltarex.gsmlib.importer;

public interface ImportListener {
    void onPercent(int percent);

    void onMessage(String message);
}
