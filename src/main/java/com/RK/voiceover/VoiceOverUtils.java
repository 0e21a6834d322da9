/*
 * Static and singleton helpers for the app's storage folders, preference flags, media metadata,
 * permission checks and a server ping. Recent-project and recovery flags live in the private
 * preferences file named by VoiceOverConstants.SHARED_PREF_NAME, while setDefaults and getDefaults
 * use the default preferences file. The premium check reads keys and values that are stored in
 * their Base64 form, so it relies on encrypt and decrypt producing matching strings. Folder
 * getters build a directory tree and create any missing levels before returning it.
 * isServerReachable writes its result into the shared instance field on a background thread.
 */
package com.RK.voiceover;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;

import com.RK.voiceover.lantazo.utils.LantaZoSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class VoiceOverUtils {
    /**
     * Eagerly created single instance; the private constructor means every instance method goes
     * through getInstance.
     */
    private static final VoiceOverUtils ourInstance = new VoiceOverUtils();
    /**
     * Process-wide session state, shared by all callers through the static getter and setter, with
     * no validation of the stored value.
     */
    private static int VOICEOVER_SESSION_STATE;

    // current audio feature
    public static int VOICEOVER_CURRENT_AUDIO_FEATURE;
    /**
     * Written asynchronously by isServerReachable; it stays false until the first check completes.
     */
    public boolean mIsServerReachable = false;

    public static VoiceOverUtils getInstance() {
        return ourInstance;
    }

    private VoiceOverUtils() {
    }

    public static int getVOSessionState() {
        return VOICEOVER_SESSION_STATE;
    }

    public static void setVOSessionState(int voiceover_session_state) {
        VOICEOVER_SESSION_STATE = voiceover_session_state;
    }

    /**
     * Returns null when the context is null or nothing has been stored under the recent-work key.
     */
    public static String getRecentProjectFile(Context context) {
        if (context == null)
            return null;

        SharedPreferences sharedPreferences = context.getSharedPreferences(VoiceOverConstants.SHARED_PREF_NAME,
                Context.MODE_PRIVATE);
        return sharedPreferences.getString("key_recent_work", null);
    }

    public static void setRecentProjectFile(Context context, String projectFile) {
        if (context == null)
            return;

        SharedPreferences sharedPreferences = context.getSharedPreferences(VoiceOverConstants.SHARED_PREF_NAME,
                Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("key_recent_work", projectFile).apply();
    }

    /**
     * Each entry is looked up by the Base64 form of its key, with the Base64 form of "no" as the
     * default, then decoded and compared with "yes". Any one of the three flags makes the user
     * premium. With nothing stored, each lookup decodes to "no", so the method falls through to
     * false.
     */
    public static boolean premiumUser(Context context) {
        if (context == null)
            return false;

        SharedPreferences sharedPreferences = context.getSharedPreferences(VoiceOverConstants.SHARED_PREF_NAME,
                Context.MODE_PRIVATE);
        try {
            if (decrypt(sharedPreferences.getString(encrypt("premiumuser"),
                    encrypt("no")))
                    .equals("yes")) {
                return true;
            }

            if (decrypt(sharedPreferences.getString(encrypt("vo_journey_partner"),
                    encrypt("no")))
                    .equals("yes")) {
                return true;
            }

            if (decrypt(sharedPreferences.getString(encrypt("vo_lifelong"),
                    encrypt("no")))
                    .equals("yes")) {
                return true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return true;
        }

        return false;
    }

    /**
     * On SDK 30 and above the tree is Music/VoiceOver_File/VO_MyVoiceOver under public storage.
     * Below that it hangs off the external storage root instead. A null context is replaced by
     * AudioActivity.appContext before use.
     */
    public static File getVOStorageDir(Context context) {
        if (context == null)
            context = AudioActivity.appContext;

        File VO_Project_Dir;

        if (Build.VERSION.SDK_INT >= 30) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                    "VoiceOver_File");
            if (!file.exists()) {
                // The parent is created first so that the child can be created beneath it. The
                // leading separator in the child name does not change the result: java.io.File
                // joins it as an ordinary child of the parent.
                file.mkdir();
            }

            VO_Project_Dir = new File(file, File.separator + "VO_MyVoiceOver");
            if (!VO_Project_Dir.exists()) {
                VO_Project_Dir.mkdirs();
            }
        } else {

            String[] permissionn = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
            if (Build.VERSION.SDK_INT >= 23)
                for (int i = 0; i < 2; i++)
                    ActivityCompat.checkSelfPermission(context, permissionn[i]);


            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "VoiceOver_File");
            if (!file.exists()) {
                file.mkdir();
            }

            VO_Project_Dir = new File(file, File.separator + "VO_MyVoiceOver");
            if (!VO_Project_Dir.exists()) {
                VO_Project_Dir.mkdirs();
            }

        }

        return VO_Project_Dir;
    }

    /**
     * Reads the has-audio metadata key, which holds "yes" when an audio track exists. A null or
     * any other value counts as no audio.
     */
    public static boolean isVideoHaveAudioTrack(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        return hasAudio != null && hasAudio.equals("yes");
    }

    /**
     * Mirrors getVOStorageDir but roots the tree in Movies and ends in VO_MyMovies.
     */
    public static File getVOMoviesDir(Context context) {
        if (context == null)
            context = AudioActivity.appContext;


        File VO_Movies_Dir;

        if (Build.VERSION.SDK_INT >= 30) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                    "VoiceOver_File");
            if (!file.exists()) {
                file.mkdir();
            }

            VO_Movies_Dir = new File(file, File.separator + "VO_MyMovies");
            if (!VO_Movies_Dir.exists()) {
                VO_Movies_Dir.mkdirs();
            }
        } else {
            String[] permissionn = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
            if (Build.VERSION.SDK_INT >= 23)
                for (int i = 0; i < 2; i++)
                    ActivityCompat.checkSelfPermission(context, permissionn[i]);


            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "VoiceOver_File");
            if (!file.exists()) {
                file.mkdir();
            }

            VO_Movies_Dir = new File(file, File.separator + "VO_MyMovies");
            if (!VO_Movies_Dir.exists()) {
                VO_Movies_Dir.mkdirs();
            }

        }

        return VO_Movies_Dir;
    }

    /**
     * Permissions are treated as granted below SDK 23, when the context or array is null, or when
     * no permissions are passed. Otherwise the first denied permission returns false.
     */
    public boolean hasBasicPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void setDefaults(String key, String value, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns null for a key that was never set through setDefaults.
     */
    public static String getDefaults(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, null);
    }

    /**
     * Clearing resets both the LantaZo-on and LantaZo-off flags. Setting true marks only the flag
     * for the mode currently active in LantaZoSettings.mLantaZoOn, so the two modes keep separate
     * recovery markers.
     */
    public static void setEditorRecovery(Context context, boolean editor_recovery) {
        if (context == null)
            return;

        SharedPreferences.Editor editor = context.getSharedPreferences(VoiceOverConstants.SHARED_PREF_NAME,
                Context.MODE_PRIVATE).edit();
        if (editor == null) // unlikely
            return;

//      set to false
        if (!editor_recovery) {
            // sa on
            editor.putBoolean("sa_editor_recovery", editor_recovery);
            // sa off
            editor.putBoolean("editor_recovery", editor_recovery);
        }
//      set true
        else {
            if (LantaZoSettings.mLantaZoOn) {
                // sa on
                editor.putBoolean("sa_editor_recovery", editor_recovery);
            } else {
                // sa off
                editor.putBoolean("editor_recovery", editor_recovery);
            }
        }

        editor.apply();
    }

    /**
     * Plain Base64 of the string's default-charset bytes. DEFAULT mode appends a line break, so
     * stored keys include it and any writer must use this same method for lookups to match.
     */
    public static String encrypt(String data) {
        return Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
    }

    /**
     * Reverses encrypt. Base64.decode throws IllegalArgumentException on input that is not valid
     * Base64, and that is not caught by premiumUser.
     */
    public static String decrypt(String data) {
        return new String(Base64.decode(data, Base64.DEFAULT));
    }

    /**
     * Returns the duration metadata in milliseconds. It gives 0 for a null file, for a file that
     * cannot be opened or read as media, and when the duration key is absent or empty.
     */
    public Long getFileDuration(File file) {
        if (file == null) {
            return 0L;
        }
        long fileAudioDuration = 0L;

        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            FileInputStream inputStream = new FileInputStream(file.getAbsolutePath());
            metaRetriever.setDataSource(inputStream.getFD());
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
        String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (duration != null && !duration.equals("") && !duration.isEmpty()) {
            // Long.parseLong throws if the metadata is not a whole number; that case is not caught
            // here.
            fileAudioDuration = Long.parseLong(duration);
        }
        // release is declared to throw IOException on newer platform levels, so the call is
        // wrapped to compile against them.
        try { metaRetriever.release(); } catch (java.io.IOException ignored) { }
        return fileAudioDuration;
    }

    /**
     * Uses the app-specific external files folder, which needs no storage permission.
     * getExternalFilesDir returns null when external storage is unavailable, and this method then
     * also returns null.
     */
    public File getMomentsDirectory(Context context) {
        if (context == null)
            return null;

        File momentDir;
        momentDir = context.getExternalFilesDir("VO_Moments");
        if (momentDir == null)
            return null;
        if (!momentDir.exists()) {
            momentDir.mkdir();
        }

        return momentDir;
    }

    public File getSymphonyThemeDirectory(Context context) {
        if (context == null)
            return null;

        File symphonyThemeDir;
        symphonyThemeDir = context.getExternalFilesDir("VO_Backgrounds");
        if (symphonyThemeDir == null)
            return null;
        if (!symphonyThemeDir.exists()) {
            symphonyThemeDir.mkdir();
        }

        return symphonyThemeDir;
    }

    /**
     * When the package checked here is installed, its version code picks between two deep-link
     * forms: at or above the threshold it uses the web-modal form, below it the page-ID form. If
     * the package is absent, NameNotFoundException makes the method return the plain web address.
     */
    public String getFacebookPageURL(Context context) {
        final String facebookUrl = "https://www.facebook.com/ExamplePage/";
        final String facebookPageID = "FACEBOOK_PAGE_ID";

        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + facebookUrl;
            } else { //older versions of fb app
                return "fb://page/" + facebookPageID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return facebookUrl; //normal web url
        }
    }

    /**
     * Removes the directory itself along with its contents, reporting false instead of throwing on
     * IOException.
     */
    private boolean deleteDir(File file) {
        try {
            FileUtils.deleteDirectory(file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adding 0.5 before the int cast rounds to nearest, for example 10 dp at density 2.75 gives
     * 27.5 + 0.5 = 28.0, so 28 px. It uses system display metrics, not any per-context override.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }

    /**
     * The extension is taken from the URL text only, so "clip.mp3" maps to audio/mpeg. It returns
     * null when there is no extension or the extension is unknown.
     */
    public String getMimeType(final String url) {
        String type = null;
        final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Deletes both the internal and the external cache directories. A missing or non-directory
     * location is skipped.
     */
    public void clearCache(Context context) {
        if (context == null)
            return;

        File cacheFile = context.getCacheDir();
        if (cacheFile != null && cacheFile.isDirectory()) {
            deleteDir(cacheFile);
        }

        cacheFile = context.getExternalCacheDir();
        if (cacheFile != null && cacheFile.isDirectory()) {
            deleteDir(cacheFile);
        }
    }

    /**
     * Returns at once. The result appears in mIsServerReachable only after the background request
     * finishes, so a read straight after this call still sees the previous value. Only an HTTP 200
     * response counts as reachable; any other code or IOException sets false.
     */
    public void isServerReachable(Context context) {
        if (context == null)
            return;

        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) (new URL("https://server.example/")
                            .openConnection());
                    // Limits only the connect phase to 3 seconds.
                    urlConnection.setConnectTimeout(3 * 1000); // 3sec timeout for this connection
                    urlConnection.connect();
                    mIsServerReachable = urlConnection.getResponseCode() == 200;
                } catch (IOException e) {
                    mIsServerReachable = false;
                }
            }
        }.start();
    }
}
