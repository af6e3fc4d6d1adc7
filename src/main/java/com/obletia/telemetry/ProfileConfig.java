/*
 * Holds the remotely fetched measurement profile: its refresh and flush periods, an activity
 * limit, and per-network sampling entries split into ID and REGEXP maps. While started is true,
 * the scheduler starts one ProfileFetcher at a time. Each result or failure clears fetchTask and
 * re-arms the timer with profilePeriod once a version is known, or with the config default before
 * that. A fetched version and data replace the stored ones, are parsed by applyProfile, and are
 * then announced through onProfileChanged.
 */
package com.obletia.telemetry;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.obletia.util.JsonUtils;
import com.obletia.util.ScheduledTask;

public abstract class ProfileConfig {
    final AppConfig config;
    public final HashMap<String, NetEntry> idNetworks;
    public final HashMap<String, NetEntry> regexpNetworks;
    public final ScheduledTask scheduler;
    public boolean started = false;

    ProfileFetcher fetchTask;
    long flushPeriod;
    public long maxActivity;
    public String data;
    public String version;

    public abstract void onProfileChanged();

    private long profilePeriod;

    public ProfileConfig(final AppConfig appConfig) {
        this.config = appConfig;
        this.version = "";
        this.data = JsonUtils.DEFAULT_JSON;
        // Integer.MAX_VALUE is widened to long here; it stays until applyProfile sets real
        // periods.
        this.profilePeriod = Integer.MAX_VALUE;
        this.flushPeriod = Integer.MAX_VALUE;
        this.maxActivity = -1;
        this.idNetworks = new HashMap<>();
        this.regexpNetworks = new HashMap<>();
        this.scheduler = new ScheduledTask() {
            @Override
            public final void onTimer() {
                // The fetchTask check keeps a second fetch from starting while one is pending.
                if (ProfileConfig.this.started && ProfileConfig.this.fetchTask == null) {
                    ProfileConfig.this.fetchTask = new ProfileFetcher(ProfileConfig.this.config, ProfileConfig.this) {
                        @Override
                        final void onProfileFetched(String version, String data) {
                            ProfileConfig.this.fetchTask = null;
                            // The fetcher passes null data when the version is unchanged, so the
                            // current profile is kept and not reapplied.
                            if (!(version == null || data == null)) {
                                ProfileConfig.this.version = version;
                                ProfileConfig.this.data = data;
                                ProfileConfig.this.applyProfile(ProfileConfig.this.data);
                                ProfileConfig.this.onProfileChanged();
                            }
                            ProfileConfig.this.scheduler.schedule(ProfileConfig.this.hasVersion() ? ProfileConfig.this.profilePeriod : ProfileConfig.this.config.defaultPeriod);
                        }

                        @Override
                        final void onFetchFailed() {
                            ProfileConfig.this.fetchTask = null;
                            ProfileConfig.this.scheduler.schedule(ProfileConfig.this.hasVersion() ? ProfileConfig.this.profilePeriod : ProfileConfig.this.config.defaultPeriod);
                        }
                    };
                }
            }
        };
    }

    public final boolean hasVersion() {
        // True after the first successful fetch, because the version starts empty.
        return !this.version.isEmpty();
    }

    public final void applyProfile(String text) {
        int i = 0;
        JSONObject json = JsonUtils.parse(text);
        // Periods come in seconds and are stored in milliseconds, so 3600 becomes 3600000. A
        // missing key or a zero value falls back to config.defaultPeriod.
        this.profilePeriod = json.optLong("PROFILE_UPDATE_PERIOD", 0) * 1000;
        if (this.profilePeriod == 0) {
            this.profilePeriod = this.config.defaultPeriod;
        }
        this.flushPeriod = json.optLong("FLUSH_PERIOD", 0) * 1000;
        if (this.flushPeriod == 0) {
            this.flushPeriod = this.config.defaultPeriod;
        }
        // A missing or zero value gives -1 instead of a zero limit.
        this.maxActivity = json.optLong("MAX_ACTIVITY", 0) * 1000;
        if (this.maxActivity == 0) {
            this.maxActivity = -1;
        }
        // Both maps are emptied first, so networks left out of the new profile disappear.
        this.idNetworks.clear();
        this.regexpNetworks.clear();
        JSONArray netList = json.optJSONArray("NET_LIST");
        if (netList != null) {
            while (i < netList.length()) {
                JSONObject netJson = netList.optJSONObject(i);
                NetEntry netEntry = new NetEntry();
                String type = netJson.optString("TYPE");
                netEntry.id = netJson.optString("ID");
                // The defaults are 86400 seconds, stored as 86400000 ms, and 1000 for distance and
                // position deviation.
                netEntry.timeSampling = netJson.optLong("TIME_SAMPLING", 86400) * 1000;
                netEntry.distSampling = netJson.optLong("DIST_SAMPLING", 1000);
                netEntry.maxPosDev = netJson.optLong("MAX_POS_DEV", 1000);
                // Entries whose TYPE is neither ID nor REGEXP are skipped. A repeated ID within
                // the same type keeps the later entry.
                if (type.equals("ID")) {
                    this.idNetworks.put(netEntry.id, netEntry);
                }
                if (type.equals("REGEXP")) {
                    this.regexpNetworks.put(netEntry.id, netEntry);
                }
                i++;
            }
        }
    }

    public final class NetEntry {
        public String id;
        public long timeSampling;
        public long distSampling;
        public long maxPosDev;

        public NetEntry() {
        }
    }
}
