/*
 * Builds the JSON report for one sampling period. Header fields come first: terminal, device, the
 * period's start, end and position, and the home operator. Then comes one object per CellRecord in
 * cells, collected into the SMPL_MEAS array. Each metric writes itself through its own toJson
 * under a fixed key, so these keys and the fields of CellRecord must change together; visibility
 * is the only metric computed inline. The report only reads its fields, so callers fill them
 * before calling toJson.
 */
package com.obletia.netstats;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obletia.netstats.Metrics.OperatorId;
import com.obletia.util.Clock;

public final class StatsReport {
    /**
     * Home operator, written as HMCC and HMNC.
     */
    public final OperatorId plmn = new OperatorId();

    /**
     * The map key is never written; each entry is identified only by its cellId. HashMap iteration
     * order is unspecified, so the order of cells in SMPL_MEAS can vary.
     */
    public final HashMap<String, CellRecord> cells = new HashMap<>();

    public String   terminalId;

    public String   userData;

    public String   device;
    public String   model;
    public String   os;

    /**
     * Passed through Clock.format when written.
     */
    public long     smplStart;
    public long     smplEnd;
    public double   smplLat;
    public double   smplLon;

    public JSONObject toJson() throws JSONException {
        JSONObject rep = new JSONObject();

        // The literal 6 is written on every report regardless of content.
        rep.put("VERSION",      6);
        // With org.json, putting a null value removes the key, so unset header strings and a null
        // MCC or MNC are simply absent.
        rep.put("TERMINAL_ID",  terminalId);
        rep.put("USER_DATA",    userData);
        rep.put("DEVICE",       device);
        rep.put("MODEL",        model);
        rep.put("OS",           os);
        rep.put("SMPL_START",   Clock.format(smplStart));
        rep.put("SMPL_END",     Clock.format(smplEnd));
        rep.put("SMPL_LAT",     smplLat);
        rep.put("SMPL_LON",     smplLon);
        rep.put("HMCC",         plmn.mcc);
        rep.put("HMNC",         plmn.mnc);

        JSONArray smplCells = new JSONArray();
        for (CellRecord cell : cells.values()) {
            JSONObject cellJson = new JSONObject();

            cellJson.put("ID",       cell.cellId);
            cellJson.put("MCC",     cell.operator.mcc);
            cellJson.put("MNC",     cell.operator.mnc);

            // ROAMING appears only when true; a missing key means not roaming.
            if (cell.roaming) {
                cellJson.put("ROAMING", true);
            }

            // Each holder decides for itself what, if anything, to write under its key.
            cell.radioType.toJson(cellJson, "NET");
            cell.cidStat.toJson(cellJson, "CID");
            cell.rncStat.toJson(cellJson, "RNC");
            cell.enbStat.toJson(cellJson, "ENB");
            cell.lacStat.toJson(cellJson, "LAC");
            cell.tacStat.toJson(cellJson, "TAC");
            cell.pscStat.toJson(cellJson, "PSC");
            cell.pciStat.toJson(cellJson, "PCI");

            // skip visibility when nothing was accumulated and the stopwatch is not running
            if (!(cell.visibility.accumulated <= 0 && !cell.visibility.isRunning())) {
                long vis = cell.visibility.accumulated;
                if (cell.visibility.isRunning()) {
                    vis += cell.visibility.elapsedSeconds();
                }
                // Written as a string, not a number.
                cellJson.put("VIS", String.valueOf(vis));
            }

            cell.lossStat.toJson(cellJson, "LOSS");

            cell.speedStat.toJson(cellJson, "SPEED");

            cell.qposNet.toJson(cellJson, "QPOS_NET");
            cell.qposGps.toJson(cellJson, "QPOS_GPS");

            cell.typeCodec.toJson(cellJson, "TYPE");
            cell.stateCodec.toJson(cellJson, "STATE");
            cell.dataStateCodec.toJson(cellJson, "DSTATE");

            cell.callStart.toJson(cellJson, "CALL_START");
            cell.callEnd.toJson(cellJson, "CALL_END");
            cell.callHoOut.toJson(cellJson, "CALL_HO_OUT");
            cell.callHoIn.toJson(cellJson, "CALL_HO_IN");
            cell.callDropSys.toJson(cellJson, "CALL_DROP_SYS");
            cell.callDropUsr.toJson(cellJson, "CALL_DROP_USR");

            cell.ddlThr.toJson(cellJson, "DDLTHR");
            cell.dulThr.toJson(cellJson, "DULTHR");

            cell.ddlVol.toJson(cellJson, "DDLVOL");
            cell.dulVol.toJson(cellJson, "DULVOL");

            cell.gRssi.toJson(cellJson, "G_RSSI");
            cell.gBer.toJson(cellJson, "G_BER");

            cell.wRscp.toJson(cellJson, "W_RSCP");

            cell.lRsrp.toJson(cellJson, "L_RSRP");
            cell.lRsrq.toJson(cellJson, "L_RSRQ");
            cell.lCqi.toJson(cellJson, "L_CQI");
            cell.lSnr.toJson(cellJson, "L_SNR");

            cell.adjWPsc.toJson(cellJson, "ADJW_PSC");
            cell.adjLPci.toJson(cellJson, "ADJL_PCI");

            // Failure causes are written by name through CodecMapper.keyToString.
            cell.fb.toJson(cellJson, "FB");

            cell.fbPing.toJson(cellJson, "FB_PING");
            cell.fbDnld.toJson(cellJson, "FB_DNLD");
            cell.fbUpld.toJson(cellJson, "FB_UPLD");

            smplCells.put(cellJson);
        }
        // Written even when cells is empty, as an empty array.
        rep.put("SMPL_MEAS", smplCells);

        return rep;
    }
}
