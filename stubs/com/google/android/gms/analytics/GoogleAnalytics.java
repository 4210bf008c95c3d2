package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics' entry point (the library is not served here): getInstance gives
 * the instance, newTracker a new tracker for a config.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        // The config resource is ignored, unlike the library, which reads the tracker's settings
        // from it.
        return new Tracker();
    }
}
