/*
 * Encodes the file at the input path to MP3 at the output path by initialising the native encoder,
 * running it and destroying it, in that order, within one run.
 */
package com.RK.voiceover.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.RK.voiceover.SPOperation;

import app.voiceover.AppConstants;

public class MP3Encoder extends Worker {
    public MP3Encoder(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {

        // Integer division truncates, so 128000 gives 128 and 96500 gives 96.
        int brt = AppConstants.defaultAudioQuality / 1000;
        String decodedPCM = getInputData().getString("key_in put_path");
        String outputMP3 = getInputData().getString("key_output_path");

        SPOperation.initMP3Encoder(2,
                44100,
                brt,
                1,
                2);

        SPOperation.startMP3Encoding(decodedPCM, outputMP3);
        // Destroys the encoder right after encoding, so each run starts from its own
        // initMP3Encoder call.
        SPOperation.destroyMP3Encoder();

        return ListenableWorker.Result.success(new Data.Builder().putInt("key_worker_status", -1).build());
    }
}
