/*
 * Holds an optional int, null when unset, and writes it to JSON as a string only when set;
 * formatInt and parseValue can be overridden to change that text.
 */
package com.obletia.netstats;

import org.json.JSONException;
import org.json.JSONObject;

public class NullableIntHolder {
    public Integer intValue = null;

    /**
     * Integer.MAX_VALUE is ignored and keeps any earlier value, so passing an unknown id never
     * clears a stored one.
     */
    public final void setValue(int value) {
        boolean valid = value != Integer.MAX_VALUE;
        if (valid) {
            intValue = value;
        }
    }

    public String formatInt(int value) {
        return String.valueOf(value);
    }

    public int parseValue(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception ex) {
            return Integer.MAX_VALUE;
        }
    }

    public final boolean isNull() {
        return intValue == null;
    }

    public final void toJson(JSONObject json, String key) throws JSONException {
        if (!isNull()) {
            json.put(key, formatInt(intValue));
        }
    }

    public final void fromJson(JSONObject json, String key) {
        // A missing or JSON-null key, or a value that does not parse, leaves the value null.
        intValue = null;
        if (!json.isNull(key)) {
            setValue(parseValue(json.optString(key)));
        }
    }
}
