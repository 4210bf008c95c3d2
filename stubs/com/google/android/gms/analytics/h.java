package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' screen view hit builder (the library is not served here):
 * a() builds the hit's fields.
 */
public class h {
    public Map<String, String> a() {
        Map<String, String> fields = new HashMap<>();
        fields.put("&t", "screenview");
        return fields;
    }
}
