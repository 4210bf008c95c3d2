package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' exception hit builder (the library is not served here):
 * a(fatal), a(description), then a() builds the hit's fields.
 */
public class f {
    private final Map<String, String> fields = new HashMap<>();

    public f() {
        fields.put("&t", "exception");
    }

    public f a(boolean fatal) {
        fields.put("&exf", fatal ? "1" : "0");
        return this;
    }

    public f a(String description) {
        fields.put("&exd", description);
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<>(fields);
    }
}
