/*
 * Builds csv text for signal logs: a header row, a data row per sample and rows marking
 * service-state changes. Each method takes a detailed flag that switches between a five-column and
 * an eight-column layout, plus the separator placed between columns. Each row ends in CRLF. Labels
 * and status texts come from the app's string resources, so the output follows the device
 * language.
 */
package com.beltarex.gsmlib.logging;

import android.telephony.ServiceState;
import android.text.format.DateFormat;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.service.MonitoringService;
import com.beltarex.gsmlib.util.CellInfoUtils;
import com.beltarex.gsmsignalmonitoringpro.R;

public final class LogFormatter {
    public static String formatCsvLine(long time, String operatorName, int areaCode, int rawCid, int networkType,
                                       int rssi, int rsrp, String cellData, boolean detailed, boolean useHex, String separator) {
        StringBuilder sb = new StringBuilder();

        // Column order must match formatHeader: time, operator, area code, cell id, network type,
        // RSSI, RSRP, cell data. Operator, network type and cell data are written only in detailed
        // mode.
        sb.append(DateFormat.format("yyyy-MM-dd kk-mm", time)).append(separator);
        if (detailed)
            sb.append(operatorName).append(separator);

        int category = CellInfoUtils.getNetworkTypeCategory(networkType);
        String cid = CellInfoUtils.formatCellValue(rawCid, category, useHex);
        // Categories other than 1, 2 and 4 leave the area-code column empty, while the cell id is
        // formatted for every category.
        String tac = "";
        // categories 1 and 2 use plain area codes, category 4 uses hex-formatted ones
        switch (category) {
            case 1:
            case 2:
                tac = CellInfoUtils.formatValue(areaCode, useHex);
                break;
            case 4:
                tac = CellInfoUtils.formatHex(areaCode, useHex);
                break;
        }

        sb.append(tac).append(separator);
        sb.append(cid);
        if (detailed)
            sb.append(separator).append(CellInfoUtils.getNetworkTypeFamily(networkType));

        // A zero RSSI is written as "-". Any other value, such as -85, is written as is.
        String rssiValue = (rssi == 0) ? "-" : Integer.toString(rssi);
        sb.append(separator).append(rssiValue);

        // RSRP is filled only for category 4, where Integer.MAX_VALUE becomes "-". Other
        // categories leave the column empty but keep its separator, so the row still has the
        // header's column count.
        String rsrpValue = "";
        if (CellInfoUtils.getNetworkTypeCategory(networkType) == 4)
            rsrpValue = (rsrp == Integer.MAX_VALUE) ? "-" : Integer.toString(rsrp);
        sb.append(separator).append(rsrpValue);

        if (detailed) {
            sb.append(separator);
            // A null cell data is written as an empty column, because appending a null String
            // would add the text "null".
            sb.append((cellData == null) ? "" : cellData);
        }
        sb.append("\r\n");
        return sb.toString();
    }

    public static String formatStatusLine(long time, int serviceState, boolean detailed, String separator) {
        StringBuilder sb = new StringBuilder();

        sb.append(DateFormat.format("yyyy-MM-dd kk-mm", time)).append(separator);
        String status = "";
        // States not listed here leave the status text empty, while the row keeps its columns.
        switch (serviceState) {
            case ServiceState.STATE_IN_SERVICE:
                status = MonitoringApplication.getInstance().getString(R.string.summary_info_status_in_service);
                break;
            case ServiceState.STATE_OUT_OF_SERVICE:
                status = MonitoringApplication.getInstance().getString(R.string.summary_info_status_out_of_service);
                break;
            case ServiceState.STATE_EMERGENCY_ONLY:
                status = MonitoringApplication.getInstance().getString(R.string.summary_info_status_emergency_only);
                break;
            case ServiceState.STATE_POWER_OFF:
                status = MonitoringApplication.getInstance().getString(R.string.summary_info_status_radio_off);
                break;
            case MonitoringService.STATE_SERVICE_STARTED:
                status = MonitoringApplication.getInstance().getString(R.string.msg_service_started);
                break;
            case MonitoringService.STATE_SERVICE_STOPPED:
                status = MonitoringApplication.getInstance().getString(R.string.msg_service_stopped);
                break;
        }
        // The status takes the second column and the remaining columns stay empty. In the short
        // format this gives the header's five columns, in the detailed one its eight.
        sb.append(status).append(separator).append(separator).append(separator);
        if (detailed)
            sb.append(separator).append(separator).append(separator);
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * Writes localized labels in the same column order formatCsvLine uses, giving five columns in
     * short mode and eight in detailed mode.
     */
    public static String formatHeader(boolean detailed, String separator) {
        StringBuilder sb = new StringBuilder();
        sb.append(MonitoringApplication.getInstance().getString(R.string.log_time_label)).append(separator);
        if (detailed)
            sb.append(MonitoringApplication.getInstance().getString(R.string.log_operator_label)).append(separator);

        sb.append(MonitoringApplication.getInstance().getString(R.string.log_ac_label)).append(separator);
        sb.append(MonitoringApplication.getInstance().getString(R.string.log_cid_label));
        if (detailed)
            sb.append(separator).append(MonitoringApplication.getInstance().getString(R.string.log_network_type_label));

        sb.append(separator).append(MonitoringApplication.getInstance().getString(R.string.log_rssi_label));
        sb.append(separator).append(MonitoringApplication.getInstance().getString(R.string.log_rsrp_label));
        if (detailed)
            sb.append(separator).append(MonitoringApplication.getInstance().getString(R.string.log_location_label));

        sb.append("\r\n");
        return sb.toString();
    }
}
