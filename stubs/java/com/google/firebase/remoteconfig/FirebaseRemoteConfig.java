/*
 * Stand-in for Firebase (com.google.firebase, not served here): only the members the app calls.
 * Nothing is sent anywhere.
 */
package com.google.firebase.remoteconfig;

/** Remote config with nothing fetched: every key answers its default (false, ""). */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public boolean getBoolean(String key) {
        // The real SDK answers a fetched or in-app default value first.
        return false;
    }

    public String getString(String key) {
        return "";
    }
}
