/*
 * Stores network speed samples in the Speed table and reads them back into chart series. Each
 * sample is a pair of rows sharing s_time, direction 0 for download and 1 for upload, and reading
 * splits rows back by that flag. Each database access here goes through DatabaseManager under a
 * lock on DatabaseManager.class, with openDatabase matched by closeDatabase. Counting, clearing
 * and trimming go to TableHelper.
 */
package com.beltarex.gsmlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.beltarex.gsmlib.charts.SpeedSeries;
import com.beltarex.gsmlib.util.NullLogger;

public final class SpeedTable {
    private static final String TAG = SpeedTable.class.getSimpleName();

    public static void insertSpeedSample(long time, long downSpeed, long upSpeed) {
        ContentValues downValues = new ContentValues();
        downValues.put("s_time", time);
        downValues.put("s_speed", downSpeed);
        downValues.put("s_direction", 0);
        ContentValues upValues = new ContentValues();
        upValues.put("s_time", time);
        upValues.put("s_speed", upSpeed);
        upValues.put("s_direction", 1);
        synchronized (DatabaseManager.class) {
            final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            if (database != null) {
                // Both rows go in one transaction; if anything in the block throws, the exception
                // is dropped and endTransaction rolls back, so no half pair is stored.
                try {
                    database.beginTransaction();
                    database.insert("Speed", null, downValues);
                    database.insert("Speed", null, upValues);
                    database.setTransactionSuccessful();
                } catch (Exception ignore) {
                } finally {
                    database.endTransaction();
                }
            }
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Appends to both series only rows newer than downSeries's last time, so repeated calls skip
     * rows at or before that time.
     */
    public static void readSpeedSeries(SpeedSeries downSeries, SpeedSeries upSeries) {
        final double t = downSeries.getLastTime();
        // A mismatch is only logged, and downSeries's last time is used for both series.
        if (t != upSeries.getLastTime()) {
            NullLogger.logError(TAG, "Last times of speed series are not equal!");
        }

        Cursor cursor = null;
        synchronized (DatabaseManager.class) {
            final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            if (database != null) {
                // Without a last time, read the last three minutes
                final double time = (t == Double.MAX_VALUE) ? System.currentTimeMillis() - 3 * 60 * 1000 : t;
                try {
                    // Rows come back in ascending s_time order, so points are added oldest first.
                    // Example: last time 5,000 with rows at 4,000, 5,000 and 6,000 reads only the
                    // 6,000 pair.
                    cursor = database.query("Speed", new String[]{"s_time", "s_speed", "s_direction"}, "s_time > ?"
                            , new String[]{String.valueOf(time)}, null, null, "s_time");
                    int timeIndex = cursor.getColumnIndex("s_time");
                    int speedIndex = cursor.getColumnIndex("s_speed");
                    int directionIndex = cursor.getColumnIndex("s_direction");
                    while (cursor.moveToNext()) {
                        long sampleTime = cursor.getLong(timeIndex);
                        int speed = cursor.getInt(speedIndex);
                        int direction = cursor.getInt(directionIndex);
                        // Direction values match insertSpeedSample; rows with any other value are
                        // skipped.
                        if (direction == 0) {
                            downSeries.addPoint(sampleTime, speed);
                        }
                        if (direction == 1) {
                            upSeries.addPoint(sampleTime, speed);
                        }
                    }
                } catch (SQLiteException ignore) {
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // Runs even when openDatabase returned null, keeping the open count balanced.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Gets the total number of speed samples.
     * @return Total number of speed samples in table.
     */
    public static long getSpeedCount() {
        return TableHelper.countRows("Speed");
    }

    /**
     * Clears all speed samples.
     */
    public static void clearSpeed() {
        TableHelper.clearTable("Speed");
    }

    /**
     * Applies {@link TableHelper#deleteRowsBefore} to the Speed table by its s_time column.
     * @param timeMillis Time limit.
     * @return The result of {@link TableHelper#deleteRowsBefore}.
     */
    public static int deleteSpeedBefore(long timeMillis) {
        // Both rows of a pair share s_time, so a cutoff keeps or removes them together.
        return TableHelper.deleteRowsBefore("Speed", "s_time", timeMillis);
    }
}
