/*
 * Keeps every placed instance of the home-screen widget in sync with cell data. It listens both
 * for SIM slot changes and for monitoring service state changes. onSlotsChanged stores the three
 * latest monitors, and both callbacks then rebuild one complete RemoteViews and push it to all
 * widget ids. When the service is off, only a message is shown. Otherwise the SIM columns are
 * shown or hidden from SimManager readiness, and bindCellInfo fills each visible column from one
 * monitor. Depending on network type, a column shows area code, RSSI or RSRP.
 */
package com.beltarex.gsmlib.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatDrawableManager;
import android.telephony.ServiceState;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.cellinfo.CellInfoMonitor;
import com.beltarex.gsmlib.cellinfo.CellSnapshot;
import com.beltarex.gsmlib.cellinfo.SimSlotMonitor;
import com.beltarex.gsmlib.service.MonitoringServiceState;
import com.beltarex.gsmlib.service.ServiceStateListener;
import com.beltarex.gsmlib.util.CellInfoUtils;
import com.beltarex.gsmlib.util.SignalColors;
import com.beltarex.gsmlib.util.SimManager;
import com.beltarex.gsmsignalmonitoringpro.R;

public class WidgetUpdater implements SimSlotMonitor.SlotListener, ServiceStateListener {
    /**
     * Created when the class loads, so MonitoringApplication.getInstance() must already return the
     * application by then.
     */
    private static final ComponentName widgetComponent = new ComponentName(MonitoringApplication.getInstance(), WidgetProvider.class);

    /**
     * The three monitors are null until the first onSlotsChanged call. A null monitor hides its
     * column instead of being bound.
     */
    private CellInfoMonitor slot0Monitor;
    private CellInfoMonitor slot1Monitor;
    private CellInfoMonitor defaultMonitor;

    @Override
    public void onServiceStateChanged(MonitoringServiceState newServiceState) {
        // A service state change reuses whatever monitors the last slot change stored.
        updateWidget();
    }

    @Override
    public void onSlotsChanged(CellInfoMonitor slot0Monitor, CellInfoMonitor slot1Monitor, CellInfoMonitor defaultMonitor) {
        this.slot0Monitor = slot0Monitor;
        this.slot1Monitor = slot1Monitor;
        this.defaultMonitor = defaultMonitor;

        updateWidget();
    }

