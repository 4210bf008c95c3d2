package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK's interstitial (the SDK is not served here). There is no
 * ad server: a load tells the listener it failed with no fill and isLoaded stays false. Only a
 * test's own call to fill() makes an ad loaded, and close() plays the user closing it.
 */
public class InterstitialAd {
    private AdListener adListener;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = false;
        // As in AdView, the no-fill failure arrives before loadAd returns, where the SDK calls
        // back later.
        if (adListener != null) {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Opens a loaded ad; an ad is shown once. */
    public void show() {
        if (loaded) {
            // Clearing loaded makes a second show do nothing, and onAdOpened is called before show
            // returns, unlike the SDK's asynchronous callback.
            loaded = false;
            if (adListener != null) {
                adListener.onAdOpened();
            }
        }
    }

    /** For tests only: the ad server's answer that never comes here. */
    public void fill() {
        loaded = true;
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    /** For tests only: the user closes the ad that show() opened. */
    public void close() {
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }

    @Override
    public String toString() {
        return "InterstitialAd " + adUnitId;
    }
}
