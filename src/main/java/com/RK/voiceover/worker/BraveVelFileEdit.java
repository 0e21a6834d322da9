/*
 * Cuts or trims the segment between start and end of an audio file, and for features 2 and 3 may
 * first mix in a background track. doWork stores the paths and bounds in instance fields before
 * dispatching, and applyEdit reads them from there, so applyEdit must only run after doWork has
 * assigned them. Whether the mix happens depends on the static AudioMixState flags at run time.
 */
package com.RK.voiceover.worker;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.RK.voiceover.SPOperation;

import mixer.AudioMixState;

import java.io.File;

public class BraveVelFileEdit extends Worker {

    /**
     * Filled from the input data at the top of doWork; start defaults to 0 and end to -1.
     */
    String inputPath, outputPath;
    int start, end;

    public BraveVelFileEdit(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {

        inputPath = getInputData().getString("key_in put_path");
        outputPath = getInputData().getString("key_output_path");
        start = getInputData().getInt("key_segment_start", 0);
        end = getInputData().getInt("key_segment_end", -1);

        // The default of -1 matches no case, so a missing feature key gives success with no file
        // written.
        int feature = getInputData().getInt("key_file_edit_feat", -1);

        // 0 cuts, 1 trims; 2 and 3 cut or trim after an optional background mix
        switch (feature) {
            case 2:
                applyEdit(2);
                break;

            case 1:
                SPOperation.trimAudio(inputPath, outputPath, start, end);
                break;

            case 3:
                applyEdit(3);
                break;

            case 0:
                SPOperation.cutAudio(inputPath, outputPath, start, end);
                break;

        }

        return ListenableWorker.Result.success(new Data.Builder().putInt("key_worker_status", -1).build());
    }

    /**
     * cutVersion 2 cuts and 3 trims. When AudioMixState is active and has a background track, the
     * input is first mixed with karaokeFile into a temporary WAV, and that mix is cut or trimmed
     * instead of the raw input.
     */
    private void applyEdit(int cutVersion) {

        // Both temporary names share one timestamp, so the files of one run carry the same prefix.
        long currentTimeMillis = System.currentTimeMillis();
        File cacheDir = getApplicationContext().getCacheDir();
        File tempFile = new File(cacheDir, currentTimeMillis + "_cut_version_.wav");
        File tempMixFile = new File(cacheDir, currentTimeMillis + "_mix_temp_.wav");

        // Mix if applicable (for both operations)
        if (AudioMixState.active && AudioMixState.hasBackgroundTrack) {
            // Runs as a final render (preview false), using AudioMixState's vocal and background
            // volumes and offsets.
            SPOperation.AudioMixFull(inputPath, AudioMixState.karaokeFile.getAbsolutePath(),
                    tempMixFile.getAbsolutePath(), cacheDir.getAbsolutePath(),
                    AudioMixState.vocalVolume, AudioMixState.backgroundVolume, AudioMixState.vocalOffset, AudioMixState.backgroundOffset, false);
        }

        // Apply cut/non-cut based on selected version
        switch (cutVersion) {
            case 2:
                // Uses the same condition as the mix step, so the temporary mix file is read only
                // on the branch that wrote it.
                if (AudioMixState.active && AudioMixState.hasBackgroundTrack) {
                    SPOperation.cutAudio(tempMixFile.getAbsolutePath(), outputPath, start, end);
                } else {
                    SPOperation.cutAudio(inputPath, outputPath, start, end);
                }
                break;

            case 3:
                if (AudioMixState.active && AudioMixState.hasBackgroundTrack) {
                    SPOperation.trimAudio(tempMixFile.getAbsolutePath(), outputPath, start, end);
                } else {
                    SPOperation.trimAudio(inputPath, outputPath, start, end);
                }
                break;
        }
    }
}
