package com.beltarex.gsmlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

public final class LocationTable {
    private static final String TAG = LocationTable.class.getSimpleName();

    /**
     * Inserts locations into Locations table.
     * @param values List of ContentValues objects for all locations. Nothing is done if it is null.
     */
    public static void insertLocations(ArrayList<ContentValues> values) {
        // A null list is ignored, and an empty list commits an empty transaction.
        if (values == null) {
            return;
        }
        synchronized (DatabaseManager.class) {
            final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            if (database != null) {
                // All rows go in one transaction, so an exception rolls back the whole batch. A
                // row that insert() rejects returns -1 without throwing and is skipped.
                database.beginTransaction();
                try {
                    for (ContentValues contentValues : values) {
                        database.insert("Locations", null, contentValues);
                    }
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
     * Finds location cell data by raw CID, optionally also by area code.
     *
     * @param cRawCid    Current raw CID.
     * @param ac         Current Area Code.
     * @param filterByAc Whether the area code must match too.
     * @return Corresponding location data, or {@code null} if data not found.
     */
    public static String findLocationCellData(int cRawCid, int ac, boolean filterByAc) {
        String cellData = null;
        Cursor cursor = null;
        synchronized (DatabaseManager.class) {
            final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            if (database != null) {
                try {
                    // Both values are ints, so they are concatenated without quoting. When
                    // filterByAc is false, any area code matches.
                    String where = "l_raw_cid = " + cRawCid;
                    if (filterByAc) {
                        where += " AND l_ac = " + ac;
                    }
                    cursor = database.query("Locations", new String[]{"l_cell_data", "l_ac"}, where, null, null, null, null);
                    // Only the first matching row's data is returned. An SQLite error gives null.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        cellData = cursor.getString(cursor.getColumnIndex("l_cell_data"));
                    }
                } catch (SQLiteException ignore) {
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            DatabaseManager.getInstance().closeDatabase();
        }
        return cellData;
    }

    /**
     * Clears all locations.
     */
    public static void clearLocations() {
        TableHelper.clearTable("Locations");
    }

    /**
     * Gets the total number of locations.
     *
     * @return Total number of locations in table.
     */
    public static long getLocationCount() {
        return TableHelper.countRows("Locations");
    }
}
