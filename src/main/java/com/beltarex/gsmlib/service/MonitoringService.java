/*
 * Keeps the SIM slot and throughput monitors running while the service exists and turns their
 * callbacks into database rows. onCreate starts both monitors and registers the service as their
 * listener. onSlotsChanged stores the slot monitors it is given and writes one Strength row per
 * current cell, and onSample writes one Speed row per complete sample. The slot monitors from the
 * last report are shared state: writeMarkers uses them for the start markers on the first report
 * and for the stop markers in onDestroy, which writes them before the listeners are removed and
 * the monitors stopped.
 */
package com.beltarex.gsmlib.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.ServiceState;
import android.util.SparseArray;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.cellinfo.CellInfoMonitor;
import com.beltarex.gsmlib.cellinfo.CellSnapshot;
import com.beltarex.gsmlib.cellinfo.SimSlotMonitor;
import com.beltarex.gsmlib.database.SpeedTable;
import com.beltarex.gsmlib.database.StrengthDao;
import com.beltarex.gsmlib.throughput.ThroughputMonitor;
import com.beltarex.gsmlib.util.CellInfoUtils;

import java.util.ArrayList;

/**
 * Started service that runs the monitoring: while it exists the SIM and throughput monitors run,
 * every cell they report goes to the Strength table and every throughput sample to the Speed
 * table. Its lifecycle callbacks run on the main thread, where the listeners touch views.
 */
public class MonitoringService extends Service
        implements SimSlotMonitor.SlotListener, ThroughputMonitor.SampleListener {
    /** Service state codes of the log's marker rows. */
    public static final int STATE_SERVICE_STARTED = -1;
    /**
     * Both codes are negative, so marker rows stay apart from the non-negative
     * ServiceState.getState codes that cell rows store in the same argument.
     */
    public static final int STATE_SERVICE_STOPPED = -2;

    /**
     * Non-null slot monitors from the last onSlotsChanged call. It stays empty until the first
     * call, so markers written before then produce no rows.
     */
    private CellInfoMonitor[] activeMonitors = new CellInfoMonitor[0];
    /**
     * Set on the first slot report of this service instance, so the start markers are written once
     * and not on every later slot change.
     */
    private boolean startMarkersWritten;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per running service, so a second start command starts nothing twice.
        MonitoringApplication.getInstance().setServiceState(MonitoringServiceState.ServiceOn);
        SimSlotMonitor signalMonitor = MonitoringApplication.getSignalMonitor();
        signalMonitor.start();
        // The listener is called at once with the slot monitors; its first call writes the start
        // markers for them before their first cells.
        signalMonitor.addListener(this);
        // Unlike the signal monitor, the throughput listener is added before start().
        ThroughputMonitor throughputMonitor = MonitoringApplication.getThroughputMonitor();
        throughputMonitor.addListener(this);
        throughputMonitor.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is never read, so a sticky restart with a null intent needs no special case.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Runs before the listeners are removed, while activeMonitors still holds the last
        // reported slots. If no slots were ever reported, no stop rows are written.
        writeMarkers(STATE_SERVICE_STOPPED);
        ThroughputMonitor throughputMonitor = MonitoringApplication.getThroughputMonitor();
        throughputMonitor.removeListener(this);
        throughputMonitor.stop();
        SimSlotMonitor signalMonitor = MonitoringApplication.getSignalMonitor();
        signalMonitor.removeListener(this);
        signalMonitor.stop();
        MonitoringApplication.getInstance().setServiceState(MonitoringServiceState.ServiceOff);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs as a started service.
        return null;
    }

    @Override
    public void onSlotsChanged(CellInfoMonitor slot0Monitor, CellInfoMonitor slot1Monitor, CellInfoMonitor defaultMonitor) {
        // Replaced on every call, so a slot that disappears gets no stop marker later.
        activeMonitors = collectMonitors(slot0Monitor, slot1Monitor, defaultMonitor);
        if (!startMarkersWritten) {
            startMarkersWritten = true;
            // Runs after activeMonitors is set, so the start markers go to the slots just reported
            // and are stored ahead of their first cell rows.
            writeMarkers(STATE_SERVICE_STARTED);
        }
        // All rows of one report share this single timestamp.
        long time = System.currentTimeMillis();
        ArrayList<ContentValues> strengths = new ArrayList<>();
        for (CellInfoMonitor monitor : activeMonitors) {
            ServiceState serviceState = monitor.getServiceState();
            // A monitor with no ServiceState yet is logged as out of service.
            int state = serviceState != null ? serviceState.getState() : ServiceState.STATE_OUT_OF_SERVICE;
            SparseArray<CellSnapshot> cells = monitor.getCurrentCells();
            for (int i = 0; i < cells.size(); i++) {
                CellSnapshot cell = cells.valueAt(i);
                // ASU is converted to dBm before storing, while RSRP is passed through unchanged.
                strengths.add(StrengthDao.buildStrengthValues(time, cell.getOperator(), cell.getRawCid(),
                        cell.getAreaCode(), CellInfoUtils.asuToDbm(cell.getAsu()), cell.getRsrp(),
                        cell.getNetType(), state, cell.isPrimary(), monitor.getSubId()));
            }
        }
        // A single batch insert per report; the list is empty when no monitor has cells.
        StrengthDao.insertStrengths(strengths);
    }

    @Override
    public void onSample(long timestamp, long txRate, long rxRate) {
        // -1 means the traffic counters gave no data for this tick.
        if (txRate != -1 && rxRate != -1) {
            // The table call takes rx before tx, the reverse of the callback's order.
            SpeedTable.insertSpeedSample(timestamp, rxRate, txRate);
        }
    }

    /**
     * Writes one marker row (no cell, no signal) per SIM slot that the monitor last reported.
     */
    private void writeMarkers(int state) {
        long time = System.currentTimeMillis();
        ArrayList<ContentValues> markers = new ArrayList<>();
        for (CellInfoMonitor monitor : activeMonitors) {
            // Marker row: cell and area code -1, signal 0, RSRP Integer.MAX_VALUE, network type 0,
            // flagged primary, with the monitor's own operator and subscription.
            markers.add(StrengthDao.buildStrengthValues(time, monitor.getOperatorCode(), -1, -1, 0,
                    Integer.MAX_VALUE, 0, state, true, monitor.getSubId()));
        }
        StrengthDao.insertStrengths(markers);
    }

    /**
     * Drops null slots and keeps the rest in argument order: slot 0, slot 1, then the default.
     */
    private static CellInfoMonitor[] collectMonitors(CellInfoMonitor... monitors) {
        ArrayList<CellInfoMonitor> active = new ArrayList<>();
        for (CellInfoMonitor monitor : monitors) {
            if (monitor != null) {
                active.add(monitor);
            }
        }
        return active.toArray(new CellInfoMonitor[0]);
    }
}
