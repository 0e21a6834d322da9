/*
 * Reads the paths, segment bounds, preview flag and filter id from the work input, picks an output
 * path when none is given, and makes one SPOperation filter call. Most filters take the segment
 * bounds. Ids 8 and 9 get no start or end from the input, and every setting passed to them is a
 * PreviewState field.
 */
package com.RK.voiceover.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.RK.voiceover.SPOperation;

import app.voiceover.PreviewState;

import java.io.File;

/**
 * Worker that applies one filter, chosen by "key_filter_id", to the input. Its settings come from
 * static PreviewState fields read when the work runs. It reports success even for an id with no
 * case, which runs nothing.
 */
public class FilterProcessor extends Worker {

    public FilterProcessor(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {

        String filePath = getInputData().getString("key_in put_path");
        String outPath = getInputData().getString("key_output_path");
        int start = getInputData().getInt("key_segment_start", 0);
        // Both the default and an explicit -1 are replaced by 900_000 below.
        int end = getInputData().getInt("key_segment_end", -1);
        boolean previewMode = getInputData().getBoolean("key_generate_preview", false);
        // With no id given, the default of 2 selects FilterAutoTune.
        int filterID = getInputData().getInt("key_filter_id", 2);

        if (end == -1) {
            end = 900_000;
        }

        // Previews share "enhancePreview.wav", which each preview overwrites. A final render gets
        // a millisecond timestamp prefix and the same "_effect_temp_.wav" suffix that
        // AudioEffectProcessor uses.
        if (outPath == null) {
            outPath = previewMode
                    ? new File(getApplicationContext().getCacheDir() + File.separator + "enhancePreview.wav").getAbsolutePath()
                    : new File(getApplicationContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_.wav").getAbsolutePath();
        }

        switch (filterID) {

            case 2:
                // Id 2 is the only case here that also receives the cache directory path.
                SPOperation.FilterAutoTune(filePath,
                        outPath,
                        getApplicationContext().getCacheDir().getAbsolutePath(),
                        start,
                        end,
                        PreviewState.peakCount,
                        previewMode);
                break;

            case 1:
                // bandLevels is passed as it stands when the work runs, so it must already hold
                // the wanted EQ levels.
                SPOperation.FilterEQ(filePath,
                        outPath,
                        start,
                        end,
                        PreviewState.bandLevels,
                        previewMode);
                break;

            // maxTracks is divided by 10, so a level of 15 gives 1.5 and 0 gives 0.0.
            case 3:
                SPOperation.FilterGain(filePath,
                        outPath,
                        start,
                        end,
                        PreviewState.maxTracks != 0 ? (float) (PreviewState.maxTracks / 10.0f) : 0.0f,
                        previewMode);
                break;

            // Id 11 passes a gain of 0 whatever maxTracks holds.
            case 11:
                SPOperation.FilterGain(filePath,
                        outPath,
                        start,
                        end,
                        0f,
                        previewMode);
                break;

            case 8:
                // Neither start nor end is passed here, so segment bounds in the input data have
                // no effect for id 8.
                SPOperation.FilterCompressor(filePath,
                        outPath,
                        PreviewState.startOffset,
                        PreviewState.unityGain,
                        PreviewState.epsilon,
                        PreviewState.lowThreshold,
                        PreviewState.minLevel,
                        PreviewState.endOffset,
                        previewMode);
                break;

            case 4:
                SPOperation.FilterReverb(filePath,
                        outPath,
                        start,
                        end,
                        PreviewState.attackRate,
                        PreviewState.releaseRate,
                        PreviewState.highThreshold,
                        PreviewState.maxGain,
                        PreviewState.decayFactor,
                        previewMode);
                break;

            case 0:
                SPOperation.FilterEcho(filePath,
                        outPath,
                        start,
                        end,
                        PreviewState.maxDuration,
                        PreviewState.smoothing,
                        PreviewState.gainOffset,
                        previewMode);
                break;

            case 6:
                SPOperation.FilterFlanger(filePath,
                        outPath,
                        start,
                        end,
                        PreviewState.midpoint,
                        PreviewState.balance,
                        PreviewState.scaleFactor,
                        previewMode);
                break;

            case 9:
                // Like id 8, the limiter call ignores the start and end read from the input.
                SPOperation.FilterLimiter(filePath,
                        outPath,
                        PreviewState.ceilingLevel,
                        PreviewState.zeroLevel,
                        PreviewState.dampening,
                        previewMode);
                break;

            case 5:
                SPOperation.FilterPitchShifting(filePath,
                        outPath,
                        start,
                        end,
                        PreviewState.bufferIndex,
                        previewMode);
                break;

            case 7:
                SPOperation.FilterTimeStretch(filePath,
                        outPath,
                        start,
                        end,
                        PreviewState.fadeLevel,
                        previewMode);
                break;
        }

        // Status -1 is returned whether or not a filter ran, and the output path chosen above is
        // not reported.
        return ListenableWorker.Result.success(new Data.Builder().putInt("key_worker_status", -1).build());
    }
}
