/*
 * Reads two track paths, an output path and a preview flag from the input data and passes them to
 * SPOperation.AudioMixFull in a single call, together with four static AudioSession values.
 * Success with status -1 is returned once the call returns; nothing about the mix itself is
 * checked.
 */
package com.RK.voiceover.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.RK.voiceover.SPOperation;

import app.voiceover.AudioSession;

/**
 * Worker that mixes two tracks over their full length. Volumes and fades come from static
 * AudioSession fields, so they must be set before the work runs.
 */
public class AudioFullMixer extends Worker {

    public AudioFullMixer(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {

        String cacheDir = getApplicationContext().getCacheDir().getAbsolutePath();

        String firstPath = getInputData().getString("key_first_track");
        String secondPath = getInputData().getString("key_second_track");
        String outPath = getInputData().getString("key_output_path");
        // Preview mode defaults to true, so a caller must pass false explicitly to get a final
        // render.
        boolean previewMode = getInputData().getBoolean("key_generate_preview", true);

        // Arguments five to eight are scaleX, scaleY, fadeOut and frameCount, read when the work
        // runs rather than when it was enqueued.
        SPOperation.AudioMixFull(
                firstPath, secondPath, outPath,
                cacheDir,
                AudioSession.scaleX, AudioSession.scaleY,
                AudioSession.fadeOut, AudioSession.frameCount,
                previewMode
        );


        return ListenableWorker.Result.success(new Data.Builder().putInt("key_worker_status", -1).build());
    }
}
