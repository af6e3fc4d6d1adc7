/*
 * Parses JSON without ever throwing or returning null, turning any bad text into an empty object,
 * and formats an object back to text.
 */
package com.obletia.util;

import org.json.JSONObject;

public final class JsonUtils {
    /** Both parse to an empty object. */
    public static final String EMPTY = "{}";
    public static final String DEFAULT_JSON = "{}";

    private JsonUtils() {
    }

    /**
     * Never null: null, empty or malformed text gives an empty object.
     */
    public static JSONObject parse(String text) {
        // Text that fails to parse is caught and ends in the same empty object as null or empty
        // input.
        if (text != null && !text.isEmpty()) {
            try {
                return new JSONObject(text);
            } catch (Exception e) {
                // falls through to the empty object
            }
        }
        return new JSONObject();
    }

    /**
     * Compact text with no indentation.
     */
    public static String stringify(JSONObject json) {
        return json.toString();
    }
}
