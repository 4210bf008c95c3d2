package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics' entry point (the library is not served here), under the short
 * name AnalyticsTrackers calls: a(Context) gives the instance, a(int) a new tracker for a config.
 */
public class d_2 {
    private static d_2 instance;

    public static synchronized d_2 a(Context context) {
        if (instance == null) {
            instance = new d_2();
        }
        return instance;
    }

    public k a(int configResId) {
        return new k();
    }
}
