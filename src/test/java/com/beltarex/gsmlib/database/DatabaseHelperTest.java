package com.beltarex.gsmlib.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each test gets a new Robolectric application and storage, so the database file does not carry
 * over.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Builds the file at the database path "database.db"; the upgrade tests rely on DatabaseHelper
     * opening this same file.
     */
    private static SQLiteDatabase createOldDatabase(int version, String... statements) {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath("database.db");
        // Creates the databases directory, which may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String statement : statements) {
            db.execSQL(statement);
        }
        // setVersion writes SQLite's user_version, the number the helper reads as the old schema
        // version.
        db.setVersion(version);
        return db;
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        return names;
    }

    @Test
    public void freshDatabaseHasAllTables() {
        // No file exists beforehand here, so this covers a new install rather than an upgrade.
        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        for (String table : new String[]{"Cells", "Strength", "Speed", "Locations"}) {
            assertTrue(table, DatabaseHelper.tableExists(db, table));
        }
        // A newly created Strength table already has the slot index column.
        assertTrue(columns(db, "Strength").contains("m_sim_slot_index"));
    }

    @Test
    public void upgradeFromVersion5MovesCellIdsAndRenamesRssi() {
        // Version 5 keeps signal rows in an RSSI table and cell ids in Locations.l_cid; one row in
        // each lets the test follow the data through the upgrade.
        SQLiteDatabase old = createOldDatabase(5,
                "CREATE TABLE Cells (_id INTEGER PRIMARY KEY, c_raw_cid INTEGER, c_area_code INTEGER, c_operator_numeric TEXT)",
                "CREATE TABLE RSSI (_id INTEGER PRIMARY KEY, m_time INTEGER, m_c_id INTEGER, m_rssi INTEGER, m_network_type INTEGER, m_service_state INTEGER, m_serving_cell_flag INTEGER, m_sim_slot_index INTEGER)",
                "CREATE TABLE Speed (_id INTEGER PRIMARY KEY, s_time INTEGER, s_speed INTEGER, s_direction INTEGER)",
                "CREATE TABLE Locations (_id INTEGER PRIMARY KEY, l_op_numeric TEXT, l_ac INTEGER, l_cid INTEGER, l_latitude REAL, l_longitude REAL, l_cell_data TEXT)",
                "INSERT INTO Locations (l_op_numeric, l_ac, l_cid, l_latitude, l_longitude, l_cell_data) VALUES ('25001', 7, 12345, 55.7, 37.6, 'Moscow')",
                "INSERT INTO RSSI (m_time, m_c_id, m_rssi) VALUES (1000, 1, -80)");
        // Closed before the helper opens the same file.
        old.close();

        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        // The upgrade ends at version 7.
        assertEquals(7, db.getVersion());
        assertFalse(DatabaseHelper.tableExists(db, "RSSI"));
        // The version 5 value 12345 from l_cid must now read back as l_raw_cid, with the area code
        // and cell data unchanged.
        Cursor c = db.rawQuery("SELECT l_raw_cid, l_ac, l_cell_data FROM Locations", null);
        assertTrue(c.moveToFirst());
        assertEquals(12345, c.getInt(0));
        assertEquals(7, c.getInt(1));
        assertEquals("Moscow", c.getString(2));
        c.close();
        // The RSSI row's value survives in Strength, and the new RSRP column stays null for old
        // rows.
        c = db.rawQuery("SELECT m_rssi, m_rsrp FROM Strength", null);
        assertTrue(c.moveToFirst());
        assertEquals(-80, c.getInt(0));
        assertTrue(c.isNull(1));
        c.close();
    }

    @Test
    public void upgradeFromVersion3DropsOldData() {
        // At version 3 only Speed exists, holding one row.
        SQLiteDatabase old = createOldDatabase(3,
                "CREATE TABLE Speed (_id INTEGER PRIMARY KEY, s_time INTEGER, s_speed INTEGER, s_direction INTEGER)",
                "INSERT INTO Speed (s_time, s_speed, s_direction) VALUES (1, 2, 0)");
        old.close();

        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM Speed", null);
        c.moveToFirst();
        // The old sample is gone rather than migrated.
        assertEquals(0, c.getInt(0));
        c.close();
        // Tables missing from the old file are created during the upgrade.
        assertTrue(DatabaseHelper.tableExists(db, "Strength"));
    }
}
