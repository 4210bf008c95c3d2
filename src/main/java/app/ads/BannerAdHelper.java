/*
 * Shows or hides one banner AdView and, when shown, requests an ad limited to teen-rated content,
 * logging load results through its own listener callbacks. The visibility decision combines a
 * per-unit remote config flag with the host application's ad block check.
 */
package app.ads;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.policy.AdPolicyHost;
import app.util.Logger;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class BannerAdHelper extends AdListener {
    String logTag = "HD:adB-Helper";
    protected Context context;
    protected String adUnitName;
    protected FirebaseRemoteConfig remoteConfig;
    protected String[] keywords;

    public BannerAdHelper(Context context, FirebaseRemoteConfig remoteConfig) {
        this.context = context;
        this.remoteConfig = remoteConfig;
    }

    public BannerAdHelper loadAd(AdView adView, int adUnitNameId) {
        // A resource id of -1 yields the name "N/A", which is then still used as the remote config
        // key.
        adUnitName = adUnitNameId != -1 ? context.getString(adUnitNameId) : "N/A";
        // show only when remote config allows this unit and the host does not block ads
        boolean showAd = (remoteConfig==null?true:remoteConfig.getBoolean(adUnitName))
                & !((AdPolicyHost)context.getApplicationContext()).isBlocked(context);
        // The non-short-circuit & always calls isBlocked, even when the flag is false; a null
        // remoteConfig leaves the block check as the only gate. A hidden banner is set to GONE so
        // it takes no layout space.
        adView.setVisibility(showAd?View.VISIBLE:View.GONE);
        // The listener is attached even when no request is made, so the callbacks only fire for
        // shown banners.
        adView.setAdListener(this);
        if(showAd) {
            AdRequest.Builder builder = new AdRequest.Builder();
            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "T");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            // Keywords only apply if setKeywords was called before this method.
            if(keywords!=null) for(String word: keywords) builder.addKeyword(word);
            Logger.i(logTag,"\tload ad...");
            adView.loadAd(builder.build());
        }
        Logger.i(logTag,(showAd?"\tshow ad":"\tnot show ad")+" of "+adUnitName);
        // Returning this lets callers chain setup after loading.
        return this;
    }

    @Override
    public void onAdFailedToLoad(int i) {
        super.onAdFailedToLoad(i);
        Logger.e(logTag,adUnitName+" not load:"+i);
    }

    public void setKeywords(String[] keywords) { this.keywords = keywords; }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        Logger.i(logTag,adUnitName+" ad loaded");
    }
}
