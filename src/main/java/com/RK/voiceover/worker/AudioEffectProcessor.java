/*
 * Applies one voice effect, chosen by "key_effect_id", to a segment of an input audio file and
 * writes the result as WAV. The segment bounds, preview flag and paths come from the work input,
 * and a missing output path is replaced by a file in the cache directory. Effects 2, 5 and 6 also
 * receive the private "score" directory; the others get only the cache directory.
 */
package com.RK.voiceover.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.RK.voiceover.SPOperation;

import java.io.File;

public class AudioEffectProcessor extends Worker {

    public AudioEffectProcessor(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {

        String inputPath = getInputData().getString("key_in put_path");
        String outPath = getInputData().getString("key_output_path");
        // Without bounds from the caller, the segment runs from 0 to 900_000. A value of -1 is not
        // treated specially here and would be passed on as given.
        int start = getInputData().getInt("key_segment_start", 0);
        int end = getInputData().getInt("key_segment_end", 900_000);
        boolean previewMode = getInputData().getBoolean("key_generate_preview", false);
        int effectID = getInputData().getInt("key_effect_id", 0);

        String cacheDir = getApplicationContext().getCacheDir().getAbsolutePath();
        // getDir creates the "score" directory if it is missing, so the path is usable by the
        // effects that take it.
        String scoreDir = getApplicationContext().getDir("score", Context.MODE_PRIVATE).getAbsolutePath();

        // A preview always writes the same fixed file, overwriting the last preview. A final
        // render gets the current time in milliseconds as a prefix, so successive renders keep
        // separate files unless two start in the same millisecond.
        if (outPath == null) {
            outPath = previewMode
                    ? new File(getApplicationContext().getCacheDir() + File.separator + "effect_preview.wav").getAbsolutePath()
                    : new File(getApplicationContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_.wav").getAbsolutePath();
        }

        // Ids are not in numeric order of the cases: 0 runs AudioEffectChipmunk and 8 runs
        // AudioEffectMale. An id with no case runs nothing.
        switch (effectID) {

            case 8:
                SPOperation.AudioEffectMale(inputPath,
                        outPath, cacheDir,
                        start,
                        end,
                        previewMode);
                break;

            case 9:
                SPOperation.AudioEffectFemale(inputPath,
                        outPath, cacheDir,
                        start,
                        end,
                        previewMode);
                break;

            case 1:
                SPOperation.AudioEffectRobot(inputPath,
                        outPath, cacheDir,
                        start,
                        end,
                        previewMode);
                break;

            case 2:
                SPOperation.AudioEffectGhost(inputPath,
                        outPath, cacheDir, scoreDir,
                        start,
                        end,
                        previewMode);
                break;

            case 7:
                SPOperation.AudioEffectMartian(inputPath,
                        outPath, cacheDir,
                        start,
                        end,
                        previewMode);
                break;

            case 6:
                SPOperation.AudioEffectBatman(inputPath,
                        outPath, cacheDir, scoreDir,
                        start,
                        end,
                        previewMode);
                break;

            case 0:
                SPOperation.AudioEffectChipmunk(inputPath,
                        outPath, cacheDir,
                        start,
                        end,
                        previewMode);
                break;

            case 5:
                SPOperation.AudioEffectRadio(inputPath,
                        outPath, cacheDir, scoreDir,
                        start,
                        end,
                        previewMode);
                break;

            case 3:
                SPOperation.AudioEffectChorus(inputPath,
                        outPath, cacheDir,
                        start,
                        end,
                        previewMode);
                break;

            case 4:
                SPOperation.AudioEffectSecret(inputPath,
                        outPath, cacheDir,
                        start,
                        end,
                        previewMode);
                break;
        }

        // Success is returned whether or not an effect ran, and the result holds only the status
        // value, not the output path chosen above.
        return ListenableWorker.Result.success(new Data.Builder().putInt("key_worker_status", -1).build());
    }
}
