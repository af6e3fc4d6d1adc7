/*
 * Creates and upgrades the app's SQLite database, file database.db at schema version 7, through
 * SQLiteOpenHelper. A new database gets the Cells, Strength, Speed and Locations tables from
 * onCreate. onUpgrade picks its steps from the old version: versions 1 to 4 are dropped and
 * rebuilt empty, while 5 and 6 are migrated with their rows kept. Static helpers report the
 * modification time of the databases directory and whether a table exists.
 */
package com.beltarex.gsmlib.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.util.NullLogger;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private final String databaseDirectory;

    public DatabaseHelper() {
        // Raising the 7 makes SQLiteOpenHelper call onUpgrade with the stored version, so each new
        // version needs a matching case there.
        super(MonitoringApplication.getInstance(), "database.db", null, 7);
        NullLogger.logEvent(TAG, "Constructor called");

        databaseDirectory = getDatabaseDirectory();
    }

    /**
     * From API 17 the path comes from the app's data directory; earlier systems use the fixed
     * /data/data/<package>/databases/ form.
     */
    private static String getDatabaseDirectory() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return MonitoringApplication.getInstance().getApplicationInfo().dataDir + "/databases/";
        }
        return "/data/data/" + MonitoringApplication.getInstance().getPackageName() + "/databases/";
    }

    /**
     * Builds the current schema; onUpgrade also calls it after dropping old tables, so it must
     * create every table the rest of the app reads.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        NullLogger.logEvent(TAG, "onCreate()");

        // Known cells
        db.execSQL("CREATE TABLE Cells (_id INTEGER PRIMARY KEY, c_raw_cid INTEGER, c_area_code INTEGER, c_operator_numeric TEXT)");

        // For cell strength history
        db.execSQL("CREATE TABLE Strength (_id INTEGER PRIMARY KEY, m_time INTEGER, m_c_id INTEGER, m_rssi INTEGER, m_rsrp INTEGER, m_network_type INTEGER, m_service_state INTEGER, m_serving_cell_flag INTEGER, m_sim_slot_index INTEGER)");

        // For speed history
        db.execSQL("CREATE TABLE Speed (_id INTEGER PRIMARY KEY, s_time INTEGER, s_speed INTEGER, s_direction INTEGER)");

        // For location data
        db.execSQL("CREATE TABLE Locations (_id INTEGER PRIMARY KEY, l_op_numeric TEXT, l_ac INTEGER, l_raw_cid INTEGER, l_latitude REAL, l_longitude REAL, l_cell_data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases do not fall through: each old version runs only the steps listed under it, so case
        // 5 calls both migrations itself. Example: a version 6 database only renames RSSI and adds
        // m_rsrp.
        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
            case 4:
                // Recreate all tables
                db.execSQL("DROP TABLE IF EXISTS Cells");
                db.execSQL("DROP TABLE IF EXISTS Strength");
                db.execSQL("DROP TABLE IF EXISTS Speed");
                db.execSQL("DROP TABLE IF EXISTS Locations");
                // Rows from versions 1 to 4 are lost; the tables are rebuilt empty at the current
                // schema.
                onCreate(db);
                break;

            case 5:
                // Rebuild "Locations", copying l_cid into l_raw_cid
                migrateLocationsTable(db);
                // Rename "RSSI" to "Strength" and add the RSRP column
                migrateStrengthTable(db);
                break;

            case 6:
                // Rename "RSSI" to "Strength" and add the RSRP column
                migrateStrengthTable(db);
                break;

            default:
                break;
        }
    }

    /**
     * Rebuilds Locations inside one transaction. It renames the table to tmp_Locations, creates
     * the new table, copies the rows with old l_cid landing in l_raw_cid, then drops the copy.
     */
    private void migrateLocationsTable(SQLiteDatabase db) {
        db.beginTransaction();

        StringBuilder quoted = new StringBuilder();
        String tableName = "Locations";
        String tmpTableName = "tmp_" + tableName;
        String columnOld;
        String columnNew;

        // Rename table
        quoted.setLength(0);
        quoted.append("ALTER TABLE ").append(tableName).append(" RENAME TO ").append(tmpTableName);
        db.execSQL(quoted.toString());

        // Create a new table
        quoted.setLength(0);
        // Column order here puts l_raw_cid before l_ac, unlike onCreate; the INSERT names every
        // column, so the order does not affect the copy.
        quoted.append("CREATE TABLE Locations (_id INTEGER PRIMARY KEY, l_op_numeric TEXT, l_raw_cid INTEGER, l_ac INTEGER, l_latitude REAL, l_longitude REAL, l_cell_data TEXT)");
        db.execSQL(quoted.toString());

        // Copy the data
        quoted.setLength(0);
        quoted.append("INSERT INTO ").append(tableName).append("(");
        columnNew = "l_op_numeric";
        quoted.append(columnNew).append(", ");
        columnNew = "l_raw_cid";
        quoted.append(columnNew).append(", ");
        columnNew = "l_ac";
        quoted.append(columnNew).append(", ");
        columnNew = "l_latitude";
        quoted.append(columnNew).append(", ");
        columnNew = "l_longitude";
        quoted.append(columnNew).append(", ");
        columnNew = "l_cell_data";
        quoted.append(columnNew);
        quoted.append(")");
        quoted.append(" SELECT ");
        columnOld = "l_op_numeric";
        quoted.append(columnOld).append(", ");
        columnOld = "l_cid";
        quoted.append(columnOld).append(", ");
        columnOld = "l_ac";
        quoted.append(columnOld).append(", ");
        columnOld = "l_latitude";
        quoted.append(columnOld).append(", ");
        columnOld = "l_longitude";
        quoted.append(columnOld).append(", ");
        columnOld = "l_cell_data";
        quoted.append(columnOld);
        quoted.append(" FROM ").append(tmpTableName);
        db.execSQL(quoted.toString());

        // Drop the old table
        quoted.setLength(0);
        quoted.append("DROP TABLE ").append(tmpTableName);
        db.execSQL(quoted.toString());

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Works on a table named RSSI without m_rsrp, as versions 5 and 6 have; the added column is
     * null for existing rows.
     */
    private void migrateStrengthTable(SQLiteDatabase db) {
        db.beginTransaction();
        db.execSQL("ALTER TABLE RSSI RENAME TO Strength");
        db.execSQL("ALTER TABLE Strength ADD COLUMN m_rsrp INTEGER");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Reads File.lastModified on the databases directory path, which gives 0 when the path does
     * not exist.
     */
    public static long getDatabaseLastModified() {
        final String databaseFullPath = getDatabaseDirectory();
        return (new File(databaseFullPath)).lastModified();
    }

    static boolean tableExists(SQLiteDatabase db, String tableName) {
        // A table exists only when the count of matching sqlite_master rows is exactly 1; a null
        // name is bound as the text "null".
        final SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?");
        statement.bindString(1, String.valueOf(tableName));
        final boolean exists = statement.simpleQueryForLong() == 1;
        statement.close();
        return exists;
    }
}
