package config;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

import app.format.AppUtils;

/**
 * Loads the remote configuration that app.voiceover.VoiceOverUtils reads for the forced-update
 * check: its defaults (no update forced, this version), then the fetched values.
 */
public final class ConfigLoader {

    private ConfigLoader() {
    }

    /**
     * Does nothing until Firebase is initialised in this process.
     */
    public static void init(Context context) {
        if (context == null || FirebaseApp.getApps(context).isEmpty()) {
            return;
        }
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("force_update_required", false);
        defaults.put("force_update_current_version", AppUtils.getVersionName(context));
        defaults.put("force_update_store_url",
                "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        remoteConfig.setDefaultsAsync(defaults);
        remoteConfig.fetchAndActivate();
    }
}
