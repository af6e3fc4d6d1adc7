package com.beltarex.gsmlib.cellinfo;

import android.os.Build;
import android.os.Handler;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.beltarex.gsmlib.util.CellInfoUtils;
import com.beltarex.gsmlib.util.Reflection;
import com.beltarex.gsmlib.util.SimManager;

import java.util.List;

/**
 * Listens for cell updates from phone and interprets updates into a
 * CellSnapshot
 */
public class CellInfoMonitor extends PhoneStateListener {
    private static final String TAG = CellInfoMonitor.class.getSimpleName();
    /**
     * Cell info callbacks exist only from API 17, so lower levels listen without that flag.
     */
    private static final int LISTEN_FLAGS = (Build.VERSION.SDK_INT >= 17 ? LISTEN_CELL_INFO : 0)
                    | LISTEN_SIGNAL_STRENGTHS | LISTEN_CELL_LOCATION | LISTEN_SERVICE_STATE;

    private final Handler handler = new Handler();
    /**
     * Forces a refresh when no callback has arrived for 4 seconds, so listeners still get updates
     * while telephony is quiet.
     */
    private final Runnable staleCheck = new Runnable() {
        @Override
        public void run() {
            // A check that finds a recent update does nothing and does not reschedule itself. Only
            // notifyUpdate posts the next check.
            if (System.currentTimeMillis() > (lastUpdateTime + 1000 * 4)) {
                notifyUpdate();
            }
        }
    };
    private final UpdateListener listener;
    private final TelephonyWrapper telephony;
    private final int subId;

    private long lastUpdateTime;
    private ServiceState serviceState;
    private CellLocation cellLocation;
    private List<CellInfo> cellInfos;
    private SignalStrength signalStrength;
    /**
     * Both arrays are keyed by cell id. previousCells holds the set built by the refresh before
     * the latest one.
     */
    private SparseArray<CellSnapshot> currentCells = new SparseArray<>();
    private SparseArray<CellSnapshot> previousCells = new SparseArray<>();

    public CellInfoMonitor(int subId, UpdateListener listener) {
        this.subId = subId;
        this.listener = listener;

        // initialize appropriate telephony wrapper for the API level and device
        this.telephony = TelephonyFactory.createTelephony(subId);

        // Binding happens only with two SIMs and a specific slot. The default monitor (-1) stays
        // on the default subscription.
        if (SimManager.getInstance().hasDualSim() && subId != -1) {
            // bind this listener to the subscription via reflection
            if (telephony instanceof DefaultTelephony) {
                // mSubId receives the wrapper's subscription id, while the dual SIM wrapper path
                // writes subId itself into mSubscription.
                Reflection.setSuperField(this, "mSubId", ((DefaultTelephony) telephony).getSubscriptionId());
            } else if (telephony instanceof DualSimTelephonyWrapper) {
                Reflection.setSuperField(this, "mSubscription", subId);
            }
        }
    }

    /**
     * Handler to start listening for cell updates
     */
    void start() {
        telephony.listen(this, LISTEN_FLAGS);
        // lastUpdateTime starts at 0, so the first stale check refreshes immediately.
        handler.post(staleCheck);
    }

    /**
     * Handler to stop listening for cell updates
     */
    void stop() {
        // Removes only pending stale checks. Other posts on this handler are left alone.
        handler.removeCallbacks(staleCheck);
        // stop listening
        telephony.listen(this, LISTEN_NONE);
    }

