/*
 * Package-local helpers that count, clear or age out rows of a named table. Each holds the
 * DatabaseManager class lock, pairs openDatabase with closeDatabase, and acts only when
 * DatabaseHelper reports that the table exists.
 */
package com.beltarex.gsmlib.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.crashlytics.android.Crashlytics;

/* package-local */ final class TableHelper {
    private static final String TAG = TableHelper.class.getSimpleName();

    /**
     * Returns -1 when the table does not exist, otherwise the row count from a compiled COUNT(*)
     * statement.
     */
    static long countRows(String tableName) {
        long count = -1;
        synchronized (DatabaseManager.class) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            if (DatabaseHelper.tableExists(db, tableName)) {
                SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM " + tableName);
                count = statement.simpleQueryForLong();
                statement.close();
            }
            DatabaseManager.getInstance().closeDatabase();
            return count;
        }
    }

    /**
     * Deletes every row in one transaction, and does nothing when the database is null or the
     * table is missing.
     */
    static void clearTable(String tableName) {
        synchronized (DatabaseManager.class) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            if (db != null && DatabaseHelper.tableExists(db, tableName)) {
                db.beginTransaction();
                db.execSQL("DELETE FROM " + tableName);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Only "Strength" and "Speed" are accepted. Any other name returns 0 without opening the
     * database.
     */
    static int deleteRowsBefore(String tableName, String timestampColName, long time) {
        int result = 0;
        if ("Strength".equals(tableName) || "Speed".equals(tableName)) {
            synchronized (DatabaseManager.class) {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                if (db != null && DatabaseHelper.tableExists(db, tableName)) {
                    try {
                        // The comparison is strict, so with time 1000 a row stamped 999 is deleted
                        // and a row stamped 1000 is kept. On an exception the error is logged and
                        // 0 is returned.
                        result = db.delete(tableName, timestampColName + " < " + time, null);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                } else {
                    Crashlytics.logException(
                            new Exception("DBManager returned null instead of database or table doesn't exist!"));
                }

                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return result;
    }
}
