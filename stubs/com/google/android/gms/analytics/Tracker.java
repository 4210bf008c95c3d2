package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' tracker (the library is not served here): setScreenName sets the
 * screen, send sends a built hit. Nothing leaves the device: each hit is kept with the screen name
 * it was sent under, and logged.
 */
public class Tracker {
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> fields) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.put("&cd", screenName);
        hits.add(hit);
        Log.d("Analytics", "hit " + hit);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        // getHits has no counterpart in the library's Tracker, and tests read the sent hits
        // through it.
        return new ArrayList<>(hits);
    }
}
