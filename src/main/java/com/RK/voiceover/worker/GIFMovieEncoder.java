/*
 * Combines a GIF with an audio track into a video through VideoOperation.createGIFVideo. The GIF
 * is read from "input_gif.gif" in the cache directory, so it must be written there before this
 * work runs; the audio and output paths come from the work input. Failures return a message under
 * "key_worker_error_message". Success stores the output in the static GIFMovieUtils.mGIFMovie and
 * returns status -1.
 */
package com.RK.voiceover.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.RK.voiceover.MediaTool.VideoOperation;

import com.RK.voiceover.gifMovie.utils.GIFMovieUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class GIFMovieEncoder extends Worker {
    public GIFMovieEncoder(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        String audioPath= getInputData().getString("key_in put_path");
        String outputPath= getInputData().getString("key_output_path");
        // The GIF location is fixed, not read from any input key.
        String gifPath= new File(getApplicationContext().getCacheDir(), "input_gif.gif").getAbsolutePath();

        // Specific exceptions are caught before Exception so each failure gets its own message
        // prefix in the log and in the result data.
        try {
            VideoOperation.getInstance().createGIFVideo(gifPath, audioPath, outputPath);
        } catch (FileNotFoundException e) {
            Log.e("GIFMovieEncoder", "File not found: " + e.getMessage());
            return ListenableWorker.Result.failure(new Data.Builder()
                    .putString("key_worker_error_message", "File not found: " + e.getMessage())
                    .build());
        } catch (IllegalArgumentException e) {
            Log.e("GIFMovieEncoder", "Invalid argument: " + e.getMessage());
            return ListenableWorker.Result.failure(new Data.Builder()
                    .putString("key_worker_error_message", "Invalid argument: " + e.getMessage())
                    .build());
        } catch (SecurityException e) {
            Log.e("GIFMovieEncoder", "Security exception: " + e.getMessage());
            return ListenableWorker.Result.failure(new Data.Builder()
                    .putString("key_worker_error_message", "Security exception: " + e.getMessage())
                    .build());
        } catch (Exception e) {
            Log.e("GIFMovieEncoder", "Error during operation", e);
            return ListenableWorker.Result.failure(new Data.Builder()
                    .putString("key_worker_error_message", "Operation failed: " + e.getMessage())
                    .build());
        }

        // Reached only after createGIFVideo returned normally, so a failure leaves the shared
        // field as it was.
        GIFMovieUtils.mGIFMovie = new File(outputPath);
        return ListenableWorker.Result.success(new Data.Builder().putInt("key_worker_status", -1).build());
    }
}
