/*
 * Shares one writable database among callers by reference count. The first openDatabase opens it
 * through the helper given to initialize, and the last matching closeDatabase closes it.
 */
package com.beltarex.gsmlib.database;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {
    private static final String TAG = DatabaseManager.class.getSimpleName();
    private static DatabaseManager instance;
    private static DatabaseHelper dbHelper;

    /**
     * Open and close change it with ++ and --, so the table classes call them inside synchronized
     * (DatabaseManager.class), and every open needs one close. Example: open, open, close leaves 1
     * and keeps the database open.
     */
    private volatile int openCount;
    private SQLiteDatabase database;

    public static synchronized void initialize(DatabaseHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            dbHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance() method first.");
        }

        return instance;
    }

    public SQLiteDatabase openDatabase() {
        openCount++;
        if (openCount == 1) {
            database = dbHelper.getWritableDatabase();
        }

        return database;
    }

    public void closeDatabase() {
        openCount--;
        if (openCount == 0) {
            database.close();
        }
    }
}
