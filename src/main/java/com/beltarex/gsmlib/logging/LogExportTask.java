/*
 * Exports serving-cell signal samples for one SIM slot into a new csv file on external storage,
 * off the main thread. doInBackground picks a unique file name, loads samples from a window of
 * hours set in preferences, and writes a header, status-change rows and data rows through
 * LogFormatter. The resulting file is cached and handed to the listener on the main thread. The
 * result is null when storage is not writable or writing fails. A listener attached after a
 * successful export receives the cached file at once.
 */
package com.beltarex.gsmlib.logging;

import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.DateFormat;

import com.crashlytics.android.Crashlytics;
import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.database.DatabaseHelper;
import com.beltarex.gsmlib.database.StrengthDao;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Writes log data into a new csv file
 */
public class LogExportTask extends AsyncTask<Void, Void, File> {
    private final int simSlot;
    /**
     * Set to null once the result is delivered or the task is cancelled.
     */
    private LogFileListener listener;
    /**
     * Stays null while the task runs and after a failed export. A listener attached then is called
     * only at completion, or never after a failure.
     */
    private File file;

    public LogExportTask(int simSlot) {
        this.simSlot = simSlot;
    }

    public void setListener(LogFileListener listener) {
        this.listener = listener;
        if (this.listener != null && file != null)
            this.listener.onFileReady(file);
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected File doInBackground(Void... params) {
        // A null file means external storage was not writable, and in that case no samples are
        // loaded.
        File file = createLogFile();
        return (file == null) ? null : writeLog(file, loadSamples(simSlot));
    }

    @Override
    protected void onPostExecute(File result) {
        finish(result);
    }

    protected void finish(File result) {
        this.file = result;
        if (listener != null)
            listener.onFileReady(file);
        listener = null;
    }

    private static List<SignalSample> loadSamples(int simSlot) {
        int period = MonitoringApplication.getPreferences().getLogSize();
        boolean filterByAreaCode = MonitoringApplication.getPreferences().isLocationSearchParams();
        // The window ends at the database's last-modified time, not the current time. For example,
        // a log size of 24 gives 24 * 3,600,000 = 86,400,000 ms before that time.
        long minTime = DatabaseHelper.getDatabaseLastModified() - period * 1000 * 60 * 60;
        return StrengthDao.loadServingRecords(minTime, filterByAreaCode, simSlot);
    }

    private static File createLogFile() {
        String rootPath = MonitoringApplication.getPreferences().getExportFolder();
        String logType = MonitoringApplication.getPreferences().isLogTypeAlternate() ? "log-detailed" : "log-short";

        File rootFolder = Environment.getExternalStorageDirectory();
        File file = null;
        // When external storage is not writable, no file is named, a non-fatal exception is
        // reported, and null reaches the listener.
        if (rootFolder.canWrite()) {
            File dir = new File(rootFolder.getPath() + "/" + rootPath);
            if (!dir.exists())
                dir.mkdir();

            // Names have minute resolution, so exports within the same minute get " (2)", " (3)"
            // and so on. The file is only named here and is created when writeLog opens it.
            String fileName = logType + "_" + DateFormat.format("yyyy-MM-dd_kk-mm", new Date());
            File testFile = new File(dir, fileName + ".csv");
            int num = 2;
            while (testFile.exists()) {
                testFile = new File(dir, fileName + " (" + num + ").csv");
                num++;
            }

            file = testFile;
        } else {
            Crashlytics.logException(new Exception("Root folder is not allowed to write files"));
        }
        return file;
    }

    private static File writeLog(File file, List<SignalSample> samples) {
        boolean detailed = MonitoringApplication.getPreferences().isLogTypeAlternate();
        boolean hexFormat = MonitoringApplication.getPreferences().isHexFormat();
        String separator = MonitoringApplication.getPreferences().getLogDelimiter();

        FileWriter outputWriter = null;
        BufferedWriter writer = null;
        try {
            outputWriter = new FileWriter(file, false);
            writer = new BufferedWriter(outputWriter);
            writer.write(LogFormatter.formatHeader(detailed, separator));

            // Starts at Integer.MIN_VALUE so that the first sample, unless its state equals that
            // value, writes a status row. After that, a status row is written only when the state
            // changes.
            int serviceStatus = Integer.MIN_VALUE;
            for (SignalSample sample : samples) {
                if (sample.serviceState != serviceStatus) {
                    serviceStatus = sample.serviceState;
                    writer.write(LogFormatter.formatStatusLine(sample.time, sample.serviceState, detailed, separator));
                }
                // Samples with raw cell id -1 contribute only a status change, not a data row.
                if (sample.rawCid == -1)
                    continue;

                writer.write(LogFormatter.formatCsvLine(sample.time, sample.operator, sample.areaCode, sample.rawCid,
                        sample.netType, sample.rssi, sample.rsrp, sample.cellData, detailed, hexFormat, separator));
            }
            writer.flush();
        } catch (IOException e) {
            Crashlytics.logException(e);
            // On a write failure the method returns null, so the listener is told no file is
            // available, though a partly written file may remain.
            file = null;
        } finally {
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            if (outputWriter != null)
                try {
                    outputWriter.close();
                } catch (IOException ignored) {
                }
        }
        return file;
    }
}
