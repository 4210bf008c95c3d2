package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' hit builders (the library is not served here): each build()
 * gives the hit's fields.
 */
public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> fields = new HashMap<>();
            fields.put("&t", "screenview");
            return fields;
        }
    }

    /**
     * Only category and action can be set here, while the library's builder also takes a label and
     * a value.
     */
    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<>();

        public EventBuilder() {
            fields.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("&ea", action);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }

    public static class ExceptionBuilder {
        private final Map<String, String> fields = new HashMap<>();

        public ExceptionBuilder() {
            fields.put("&t", "exception");
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            fields.put("&exf", fatal ? "1" : "0");
            return this;
        }

        public ExceptionBuilder setDescription(String description) {
            fields.put("&exd", description);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }
}
