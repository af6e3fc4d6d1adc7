/*
 * Adds up, in whole seconds, how long each int key was the current one. switchKey ends the running
 * key and starts another, stopCounting ends it, and only one key runs at a time; toJson and
 * fromJson save and restore the totals. toKey, keyToString and parseKey can be overridden to map
 * and format keys.
 */
package com.obletia.netstats;

import com.obletia.util.Clock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DurationMap {
    final HashMap<Integer, Long> durations = new HashMap<Integer, Long>();

    /**
     * A startedAt of -1 means nothing is running; any value above 0 is the Clock.now() time at
     * which the current key began.
     */
    private long startedAt = -1L;
    private int currentKey;

    /**
     * An invalid key stops the running key. The same key while running does nothing, so repeated
     * calls neither restart nor round up the time. A new key gets a 0 entry at once, so it appears
     * in toJson before any time is added.
     */
    public final void switchKey(int rawKey) {
        if (!isValid(rawKey)) {
            stopCounting();
            return;
        }

        int key = toKey(rawKey);
        if (isRunning()) {
            if (currentKey == key) {
                return;
            }
            stopCounting();
        }

        if (!durations.containsKey(key)) {
            durations.put(key, 0L);
        }

        currentKey = key;
        startedAt = Clock.now();
    }

    /**
     * Each stop adds toSecondsCeil of the span, so every run counts at least 1: a run of 200 adds
     * 1, and a run of 4200 adds 5.
     */
    public final void stopCounting() {
        if (isRunning()) {
            durations.put(currentKey, durations.get(currentKey) + elapsedSeconds());
        }
        startedAt = -1L;
    }

    private boolean isRunning() {
        return startedAt > 0;
    }

    private long elapsedSeconds() {
        return isRunning() ? DurationUtils.toSecondsCeil(Clock.now() - startedAt) : 0;
    }

    public static boolean isValid(int key) {
        return key != Integer.MAX_VALUE;
    }

    public int toKey(int key) {
        return key;
    }

    public String keyToString(int key) {
        return String.valueOf(key);
    }

    public int parseKey(String keyStr) {
        try {
            return Integer.parseInt(keyStr);
        } catch (Exception ex) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * The running key's time so far is added to the written value without stopping it: with 20
     * stored and 4200 running, "25" is written.
     */
    public final void toJson(JSONObject json, String key) throws JSONException {
        if (durations.isEmpty() && !isRunning()) {
            return;
        }

        JSONObject obj = new JSONObject();
        for (Map.Entry<Integer, Long> e : durations.entrySet()) {
            Integer keyInt = e.getKey();
            Long value = e.getValue();
            if (isRunning() && keyInt == currentKey) {
                value += elapsedSeconds();
            }

            String keyStr = keyToString(keyInt);
            String valueStr = value.toString();
            if (keyStr != null && !keyStr.isEmpty()) {
                obj.put(keyStr, valueStr);
            }
        }
        json.put(key, obj);
    }

    /**
     * Clears the totals and stops counting without adding the running time.
     */
    public final void fromJson(JSONObject json, String key) {
        durations.clear();
        startedAt = -1;
        JSONObject obj = json.optJSONObject(key);
        if (obj == null) {
            return;
        }

        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String keyStr = keys.next();
            int keyInt = parseKey(keyStr);
            long value = obj.optLong(keyStr, 0L);
            if (isValid(keyInt)) {
                durations.put(keyInt, value);
            }
        }
    }
}
