/*
 * Builds store and share intents and launches them through startActivity, which FacebookUtil also
 * uses. Launch failures, such as no app to handle a market uri, are caught and logged instead of
 * thrown, so callers never see them.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Store links: share this app's page, open an app's store page, open the developer's apps in the store. */
public class StoreUtil {
    private static final String TAG = "StoreUtil";

    public static void shareAppLink(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text is the web store page for this app's package id.
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        startActivity(context, intent);
    }

    public static void openPlayStorePage(Context context, String packageName) {
        // market uris are handled by the store app when one is installed; otherwise the failure is
        // logged.
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static void openGooglePlay(Context context) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample&Apps&c=apps")));
    }

    /** Starts the intent, from outside an activity in a new task; a failure is logged. */
    static void startActivity(Context context, Intent intent) {
        // Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // so the flag is added here. It changes the caller's intent object.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Logger.exception writes at error level whether or not debug logging is on.
            Logger.exception(TAG, "start " + intent, e);
        }
    }
}
