/*
 * Keeps a telephony tracer's state across restarts by saving it as JSON strings in
 * SharedPreferences under three keys. The constructor builds the app config, the profile config
 * and the network monitor as anonymous subclasses; their change callbacks serialize a snapshot and
 * apply it. start() reads the three keys back into those objects, then sets the started flags and
 * starts the schedulers and telephony listening. stop() saves first, then cancels the schedulers
 * and clears the tracked cell state. Nothing is read or written when the preferences name was
 * empty, and nothing is written while the tracer is stopped.
 */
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

public final class Tracer {
    /**
     * Gates every write: saveTracer, commit and both config callbacks do nothing while this is
     * false.
     */
    boolean started;
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    public Tracer(Context context, String name) {
        // With an empty name, prefs and editor stay null, so every save and restore is skipped.
        // The name still forms the database name, giving "_database".
        if(!name.isEmpty()) {
            prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
        // Starts false, so callbacks that fire before start() store nothing.
        started = false;
        client = new AppConfig(context) {
            @Override
            public final void onConfigChanged() {
                // Snapshots the terminal id and user data under "MeasTracerClient", the key
                // start() reads them back from. commit() below repeats the prefs and started
                // checks itself.
                if(prefs != null && started) {
                    String text = JsonUtils.EMPTY;
                    try {
                        JSONObject json = new JSONObject();
                        // The final field is set by the time this callback runs, because the
                        // callback cannot fire before this anonymous object has been created and
                        // assigned.
                        AppConfig config = Tracer.this.client;
                        JSONObject clientJson = new JSONObject();
                        clientJson.put("uuid", config.terminalId);
                        clientJson.put("data", config.userData);
                        json.put("client", clientJson);
                        text = JsonUtils.stringify(json);
                    } catch (Exception e) {
                        // the empty default is stored instead
                    }
                    editor.putString("MeasTracerClient", text);
                }
                commit();
            }
        };
        // The system property com.obletia.gateway (one base URL) replaces the built-in gateways.
        String gateway = System.getProperty("com.obletia.gateway");
        // The shared static array is assigned by reference, not copied, so writing to an element
        // of client.baseUrl would also change GatewayUrls.
        client.baseUrl = gateway != null ? new String[] {gateway} : GatewayUrls.gatewayUrls;
        // The product is 600000. Both timeouts below are 10000.
        client.defaultPeriod = 10 * 60 * 1000;
        client.connectTimeout = 10 * 1000;
        client.readTimeout = 10 * 1000;
        // The profile is built from client, so client has to be assigned first.
        profile = new ProfileConfig(client) {
            @Override
            public final void onProfileChanged() {
                // Mirrors onConfigChanged, writing the version and the raw profile data under
                // "MeasTracerProfile".
                if(prefs != null && Tracer.this.started) {
                    String text = JsonUtils.EMPTY;
                    try {
                        JSONObject json = new JSONObject();
                        ProfileConfig config = Tracer.this.profile;
                        JSONObject profileJson = new JSONObject();
                        profileJson.put("version", config.version);
                        profileJson.put("profile", config.data);
                        json.put("profile", profileJson);
                        text = JsonUtils.stringify(json);
                    } catch (Exception e) {
                        // the empty default is stored instead
                    }
                    editor.putString("MeasTracerProfile", text);
                }
                commit();
                // enabled is true only between start() and stop(), so a profile change
                // reconfigures the cell tracker only while tracing runs.
                if(tracer.enabled)
                   tracer.stateTracker.updateConfig(true);
            }
        };
        // The database name is derived from the preferences name, for example "main" gives
        // "main_database".
        tracer = new NetworkMonitor(context, client, profile, name + "_database") {
            @Override
            public final void onDataChanged() {
                // Each data change rewrites the "MeasTracer" snapshot and applies it, the same as
                // saveAll().
                saveTracer();
                commit();
            }
            @Override
            public final void onCallStarted() {
                // Call events go straight to the public listener field.
                listener.onCallStarted();
            }
            @Override
            public final void onCallEnded(QualityCodes.QualityOutcome releaseCause) {
                listener.onRelease(releaseCause);
            }
        };
        // The monitor's storage limits are set once, after construction.
        tracer.batchSize = 1000;
        tracer.maxStored = 50000;
    }
    public final void start(){
        // A second call does nothing until stop() clears the flag.
        if(!started) {
            if (prefs != null) try {
                // The current values are the fallbacks, so a missing "uuid" or "data" keeps what
                // AppConfig already holds.
                final JSONObject json = JsonUtils.parse(prefs.getString("MeasTracerClient", JsonUtils.EMPTY));
                AppConfig config = client;
                JSONObject clientJson = json.optJSONObject("client");
                if (clientJson != null) {
                    config.terminalId = clientJson.optString("uuid", config.terminalId);
                    config.userData = clientJson.optString("data", config.userData);
                }
            } catch (Exception e) {
                // a missing or broken saved state is skipped
            }
            if (prefs != null) try {
                final JSONObject json = JsonUtils.parse(prefs.getString("MeasTracerProfile", JsonUtils.EMPTY));
                ProfileConfig config = profile;
                JSONObject profileJson = json.optJSONObject("profile");
                if (profileJson != null) {
                    // Unlike the client block, a missing version falls back to "" and missing data
                    // to JsonUtils.EMPTY. The data is then passed to applyProfile.
                    config.version = profileJson.optString("version", "");
                    config.data = profileJson.optString("profile", JsonUtils.EMPTY);
                    config.applyProfile(config.data);
                }
            } catch (Exception e) {
                // a missing or broken saved state is skipped
            }
            if (prefs != null) try {
                final JSONObject json = JsonUtils.parse(prefs.getString("MeasTracer", JsonUtils.EMPTY));
                // Saved periods replace the scheduler periods, with 60000 when a key is absent. If
                // parsing throws, both periods stay as they were.
                profile.scheduler.setPeriod(json.optLong("timer_profile", 60000L));
                tracer.scheduler.setPeriod(json.optLong("timer_tracer", 60000L));
                JSONObject tracerJson = json.optJSONObject("tracer");
                if (tracerJson != null) {
                    CellTracker cells = tracer.stateTracker;
                    JSONObject active = tracerJson.optJSONObject("active");
                    if (active != null) {
                        // A new report replaces the session whenever the "record" key exists. If
                        // its value is not an object, the report stays empty but refresh() still
                        // runs.
                        if (active.has("record")) {
                            cells.currentSession = new StatsReport();
                            StatsReport report = cells.currentSession;
                            JSONObject recordJson = active.optJSONObject("record");
                            if (recordJson != null) {
                                report.terminalId = recordJson.optString("TERMINAL_ID");
                                report.userData = recordJson.optString("USER_DATA");
                                report.device = recordJson.optString("DEVICE");
                                report.model = recordJson.optString("MODEL");
                                report.os = recordJson.optString("OS");
                                report.smplStart = Clock.parseTime(recordJson.optString("SMPL_START"));
                                report.smplEnd = Clock.parseTime(recordJson.optString("SMPL_END"));
                                // org.json gives NaN for a missing or non-numeric latitude or
                                // longitude.
                                report.smplLat = recordJson.optDouble("SMPL_LAT");
                                report.smplLon = recordJson.optDouble("SMPL_LON");
                                report.plmn.set(recordJson.optString("HMCC"), recordJson.optString("HMNC"));
                                // Cells are cleared before the refill, so only the saved
                                // measurements remain.
                                report.cells.clear();
                                JSONArray measurements = recordJson.optJSONArray("SMPL_MEAS");
                                if (measurements != null) {
                                    for (int i = 0; i < measurements.length(); i++) {
                                        // A non-object entry still yields a default CellRecord,
                                        // which is stored under its default cellId.
                                        JSONObject cellJson = measurements.optJSONObject(i);
                                        CellRecord cell = new CellRecord();
                                        if (cellJson != null) {
                                            cell.cellId = cellJson.optString("ID");
                                            cell.operator.set(cellJson.optString("MCC"), cellJson.optString("MNC"));
                                            cell.roaming = cellJson.optBoolean("ROAMING", false);
                                            cell.radioType.fromJson(cellJson, "NET");
                                            cell.cidStat.fromJson(cellJson, "CID");
                                            cell.rncStat.fromJson(cellJson, "RNC");
                                            cell.enbStat.fromJson(cellJson, "ENB");
                                            cell.lacStat.fromJson(cellJson, "LAC");
                                            cell.tacStat.fromJson(cellJson, "TAC");
                                            cell.pscStat.fromJson(cellJson, "PSC");
                                            cell.pciStat.fromJson(cellJson, "PCI");
                                            Stopwatch visibility = cell.visibility;
                                            // The stopwatch is reset with a start time of -1
                                            // before the accumulated time is restored. A missing
                                            // or null "VIS" leaves the accumulated time at 0.
                                            visibility.accumulated = 0L;
                                            visibility.startTime = -1L;
                                            if (!cellJson.isNull("VIS")) {
                                                visibility.accumulated = Stopwatch.parseLongOrMax(cellJson.optString("VIS"));
                                            }
                                            cell.lossStat.fromJson(cellJson, "LOSS");
                                            cell.speedStat.fromJson(cellJson, "SPEED");
                                            cell.qposNet.fromJson(cellJson, "QPOS_NET");
                                            cell.qposGps.fromJson(cellJson, "QPOS_GPS");
                                            cell.typeCodec.fromJson(cellJson, "TYPE");
                                            cell.stateCodec.fromJson(cellJson, "STATE");
                                            cell.dataStateCodec.fromJson(cellJson, "DSTATE");
                                            cell.callStart.fromJson(cellJson, "CALL_START");
                                            cell.callEnd.fromJson(cellJson, "CALL_END");
                                            cell.callHoOut.fromJson(cellJson, "CALL_HO_OUT");
                                            cell.callHoIn.fromJson(cellJson, "CALL_HO_IN");
                                            cell.callDropSys.fromJson(cellJson, "CALL_DROP_SYS");
                                            cell.callDropUsr.fromJson(cellJson, "CALL_DROP_USR");
                                            cell.ddlThr.fromJson(cellJson, "DDLTHR");
                                            cell.dulThr.fromJson(cellJson, "DULTHR");
                                            cell.ddlVol.fromJson(cellJson, "DDLVOL");
                                            cell.dulVol.fromJson(cellJson, "DULVOL");
                                            cell.gRssi.fromJson(cellJson, "G_RSSI");
                                            cell.gBer.fromJson(cellJson, "G_BER");
                                            cell.wRscp.fromJson(cellJson, "W_RSCP");
                                            cell.lRsrp.fromJson(cellJson, "L_RSRP");
                                            cell.lRsrq.fromJson(cellJson, "L_RSRQ");
                                            cell.lCqi.fromJson(cellJson, "L_CQI");
                                            cell.lSnr.fromJson(cellJson, "L_SNR");
                                            cell.adjWPsc.fromJson(cellJson, "ADJW_PSC");
                                            cell.adjLPci.fromJson(cellJson, "ADJL_PCI");
                                            cell.fb.fromJson(cellJson, "FB");
                                            cell.fbPing.fromJson(cellJson, "FB_PING");
                                            cell.fbDnld.fromJson(cellJson, "FB_DNLD");
                                            cell.fbUpld.fromJson(cellJson, "FB_UPLD");
                                        }
                                        report.cells.put(cell.cellId, cell);
                                    }
                                }
                            }
                            // Runs after the report is rebuilt, so the tracker sees the restored
                            // session.
                            cells.refresh();
                        }
                        CallSession call = cells.callSession;
                        JSONObject callJson = active.optJSONObject("calltracer");
                        if (callJson != null) {
                            // saveTracer always writes a "calltracer" object, so the session is
                            // reset on every restore. When a call was active or pending, the save
                            // also wrote "START", and its fields are restored. An empty object
                            // therefore only resets the call.
                            call.reset();
                            if (callJson.has("START")) {
                                call.active = callJson.optBoolean("START", call.active);
                                call.startTime = callJson.optLong("START_TIME", call.startTime);
                                call.endTime = callJson.optLong("END_TIME", call.endTime);
                                // A missing code falls back to the code of the just-reset result
                                // before fromCode maps it back.
                                call.result = QualityCodes.QualityOutcome.fromCode(callJson.optInt("RELEASE_CAUSE", call.result.getCode()));
                                call.cellKey = callJson.optString("LAST_CGI", call.cellKey);
                                call.pausedSince = callJson.optLong("BAD_QUAL_TIME", call.pausedSince);
                                call.lowQuality = callJson.optBoolean("BAD_QUAL", call.lowQuality);
                                call.dropService = callJson.optBoolean("SERVICE_OUT", call.dropService);
                                call.qualityAlert = callJson.optBoolean("HIGH_NET", call.qualityAlert);
                                call.downgraded = callJson.optBoolean("DOWNGRADE", call.downgraded);
                                call.endReported = callJson.optBoolean("CONFIRM", call.endReported);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // a missing or broken saved state is skipped
            }
            // The flags are set only after restoring, so writes triggered during restoring are
            // skipped.
            started = true;
            profile.started = true;
            profile.scheduler.start();
            tracer.enabled = true;
            tracer.scheduler.start();
            try {
                // Registers for service, cell location, call, data connection, data activity and
                // signal strength changes in one call.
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
            // Saving has to come before started is cleared, because saveTracer and commit do
            // nothing once it is false.
            saveAll();
            profile.scheduler.cancel();
            profile.started = false;
            tracer.enabled = false;
            CellTracker cells = tracer.stateTracker;
            // The tracker goes back to an unconfigured state, so restoring on the next start()
            // begins from the cleared values.
            cells.hasConfig = false;
            cells.roaming = false;
            cells.currentCell = null;
            cells.simOperator.clear();
            cells.networkOperator.clear();
            // Each telephony state field is set to Integer.MAX_VALUE, the same value given to the
            // position accuracy below.
            cells.serviceState = Integer.MAX_VALUE;
            cells.networkType = Integer.MAX_VALUE;
            cells.generation = Integer.MAX_VALUE;
            cells.callState = Integer.MAX_VALUE;
            cells.dataState = Integer.MAX_VALUE;
            cells.cellInfo.info.clear();
            cells.position.setAccuracy(Integer.MAX_VALUE);
            cells.position.reset();
            cells.callSession.reset();
            // The tracker timer is cancelled along with both schedulers, leaving nothing scheduled
            // after stop.
            cells.timer.cancel();
            cells.currentSession = null;
            cells.cellConfig = null;
            tracer.scheduler.cancel();
            try {
                // LISTEN_NONE removes the registration made in start().
                tracer.telephony.listen(tracer.phoneListener, PhoneStateListener.LISTEN_NONE);
            } catch (SecurityException e) {
                // missing phone permissions leave nothing to unregister
            }
            started = false;
        }
    }
    /**
     * Writes only the "MeasTracer" snapshot. The client and profile keys are written only by their
     * change callbacks.
     */
    public final void saveAll(){
        saveTracer();
        commit();
    }
    final void saveTracer(){
        if (prefs != null && started) {
            String text = JsonUtils.EMPTY;
            try {
                JSONObject json = new JSONObject();
                // The snapshot holds a save timestamp, both scheduler periods and the active
                // tracer state in the layout that start() parses.
                json.put("push_time", Clock.currentMillis());
                json.put("timer_profile", profile.scheduler.getPeriod());
                json.put("timer_tracer", tracer.scheduler.getPeriod());
                JSONObject tracerJson = new JSONObject();
                CellTracker cells = tracer.stateTracker;
                JSONObject active = new JSONObject();
                if (cells.currentSession != null) {
                    active.put("record", cells.currentSession.toJson());
                }
                CallSession call = cells.callSession;
                JSONObject callJson = new JSONObject();
                // Call fields are written when a call is active or when markRecentFailure(false)
                // returns true. Otherwise "calltracer" is written as an empty object.
                boolean pending = call.markRecentFailure(false);
                if (call.active || pending) {
                    callJson.put("START", call.active);
                    callJson.put("START_TIME", call.startTime);
                    callJson.put("END_TIME", call.endTime);
                    callJson.put("RELEASE_CAUSE", call.result.getCode());
                    callJson.put("LAST_CGI", call.cellKey);
                    callJson.put("BAD_QUAL_TIME", call.pausedSince);
                    callJson.put("BAD_QUAL", call.lowQuality);
                    callJson.put("SERVICE_OUT", call.dropService);
                    callJson.put("HIGH_NET", call.qualityAlert);
                    callJson.put("DOWNGRADE", call.downgraded);
                    callJson.put("CONFIRM", call.endReported);
                }
                active.put("calltracer", callJson);
                tracerJson.put("active", active);
                json.put("tracer", tracerJson);
                text = JsonUtils.stringify(json);
            } catch (Exception e) {
                // the empty default is stored instead
            }
            editor.putString("MeasTracer", text);
        }
    }
    /**
     * The one editor is shared by all writers, and each apply() writes everything put so far.
     * Nothing is applied when the name was empty or the tracer is stopped.
     */
    final void commit() {
        if (editor != null && started) {
            editor.apply();
        }
    }
    @Override
    public final String toString(){
        // For example "Tracer[started=true]".
        return getClass().getSimpleName() + "[started=" + started + "]";
    }
    /**
     * Receives call start and release events from the monitor callbacks. Unlike client and
     * profile, this field and tracer can be reassigned.
     */
    public TracerListener listener = null;
    public final AppConfig client;
    public final ProfileConfig profile;
    public NetworkMonitor tracer;
}
