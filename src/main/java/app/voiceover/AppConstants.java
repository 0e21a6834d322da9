/*
 * Holds app-wide static settings: permission groups for recording and storage access, default
 * recording format and bitrate, a preferences file name and a fixed list of music genre labels.
 * Two helpers choose the audio read permission by API level, for callers that check or request it.
 */
package app.voiceover;

import android.Manifest;
import android.os.Build;

public abstract class AppConstants {

    public static String[] readAudioPermissions = {
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static String[] recordAudioPermission = {
        Manifest.permission.RECORD_AUDIO
    };

    public static String[] storagePermissions = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static String[] legacyReadStoragePermission = {
        Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static String[] readStoragePermission = {
        Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static int defaultFileFormat = 0;
    public static int defaultBitrateKbps = 128;
    public static String facebookUrl = "https://www.facebook.com/AppPage-100000000000000";
    public static String facebookPageName = "AppPage-100000000000000";
    public static String preferenceName = "PREFERENCE";
    public static final String[] musicGenres = {
        "Celebration",
        "Nature",
        "Inspiring",
        "Romantic",
        "Relaxing",
        "Rock",
        "Sadness",
        "Other"
    };

    /**
     * Equals the default that the recorder settings screen reads for key_audio_quality when
     * nothing is stored.
     */
    public static int defaultAudioQuality = 128000;

    /**
     * On API 33 and above, audio files need READ_MEDIA_AUDIO; lower levels fall back to
     * READ_EXTERNAL_STORAGE. LibraryFragment checks this value before opening the audio library.
     */
    public static String getAudioReadPermission() {
        if(Build.VERSION.SDK_INT >= 33) {
            return Manifest.permission.READ_MEDIA_AUDIO;
        } else return Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Makes the same choice as getAudioReadPermission but wraps it in a new one-element array on
     * each call, for APIs that take a permission array.
     */
    public static String[] getAudioReadPermissions() {
        if(Build.VERSION.SDK_INT >= 33) {
            return new String[] {
                Manifest.permission.READ_MEDIA_AUDIO
            };
        } else return new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE
        };
    }
}
