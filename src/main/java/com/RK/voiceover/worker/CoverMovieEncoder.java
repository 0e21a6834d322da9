/*
 * Builds a video from a cover image and an audio track through VideoOperation.createCoverVideo,
 * taking the image, audio and output paths from the work input. Failures are logged and returned
 * with a message under "key_worker_error_message". On success, the output file is published in the
 * static CoverMovieUtils.mCoverMovie for other code to pick up, and status -1 is returned.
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

import com.RK.voiceover.coverMovie.utils.CoverMovieUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class CoverMovieEncoder extends Worker {
    public CoverMovieEncoder(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        String coverPath = getInputData().getString("key_input_image");
        String audioPath = getInputData().getString("key_in put_path");
        String outputPath = getInputData().getString("key_output_path");

        // The specific exceptions are caught before Exception so each gets its own message prefix;
        // Java would reject them if they came after the general catch.
        try {
            VideoOperation.getInstance().createCoverVideo(coverPath, audioPath, outputPath);
        } catch (FileNotFoundException e) {
            Log.e("CoverMovieEncoder", "File not found: " + e.getMessage());
            return ListenableWorker.Result.failure(new Data.Builder()
                    .putString("key_worker_error_message", "File not found: " + e.getMessage())
                    .build());
        } catch (IllegalArgumentException e) {
            Log.e("CoverMovieEncoder", "Invalid argument: " + e.getMessage());
            return ListenableWorker.Result.failure(new Data.Builder()
                    .putString("key_worker_error_message", "Invalid argument: " + e.getMessage())
                    .build());
        } catch (SecurityException e) {
            Log.e("CoverMovieEncoder", "Security exception: " + e.getMessage());
            return ListenableWorker.Result.failure(new Data.Builder()
                    .putString("key_worker_error_message", "Security exception: " + e.getMessage())
                    .build());
        } catch (Exception e) {
            Log.e("CoverMovieEncoder", "Error during operation", e);
            return ListenableWorker.Result.failure(new Data.Builder()
                    .putString("key_worker_error_message", "Operation failed: " + e.getMessage())
                    .build());
        }

        // Reached only when createCoverVideo returned normally, so after a failure the shared
        // field keeps its earlier value.
        CoverMovieUtils.mCoverMovie = new File(outputPath);
        return ListenableWorker.Result.success(new Data.Builder().putInt("key_worker_status", -1).build());
    }
}
