package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config (not served here). No values are fetched, so every key has
 * the library's default for a boolean, false.
 */
public class FirebaseRemoteConfig {
    public boolean getBoolean(String key) {
        return false;
    }
}
