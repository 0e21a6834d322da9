/*
 * Shared helpers for the voice-over screens: a static recording-state integer that
 * VoiceOverViewModel updates on recorder events, cache wiping, an audio-track probe, creation of
 * app-specific folders, and flags kept in the private SharedPreferences file named by
 * AppConstants.preferenceName. Instance methods are reached through the eagerly built singleton
 * from getInstance. The forced-update check is throttled by a countdown stored in preferences and
 * runs only when AppState's count is zero. checkConnectivity writes the reachable field from a
 * background thread, so readers see a result only after that thread has finished.
 */
package app.voiceover;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.format.AppState;
import app.format.AppUtils;
import mixer.AudioMixState;

public class VoiceOverUtils {
    /**
     * Set by VoiceOverViewModel: 0 after stop, error or cancel, 1 on start or resume, 2 on pause,
     * 3 once the recording is released; startRecording branches on 0 and 2.
     */
    private static int recordState;

    /**
     * Stays false until a checkConnectivity thread gets an HTTP 200; an IOException sets it back
     * to false.
     */
    public boolean reachable;
    public static int pendingAction;

    private static final VoiceOverUtils instance = new VoiceOverUtils();

    public static int getRecordState() {
        return recordState;
    }

    public static void setRecordState(int newState) {
        recordState = newState;
    }

    private VoiceOverUtils() {
        // Private constructor
    }

    public static VoiceOverUtils getInstance() {
        return instance;
    }

