/*
 * Background job that turns the audio file at an input path into an M4A file at an output path
 * through VideoOperation, and reports the outcome in WorkManager result data. A failure from the
 * conversion carries a readable message under "key_worker_error_message", while success carries
 * "key_worker_status" set to -1.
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

import java.io.FileNotFoundException;

public class AACEncoder extends Worker {
    public AACEncoder(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        String inputPath = getInputData().getString("key_in put_path");
        String outputPath = getInputData().getString("key_output_path");

        // If either path is missing, the work fails at once and no error message is attached.
        if (inputPath == null || outputPath == null) {
            return ListenableWorker.Result.failure();
        }

        // The three specific catches come before the general one because Java rejects a catch of a
        // subtype placed after its supertype. Each catch logs the same prefixed message it
        // returns, so a caller can tell the cause apart from the output data alone.
        try {
            VideoOperation.getInstance().createM4A(inputPath, outputPath);
        } catch (FileNotFoundException e) {
            Log.e("AACEncoder", "File not found: " + e.getMessage());
            return ListenableWorker.Result.failure(new Data.Builder()
                    .putString("key_worker_error_message", "File not found: " + e.getMessage())
                    .build());
        } catch (IllegalArgumentException e) {
            Log.e("AACEncoder", "Invalid argument: " + e.getMessage());
            return ListenableWorker.Result.failure(new Data.Builder()
                    .putString("key_worker_error_message", "Invalid argument: " + e.getMessage())
                    .build());
        } catch (SecurityException e) {
            Log.e("AACEncoder", "Security exception: " + e.getMessage());
            return ListenableWorker.Result.failure(new Data.Builder()
                    .putString("key_worker_error_message", "Security exception: " + e.getMessage())
                    .build());
        } catch (Exception e) {
            Log.e("AACEncoder", "Error during operation", e);
            return ListenableWorker.Result.failure(new Data.Builder()
                    .putString("key_worker_error_message", "Operation failed: " + e.getMessage())
                    .build());
        }

        // Reached only when createM4A returned without throwing.
        return ListenableWorker.Result.success(new Data.Builder().putInt("key_worker_status", -1).build());
    }
}
