package common;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * The app's cache folder.
 */
public final class CacheManager {
    private final File cacheDir;

    private CacheManager(Context context) {
        cacheDir = context.getCacheDir();
    }

    public static CacheManager getInstance(Context context) {
        return new CacheManager(context);
    }

    /**
     * Deletes everything in the cache folder, which itself stays.
     */
    public void clear() {
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                FileUtils.deleteQuietly(file);
            }
        }
    }
}
