/*
 * Stores measurement reports as JSON text rows in one SQLite table keyed by an integer ID, and
 * lets callers count them, load them oldest-ID-first and delete them. The writable database is
 * opened once, when the instance is built, and kept in a public field that other code also inserts
 * through directly. Every method does nothing, or returns zero or an empty list, when that field
 * is null.
 */
package com.obletia.telemetry;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public final class MeasureDatabase extends SQLiteOpenHelper {
    /**
     * Field initializers run after the super constructor, so opening the database here triggers
     * onCreate the first time the database file is created.
     */
    public SQLiteDatabase database = getWritableDatabase();

    public MeasureDatabase(Context context, String dbName) {
        super(context, dbName, null, 1);
    }

    public final void deleteRecord(MeasRecord record) {
        if (this.database != null) {
            // ID is the primary key, so this removes at most one row; an id with no matching row
            // removes nothing.
            this.database.delete("MeasRecords", "ID = " + record.id, null);
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // INTEGER PRIMARY KEY makes ID the rowid, so an insert that omits ID gets one from SQLite,
        // normally one above the current largest; loadRecords relies on this when it orders by ID
        // to return the oldest rows first.
        db.execSQL("CREATE TABLE MeasRecords (ID INTEGER PRIMARY KEY, JSON TEXT)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public final long countRecords() {
        if (this.database == null) {
            return 0;
        }
        Cursor cursor = this.database.rawQuery("SELECT COUNT() FROM MeasRecords", null);
        if (cursor == null) {
            return 0;
        }
        int count;
        try {
            // An empty result or a failed move leaves the count at zero instead of reading a
            // missing row.
            if (cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                count = 0;
            } else {
                count = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    public final ArrayList<MeasRecord> loadRecords(int limit) {
        ArrayList<MeasRecord> records = new ArrayList();
        if (this.database == null) {
            return records;
        }
        // A limit of zero or less passes no LIMIT, so every row is returned; for example,
        // loadRecords(1) returns only the row with the lowest ID.
        Cursor cursor = this.database.query("MeasRecords", null, null, null, null, null, "ID ASC", limit > 0 ? String.valueOf(limit) : null);
        if (cursor == null) {
            return records;
        }
        try {
            // The getCount check is needed because a do-while loop reads one row before testing
            // moveToNext, and an empty cursor has no row to read.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    MeasRecord measRecord = new MeasRecord();
                    measRecord.id = cursor.getLong(cursor.getColumnIndex("ID"));
                    measRecord.json = cursor.getString(cursor.getColumnIndex("JSON"));
                    records.add(measRecord);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return records;
    }
}
