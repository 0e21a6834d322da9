/*
 * Empties the app's work and temp directories and removes their entries from the MediaStore files
 * table, clearing CacheManager between the two passes. Each top-level entry is deleted quietly, so
 * deletion failures are ignored, and the result is success with key_worker_status -1 whatever was
 * removed.
 */
package com.RK.voiceover.worker;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;

import common.CacheManager;
import common.Utils;

public class DeleteDirWorker extends Worker {

    public DeleteDirWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Deletes MediaStore rows whose DATA column equals the absolute path. If the file still exists
     * on disk after the earlier delete, the same row delete is issued a second time.
     */
    private void deleteFromMediaStore(File file) {
        String[] path = {file.getAbsolutePath()};
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        contentResolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", path);
        if (file.exists()) {
            contentResolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", path);
        }
    }


    @Override
    public ListenableWorker.Result doWork() {
        File workDir = Utils.getWorkDir(getApplicationContext());
        String[] cwdList = workDir.list();
        // list returns null when the directory is missing or unreadable, and that pass is then
        // skipped.
        if (cwdList != null) {
            for (String s : cwdList) {
                File file = new File(workDir, s);
                org.apache.commons.io.FileUtils.deleteQuietly(file);
                deleteFromMediaStore(file);
            }
        }
        CacheManager.getInstance(getApplicationContext()).clear();

        workDir = Utils.getTempDir(getApplicationContext());
        cwdList = workDir.list();
        if (cwdList != null) {
            for (String s : cwdList) {
                File file = new File(workDir, s);
                org.apache.commons.io.FileUtils.deleteQuietly(file);
                deleteFromMediaStore(file);
            }
        }
        androidx.work.Data.Builder outputData =
                new androidx.work.Data.Builder().putInt("key_worker_status", -1);
        return ListenableWorker.Result.success(outputData.build());
    }
}