    /**
     * Called when telephony network state changes.
     */
    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        // Every callback stores its latest value and then rebuilds all cells, so each refresh
        // combines the newest state from all callbacks.
        super.onServiceStateChanged(serviceState);
        this.serviceState = serviceState;
        notifyUpdate();
    }

    /**
     * Called when the telephony cellular location changes (primary
     * cell information)
     */
    @Override
    public void onCellLocationChanged(CellLocation location) {
        super.onCellLocationChanged(location);
        this.cellLocation = location;
        notifyUpdate();
    }

    /**
     * Called when the telephony signal strength changes.
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength strength) {
        super.onSignalStrengthsChanged(strength);
        this.signalStrength = strength;
        notifyUpdate();
    }

    /**
     * Called when the list of cell information changes.
     */
    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        super.onCellInfoChanged(cellInfo);
        this.cellInfos = cellInfo;
        notifyUpdate();
    }

    /**
     * Refresh the cells, notify the listener and reschedule the stale check.
     */
    private void notifyUpdate() {
        // Cells are refreshed before the listener runs, so it reads current and previous cells
        // that are already updated.
        refreshCells();
        listener.onUpdate();

        // restart stale check task
        handler.postDelayed(staleCheck, 1000 * 4);
    }

    /**
     * Refresh the current list of cells
     */
    private void refreshCells() {
        // The stale check compares against this time. currentCells is replaced with a new array
        // rather than cleared, so anyone holding the old array still has a consistent set.
        lastUpdateTime = System.currentTimeMillis();

        // make previous cell information available for diff
        previousCells = currentCells;

        // create new snapshot
        currentCells = new SparseArray<>();

        // netType is current network type, see TelephonyManager NETWORK_TYPE_* constants
        int netType = getNetworkType();

        // technology is the category of this network type
        int technology = CellInfoUtils.getNetworkTypeCategory(netType);

        // get all cells (including neighbour cell info when available)
        List<CellInfo> cellInfos = telephony.getAllCellInfo();

        // The CellInfo path is used only on API 17+ with a valid registered cell. Otherwise cells
        // come from CellLocation and SignalStrength.
        boolean validRegisteredCell = CellInfoUtils.hasValidRegisteredCell(cellInfos);

        // copy cells data from either gsm, lte or cdma cells
        if (Build.VERSION.SDK_INT >= 17 && validRegisteredCell) {
            // Categories: 0 to 2 are the GSM family, 3 is CDMA and 4 is LTE. Any other value
            // yields no cells.
            switch (technology) {

                // GSM family
                case 0:
                case 1:
                case 2:
                    for (CellInfo cellInfo : cellInfos) {
                        // CellInfoWcdma exists only from API 18. GSM and WCDMA cells share this
                        // branch.
                        if (cellInfo instanceof CellInfoGsm || (Build.VERSION.SDK_INT >= 18 && cellInfo instanceof CellInfoWcdma)) {
                            boolean primary = cellInfo.isRegistered();
                            int cellId = CellInfoUtils.getCellId(cellInfo);
                            // this may be -1
                            if (cellId != -1) {
                                int lac = CellInfoUtils.getLac(cellInfo);
                                // this may be -1
                                if (lac != -1) {
                                    int asu = CellInfoUtils.getAsuSignal(cellInfo);
                                    int channel = CellInfoUtils.getArfcn(cellInfo);
                                    // The BSIC value is stored in the snapshot's signalLevel
                                    // field.
                                    int signalLevel = CellInfoUtils.getBsic(cellInfo);
                                    String operator = CellInfoUtils.getPlmn(cellInfo);
                                    // Integer.MAX_VALUE marks RSRP as unavailable for non-LTE
                                    // cells.
                                    int rsrp = Integer.MAX_VALUE;

                                    // create and add snapshot
                                    CellSnapshot snapshot = new CellSnapshot(subId, cellId, lac, operator,
                                                    netType, channel, signalLevel, asu, rsrp, primary);
                                    // A later cell with the same id replaces the earlier entry,
                                    // because SparseArray.append falls back to put.
                                    currentCells.append(cellId, snapshot);
                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        } // else: other cell type, skip it
                    }
                    break;

                // CDMA
                case 3:
                    for (CellInfo cellInfo : cellInfos) {
                        if (cellInfo instanceof CellInfoCdma) {
                            boolean primary = cellInfo.isRegistered();
                            int cellId = CellInfoUtils.getCellId(cellInfo);
                            // this may be -1
                            if (cellId != -1) {
                                int asu = CellInfoUtils.getAsuSignal(cellInfo);
                                int signalLevel = CellInfoUtils.getBsic(cellInfo);
                                // Operator comes from getOperatorCode rather than from the cell.
                                String operator = getOperatorCode();
                                int rsrp = Integer.MAX_VALUE;

                                // create and add snapshot
                                CellSnapshot snapshot = new CellSnapshot(subId, cellId, -1, operator,
                                                netType, -1, signalLevel, asu, rsrp, primary);
                                currentCells.append(cellId, snapshot);
                            } else {
                                continue;
                            }
                        } // else: other cell type, skip it
                    }
                    break;

                // LTE
                case 4:
                    for (CellInfo cellInfo : cellInfos) {
                        if (cellInfo instanceof CellInfoLte) {
                            boolean primary = cellInfo.isRegistered();
                            int cellId = CellInfoUtils.getCellId(cellInfo);
                            // this may be -1
                            if (cellId != -1) {
                                int lac = CellInfoUtils.getTac(cellInfo);
                                // this may be -1
                                if (lac != -1) {
                                    int asu = CellInfoUtils.getAsuSignal(cellInfo);
                                    // Only LTE snapshots carry a real RSRP.
                                    int rsrp = CellInfoUtils.getLteDbm(cellInfo);
                                    int channel = CellInfoUtils.getArfcn(cellInfo);
                                    int bsic = CellInfoUtils.getBsic(cellInfo);
                                    String operator = CellInfoUtils.getPlmn(cellInfo);

                                    // create and add snapshot
                                    CellSnapshot snapshot = new CellSnapshot(subId, cellId, lac, operator, netType,
                                                    channel, bsic, asu, rsrp, primary);
                                    currentCells.append(cellId, snapshot);
                                } else {
                                    continue;
                                }

                            } else {
                                continue;
                            }

                        } // else: other cell type, skip it
                    }
                    break;
            }
        } else {
            // legacy cell information
            List<NeighboringCellInfo> neighboringCellInfo = telephony.getNeighboringCellInfo();
            // In this path every cell gets the same operator code.
            String operator = getOperatorCode();

            switch (technology) {
                // GSM family
                case 0:
                case 1:
                case 2:
                    // The cell from CellLocation is always treated as the primary cell.
                    int cellId = CellInfoUtils.getCellIdFromLocation(cellLocation);
                    // it returns -1 when there isn't signal
                    if (cellId != -1) {
                        boolean primary = true;
                        int lac = CellInfoUtils.getLacFromLocation(cellLocation);

                        int signalLevel = -1; // not supported on older APIs
                        int channel = -1; // not supported on older APIs

                        int asu = CellInfoUtils.getGsmSignalStrength(signalStrength);

                        int rsrp = Integer.MAX_VALUE; // value not valid

                        // create and add snapshot
                        CellSnapshot snapshot = new CellSnapshot(subId, cellId, lac, operator, netType, channel,
                                        signalLevel, asu, rsrp, primary);
                        currentCells.append(cellId, snapshot);

                        // Neighbours are added only for EDGE and GPRS. Other GSM-family types get
                        // just the serving cell.
                        if (neighboringCellInfo != null && neighboringCellInfo.size() > 0
                                        && (netType == TelephonyManager.NETWORK_TYPE_EDGE
                                        || netType == TelephonyManager.NETWORK_TYPE_GPRS)) {
                            for (NeighboringCellInfo cell : neighboringCellInfo) {
                                // Skipping ids that are already present keeps the serving cell
                                // from being overwritten by a neighbour entry.
                                int neighborCellId = CellInfoUtils.getNeighborCellId(cell);
                                int neighborLac = CellInfoUtils.getNeighborLac(cell);
                                // skip invalid cells and cells that were already added
                                if (neighborCellId != -1 && neighborLac != -1
                                                && currentCells.indexOfKey(neighborCellId) < 0) {
                                    int neighborSignal = CellInfoUtils.getNeighborRssi(cell);

                                    // The neighbour RSSI goes into the asu field.
                                    CellSnapshot neighbor = new CellSnapshot(subId, neighborCellId, neighborLac,
                                                    operator, netType, -1, -1, neighborSignal, Integer.MAX_VALUE,
                                                    false);
                                    currentCells.append(neighborCellId, neighbor);
                                }
                            }
                        }
                    }
                    break;

                // CDMA
                case 3:
                    // Reuses cellId declared in the GSM case, because switch cases share one
                    // scope.
                    cellId = CellInfoUtils.getCellIdFromLocation(cellLocation);
                    // it returns -1 when there isn't signal
                    if (cellId != -1) {
                        boolean primary = true;
                        int lac = -1; // no area code for CDMA

                        int signalLevel = -1; // not supported on older APIs
                        int channel = -1; // not supported on older APIs

                        // CDMA stores dBm in the asu field, so asu units differ by technology.
                        int asu = CellInfoUtils.getCdmaDbm(signalStrength);

                        int rsrp = Integer.MAX_VALUE; // value not valid

                        // create and add snapshot
                        CellSnapshot snapshot = new CellSnapshot(subId, cellId, lac, operator, netType, channel,
                                        signalLevel, asu, rsrp, primary);
                        currentCells.append(cellId, snapshot);
                    }
                    break;

                // LTE
                case 4:
                    cellId = CellInfoUtils.getCellIdFromLocation(cellLocation);
                    // it returns -1 when there isn't signal
                    if (cellId != -1) {
                        boolean primary = true;
                        // In this path the LTE area code is read through getGsmLac.
                        int lac = CellInfoUtils.getGsmLac(cellLocation);

                        int asu = CellInfoUtils.getLteSignalStrength(signalStrength);
                        int rsrp = CellInfoUtils.getLteRsrp(signalStrength);

                        int signalLevel = -1; // not supported on older APIs
                        int channel = -1; // not supported on older APIs

                        // create and add snapshot
                        CellSnapshot snapshot = new CellSnapshot(subId, cellId, lac, operator, netType, channel,
                                        signalLevel, asu, rsrp, primary);
                        currentCells.append(cellId, snapshot);
                    }
                    break;
            }

        }
    }

    interface UpdateListener {
        void onUpdate();
    }

    /**
     * SIM slot of this monitor, or -1 for the default one
     */
    public int getSubId() {
        return subId;
    }

    public ServiceState getServiceState() {
        return serviceState;
    }

    /**
     * Order of lookups: telephony, then ServiceState getNetworkType, then getVoiceNetworkType,
     * then the registered CellInfo.
     */
    public int getNetworkType() {
        int networkType = telephony.getNetworkType();
        if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN && serviceState != null) {
            // try to get network type from service state
            networkType = (Integer) Reflection.invokeNoArg(serviceState, "getNetworkType",
                            TelephonyManager.NETWORK_TYPE_UNKNOWN);

            if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                // try to get voice network type from service state as fallback
                networkType = (Integer) Reflection.invokeNoArg(serviceState, "getVoiceNetworkType",
                                TelephonyManager.NETWORK_TYPE_UNKNOWN);
            }
        }
        if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN && Build.VERSION.SDK_INT >= 17) {
            // as service state may be null, try to get it from cell info
            List<CellInfo> cellInfos = telephony.getAllCellInfo();
            if (cellInfos == null || cellInfos.isEmpty()) {
                // no cell info available
                return networkType;
            }

            // A registered cell maps only to a representative type: GSM gives GPRS, LTE gives LTE
            // and WCDMA gives UMTS. A registered CDMA cell leaves the result unknown.
            for (CellInfo cellInfo : cellInfos) {
                if (cellInfo.isRegistered()) {
                    if (cellInfo instanceof CellInfoGsm) {
                        return TelephonyManager.NETWORK_TYPE_GPRS;
                    } else if (cellInfo instanceof CellInfoLte) {
                        return TelephonyManager.NETWORK_TYPE_LTE;
                    } else if (Build.VERSION.SDK_INT >= 18 && cellInfo instanceof CellInfoWcdma) {
                        return TelephonyManager.NETWORK_TYPE_UMTS;
                    }
                }
            }
        }
        return networkType;
    }

    public boolean isRoaming() {
        return telephony.isNetworkRoaming();
    }

    public String getOperatorName() {
        return telephony.getOperatorName();
    }

    /**
     * Order of lookups: telephony, then ServiceState, then the PLMN of the registered cell. The
     * empty string means nothing was found.
     */
    public String getOperatorCode() {
        String operatorCode = telephony.getOperatorNumeric();
        if (TextUtils.isEmpty(operatorCode)) {
            if (serviceState != null) {
                operatorCode = serviceState.getOperatorNumeric();
                if (!TextUtils.isEmpty(operatorCode)) {
                    return operatorCode;
                }
            }
            if (Build.VERSION.SDK_INT >= 17) {
                List<CellInfo> cellInfos = telephony.getAllCellInfo();
                if (cellInfos == null || cellInfos.isEmpty()) {
                    // no cell info available
                    return "";
                }

                for (CellInfo cellInfo : cellInfos) {
                    if (cellInfo.isRegistered()) {
                        return CellInfoUtils.getPlmn(cellInfo);
                    }
                }
            }
            return "";
        } else {
            return operatorCode;
        }
    }

    /**
     * A live reference that is replaced on every refresh. Read it on the handler's thread.
     */
    public SparseArray<CellSnapshot> getCurrentCells() {
        return currentCells;
    }

    public SparseArray<CellSnapshot> getPreviousCells() {
        return previousCells;
    }
}
