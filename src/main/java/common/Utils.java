/*
 * Stateless static helpers: an activity check for late callbacks, and lookups of the app's private
 * work directory and a temp directory.
 */
package common;

import android.app.Activity;
import android.content.Context;

import java.io.File;

/** Small helpers: activity state checks and the app's private work and temp directories. */
public final class Utils {
    private Utils() {
    }

    /** True when there is no activity, or it is finishing or already destroyed. */
    public static boolean isActivityInvalid(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /** The private recording work directory (SplashActivity creates it on the first run). */
    public static File getWorkDir(Context context) {
        // getDir creates the directory when it is absent. Android places it under the app's data
        // directory with an app_ prefix.
        return context.getDir("RECDIR", Context.MODE_PRIVATE);
    }

    /** The directory for temporary files: the external cache, or the internal one without it. */
    public static File getTempDir(Context context) {
        File dir = context.getExternalCacheDir();
        // The external cache is null while shared storage is unavailable, so the internal cache is
        // the fallback.
        return dir != null ? dir : context.getCacheDir();
    }
}
