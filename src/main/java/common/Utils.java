package common;

import android.content.Context;

import app.voiceover.StorageDirectories;

import java.io.File;

/**
 * The folders that the library's delete clears.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * The folder of the user's recordings.
     */
    public static File getWorkDir(Context context) {
        return StorageDirectories.getInstance().resolveAudioDir(context);
    }

    /**
     * The folder of the user's movies.
     */
    public static File getTempDir(Context context) {
        return StorageDirectories.getInstance().resolveMoviesDir(context);
    }
}
