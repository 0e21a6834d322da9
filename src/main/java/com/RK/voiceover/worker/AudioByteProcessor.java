/*
 * Runs the native AudioByte operation over the whole of the shared session's preview file and
 * writes "audioByte.wav" into the cache directory. The operation code comes from
 * "key_audio_byte_id" and defaults to 3. AudioSessionState.previewFile must be set before the work
 * runs.
 */
package com.RK.voiceover.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.RK.voiceover.SPOperation;

import app.voiceover.AudioSessionState;

import app.format.AppUtils;

import java.io.File;

public class AudioByteProcessor extends Worker {

    public AudioByteProcessor(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {

        int workerFunction = getInputData().getInt("key_audio_byte_id", 3);
        File inWARFile = AudioSessionState.getInstance().previewFile;
        File outputDirectory = getApplicationContext().getCacheDir();
        // getDir creates the private "score" directory if it does not exist yet.
        File scoreDirectory = getApplicationContext().getDir("score", Context.MODE_PRIVATE);
        // The name is fixed, so each run overwrites the previous result.
        File outWARFile = new File(outputDirectory, "audioByte.wav");
        // The range passed below runs from 0 to the file's full duration, cast to int.
        long maxDuration = AppUtils.getMediaDuration(inWARFile);
        SPOperation.AudioByte(
                inWARFile.getAbsolutePath(),
                outWARFile.getAbsolutePath(),
                outputDirectory.getAbsolutePath(),
                scoreDirectory.getAbsolutePath(),
                0,
                (int) maxDuration,
                workerFunction
        );

        // Returned after the call whatever its outcome, since nothing from AudioByte is checked.
        return ListenableWorker.Result.success(new Data.Builder().putInt("key_worker_status", -1).build());
    }
}