    private void updateWidget() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MonitoringApplication.getInstance());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
        // With no widget placed, nothing is built or sent.
        if (appWidgetIds.length == 0) {
            return;
        }

        RemoteViews widget = new RemoteViews(MonitoringApplication.getInstance().getPackageName(), R.layout.widget_layout);
        // The whole RemoteViews is replaced, so the click that WidgetProvider.onUpdate set is set again.
        Intent click = new Intent(MonitoringApplication.getInstance(), WidgetProvider.class).setAction("action_click");
        widget.setOnClickPendingIntent(R.id.widget, PendingIntent.getBroadcast(MonitoringApplication.getInstance(), 0, click, 0));
        MonitoringServiceState serviceState = MonitoringApplication.getInstance().getServiceState();

        // Only ServiceOff gets special handling. Every other state falls through to the full cell
        // display below.
        switch (serviceState) {
            case ServiceOff:
                widget.setTextViewText(R.id.widget_message, MonitoringApplication.getInstance().getString(R.string.widget_msg_no_data));
                widget.setViewVisibility(R.id.widget_message, View.VISIBLE);
                widget.setViewVisibility(R.id.widget_container, View.GONE);
                // Returns early so the cell columns are never bound while the service is off.
                appWidgetManager.updateAppWidget(appWidgetIds, widget);
                return;
        }

        widget.setViewVisibility(R.id.widget_message, View.GONE);
        widget.setViewVisibility(R.id.widget_container, View.VISIBLE);

        // With a single SIM only the first column is shown, and its SIM icon is hidden because
        // there is nothing to tell apart.
        if (!SimManager.getInstance().hasDualSim()) {
            // one slot only
            widget.setViewVisibility(R.id.widget_container_for_sim_1, View.VISIBLE);
            widget.setViewVisibility(R.id.widget_container_for_sim_2, View.GONE);
            widget.setViewVisibility(R.id.widget_sim_1_icon, View.GONE);
        }
        else if (!SimManager.getInstance().isSlotReady(0) && !SimManager.getInstance().isSlotReady(1)) {
            // both slots offline
            widget.setViewVisibility(R.id.widget_container_for_sim_1, View.VISIBLE);
            widget.setViewVisibility(R.id.widget_container_for_sim_2, View.GONE);
            widget.setViewVisibility(R.id.widget_sim_1_icon, View.GONE);
        }
        else {
            // In dual-SIM mode with at least one slot ready, each ready slot gets its column. The
            // icon is shown so the two columns can be told apart.
            if (SimManager.getInstance().isSlotReady(0)) {
                widget.setViewVisibility(R.id.widget_container_for_sim_1, View.VISIBLE);
            }
            else {
                widget.setViewVisibility(R.id.widget_container_for_sim_1, View.GONE);
            }

            if (SimManager.getInstance().isSlotReady(1)) {
                widget.setViewVisibility(R.id.widget_container_for_sim_2, View.VISIBLE);
            }
            else {
                widget.setViewVisibility(R.id.widget_container_for_sim_2, View.GONE);
            }
            widget.setViewVisibility(R.id.widget_sim_1_icon, View.VISIBLE);
        }

        // The hex setting is read once and applies to both columns.
        boolean hexFormat = MonitoringApplication.getPreferences().isHexFormat();

        // This test is also true on a single-SIM device whose slot 0 is not ready, so that device
        // shows the default monitor in column 1. With slot 0 ready, it shows slot0Monitor instead.
        if (!(SimManager.getInstance().isSlotReady(0) || SimManager.getInstance().isSlotReady(1))) {
            // SIM slots are not ready - use default cell
            if (defaultMonitor != null) {
                bindCellInfo(widget, defaultMonitor, hexFormat, R.id.widget_sim_1_cell_data_container,
                    R.id.widget_sim_1_service_state, R.id.widget_sim_1_icon, R.id.widget_sim_1_network_type,
                    R.id.widget_sim_1_ac_container, R.id.widget_sim_1_ac_label, R.id.widget_sim_1_ac,
                    R.id.widget_sim_1_cid, R.id.widget_sim_1_rssi_container, R.id.widget_sim_1_rssi,
                    R.id.widget_sim_1_rsrp_container, R.id.widget_sim_1_rsrp);
            }
            else {
                // This overrides the VISIBLE set above, so a missing monitor always leaves the
                // column hidden.
                widget.setViewVisibility(R.id.widget_container_for_sim_1, View.GONE);
            }
        }
        else {
            if (slot0Monitor != null) {
                bindCellInfo(widget, slot0Monitor, hexFormat, R.id.widget_sim_1_cell_data_container,
                    R.id.widget_sim_1_service_state, R.id.widget_sim_1_icon, R.id.widget_sim_1_network_type,
                    R.id.widget_sim_1_ac_container, R.id.widget_sim_1_ac_label, R.id.widget_sim_1_ac,
                    R.id.widget_sim_1_cid, R.id.widget_sim_1_rssi_container, R.id.widget_sim_1_rssi,
                    R.id.widget_sim_1_rsrp_container, R.id.widget_sim_1_rsrp);
            }
            else {
                widget.setViewVisibility(R.id.widget_container_for_sim_1, View.GONE);
            }

            // Slot 1 is bound only on dual-SIM devices. On a single-SIM device its column was
            // already set to GONE.
            if (SimManager.getInstance().hasDualSim()) {
                if (slot1Monitor != null) {
                    bindCellInfo(widget, slot1Monitor, hexFormat, R.id.widget_sim_2_cell_data_container,
                        R.id.widget_sim_2_service_state, R.id.widget_sim_2_icon, R.id.widget_sim_2_network_type,
                        R.id.widget_sim_2_ac_container, R.id.widget_sim_2_ac_label, R.id.widget_sim_2_ac,
                        R.id.widget_sim_2_cid, R.id.widget_sim_2_rssi_container, R.id.widget_sim_2_rssi,
                        R.id.widget_sim_2_rsrp_container, R.id.widget_sim_2_rsrp);
                }
                else {
                    widget.setViewVisibility(R.id.widget_container_for_sim_2, View.GONE);
                }
            }
        }

        // The rebuilt views replace the previous content of every widget instance at once.
        appWidgetManager.updateAppWidget(appWidgetIds, widget);
    }

    /**
     * The view ids are passed in so one method can fill either SIM column. The network type
     * category decides which data rows are shown and how the cell id is formatted.
     */
    private void bindCellInfo(RemoteViews widget, CellInfoMonitor monitor, boolean hexFormat,
                              int cellDataContainerId, int serviceStateId, int iconId, int typeId, int acContainerId, int acLabelId,
                              int acId, int cidId, int rssiContainerId, int rssiId, int rsrpContainerId, int rsrpId) {
        int networkType = monitor.getNetworkType();
        int category = CellInfoUtils.getNetworkTypeCategory(networkType);

        ServiceState serviceState = monitor.getServiceState();
        // INVISIBLE keeps the column's space in the layout, while nothing about the cell is shown.
        if (serviceState == null) {
            widget.setViewVisibility(cellDataContainerId, View.INVISIBLE);
            widget.setViewVisibility(serviceStateId, View.INVISIBLE);
            return;
        }

        // States not listed here leave the column as the freshly inflated layout defines it.
        switch (serviceState.getState()) {
            case ServiceState.STATE_OUT_OF_SERVICE:
                widget.setViewVisibility(cellDataContainerId, View.INVISIBLE);
                widget.setViewVisibility(serviceStateId, View.VISIBLE);
                widget.setTextViewText(serviceStateId,
                    MonitoringApplication.getInstance().getString(R.string.summary_info_status_out_of_service));
                return;

            case ServiceState.STATE_POWER_OFF:
                widget.setViewVisibility(cellDataContainerId, View.INVISIBLE);
                widget.setViewVisibility(serviceStateId, View.VISIBLE);
                widget.setTextViewText(serviceStateId,
                    MonitoringApplication.getInstance().getString(R.string.summary_info_status_radio_off));
                return;

            case ServiceState.STATE_IN_SERVICE:
            case ServiceState.STATE_EMERGENCY_ONLY:
                widget.setViewVisibility(cellDataContainerId, View.VISIBLE);
                widget.setViewVisibility(serviceStateId, View.INVISIBLE);

                // icon
                int iconResId = R.drawable.ic_sim_1;
                // Any icon id other than the SIM 2 id gets the SIM 1 drawable.
                if (iconId == R.id.widget_sim_2_icon) {
                    iconResId = R.drawable.ic_sim_2;
                }
                // Below Lollipop the drawable is loaded through AppCompatDrawableManager and drawn
                // at its intrinsic size. The widget host then receives a bitmap instead of a
                // resource id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    widget.setImageViewResource(iconId, iconResId);
                }
                else {
                    // on older versions the icon is drawn into a bitmap
                    Drawable icon = AppCompatDrawableManager.get().getDrawable(MonitoringApplication.getInstance(), iconResId);
                    // createBitmap throws for a width or height of 0 or less, so the drawable must
                    // report a positive intrinsic size.
                    Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    icon.draw(canvas);
                    widget.setImageViewBitmap(iconId, bitmap);
                }

                // network type
                String networkTypeString = CellInfoUtils.getNetworkTypeName(networkType);
                widget.setTextViewText(typeId, networkTypeString);

                int state = serviceState.getState();
                // Only the two in-service states reach this case, so the type label is hidden only
                // when the type name is empty.
                boolean showNetworkType = (state == ServiceState.STATE_IN_SERVICE || state == ServiceState.STATE_EMERGENCY_ONLY)
                    && !"".equals(networkTypeString);
                widget.setViewVisibility(typeId, showNetworkType ? View.VISIBLE : View.GONE);

                // get primary cell info
                CellSnapshot primaryCellSnapshot = null;
                // The first cell marked primary, in SparseArray order, is used. With none, cid and
                // area code fall back to -1, shown as "-", and asu falls back to 99.
                SparseArray<CellSnapshot> currentCells = monitor.getCurrentCells();
                for (int i = 0; i < currentCells.size(); i++) {
                    CellSnapshot cell = currentCells.valueAt(i);
                    if (cell.isPrimary()) {
                        primaryCellSnapshot = cell;
                        break;
                    }
                }

                int cidValue = primaryCellSnapshot != null ? primaryCellSnapshot.getRawCid() : -1;
                int acValue = primaryCellSnapshot != null ? primaryCellSnapshot.getAreaCode() : -1;
                int asu = primaryCellSnapshot != null ? primaryCellSnapshot.getAsu() : 99;

                String cidString;
                String acString = "-";
                String rssiString = "-";
                String rsrpString = "-";

                // -1 stays as the text colour for any row that the category below does not colour.
                int rssiColor = -1, rsrpColor = -1;
                switch (category) {
                    // Categories 0 to 2 show a 16-bit unsigned cell id, a LAC row and an RSSI row,
                    // and hide RSRP. A dBm value of 0 from asuToDbm is shown as "-".
                    case 0:
                    case 1:
                    case 2:
                        cidString = cidValue == -1 ? "-"
                            : CellInfoUtils.formatUnsigned16(cidValue, hexFormat);

                        widget.setViewVisibility(acContainerId, View.VISIBLE);
                        widget.setTextViewText(acLabelId,
                            MonitoringApplication.getInstance().getString(R.string.summary_info_lac_label));
                        acString = acValue == -1 ? "-" : CellInfoUtils.formatValue(acValue, hexFormat);

                        widget.setViewVisibility(rssiContainerId, View.VISIBLE);
                        int dbm = CellInfoUtils.asuToDbm(asu);
                        rssiString = dbm == 0 ? "-" : Integer.toString(dbm);
                        rssiColor = SignalColors.signalHueFull(asu);
                        widget.setViewVisibility(rsrpContainerId, View.GONE);
                        break;

                    // Category 3 formats the cell id as a full int and hides the area row. It
                    // shows the sanitized asu value in the RSSI row, where a result of 0 appears
                    // as "-".
                    case 3:
                        cidString = cidValue == -1 ? "-"
                            : CellInfoUtils.formatInt(cidValue, hexFormat);

                        widget.setViewVisibility(acContainerId, View.GONE);
                        widget.setViewVisibility(rssiContainerId, View.VISIBLE);
                        int signal = CellInfoUtils.sanitizeSignal(asu);
                        rssiString = signal == 0 ? "-" : Integer.toString(signal);
                        rssiColor = SignalColors.signalColorDiscrete(asu);
                        widget.setViewVisibility(rsrpContainerId, View.GONE);
                        break;

                    // Category 4 shows the cell id through formatPair, a TAC row and an RSRP row,
                    // and hides RSSI. Integer.MAX_VALUE marks a missing RSRP, which is shown as
                    // "-" but still passed to the colour function.
                    case 4:
                        cidString = cidValue == -1 ? "-"
                            : CellInfoUtils.formatPair(cidValue, hexFormat);

                        widget.setViewVisibility(acContainerId, View.VISIBLE);
                        widget.setTextViewText(acLabelId,
                            MonitoringApplication.getInstance().getString(R.string.summary_info_tac_label));
                        acString = acValue == -1 ? "-" : CellInfoUtils.formatHex(acValue, hexFormat);
                        widget.setViewVisibility(rssiContainerId, View.GONE);

                        widget.setViewVisibility(rsrpContainerId, View.VISIBLE);
                        int rsrp = primaryCellSnapshot == null ? Integer.MAX_VALUE : primaryCellSnapshot.getRsrp();
                        rsrpString = rsrp == Integer.MAX_VALUE ? "-" : Integer.toString(rsrp);
                        rsrpColor = SignalColors.signalColorFromRsrp(rsrp);
                        break;

                    // For an unknown category all values stay "-" with colour -1, and the row
                    // containers keep their layout defaults.
                    default:
                        cidString = "-";
                        break;
                }

                // All text and colours are written for every category, including rows that were
                // hidden above.
                widget.setTextViewText(cidId, cidString);
                widget.setTextViewText(acId, acString);
                widget.setTextViewText(rssiId, rssiString);
                widget.setTextColor(rssiId, rssiColor);
                widget.setTextViewText(rsrpId, rsrpString);
                widget.setTextColor(rsrpId, rsrpColor);

                break;
        }
    }
}
