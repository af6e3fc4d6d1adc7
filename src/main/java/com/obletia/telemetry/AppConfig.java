/*
 * Holds the gateway client settings that a host app subclasses. The constructor reads the SDK key
 * from the application's meta-data and the version name from its package info; both fall back to
 * "". save() only forwards to the subclass's onConfigChanged, and headers() builds the JSON
 * content headers that callers send with each request.
 */
package com.obletia.telemetry;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Client settings for the gateway. sdkKey and appVersion come from the host app: the
 * "com.obletia.SDK_KEY" meta-data of its application and its package versionName ("" when
 * absent). save() hands changes to onConfigChanged.
 */
public abstract class AppConfig {
    /**
     * A new random UUID each time an instance is built, unless the subclass or a caller overwrites
     * it.
     */
    public String terminalId = UUID.randomUUID().toString();
    public String userData = "";
    public String[] baseUrl = new String[0];
    public long defaultPeriod;
    public int connectTimeout;
    public int readTimeout;
    public final String sdkKey;
    public final String appVersion;

    public abstract void onConfigChanged();

    public AppConfig(Context context) {
        String key = "";
        String version = "";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle or key leaves the key as "".
            if (info.metaData != null && info.metaData.getString("com.obletia.SDK_KEY") != null) {
                key = info.metaData.getString("com.obletia.SDK_KEY");
            }
            String name = pm.getPackageInfo(context.getPackageName(), 0).versionName;
            // A null versionName becomes "", so appVersion is never null.
            version = name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            // left empty
        }
        // If getPackageInfo throws after the key was read, the key is kept and only the version
        // stays "".
        this.sdkKey = key;
        this.appVersion = version;
    }

    /**
     * Final, so subclasses cannot change what save does; it only calls onConfigChanged.
     */
    public final void save() {
        onConfigChanged();
    }

    public Map<String, String> headers() {
        // A fresh map on each call, so a caller can add entries without affecting later calls.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        return headers;
    }
}
