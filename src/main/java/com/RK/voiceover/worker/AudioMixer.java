/*
 * Mixes a voice track with a background track in one of three modes selected by
 * "key_audio_mixer_type": 0 mixes over the full length, 1 mixes within a start–end segment, and 2
 * places the mix at a start position. Each mode passes AudioSession.defaultPivotX and
 * defaultPivotY where AudioFullMixer passes scaleX and scaleY. A type with no case does nothing
 * but still reports success.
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
 * Worker that mixes voice with background music. Volumes and fades come from static
 * AudioSession fields that are read when the work runs.
 */
public class AudioMixer extends Worker {

    public AudioMixer(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {

        String cacheDir = getApplicationContext().getCacheDir().getAbsolutePath();

        String audioPath = getInputData().getString("key_in put_path");
        String bgmPath = getInputData().getString("key_background_path");
        String outPath = getInputData().getString("key_output_path");
        int mixerType = getInputData().getInt("key_audio_mixer_type", 0);
        int start = getInputData().getInt("key_segment_start", 0);
        // The -1 default is passed unchanged to AudioMixSegment. Only mode 1 reads end, mode 2
        // uses start alone, and mode 0 uses neither.
        int end = getInputData().getInt("key_segment_end", -1);
        // Defaults to preview, as AudioFullMixer does.
        boolean previewMode = getInputData().getBoolean("key_generate_preview", true);

        switch (mixerType) {

            case 0:
                SPOperation.AudioMixFull(audioPath, bgmPath, outPath, cacheDir,
                        AudioSession.defaultPivotX, AudioSession.defaultPivotY, AudioSession.fadeOut, AudioSession.frameCount, previewMode);
                break;

            case 1:
                SPOperation.AudioMixSegment(audioPath, bgmPath,
                        outPath, cacheDir,
                        AudioSession.defaultPivotX, AudioSession.defaultPivotY,
                        AudioSession.fadeOut, AudioSession.frameCount,
                        start, end,
                        previewMode);
                break;

            case 2:
                SPOperation.AudioMixAt(
                        audioPath, bgmPath, outPath, cacheDir,
                        AudioSession.defaultPivotX, AudioSession.defaultPivotY,
                        AudioSession.fadeOut, AudioSession.frameCount,
                        start,
                        previewMode);
                break;
        }

        return ListenableWorker.Result.success(new Data.Builder().putInt("key_worker_status", -1).build());
    }
}
