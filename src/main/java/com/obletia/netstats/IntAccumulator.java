/*
 * Sums int values into one total that starts empty, marked by Integer.MAX_VALUE, and saves it to
 * and from JSON as a string.
 */
package com.obletia.netstats;

import org.json.JSONException;
import org.json.JSONObject;

public class IntAccumulator {
    private int sum = Integer.MAX_VALUE;

    /**
     * The first valid value replaces the empty marker and later ones add to it. Integer.MAX_VALUE
     * is ignored, so add(1) three times gives 3.
     */
    public final void add(int value) {
        if (isValid(value)) {
            sum = isValid(sum) ? (value + sum) : value;
        }
    }

    private static boolean isValid(int value) {
        return value != Integer.MAX_VALUE;
    }

    private static int parseValue(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception ex) {
            return Integer.MAX_VALUE;
        }
    }

    public final void toJson(JSONObject json, String key) throws JSONException {
        boolean empty = sum == Integer.MAX_VALUE;
        if (!empty) {
            json.put(key, String.valueOf(sum));
        }
    }

    /**
     * A missing or JSON-null key leaves the sum unchanged; an unparsable string empties it.
     */
    public final void fromJson(JSONObject json, String key) {
        if (!json.isNull(key)) {
            sum = parseValue(json.optString(key));
        }
    }
}
