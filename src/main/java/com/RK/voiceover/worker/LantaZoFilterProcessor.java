/*
 * Applies one of several audio effects to a time segment of the current input recording,
 * optionally mixes the result with a background track, and publishes the output file through the
 * static fields of AudioMixState. Effect parameters are read from static PreviewState fields and
 * the input path from AudioMixState.getInputFile(), so both must be set before this work runs. A
 * preview run only replaces previewFile. A full run replaces editedTrack (and mixedTrack when
 * mixing) and may hand the old input to AudioMixState.discard. Every path returns success with
 * key_worker_status set to -1.
 */
package com.RK.voiceover.worker;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.RK.voiceover.SPOperation;

import app.voiceover.PreviewState;

import mixer.AudioMixState;

import java.io.File;

public class LantaZoFilterProcessor extends Worker {

    public LantaZoFilterProcessor(
            Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        int startTime = getInputData().getInt("key_segment_start", 0);
        // An end of -1 is the default and means "no explicit end"; it is replaced below by a fixed
        // upper bound.
        int endTime = getInputData().getInt("key_segment_end", -1);
        boolean preview = getInputData().getBoolean("key_generate_preview", false);
        int filterId = getInputData().getInt("key_filter_id", 1);

        String input = AudioMixState.getInputFile().getAbsolutePath();
        // Both temp names carry the current time in milliseconds, so runs started at different
        // moments write to distinct cache files instead of overwriting each other.
        File filter = new File(getApplicationContext().getCacheDir(), System.currentTimeMillis() + "_sa_filter_temp.wav");
        File audioMix = new File(getApplicationContext().getCacheDir(), System.currentTimeMillis() + "_mix_temp.wav");

        // -1 becomes 15 * 60000 = 900000, fifteen minutes if the bounds are counted in
        // milliseconds.
        endTime = endTime == -1 ? (15 * 60000) : endTime;

        // Ids outside 1 to 9 match no case, so no effect call runs and filter still names the temp
        // path computed above.
        switch (filterId) {
            case 1 -> SPOperation.FilterEQ(input, filter.getAbsolutePath(), startTime, endTime, PreviewState.bandLevels, preview);
            case 2 -> SPOperation.FilterAutoTune(input, filter.getAbsolutePath(), getApplicationContext().getCacheDir().getAbsolutePath(), startTime, endTime, PreviewState.peakCount, preview);
            case 3 -> SPOperation.FilterEcho(input, filter.getAbsolutePath(), startTime, endTime, PreviewState.maxDuration, PreviewState.smoothing, PreviewState.gainOffset, preview);
            case 4 -> SPOperation.FilterReverb(input, filter.getAbsolutePath(), startTime, endTime, PreviewState.attackRate, PreviewState.releaseRate, PreviewState.highThreshold, PreviewState.maxGain, PreviewState.decayFactor, preview);
            case 5 -> SPOperation.FilterPitchShifting(input, filter.getAbsolutePath(), startTime, endTime, PreviewState.bufferIndex, preview);
            case 6 -> SPOperation.FilterFlanger(input, filter.getAbsolutePath(), startTime, endTime, PreviewState.midpoint, PreviewState.balance, PreviewState.scaleFactor, preview);
            case 7 -> SPOperation.AudioEffectChorus(input, filter.getAbsolutePath(), getApplicationContext().getCacheDir().getAbsolutePath(), startTime, endTime, preview);
            // Ids 8 and 9 pass the input through unchanged, which makes filter equal to the input
            // path; the equality check further down relies on this to avoid discarding the file
            // still in use.
            case 8 -> filter = new File(input);
            case 9 -> filter = new File(input);
        }

        // With a background track, the filtered vocal and karaokeFile are mixed over the same
        // start and end, using the stored volumes and offsets.
        if (AudioMixState.hasBackgroundTrack) {
            SPOperation.AudioMixSegment(filter.getAbsolutePath(), AudioMixState.karaokeFile.getAbsolutePath(), audioMix.getAbsolutePath(), getApplicationContext().getCacheDir().getAbsolutePath(), AudioMixState.vocalVolume, AudioMixState.backgroundVolume, AudioMixState.vocalOffset, AudioMixState.backgroundOffset, startTime, endTime, preview);

            if (preview) {
                AudioMixState.previewFile = audioMix;
            } else {
                AudioMixState.mixedTrack = audioMix;
                // A full run keeps both the mixed result and the unmixed filtered vocal, so the
                // vocal can be remixed later without re-filtering.
                AudioMixState.editedTrack = filter;
            }

        } else {
            if (preview) {
                AudioMixState.previewFile = filter;
            } else {
                AudioMixState.editedTrack = filter;
                // Only a non-preview run without mixing passes the input to discard, and only when
                // the input is not itself the edited track.
                if (!filter.getAbsolutePath().equals(input)) {
                    AudioMixState.discard(new File(input));
                }
            }

        }

        return Result.success(new Data.Builder().putInt("key_worker_status", -1).build());
    }
}
