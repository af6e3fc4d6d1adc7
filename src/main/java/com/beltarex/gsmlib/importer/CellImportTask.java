/*
 * Imports a csv file of cell locations off the main thread. It opens the file, counts its lines
 * and samples it to choose hex or decimal parsing, empties the location table, then parses each
 * line and inserts the accepted records in batches of 100. Progress text and the final record
 * count go to an optional listener. They are also cached, so a listener attached later catches up.
 * Cancelling only detaches the listener, because the read loop never checks for cancellation.
 */
package com.beltarex.gsmlib.importer;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.beltarex.gsmlib.database.LocationTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Imports cell locations from a csv file into the location table.
 */
public class CellImportTask extends AsyncTask<Void, String, Integer> {
    private final File file;
    private final String prefix;
    /**
     * Only one listener is held. It is set to null once the task finishes or is cancelled.
     */
    private ImportListener listener;
    // cached values
    private String lastMessage;
    /**
     * Stays null until onPostExecute runs, so setListener replays a number only after completion.
     */
    private Integer lastPercent;

    public CellImportTask(File file, String actionTitle) {
        this.file = file;
        // The trailing space separates the title from the percentage. For example, the title
        // "Import" yields messages such as "Import 40%".
        this.prefix = actionTitle + " ";
    }

    /**
     * Replays the cached message, and after completion the cached result, to the new listener. If
     * no progress update has reached the main thread yet, onMessage receives null.
     */
    public void setListener(ImportListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.onMessage(lastMessage);
            if (lastPercent != null)
                listener.onPercent(lastPercent);
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        lastMessage = values[0];
        if (listener != null)
            listener.onMessage(lastMessage);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Caches the returned record count and passes it to onPercent. It then releases the
        // listener, so this task sends it nothing further.
        this.lastPercent = result;
        if (listener != null)
            listener.onPercent(result);
        listener = null;
    }

    /**
     * @return the number of records read successfully
     */
    @Override
    protected Integer doInBackground(Void... voids) {
        FileReader fr;
        BufferedReader br;
        // Published before the file is opened, so 0% is shown even when opening fails and the task
        // returns 0.
        publishProgress(prefix + "0%");

        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);
        } catch (FileNotFoundException e) {
            return 0;
        }

        boolean usesHex = false;
        // Keeps Integer.MAX_VALUE if counting throws, which avoids division by zero and makes
        // every reported percent 0. If detection throws, parsing stays decimal.
        int fileSize = Integer.MAX_VALUE;
        try {
            fileSize = CellRecordParser.countLines(file);
            usesHex = CellRecordParser.usesHexCellIds(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Existing locations are deleted before any line is parsed. The table then holds only this
        // file's records, or only the batches inserted before a read error.
        LocationTable.clearLocations();

        int numRead = 0;
        try {
            String line;
            ArrayList<ContentValues> values = new ArrayList<ContentValues>();
            // Records are buffered in values and flushed every 100 parsed records, and
            // lastProcessed marks the count at the last flush. Lines for which the parser returns
            // null are skipped and not counted.
            int lastProcessed = 0;
            while ((line = br.readLine()) != null) {
                ContentValues parsed;
                if (usesHex)
                    parsed = CellRecordParser.parseHexRecord(line);
                else
                    parsed = CellRecordParser.parseDecimalRecord(line);

                if (parsed != null) {
                    values.add(parsed);
                    numRead++;

                    if (numRead >= lastProcessed + 100) {
                        LocationTable.insertLocations(values);
                        values.clear();
                        lastProcessed = numRead;
                        // The percentage is parsed records over newline count. For example, 300
                        // records in a 1,000-line file gives 300 * 100 / 1000 = 30%.
                        int percent = lastProcessed * 100 / fileSize;
                        publishProgress(prefix + percent + "%");
                    }
                }
            }
            // Flushes the last partial batch, for example the final 37 records of 1,237.
            LocationTable.insertLocations(values);
        } catch (IOException e) {
            e.printStackTrace();
            // Returns 0 even though batches inserted before the error stay in the table.
            return 0;
        } finally {
            try {
                br.close();
                fr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return numRead;
    }
}
