package com.obletia.tracer;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;

import com.obletia.util.Clock;
import com.obletia.util.JsonUtils;
import com.obletia.client.QualityCodes;
import com.obletia.netstats.CallSession;
import com.obletia.netstats.CellRecord;
import com.obletia.netstats.CellTracker;
import com.obletia.netstats.StatsReport;
import com.obletia.netstats.Stopwatch;
import com.obletia.telemetry.AppConfig;
import com.obletia.telemetry.NetworkMonitor;
import com.obletia.telemetry.ProfileConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists client, profile and tracer state under three SharedPreferences keys and restores them
 * in start(). Writes happen only while started.
 */
public final class Tracer {
    boolean started;
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    public Tracer(Context context, String str) {
        // With an empty name, prefs and editor stay null and nothing is ever persisted. The
        // database name then becomes just "_database".
        if(!str.isEmpty()) {
            // Mode 0 is Context.MODE_PRIVATE.
            prefs = context.getSharedPreferences(str, 0);
            editor = prefs.edit();
        }
        // Every save path checks started. Callbacks before start() therefore cannot overwrite
        // saved state before it is restored.
        started = false;
        client = new AppConfig(context) {
            @Override
            public final void onConfigChanged() {
                if(prefs != null && started) {
                    String text = JsonUtils.EMPTY;
                    try {
                        JSONObject json = new JSONObject();
                        AppConfig config = Tracer.this.client;
                        JSONObject clientJson = new JSONObject();
                        clientJson.put("uuid", config.uuid);
                        clientJson.put("data", config.data);
                        json.put("client", clientJson);
                        text = JsonUtils.stringify(json);
                    } catch (Exception e) {
                        // the empty default is stored instead
                    }
                    // If serialization fails, the empty default replaces the previously saved
                    // client state.
                    editor.putString("MeasTracerClient", text);
                }
                // This sits outside the check because commit() applies its own editor and started
                // guards.
                commit();
            }
        };
        client.gatewayUrls = GatewayUrls.gatewayUrls;
        // 10 * 60 * 1000 ms is 600000 ms, or ten minutes. Both timeouts below are 10000 ms.
        client.sendPeriod = 10 * 60 * 1000;
        client.connectTimeout = 10 * 1000;
        client.readTimeout = 10 * 1000;
        profile = new ProfileConfig(client) {
            @Override
            public final void onProfileChanged() {
                if(prefs != null && Tracer.this.started) {
                    String text = JsonUtils.EMPTY;
                    try {
                        JSONObject json = new JSONObject();
                        ProfileConfig config = Tracer.this.profile;
                        JSONObject profileJson = new JSONObject();
                        profileJson.put("version", config.version);
                        profileJson.put("profile", config.profileData);
                        json.put("profile", profileJson);
                        text = JsonUtils.stringify(json);
                    } catch (Exception e) {
                        // the empty default is stored instead
                    }
                    editor.putString("MeasTracerProfile", text);
                }
                commit();
                // A changed profile refreshes the state tracker only while monitoring is enabled.
                if(tracer.enabled)
                   tracer.stateTracker.update(true);
            }
        };
        // For a name "meas", the monitor database is "meas_database".
        tracer = new NetworkMonitor(context, client, profile, str + "_database") {
            @Override
            public final void onDataChanged() {
                saveTracer();
                commit();
            }
            @Override
            public final void onStateChanged() {
                // listener starts null and is called without a check here and below, so it must be
                // assigned before start().
                listener.onReset();
            }
            @Override
            public final void onCellChanged(QualityCodes.QualityOutcome releaseCause) {
                listener.onRelease(releaseCause);
            }
        };
        tracer.batchSize = 1000;
        tracer.maxStored = 50000;
    }
    public final void start(){
        // Repeated calls do nothing until stop() clears started.
        if(!started) {
            // Client, profile and tracer state are restored in separate try blocks, so one broken
            // entry leaves the others intact. Callbacks fired during restore store nothing,
            // because started is still false.
            if (prefs != null) try {
                final JSONObject json = JsonUtils.parse(prefs.getString("MeasTracerClient", JsonUtils.EMPTY));
                AppConfig config = client;
                JSONObject clientJson = json.optJSONObject("client");
                if (clientJson != null) {
                    // The in-memory uuid and data are kept when the saved keys are absent.
                    config.uuid = clientJson.optString("uuid", config.uuid);
                    config.data = clientJson.optString("data", config.data);
                }
            } catch (Exception e) {
                // a missing or broken saved state is skipped
            }
            if (prefs != null) try {
                final JSONObject json = JsonUtils.parse(prefs.getString("MeasTracerProfile", JsonUtils.EMPTY));
                ProfileConfig config = profile;
                JSONObject profileJson = json.optJSONObject("profile");
                if (profileJson != null) {
                    // Unlike the client fields, a missing version or profile falls back to empty
                    // values rather than the current ones.
                    config.version = profileJson.optString("version", "");
                    config.profileData = profileJson.optString("profile", JsonUtils.EMPTY);
                    config.applyProfile(config.profileData);
                }
            } catch (Exception e) {
                // a missing or broken saved state is skipped
            }
            if (prefs != null) try {
                final JSONObject json = JsonUtils.parse(prefs.getString("MeasTracer", JsonUtils.EMPTY));
                // Both periods default to 60000 ms, one minute. They are applied even without a
                // saved "tracer" object, but not when parsing fails.
                profile.timer.setPeriod(json.optLong("timer_profile", 60000L));
                tracer.timer.setPeriod(json.optLong("timer_tracer", 60000L));
                JSONObject tracerJson = json.optJSONObject("tracer");
                if (tracerJson != null) {
                    CellTracker cells = tracer.stateTracker;
                    JSONObject active = tracerJson.optJSONObject("active");
                    if (active != null) {
                        // A "record" key whose value is not an object still produces a fresh empty
                        // report, and restoreRecord() still runs.
                        if (active.has("record")) {
                            cells.report = new StatsReport();
                            StatsReport report = cells.report;
                            JSONObject recordJson = active.optJSONObject("record");
                            if (recordJson != null) {
                                report.terminalId = recordJson.optString("TERMINAL_ID");
                                report.userData = recordJson.optString("USER_DATA");
                                report.device = recordJson.optString("DEVICE");
                                report.model = recordJson.optString("MODEL");
                                report.os = recordJson.optString("OS");
                                report.sampleStart = Clock.parseTime(recordJson.optString("SMPL_START"));
                                report.sampleEnd = Clock.parseTime(recordJson.optString("SMPL_END"));
                                report.latitude = recordJson.optDouble("SMPL_LAT");
                                report.longitude = recordJson.optDouble("SMPL_LON");
                                report.homeNetwork.set(recordJson.optString("HMCC"), recordJson.optString("HMNC"));
                                report.measurements.clear();
                                JSONArray measurements = recordJson.optJSONArray("SMPL_MEAS");
                                if (measurements != null) {
                                    for (int i = 0; i < measurements.length(); i++) {
                                        JSONObject cellJson = measurements.optJSONObject(i);
                                        // A non-object array element still adds a default
                                        // CellRecord under its default id.
                                        CellRecord cell = new CellRecord();
                                        if (cellJson != null) {
                                            cell.id = cellJson.optString("ID");
                                            cell.network.set(cellJson.optString("MCC"), cellJson.optString("MNC"));
                                            cell.roaming = cellJson.optBoolean("ROAMING", false);
                                            cell.net.readFrom(cellJson, "NET");
                                            cell.cid.readFrom(cellJson, "CID");
                                            cell.rnc.readFrom(cellJson, "RNC");
                                            cell.enb.readFrom(cellJson, "ENB");
                                            cell.lac.readFrom(cellJson, "LAC");
                                            cell.tac.readFrom(cellJson, "TAC");
                                            cell.psc.readFrom(cellJson, "PSC");
                                            cell.pci.readFrom(cellJson, "PCI");
                                            Stopwatch visibility = cell.visibility;
                                            // The stopwatch is restored with elapsed 0 and
                                            // startedAt -1. A missing or null VIS leaves elapsed
                                            // at 0.
                                            visibility.elapsed = 0L;
                                            visibility.startedAt = -1L;
                                            if (!cellJson.isNull("VIS")) {
                                                visibility.elapsed = Stopwatch.parse(cellJson.optString("VIS"));
                                            }
                                            cell.loss.readFrom(cellJson, "LOSS");
                                            cell.speed.readFrom(cellJson, "SPEED");
                                            cell.qposNet.readFrom(cellJson, "QPOS_NET");
                                            cell.qposGps.readFrom(cellJson, "QPOS_GPS");
                                            cell.type.readFrom(cellJson, "TYPE");
                                            cell.state.readFrom(cellJson, "STATE");
                                            cell.dataState.readFrom(cellJson, "DSTATE");
                                            cell.callStart.readFrom(cellJson, "CALL_START");
                                            cell.callEnd.readFrom(cellJson, "CALL_END");
                                            cell.callHandoverOut.readFrom(cellJson, "CALL_HO_OUT");
                                            cell.callHandoverIn.readFrom(cellJson, "CALL_HO_IN");
                                            cell.callDropSystem.readFrom(cellJson, "CALL_DROP_SYS");
                                            cell.callDropUser.readFrom(cellJson, "CALL_DROP_USR");
                                            cell.downlinkThroughput.readFrom(cellJson, "DDLTHR");
                                            cell.uplinkThroughput.readFrom(cellJson, "DULTHR");
                                            cell.downlinkVolume.readFrom(cellJson, "DDLVOL");
                                            cell.uplinkVolume.readFrom(cellJson, "DULVOL");
                                            cell.gsmRssi.readFrom(cellJson, "G_RSSI");
                                            cell.gsmBer.readFrom(cellJson, "G_BER");
                                            cell.wcdmaRscp.readFrom(cellJson, "W_RSCP");
                                            cell.lteRsrp.readFrom(cellJson, "L_RSRP");
                                            cell.lteRsrq.readFrom(cellJson, "L_RSRQ");
                                            cell.lteCqi.readFrom(cellJson, "L_CQI");
                                            cell.lteSnr.readFrom(cellJson, "L_SNR");
                                            cell.adjacentWcdmaPsc.readFrom(cellJson, "ADJW_PSC");
                                            cell.adjacentLtePci.readFrom(cellJson, "ADJL_PCI");
                                            cell.feedback.readFrom(cellJson, "FB");
                                            cell.feedbackPing.readFrom(cellJson, "FB_PING");
                                            cell.feedbackDownload.readFrom(cellJson, "FB_DNLD");
                                            cell.feedbackUpload.readFrom(cellJson, "FB_UPLD");
                                        }
                                        // Measurements are keyed by id, so a duplicate id keeps
                                        // the last entry.
                                        report.measurements.put(cell.id, cell);
                                    }
                                }
                            }
                            cells.restoreRecord();
                        }
                        // The call session is restored independently of whether a record was
                        // saved.
                        CallSession call = cells.callSession;
                        JSONObject callJson = active.optJSONObject("calltracer");
                        if (callJson != null) {
                            // Without START, which saveTracer omits when no call is pending, the
                            // session stays reset. Otherwise each field falls back to its reset
                            // value.
                            call.reset();
                            if (callJson.has("START")) {
                                call.started = callJson.optBoolean("START", call.started);
                                call.startTime = callJson.optLong("START_TIME", call.startTime);
                                call.endTime = callJson.optLong("END_TIME", call.endTime);
                                // The release cause round-trips as its integer code through code()
                                // and fromCode().
                                call.releaseCause = QualityCodes.QualityOutcome.fromCode(callJson.optInt("RELEASE_CAUSE", call.releaseCause.code()));
                                call.lastCgi = callJson.optString("LAST_CGI", call.lastCgi);
                                call.badQualityTime = callJson.optLong("BAD_QUAL_TIME", call.badQualityTime);
                                call.badQuality = callJson.optBoolean("BAD_QUAL", call.badQuality);
                                call.serviceOut = callJson.optBoolean("SERVICE_OUT", call.serviceOut);
                                call.highNetwork = callJson.optBoolean("HIGH_NET", call.highNetwork);
                                call.downgrade = callJson.optBoolean("DOWNGRADE", call.downgrade);
                                call.confirmed = callJson.optBoolean("CONFIRM", call.confirmed);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // a missing or broken saved state is skipped
            }
            // These flags are set only after the restore, so saved state is not rewritten while it
            // is being read.
            started = true;
            profile.started = true;
            profile.timer.start();
            tracer.enabled = true;
            tracer.timer.start();
            try {
                // Without phone permissions, listen throws SecurityException. The timers still run
                // and start() still completes.
                tracer.telephony.listen(tracer.phoneListener,
                        PhoneStateListener.LISTEN_SERVICE_STATE
                                | PhoneStateListener.LISTEN_CELL_LOCATION
                                | PhoneStateListener.LISTEN_CALL_STATE
                                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                                | PhoneStateListener.LISTEN_DATA_ACTIVITY
                                | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            } catch (SecurityException e) {
                // missing phone permissions leave the tracer without telephony events
            }
        }
    }
    public final void stop(){
        if(started) {
            // This must run first. Once started is false, saveTracer() and commit() do nothing,
            // and the state below is being cleared.
            saveAll();
            profile.timer.stop();
            profile.started = false;
            tracer.enabled = false;
            // All live cell, signal, location and session state is dropped. A later start()
            // resumes only from what saveAll() just persisted.
            CellTracker cells = tracer.stateTracker;
            cells.active = false;
            cells.registered = false;
            cells.currentCell = null;
            cells.primaryCells.clear();
            cells.neighbourCells.clear();
            cells.gsmRssi = Integer.MAX_VALUE;
            cells.wcdmaRscp = Integer.MAX_VALUE;
            cells.lteRsrp = Integer.MAX_VALUE;
            cells.lteRsrq = Integer.MAX_VALUE;
            cells.lteSnr = Integer.MAX_VALUE;
            cells.throughputMeter.reset();
            cells.locationTracker.lastFix.accuracy = Integer.MAX_VALUE;
            cells.locationTracker.lastFix.clear();
            cells.callSession.reset();
            cells.dataSession.close();
            cells.report = null;
            cells.lastReport = null;
            tracer.timer.stop();
            try {
                tracer.telephony.listen(tracer.phoneListener, PhoneStateListener.LISTEN_NONE);
            } catch (SecurityException e) {
                // missing phone permissions leave nothing to unregister
            }
            // Cleared last, so the save above still ran with started true.
            started = false;
        }
    }
    public final void saveAll(){
        saveTracer();
        commit();
    }
    /**
     * Only stages the value in the editor. Callers must follow with commit().
     */
    final void saveTracer(){
        if (prefs != null && started) {
            String text = JsonUtils.EMPTY;
            try {
                JSONObject json = new JSONObject();
                // push_time is written but never read back by start().
                json.put("push_time", Clock.currentTime());
                json.put("timer_profile", profile.timer.getPeriod());
                json.put("timer_tracer", tracer.timer.getPeriod());
                JSONObject tracerJson = new JSONObject();
                CellTracker cells = tracer.stateTracker;
                JSONObject active = new JSONObject();
                if (cells.report != null) {
                    active.put("record", cells.report.toJson());
                }
                CallSession call = cells.callSession;
                JSONObject callJson = new JSONObject();
                // Call fields are written only for a started or pending call. Otherwise an empty
                // calltracer object is stored, and start() turns it into a reset session.
                boolean pending = call.isActive(false);
                if (call.started || pending) {
                    callJson.put("START", call.started);
                    callJson.put("START_TIME", call.startTime);
                    callJson.put("END_TIME", call.endTime);
                    callJson.put("RELEASE_CAUSE", call.releaseCause.code());
                    callJson.put("LAST_CGI", call.lastCgi);
                    callJson.put("BAD_QUAL_TIME", call.badQualityTime);
                    callJson.put("BAD_QUAL", call.badQuality);
                    callJson.put("SERVICE_OUT", call.serviceOut);
                    callJson.put("HIGH_NET", call.highNetwork);
                    callJson.put("DOWNGRADE", call.downgrade);
                    callJson.put("CONFIRM", call.confirmed);
                }
                active.put("calltracer", callJson);
                tracerJson.put("active", active);
                json.put("tracer", tracerJson);
                text = JsonUtils.stringify(json);
            } catch (Exception e) {
                // the empty default is stored instead
            }
            // On serialization failure, this stores the empty default over the earlier tracer
            // state.
            editor.putString("MeasTracer", text);
        }
    }
    final void commit() {
        if (editor != null && started) {
            // apply() writes asynchronously. Changes staged while stopped are not persisted until
            // a later commit() after start().
            editor.apply();
        }
    }
    @Override
    public final String toString(){
        return getClass().getSimpleName() + "[started=" + started + "]";
    }
    public TracerListener listener = null;
    public final AppConfig client;
    public final ProfileConfig profile;
    /**
     * Not final, but assigned once in the constructor after client and profile, whose callbacks
     * refer to it.
     */
    public NetworkMonitor tracer;
}
