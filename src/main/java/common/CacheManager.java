/*
 * Keeps one process-wide instance, bound to the application context, that empties the internal and
 * external cache directories on request. getInstance creates the instance on its first call. clear
 * lists each directory's direct children and deletes each one, including subdirectories, through
 * FileUtils.
 */
package common;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;

/** Empties the app's cache directories. */
public final class CacheManager {
    private static CacheManager instance;
    private final Context context;

    private CacheManager(Context context) {
        // Only the application context is kept, so the static instance never holds on to an
        // activity that was passed in.
        this.context = context.getApplicationContext();
    }

    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager(context);
        }
        return instance;
    }

    /** Deletes everything inside the internal and external cache directories; the directories stay. */
    public void clear() {
        clear(context.getCacheDir());
        clear(context.getExternalCacheDir());
    }

    private static void clear(File dir) {
        // A missing external cache (null dir) is skipped without error, and so is a listing that
        // fails (null children).
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                FileUtils.deleteQuietly(child);
            }
        }
    }
}
