package com.beltarex.gsmlib.logging;

import java.io.File;

/**
 * Notified when the log file has been written. Receives null if it's not possible to write data.
 */
public interface LogFileListener {
    /**
     * Also called from setListener if the export has already produced a file.
     */
    void onFileReady(File logFile);
}
