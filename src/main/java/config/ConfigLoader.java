/*
 * Initialises the default Firebase app at most once: getApps is checked first, so repeated calls
 * do nothing.
 */
package config;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Makes the remote configuration available: VoiceOverUtils reads it through
 * FirebaseRemoteConfig only while a Firebase app exists, so one is initialised here if none is.
 */
public final class ConfigLoader {
    private ConfigLoader() {
    }

    public static void init(Context context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context);
        }
    }
}
