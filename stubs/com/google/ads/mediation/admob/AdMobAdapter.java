package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob mediation adapter (the SDK is not served here): the app only names the
 * class as the key of its network extras.
 */
public class AdMobAdapter {
}
