// Stand-in for the Google Analytics hit builders, which no registry serves: each builder collects a
// hit's fields into a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    private static class HitBuilder {
        protected final Map<String, String> fields = new HashMap<String, String>();

        HitBuilder(String type) {
            // Keys here are plain words such as type and cd1; the real builders use Measurement
            // Protocol keys such as &t, &ec and &cd1.
            fields.put("type", type);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    /** An event hit: category, action, label and custom dimensions. */
    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        public EventBuilder setCustomDimension(int index, String dimension) {
            fields.put("cd" + index, dimension);
            return this;
        }
    }

    /** A screen-view hit. */
    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }
}
