/*
 * A stateless holder whose only method forwards the application to MultiDex. The private
 * constructor prevents instances.
 */
package startup;

import android.app.Application;

import androidx.multidex.MultiDex;

/**
 * Process-wide set-up that must run in Application.attachBaseContext, before any other code of
 * the app is loaded: it installs the secondary dex files (a no-op where the runtime loads them
 * itself).
 */
public final class StartupInstaller {
    private StartupInstaller() {
    }

    public static void install(Application application) {
        MultiDex.install(application);
    }
}
