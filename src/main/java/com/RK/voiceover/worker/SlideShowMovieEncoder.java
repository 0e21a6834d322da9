/*
 * Passes VideoOperation.encodeSlideShow the path of slides_input.txt in the cache directory, with
 * the key_input_path and key_output_path inputs, then reports success with key_worker_status -1
 * whatever the encoder did.
 */
package com.RK.voiceover.worker;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;

import com.RK.voiceover.MediaTool.VideoOperation;

public class SlideShowMovieEncoder extends Worker {

    public SlideShowMovieEncoder(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        String inputPath = getInputData().getString("key_input_path");
        // The key_output_path value is held as audioPath and passed as the third argument.
        String audioPath = getInputData().getString("key_output_path");
        File slideshowFile = new File(getApplicationContext().getCacheDir(), "slides_input.txt");
        String s = slideshowFile.getAbsolutePath();
        VideoOperation.getInstance().encodeSlideShow(s, inputPath, audioPath);

        androidx.work.Data.Builder outputData =
                new androidx.work.Data.Builder().putInt("key_worker_status", -1);
        return ListenableWorker.Result.success(outputData.build());
    }
}
