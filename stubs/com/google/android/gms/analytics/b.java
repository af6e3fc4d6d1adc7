// Stand-in for the Google Analytics hit builders (obfuscated names kept as the callers use them),
// which no registry serves: each builder collects a hit's fields into a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class b {
    private static class Builder {
        protected final Map<String, String> fields = new HashMap<String, String>();

        Builder(String type) {
            fields.put("type", type);
        }

        public Map<String, String> a() {
            return new HashMap<String, String>(fields);
        }
    }

    /** An event hit: category, action, label and custom dimensions. */
    public static class a_2 extends Builder {
        public a_2() {
            super("event");
        }

        public a_2 a(String category) {
            fields.put("category", category);
            return this;
        }

        public a_2 b(String action) {
            fields.put("action", action);
            return this;
        }

        public a_2 c(String label) {
            fields.put("label", label);
            return this;
        }

        public a_2 a(int index, String dimension) {
            fields.put("cd" + index, dimension);
            return this;
        }
    }

    /** A screen-view hit. */
    public static class c extends Builder {
        public c() {
            super("screenview");
        }
    }
}
