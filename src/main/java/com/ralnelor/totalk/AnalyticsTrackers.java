package com.ralnelor.totalk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import app.util.Logger;

/**
 * Gives access to the Google Analytics trackers.
 */

public final class AnalyticsTrackers {


    /**
     * All three arguments are string resource ids resolved through the stored context. Unlike
     * sendEvent there is no try here, so a call before initialize throws NullPointerException on
     * instance.
     */
    public static void sendEventFromResources(int category, int action, int label) {
        AnalyticsTrackers.sendEvent(instance.context.getString(category), instance.context.getString(action), instance.context.getString(label));
    }

    public static enum TrackerName {
        APP,
    }

    private static AnalyticsTrackers instance;
    private final Context context;

    /**
     * Throws IllegalStateException until initialize has run.
     */
    public static synchronized AnalyticsTrackers getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        return instance;
    }

    // Map of name to tracker, so we only ever create one instance per tracker name.
    private final Map<AnalyticsTrackers.TrackerName, Tracker> trackers;

    private AnalyticsTrackers(Context context) {
        trackers = new HashMap<AnalyticsTrackers.TrackerName, Tracker>();
        // Only the application context is kept, so the singleton never holds an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Lazily instantiates a tracker by name and returns it.
     */
    public synchronized Tracker getTracker(TrackerName name) {
        // Runs under synchronization, so concurrent callers share a single tracker per name.
        if (!trackers.containsKey(name)) {

            switch (name) {
                case APP:
                    Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);

                    trackers.put(name, tracker);
                    break;
                // Only APP exists today. This branch catches names added without a case.
                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + name);
            }
        }
        return trackers.get(name);
    }


    /**
     * Before initialize, getInstance throws and the catch only logs, so nothing is sent.
     * category is a string resource id that is set on the tracker. The description is action, ":"
     * and then the full stack trace.
     */
    public static void sendException(int category, String action, boolean fatal, Throwable ex) {
        try {
            if (instance == null) {
                AnalyticsTrackers.getInstance();
            }
            Tracker tracker = instance.getTracker(TrackerName.APP);
            tracker.setScreenName(instance.context.getString(category));

            HitBuilders.ExceptionBuilder exception = new HitBuilders.ExceptionBuilder();
            exception.setFatal(fatal);
            exception.setDescription(action + ":" + Log.getStackTraceString(ex));
            tracker.send(exception.build());
            Logger.debug("FAKETIME", "send analytic error: " + action + ",\t" + Log.getStackTraceString(ex));
        } catch (Exception e) {
            Logger.exception("FAKETIME", "send analytic error " + e.getMessage(), e);
        }
    }

    /**
     * Must be called exactly once. MainApplication.onCreate calls it and catches the exception
     * that a repeat call throws.
     */
    public static synchronized void initialize(Context context) {
        if (instance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }


        instance = new AnalyticsTrackers(context);
    }


    /**
     * screenId is set on the tracker before the hit is sent. A call before initialize is only
     * logged.
     */
    public static void sendScreen(String screenId) {
        try {
            if (instance == null) {
                AnalyticsTrackers.getInstance();
            }
            Tracker tracker = instance.getTracker(TrackerName.APP);
            tracker.setScreenName(screenId);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
            Logger.debug("FAKETIME", "send analytic:" + screenId);
        } catch (Exception e) {
            Logger.exception("FAKETIME", "send analytic error " + e.getMessage(), e);
        }
    }

    /**
     * screenName is set on the tracker through setScreenName before the event is built. sendEventFromResources
     * passes its resolved category string as this argument.
     */
    public static void sendEvent(String screenName, String category, String action) {
        try {
            if (instance == null) {
                AnalyticsTrackers.getInstance();
            }
            Tracker tracker = instance.getTracker(TrackerName.APP);
            tracker.setScreenName(screenName);
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory(category);
            eventBuilder.setAction(action);

            tracker.send(eventBuilder.build());
            Logger.debug("FAKETIME", "send analytic event: " + category + ",\t" + action);
        } catch (Exception e) {
            Logger.exception("FAKETIME", "send analytic error " + e.getMessage(), e);
        }
    }


}
