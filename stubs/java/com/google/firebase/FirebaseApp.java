/*
 * Stand-in for Firebase (com.google.firebase, not served here): only the members the app calls.
 * Nothing is sent anywhere.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The default Firebase app of this process. */
public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    private FirebaseApp() {
    }

    /** Creates the default app on the first call and returns it. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (apps.isEmpty()) {
            // Always made here; the real call gives null when resources lack default options.
            apps.add(new FirebaseApp());
        }
        return apps.get(0);
    }

    /** The apps initialised so far: empty before initializeApp. */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }
}
