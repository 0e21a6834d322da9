/*
 * Decides where recorded audio and movie files are stored, and keeps the result in one shared
 * instance obtained through getInstance. On API levels above 29 it uses named folders in the
 * public Music and Movies directories. On lower levels it uses a folder under the external storage
 * root when write permission is granted, and otherwise the app's own external files directory.
 * getAudioDir and getMoviesDir return the stored directory when one is set and resolve it again
 * when it is not.
 */
package app.voiceover;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;

/*
    Singleton that resolves the app's audio and movie storage directories.
 */
public class StorageDirectories {

    private static StorageDirectories instance;

    /**
     * These fields are set only when a create step actually makes the folder, or when
     * getExternalFilesDir returns non-null. A folder that already exists is returned but not
     * stored, so later getter calls resolve again and get the same path.
     */
    File audioDir = null;
    File moviesDir = null;


    private boolean hasStoragePermission(Context context) {
        int res = ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE);
        return res == PackageManager.PERMISSION_GRANTED;
    }
    private File createExternalAudioDir() {
        File storeDir = new File(Environment.getExternalStorageDirectory(), "VoiceOver_File");
        String nm = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator + "VoiceOver_File"+File.separator+"VO_MyVoiceOver";
        File resultDir= new File(nm);
        // mkdirs also creates the VoiceOver_File parent if needed, and returns false when the
        // folder already exists; the path is returned in both cases.
        if (resultDir.mkdirs())
            audioDir=resultDir;
        Log.e("TAG", "createExternalStorageDirectory: "+audioDir);
        return resultDir;
    }
    private File createExternalMoviesDir() {
        File storeDir = new File(Environment.getExternalStorageDirectory(), "VoiceOver_File");
        String nm = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator + "VoiceOver_File"+File.separator+"VO_MyMovies";
        File resultDir= new File(nm);
        if (resultDir.mkdirs())
            moviesDir=resultDir;
        Log.e("TAG", "createExternalStorageDirectory: "+audioDir);
        return resultDir;
    }
    private File createPublicAudioDir() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "VO_MyVoiceOver");
        // mkdir creates only the last folder level; the File is returned whether or not it was
        // created.
        if (file.mkdir())
            audioDir=file;
        Log.e("TAG", "createExternalStoragePublicDirectoryForAudio: "+audioDir);
        return file;
    }
    private File createPublicMoviesDir() {
        File storeDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VO_MyMovies");
        // An existing folder is returned at once and is not stored in moviesDir.
        if (storeDir.exists() && storeDir.isDirectory())
            return storeDir;
        if (storeDir.mkdirs())
            moviesDir=storeDir;
        Log.e("TAG", "createExternalStoragePublicDirectoryForMovie: "+moviesDir+"  "+storeDir.getAbsolutePath());
        return storeDir;
    }
    private File createInternalAudioDir(Context context) {
        // getExternalFilesDir creates the app-specific folder if needed and returns null when
        // shared storage is unavailable; that null goes straight back to the caller.
        File file = context.getExternalFilesDir("VoiceOverAudios");
        if (file != null)
            audioDir = file;
        Log.e("TAG", "Creating internal directory: "+audioDir);
        return file;
    }
    private File createInternalMoviesDir(Context context) {
        File file = context.getExternalFilesDir("VoiceOverMovies");
        if (file != null)
            moviesDir = file;
        return file;
    }
    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static StorageDirectories getInstance(){
        if(instance==null)
        {
            instance =new StorageDirectories();
        }
        return instance;
    }
    public File resolveAudioDir(Context context) {
        // SDK_INT above 29 means API level 30 or later.
        if (Build.VERSION.SDK_INT>29)
            return createPublicAudioDir();
        else if (hasStoragePermission(context))
            return createExternalAudioDir();
        else{
            return createInternalAudioDir(context);
        }
    }
    public File resolveMoviesDir(Context context) {
        if (Build.VERSION.SDK_INT>29)
            return createPublicMoviesDir();
        else if (hasStoragePermission(context))
            return createExternalMoviesDir();
        else {
            return createInternalMoviesDir(context);
        }
    }
    public File getAudioDir(Context context) {
        if (audioDir != null) {
            return audioDir;
        } else {
            return resolveAudioDir(context);
        }
    }
    public File getMoviesDir(Context context) {
        if (moviesDir != null) {
            return moviesDir;
        } else {
            return resolveMoviesDir(context);
        }
    }


}
