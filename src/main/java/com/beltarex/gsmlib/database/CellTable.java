package com.beltarex.gsmlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * Static helpers for the Cells table. Every access holds the DatabaseManager.class lock around
 * openDatabase/closeDatabase so the shared open count stays balanced.
 */
public final class CellTable {
    private static final String TAG = CellTable.class.getSimpleName();

    /**
     * Inserts a cell into Cells table.
     *
     * @param rawCid  The raw CID.
     * @param ac      The Area Code.
     * @param opNumer The Operator Numeric.
     * @return Assigned cell ID, or (-1) if the cell could not be inserted.
     */
    public static long insertCell(int rawCid, int ac, String opNumer) {
        // Stays -1 when the database cannot be opened or the insert throws. SQLiteDatabase.insert
        // itself also returns -1 on failure.
        long cId = -1;
        ContentValues values = new ContentValues();
        values.put("c_raw_cid", rawCid);
        values.put("c_area_code", ac);
        values.put("c_operator_numeric", opNumer);
        synchronized (DatabaseManager.class) {
            final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            if (database != null) {
                database.beginTransaction();
                long insertedId;
                try {
                    insertedId = database.insert("Cells", null, values);
                    database.setTransactionSuccessful();
                } catch (Exception ignore) {
                    insertedId = cId;
                } finally {
                    database.endTransaction();
                }
                cId = insertedId;
            }
            DatabaseManager.getInstance().closeDatabase();
            return cId;
        }
    }

    /**
     * Finds cell ID by raw CID and area code.
     *
     * @param cRawCid The raw CID.
     * @param ac      The Area Code.
     * @return Corresponding cell ID, or (-1) if error or cell not found.
     */
    public static long findCellId(int cRawCid, int ac) {
        long cellId = -1;
        Cursor cursor = null;
        synchronized (DatabaseManager.class) {
            final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            if (database != null) {
                try {
                    cursor = database.query("Cells", new String[]{"_id"},
                            "c_raw_cid = ? AND c_area_code = ?",
                            new String[]{String.valueOf(cRawCid), String.valueOf(ac)},
                            null, null, null);
                    // Only the first matching row is used, and operator numeric is not part of the
                    // match. An SQLite error leaves the result at -1.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        cellId = cursor.getInt(cursor.getColumnIndex("_id"));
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
        return cellId;
    }
}
