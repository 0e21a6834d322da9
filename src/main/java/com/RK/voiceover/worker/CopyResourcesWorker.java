/*
 * Copies bundled Android assets into app-private storage as a WorkManager background job. doWork
 * runs copyAssets, which walks the top-level asset folders, skips a fixed set of them, and streams
 * each listed file into a private directory of the same name through copyStream.
 */
package com.RK.voiceover.worker;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyResourcesWorker extends Worker {
    public static String LOG_TAG = "CopyResourcesWorker";

    public CopyResourcesWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Writes only the count each read returns, so a short last chunk is not padded; a 2500-byte
     * file copies as 1024, 1024, then 452 bytes.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    private void copyAssets() {
        AssetManager assetManager = getApplicationContext().getAssets();
        try {
            String[] files = assetManager.list("");
            if (files != null)
                for (String folder : files) {
                    // These top-level asset folders are not copied
                    if (folder.equalsIgnoreCase("webkit") || folder.equalsIgnoreCase("webview") || folder.equalsIgnoreCase("sounds")
                            || folder.equalsIgnoreCase("images") || folder.equalsIgnoreCase("textures"))
                        continue;
                    // Creates the folder's private directory even when it holds no files.
                    getApplicationContext().getDir(folder, Context.MODE_PRIVATE);
                    if (folder.length() > 0) {
                        String[] soundFiles = assetManager.list(folder + "");
                        for (String soundFile : soundFiles) {
                            InputStream in = assetManager.open(folder + File.separator + soundFile);
                            File outFile = new File(getApplicationContext().getDir(folder, Context.MODE_PRIVATE), soundFile);
                            // FileOutputStream truncates an existing file, so a later run replaces
                            // earlier copies.
                            OutputStream out = new FileOutputStream(outFile);
                            copyStream(in, out);
                            in.close();
                            out.close();
                        }
                    }
                }
        } catch (IOException e) {
            // One failing file ends the whole walk, but files copied before it stay in place.
            Log.e(LOG_TAG, "Failed to get asset file list.", e);
        }

    }

    @NonNull
    @Override
    public Result doWork() {
        copyAssets();
        // Reports success even when copying failed, because copyAssets catches its own
        // IOException.
        return Result.success(
                new Data.Builder().putInt("key_worker_status", -1).build()
        );
    }
}
