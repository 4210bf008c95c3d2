/*
 * Stores a single timestamp in the default shared preferences under the key pref_ads_full, where
 * InterstitialAdHelper records when an interstitial opened.
 */
package app.ads;

import android.content.Context;
import android.preference.PreferenceManager;

public class AdPrefs {
    public static long getCappingAdsPmt(Context context){
        // Returns 0 when no time has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("pref_ads_full",0);
    }

    public static void setAdsFullTime(Context context, long oldFullTime) {
        long now = System.currentTimeMillis();
        // A time later than the current clock is dropped, so the stored value is never in the
        // future.
        if(oldFullTime <= now){
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("pref_ads_full", oldFullTime).commit();
        }
    }
}
