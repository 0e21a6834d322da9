/*
 * Empties the app's audio and movie libraries: each entry in both directories is deleted from disk
 * and its MediaStore row on the external volume is removed, and the favourites store is cleared
 * between the two passes. Success with status -1 is returned whatever the individual deletions
 * did.
 */
package com.RK.voiceover.worker;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.voiceover.StorageDirectories;
import app.voiceover.FavoritesDb;

import org.apache.commons.io.FileUtils;

import java.io.File;

public class DeleteLibrary extends Worker {
    public DeleteLibrary(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Deletes the MediaStore rows whose DATA column equals the file's absolute path. The second
     * delete is tried only if the file is still on disk after deleteQuietly.
     */
    private void removeFromMediaStore(File file) {
        String[] paths = {file.getAbsolutePath()};
        ContentResolver contentResolver = getApplicationContext().getContentResolver();

        Uri uri = MediaStore.Files.getContentUri("external");

        contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", paths);

        if (file.exists()) {
            contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", paths);
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        //DELETE ALL AUDIO
        File audiosDir = StorageDirectories.getInstance().resolveAudioDir(getApplicationContext());
        // list() returns null when the directory is missing or cannot be read, which skips the
        // loop.
        String[] audios = audiosDir.list();
        if (audios != null) {
            for (String fileName : audios) {
                File f = new File(audiosDir, fileName);
                // deleteQuietly removes directories recursively and does not throw, so one failing
                // entry does not stop the rest. Only the entry's own path is then removed from
                // MediaStore, not the paths inside a subdirectory.
                FileUtils.deleteQuietly(f);
                removeFromMediaStore(f);
            }
        }

        FavoritesDb.getInstance(getApplicationContext()).clearFavorites();

        //DELETE ALL MOVIES
        File moviesDir = StorageDirectories.getInstance().resolveMoviesDir(getApplicationContext());
        String[] movies = moviesDir.list();
        if (movies != null) {
            for (String fileName : movies) {
                File f = new File(moviesDir, fileName);
                FileUtils.deleteQuietly(f);
                removeFromMediaStore(f);
            }
        }

        return ListenableWorker.Result.success(new Data.Builder().putInt("key_worker_status", -1).build());
    }
}
