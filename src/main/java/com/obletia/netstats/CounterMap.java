/*
 * Counts how many times each int key occurs and saves the counts to and from a JSON object.
 * Integer.MAX_VALUE marks no value and is never counted or loaded. keyToString and parseKey can be
 * overridden to change how keys are written and read.
 */
package com.obletia.netstats;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CounterMap {
    private final HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();

    public final void increment(int key) {
        if (!isValid(key)) {
            return;
        }
        if (!counts.containsKey(key)) {
            counts.put(key, 1);
        } else {
            counts.put(key, counts.get(key) + 1);
        }
    }

    private static boolean isValid(int key) {
        return key != Integer.MAX_VALUE;
    }

    public String keyToString(int key) {
        return String.valueOf(key);
    }

    public int parseKey(String key) {
        try {
            return Integer.parseInt(key);
        } catch (Exception ex) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Writes nothing, not even the key, when no count exists. Counts are stored as strings:
     * calling increment(3) twice gives {"3":"2"} under key. Keys that format to null or to an
     * empty string are left out.
     */
    public final void toJson(JSONObject json, String key) throws JSONException {
        if (counts.isEmpty()) {
            return;
        }

        JSONObject obj = new JSONObject();
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            Integer keyInt = e.getKey();
            Integer value = e.getValue();
            String keyStr = keyToString(keyInt);
            String valueStr = value.toString();
            if (keyStr != null && !keyStr.isEmpty()) {
                obj.put(keyStr, valueStr);
            }
        }
        json.put(key, obj);
    }

    /**
     * Replaces all counts. Keys that parseKey cannot read are dropped, and optInt turns a value
     * that is not a number into 0.
     */
    public final void fromJson(JSONObject json, String key) {
        counts.clear();
        JSONObject obj = json.optJSONObject(key);
        if (obj == null) {
            return;
        }

        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String keyStr = keys.next();
            int keyInt = parseKey(keyStr);
            int value = obj.optInt(keyStr, 0);
            if (isValid(keyInt)) {
                counts.put(keyInt, value);
            }
        }
    }
}