    /**
     * Empties the internal cache directory and then the external one; deleteRecursive also removes
     * each directory itself, and its result is ignored here.
     */
    public void clearCache(Context context) {
        if(context == null) return;
        File cacheDir = context.getCacheDir();
        if (cacheDir != null && cacheDir.isDirectory()) {
            deleteRecursive(cacheDir);
        }
        cacheDir = context.getExternalCacheDir();
        if (cacheDir != null && cacheDir.isDirectory()) {
            deleteRecursive(cacheDir);
        }
    }
    /**
     * Depth-first: the first child that cannot be deleted stops the walk and returns false,
     * leaving later siblings in place. A null from listFiles (not a directory, or an I/O error) is
     * treated as empty, so the method falls through to deleting the file itself.
     */
    private boolean deleteRecursive(File file) {
        File[] allFiles = file.listFiles();
        if (allFiles != null && allFiles.length > 0) {
            for (File dir : allFiles) {
                if(dir.isDirectory()){
                    if (!deleteRecursive(dir)) {
                        return false;
                    }
                }else if (!dir.delete()) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * True only when the HAS_AUDIO metadata equals "yes"; a missing key or any exception from
     * setDataSource or extraction yields false.
     */
    public static boolean hasAudio(String myPath){
        try{
            MediaMetadataRetriever myRetriever = new MediaMetadataRetriever();
            myRetriever.setDataSource(myPath);
            String hasAudio = myRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            boolean isAudio = hasAudio != null && hasAudio.equals("yes");
            return isAudio;
        }catch(Exception e){
            Log.e("VoiceOverUtils","MediaMetadataRetriever failed "+e.getMessage());
            return false;
        }
    }

    /**
     * Returns null for a null context or when external storage is unavailable; otherwise creates
     * only this one folder level if it is absent.
     */
    public File getMomentsDir(Context context){
        if(context == null) return null;
        File savedFilesFolder = context.getExternalFilesDir("VO_Moments");
        if(savedFilesFolder == null) {
            return null;
        }
        if(!savedFilesFolder.exists()){
            savedFilesFolder.mkdir();
        }
        return savedFilesFolder;
    }

    public File getBackgroundsDir(Context context) {
        if(context == null) return null;
        File folder = context.getExternalFilesDir("VO_Backgrounds");
        if(folder == null){
            return null;
        }
        if(!folder.exists()){
            folder.mkdir();
        }
        return folder;
    }

    /**
     * Stored under key_recent_work; getRecentWork returns null until this has been called.
     */
    public static void setRecentWork(Context context,String work){
        if(context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.preferenceName,Context.MODE_PRIVATE);
        prefs.edit().putString("key_recent_work",work).apply();
    }

    public static String getRecentWork(Context context){
        if(context == null) return null;
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.preferenceName,Context.MODE_PRIVATE);
        return prefs.getString("key_recent_work", null);
    }

    /**
     * Both the keys and the values are stored base64-encoded. A missing key falls back to encoded
     * "no". Any one of the three flags set to "yes" is enough. The keys are the membership names
     * that the premium screen stores a purchase under (MembershipViewModel.saveMembership).
     */
    public static boolean isPremiumUser(Context context){
        if(context == null) return false;
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.preferenceName,Context.MODE_PRIVATE);
        boolean purchase = true;
        // Any NullPointerException thrown while decoding the three flags makes the result false.
        try{
            if(SettingsFragment.base64Decode(prefs.getString(SettingsFragment.base64Encode("premiumuser"),SettingsFragment.base64Encode("no"))).equals("yes")){
                purchase = true;
            }else if(SettingsFragment.base64Decode(prefs.getString(SettingsFragment.base64Encode("vo_journey_partner"),SettingsFragment.base64Encode("no"))).equals("yes")){
                purchase = true;
            }else if(SettingsFragment.base64Decode(prefs.getString(SettingsFragment.base64Encode("vo_lifelong"),SettingsFragment.base64Encode("no"))).equals("yes")){
                purchase = true;
            }else{
                purchase = false;
            }
        } catch (NullPointerException e){
            e.printStackTrace();
            purchase = false;
        }
        return purchase;
    }

    /**
     * The countdown in checkForcedUpdate advances only while AppState's count is zero.
     */
    public void checkUpdateIfDue(Context context) {
        if (AppState.getInstance().getCount() == 0) {
            checkForcedUpdate(context);
        }
    }

    private void checkForcedUpdate(Context context) {
        if (context == null) return;

        SharedPreferences prefs = context.getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE);

        // Default to 10 if key not found
        int count = prefs.getInt("key_check_update", 10);

        if (count == 0) return;

        if (count != 1) {
            prefs.edit().putInt("key_check_update", count - 1).apply();
            return;
        }

        // ===== Actual update check starts =====
        if (!FirebaseApp.getApps(context).isEmpty()) {

            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            boolean forceUpdate = remoteConfig.getBoolean("force_update_required");

            if (forceUpdate) {
                String latestVersion = remoteConfig.getString("force_update_current_version");
                String currentVersion = AppUtils.getVersionName(context);
                remoteConfig.getString("force_update_store_url");

                // Plain string comparison, so any difference from the installed version name,
                // older or newer, writes 0 and ends all later checks.
                if (!latestVersion.equals(currentVersion)) {
                    prefs.edit().putInt("key_check_update", 0).apply();
                }
            }
        }
    }
    /**
     * Each call starts a new thread. Only the connect step has the 3000 ms timeout, and reachable
     * becomes true only for an exact 200 response.
     */
    public void checkConnectivity( Context context) {
        if(context == null) return;
        new Thread() {
            @Override
            public void run() {
                try {
                    URL url = new URL("https://status-check.example/");
                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    urlc.setConnectTimeout(3000);
                    urlc.connect();
                    reachable = (urlc.getResponseCode() == 200);
                } catch (IOException ignored) {
                    reachable = false;
                }
            }
        }.start();
    }


    /**
     * false clears both flags. true sets only the flag for the current AudioMixState.active.
     */
    public static void setEditorRecovery(Context context, boolean value) {
        if (context == null) return;
        SharedPreferences prefs =
                context.getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        // when false we must reset both keys regardless of mode
        if (!value) {
            editor.putBoolean("sa_editor_recovery", value);
            editor.putBoolean("editor_recovery", value);
        } else if (AudioMixState.active) {
            editor.putBoolean("sa_editor_recovery", value);
        } else {
            editor.putBoolean("editor_recovery", value);
        }

        // apply writes to disk asynchronously; the in-memory preferences update at once.
        editor.apply();
    }


}
