/*
 * Stores and reads per-cell signal samples in the Strength table, joined to Cells (and to
 * Locations for serving records) through the cell row id. Every database method takes the
 * DatabaseManager class lock, opens the database and calls closeDatabase before it returns.
 * buildStrengthValues turns one reading into a row, creating its Cells row if needed, and
 * insertStrengths writes a batch of such rows in a single transaction. The read methods filter by
 * sample time, SIM slot or cid and either build labels, chart points, thinned serving samples or
 * per-cid statistics. Counting, clearing and age-based deletion are passed to TableHelper.
 */
package com.beltarex.gsmlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.SparseArray;

import com.beltarex.gsmlib.cellmetrics.CellStats;
import com.beltarex.gsmlib.charts.CellTrack;
import com.beltarex.gsmlib.logging.SignalSample;
import com.beltarex.gsmlib.util.CellInfoUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class StrengthDao {
    private static final String TAG = StrengthDao.class.getSimpleName();

    /**
     * Maps each raw cid seen on the given slot after time to its formatted label. The result is
     * empty when the database is not available or the query fails before any row is read.
     */
    public static SparseArray<String> loadCellTypes(long time, int slotIndex, boolean justCellCategory) {
        SparseArray<String> cellTypes = new SparseArray<>();
        // Holding the class lock across openDatabase and closeDatabase keeps each open paired with
        // its close, even when db is null.
        synchronized (DatabaseManager.class) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            if (db != null) {
                Cursor c = null;
                try {
                    // Because of the LEFT JOIN, a sample without a Cells row has a NULL c_raw_cid,
                    // and "!= -1" is not true for NULL, so such rows are dropped along with cid
                    // -1. DISTINCT applies to the cid and network-type pair, so one cid can come
                    // back once per network type.
                    c = db.rawQuery("SELECT DISTINCT c_raw_cid, m_network_type " +
                                    "FROM Strength " +
                                    "LEFT OUTER JOIN Cells   ON Strength.m_c_id = Cells._id " +
                                    "WHERE m_time > ? AND m_sim_slot_index = ? AND c_raw_cid != -1",
                            new String[]{String.valueOf(time), String.valueOf(slotIndex)});
                    final int rawCIdIndex = c.getColumnIndex("c_raw_cid");
                    final int netTypeIndex = c.getColumnIndex("m_network_type");
                    while (c.moveToNext()) {
                        int rawCId = c.getInt(rawCIdIndex);
                        String value = CellInfoUtils.formatCellValue(rawCId,
                                CellInfoUtils.getNetworkTypeCategory(c.getInt(netTypeIndex)),
                                justCellCategory);
                        // A later row for the same cid overwrites the earlier label, so a cid seen
                        // under two network types keeps the label of the last row read.
                        cellTypes.put(rawCId, value);
                    }
                } catch (SQLiteException e) {
                    // query errors are ignored; what was read so far is returned
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            DatabaseManager.getInstance().closeDatabase();
            return cellTypes;
        }
    }

    /**
     * A null or empty list returns before the lock is taken.
     */
    public static void insertStrengths(ArrayList<ContentValues> strengths) {
        if (strengths == null || strengths.size() == 0) {
            return;
        }
        synchronized (DatabaseManager.class) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            if (db != null) {
                db.beginTransaction();
                try {
                    // An exception from any row skips setTransactionSuccessful, so none of the
                    // batch is kept. SQLiteDatabase.insert returns -1 on a constraint error
                    // instead of throwing, so such a row is dropped while the rest still commit.
                    for (ContentValues values : strengths) {
                        db.insert("Strength",
                                null,
                                values);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // insert errors are ignored; the transaction is not committed
                } finally {
                    db.endTransaction();
                }
            }
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Only the returned values are built here, but a Cells row may already have been written by
     * the time they are returned. The serving flag is stored as 1 or 0, the form that
     * loadServingRecords and computeCellStats filter on.
     */
    public static ContentValues buildStrengthValues(long time, String operatorNumeric,
                                                    int cRawCId, int cAC, int rssi, int rsrp,
                                                    int netType, int serviceState, boolean serving,
                                                    int simSlotIndex) {
        final int servingFlag = serving ? 1 : 0;
        //get cell's id (UID)
        long cellId = CellTable.findCellId(cRawCId, cAC);
        // The code treats -1 from findCellId as "no Cells row for this cid and area code" and uses
        // the id returned by insertCell instead.
        if (cellId == -1) {
            cellId = CellTable.insertCell(cRawCId, cAC, operatorNumeric);
        }

        ContentValues values = new ContentValues();
        values.put("m_time", time);
        values.put("m_c_id", cellId);
        values.put("m_rssi", rssi);
        values.put("m_rsrp", rsrp);
        values.put("m_network_type", netType);
        values.put("m_service_state", serviceState);
        values.put("m_serving_cell_flag", servingFlag);
        values.put("m_sim_slot_index", simSlotIndex);

        return values;
    }

    /**
     * Appends to the track, in time order, every sample newer than the track's last time whose
     * c_raw_cid equals the track id.
     */
    public static void loadTrackPoints(CellTrack track) {
        double lastTime = track.getLastTime();
        // Double.MAX_VALUE is the case where the track supplies no last time, so the window starts
        // 180,000 ms before now. For example, at 1,000,000,000 ms the query starts after
        // 999,820,000.
        if (lastTime == Double.MAX_VALUE) {
            lastTime = System.currentTimeMillis() - (3 * 60 * 1000);
        }
        int cellId = track.getId();

        synchronized (DatabaseManager.class) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            if (db != null) {
                Cursor c = null;
                try {
                    c = db.rawQuery("SELECT m_time, m_rssi, m_rsrp " +
                                    "FROM Strength " +
                                    "LEFT OUTER JOIN Cells   ON Strength.m_c_id = Cells._id " +
                                    "WHERE c_raw_cid = ? AND m_time > ? " +
                                    "ORDER BY m_time",
                            new String[]{String.valueOf(cellId), String.valueOf(lastTime)});
                    final int timeIndex = c.getColumnIndex("m_time");
                    final int rssiIndex = c.getColumnIndex("m_rssi");
                    final int rsrpIndex = c.getColumnIndex("m_rsrp");
                    long time;
                    int strength;
                    while (c.moveToNext()) {
                        time = c.getLong(timeIndex);
                        strength = c.getInt(rssiIndex);
                        int rsrp = c.getInt(rsrpIndex);
                        // Integer.MAX_VALUE in m_rsrp means no RSRP was stored, so the RSSI is
                        // plotted instead. For example, rssi -85 with rsrp -110 plots -110, and
                        // rssi -85 with rsrp MAX_VALUE plots -85.
                        if (rsrp != Integer.MAX_VALUE) {
                            strength = rsrp;
                        }
                        track.addPoint(time, strength);
                    }
                } catch (SQLiteException e) {
                    // query errors are ignored
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Returns serving-cell samples in time order, thinned to one per minute while cid and service
     * state stay the same. With filterByAreaCode false, locations are matched by cid only, so a cid
     * with several Locations rows gives one sample per location.
     */
    public static List<SignalSample> loadServingRecords(long lastTime, boolean filterByAreaCode, int simSlotIndex) {
        List<SignalSample> records = new LinkedList<>();
        synchronized (DatabaseManager.class) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            if (db != null) {
                Cursor c = null;
                try {
                    // the flag is bound as 1/0 so that SQLite evaluates "NOT ?" as a boolean
                    c = db.rawQuery("SELECT m_time, m_network_type, m_rssi, m_rsrp, " +
                                    "m_service_state, " +
                                    "c_raw_cid, c_area_code, c_operator_numeric, " +
                                    "l_cell_data " +
                                    "FROM Strength " +
                                    "LEFT OUTER JOIN Cells   ON Strength.m_c_id = Cells._id " +
                                    "LEFT OUTER JOIN Locations   ON Cells.c_raw_cid = Locations.l_raw_cid AND    ((NOT ?) OR Cells.c_area_code = Locations.l_ac) " +
                                    "WHERE m_serving_cell_flag = 1 AND m_time > ? AND m_sim_slot_index = ? " +
                                    "ORDER BY m_time",
                            new String[]{filterByAreaCode ? "1" : "0", String.valueOf(lastTime), String.valueOf(simSlotIndex)});
                    // use only one sample/minute per cid/service state
                    long lastAcceptedTime = 0;
                    int lastAcceptedCid = -1;
                    // Starting at 0, -1 and 3 means the empty-reading rule below cannot apply to
                    // the first row, because that rule needs a last state of -1.
                    int lastAcceptedServiceState = 3;

                    final int timeIndex = c.getColumnIndex("m_time");
                    final int netTypeIndex = c.getColumnIndex("m_network_type");
                    final int rssiIndex = c.getColumnIndex("m_rssi");
                    final int rsrpIndex = c.getColumnIndex("m_rsrp");
                    final int cRawCIdIndex = c.getColumnIndex("c_raw_cid");
                    final int cACIndex = c.getColumnIndex("c_area_code");
                    final int operatorIndex = c.getColumnIndex("c_operator_numeric");
                    final int cellDataIndex = c.getColumnIndex("l_cell_data");
                    final int serviceStateIndex = c.getColumnIndex("m_service_state");
                    while (c.moveToNext()) {
                        final long time = c.getLong(timeIndex);
                        final int cRawCId = c.getInt(cRawCIdIndex);
                        final int serviceState = c.getInt(serviceStateIndex);
                        // lastAcceptedTime holds the start of the accepted sample's minute. If a
                        // sample at 125,000 ms is accepted, 120,000 is stored, so a later sample
                        // with the same cid and state is skipped until 180,000. A change of cid or
                        // service state is always accepted.
                        if (time - lastAcceptedTime < 60000L
                                && cRawCId == lastAcceptedCid
                                && serviceState == lastAcceptedServiceState) {
                            continue;
                        }

                        final int netType = c.getInt(netTypeIndex);
                        final int rssi = c.getInt(rssiIndex);
                        final int rsrp = c.getInt(rsrpIndex);
                        // skip empty readings when the last accepted service state is -1
                        if (lastAcceptedServiceState == -1
                                && rssi == 0 && rsrp == Integer.MAX_VALUE) {
                            // rssi 0 together with rsrp MAX_VALUE marks a sample with no reading.
                            // Skipping it leaves the last-accepted fields unchanged, so every
                            // following empty sample is skipped too until a non-empty one is
                            // accepted.
                            continue;
                        }
                        final int cAC = c.getInt(cACIndex);
                        final String operator = c.getString(operatorIndex);
                        // l_cell_data is NULL when no Locations row matched the join, and
                        // getString then yields null for the sample.
                        final String cellData = c.getString(cellDataIndex);
                        records.add(
                                new SignalSample(time, cRawCId, cAC, operator, netType, rssi, rsrp,
                                        cellData, serviceState));
                        // record the last accepted point's time and cId
                        lastAcceptedTime = time - (time % 60000L);
                        lastAcceptedServiceState = serviceState;
                        lastAcceptedCid = cRawCId;
                    }
                } catch (SQLiteException e) {
                    // query errors are ignored; what was read so far is returned
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            DatabaseManager.getInstance().closeDatabase();
            return records;
        }
    }

    /**
     * Credits the time between consecutive serving samples to the cid of the earlier sample and
     * keeps a min and max strength per cid from those earlier samples. For example, samples at 0
     * (cid A), 30,000 (A) and 90,000 (B) give A 90,000 ms of serving time and no entry for B,
     * because the last sample has no successor. Returns null when the database is unavailable or
     * the query fails, and an empty array when no rows match.
     */
    public static SparseArray<CellStats> computeCellStats(long lastTime, int simSlotIndex) {
        synchronized (DatabaseManager.class) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            if (db != null) {
                Cursor c = null;
                try {
                    c = db.rawQuery("SELECT m_time, m_network_type, m_rssi, m_rsrp, " +
                                    "m_service_state, c_raw_cid " +
                                    "FROM Strength " +
                                    "LEFT OUTER JOIN Cells   ON Strength.m_c_id = Cells._id " +
                                    "WHERE m_serving_cell_flag = 1 AND m_time > ? AND m_sim_slot_index = ? " +
                                    "ORDER BY m_time",
                            new String[]{String.valueOf(lastTime), String.valueOf(simSlotIndex)});

                    // data used in computing stats for cids
                    // time of last point
                    long prevPointTime = 0;
                    // cid of last point
                    int prevPointCId = -1;
                    // rsrp at last point
                    int prevPointRsrp = Integer.MAX_VALUE;
                    // rssi at last point
                    int prevPointRssi = 0;
                    // net type of last point
                    int prevPointNetworkType = 0;
                    // cell category at last point
                    int prevPointCategory = 0;

                    final int timeIndex = c.getColumnIndex("m_time");
                    final int netTypeIndex = c.getColumnIndex("m_network_type");
                    final int rssiIndex = c.getColumnIndex("m_rssi");
                    final int rsrpIndex = c.getColumnIndex("m_rsrp");
                    final int cRawCIdIndex = c.getColumnIndex("c_raw_cid");
                    long time;
                    int cRawCId;
                    int netType;
                    int rssi;
                    int rsrp;
                    int category;

                    SparseArray<CellStats> result = new SparseArray<>();
                    while (c.moveToNext()) {
                        time = c.getLong(timeIndex);
                        cRawCId = c.getInt(cRawCIdIndex);
                        netType = c.getInt(netTypeIndex);
                        category = CellInfoUtils.getNetworkTypeCategory(netType);
                        rssi = c.getInt(rssiIndex);
                        rsrp = c.getInt(rsrpIndex);

                        // A previous cid of -1 means there is no earlier point. The same check
                        // also drops the interval that follows a sample whose cid is -1.
                        if (prevPointCId != -1) {
                            //add time to last cid
                            if (result.get(prevPointCId) == null) {
                                // The entry's category comes from the earlier sample's network
                                // type, the first time that cid is credited.
                                result.put(prevPointCId, new CellStats( CellInfoUtils.getNetworkTypeCategory(prevPointNetworkType)));
                            }

                            CellStats cs = result.get(prevPointCId);
                            //add the time elapsed since the last recorded point
                            cs.servingTime += (time - prevPointTime);
                            //choose the weakest value as minStrength and the strongest as maxStrength
                            if (prevPointCategory == 4) {
                                if (prevPointRsrp != Integer.MAX_VALUE) {
                                    // maxStrength keeps the largest value and minStrength the smallest.
                                    // A field of 0 counts as unset, so the first reading always
                                    // replaces it.
                                    if (cs.maxStrength == 0 || cs.maxStrength < prevPointRsrp) {
                                        cs.maxStrength = prevPointRsrp;
                                    }
                                    if (cs.minStrength == 0 || cs.minStrength > prevPointRsrp) {
                                        cs.minStrength = prevPointRsrp;
                                    }
                                }
                            } else{
                                if (prevPointRssi != 0) {
                                    if (cs.maxStrength == 0 || cs.maxStrength < prevPointRssi) {
                                        cs.maxStrength = prevPointRssi;
                                    }
                                    if (cs.minStrength == 0 || cs.minStrength > prevPointRssi) {
                                        cs.minStrength = prevPointRssi;
                                    }
                                }

                            }
                        }

                        //at the end update last point's data
                        prevPointCategory = category;
                        prevPointNetworkType = netType;
                        prevPointRsrp = rsrp;
                        prevPointRssi = rssi;
                        prevPointCId = cRawCId;
                        prevPointTime = time;
                    }
                    // On success the database is closed here, and the return skips the close after
                    // the try, so it runs once. The finally block still closes the cursor.
                    DatabaseManager.getInstance().closeDatabase();
                    return result;
                } catch (SQLiteException e) {
                    // query errors are ignored; null is returned
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            DatabaseManager.getInstance().closeDatabase();
            return null;
        }
    }

    /**
     * Returns the Strength row count, or -1 when the table is missing (as reported by
     * TableHelper).
     */
    public static long countStrengthRows()  {
        return TableHelper.countRows("Strength");
    }

    public static void clearStrength() {
        TableHelper.clearTable("Strength");
    }

    /**
     * Returns the number of rows removed whose m_time is strictly before time.
     */
    public static int deleteStrengthBefore(long time) {
        return TableHelper.deleteRowsBefore("Strength", "m_time", time);
    }
}
