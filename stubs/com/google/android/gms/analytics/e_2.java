package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' event hit builder (the library is not served here): b(category),
 * a(action), then a() builds the hit's fields.
 */
public class e_2 {
    private final Map<String, String> fields = new HashMap<>();

    public e_2() {
        fields.put("&t", "event");
    }

    public e_2 b(String category) {
        fields.put("&ec", category);
        return this;
    }

    public e_2 a(String action) {
        fields.put("&ea", action);
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<>(fields);
    }
}
