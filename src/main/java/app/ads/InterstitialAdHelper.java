/*
 * Loads one interstitial as soon as it is built and, when asked, shows it in place of starting an
 * activity at once; the activity starts after the ad closes. showAd stores the intent, onAdOpened
 * marks the ad as opened and records the time in AdPrefs, and onAdClosed then launches the stored
 * intent. The context passed in must implement AdPolicyHost, which decides whether ads are
 * blocked.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.policy.AdPolicyHost;
import app.util.Logger;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class InterstitialAdHelper extends AdListener {
    private Context context;
    private InterstitialAd interstitialAd;
    private Intent pendingIntent;
    private boolean opened;

    /**
     * The request carries the same teen content rating extra as the banner, and the load starts
     * immediately, so showAd only succeeds once onAdLoaded has fired.
     */
    public InterstitialAdHelper(Context context,String adUnitId, FirebaseRemoteConfig remoteConfig) {
        InterstitialAd newAd = new InterstitialAd(context);
        newAd.setAdUnitId(adUnitId);
        this.context = context;
        this.interstitialAd = newAd;
        interstitialAd.setAdListener(this);
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "T");
        interstitialAd.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
    }

    @Override
    public void onAdClosed() {
        //check ad opened
        if(!opened) throw new IllegalStateException("super.onAdOpened is not called.");
        Logger.i("HD:adI-Helper","\tonAdClosed "+interstitialAd);
        // The intent is cleared after launch so a later close cannot start it twice.
        if(pendingIntent!=null){
            // setFlags replaces any flags already on the intent with NEW_TASK alone, which lets a
            // non-activity context start it.
            pendingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(pendingIntent);
            pendingIntent = null;
        }
    }

    @Override
    public void onAdFailedToLoad(int i) {
        // Codes not listed leave the name empty, so the log shows only the number.
        String err = "";
        switch (i){
            case AdRequest.ERROR_CODE_INTERNAL_ERROR: err = "ERROR_CODE_INTERNAL_ERROR"; break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST: err = "ERROR_CODE_INVALID_REQUEST"; break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR: err = "ERROR_CODE_NETWORK_ERROR"; break;
            case AdRequest.ERROR_CODE_NO_FILL: err = "ERROR_CODE_NO_FILL"; break;
        }
        Logger.i("HD:adI-Helper","\tonAdFailedToLoad "+i+":"+err);
    }

    public boolean showAd(Intent newIntent){
        // The intent is stored even when this returns false; callers seeing false must start it
        // themselves, as only a close event launches it.
        pendingIntent = newIntent;
        //don't show when policy denied
        boolean denied = ((AdPolicyHost)context).isBlocked(context);
        // Showing needs a loaded ad and no block; for example, an ad still loading returns false
        // and the stored intent waits.
        if(interstitialAd != null
                && interstitialAd.isLoaded() && !denied){
            interstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    public void onAdLeftApplication() {
        Logger.i("HD:adI-Helper","\tonAdLeftApplication");
    }

    @Override
    public void onAdLoaded() {
        Logger.i("HD:adI-Helper","onAdLoaded "+interstitialAd);
    }

    @Override
    public void onAdOpened() {
        // onAdClosed throws unless this flag was set first.
        opened = true;
        //record when the ad was shown
        AdPrefs.setAdsFullTime(context,System.currentTimeMillis());
        Logger.i("HD:adI-Helper","\tonAdOpened "+interstitialAd);
    }
}
