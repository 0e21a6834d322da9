/*
 * Runs one movie or audio track operation through the VideoOperation singleton, chosen by the
 * integer key_movie_audio_ops. File paths come from the input data, except the demux targets,
 * which are fixed names in the cache directory. Operation 5 writes those two files, and operations
 * 3 and 4 read demuxed_video.mp4, so a demux must finish before either of them is queued. Every
 * failure path returns Result.failure with a readable text under key_worker_error_message. Success
 * returns key_worker_status set to -1.
 */
package com.RK.voiceover.worker;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.RK.voiceover.MediaTool.VideoOperation;

import java.io.File;
import java.io.FileNotFoundException;

public class MovieSoundWorker extends Worker {


    public MovieSoundWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {

        String outputFile = getInputData().getString("key_movie_output");
        String movieFile = getInputData().getString("key_movie_input");
        String audioFile = getInputData().getString("key_audio_input");
        getInputData().getString("key_audio_output");
        String videoOutput = getInputData().getString("key_video_output");

        // Fixed names mean each demux overwrites the previous one, and later operations find the
        // files without being passed their paths.
        String demuxVideoFile = new File(getApplicationContext().getCacheDir(), "demuxed_video.mp4").getAbsolutePath();
        String demuxAudioFile = new File(getApplicationContext().getCacheDir(), "demuxed_audio.wav").getAbsolutePath();

        // A missing code defaults to -1, which no case matches, so the worker fails with the
        // unsupported operation message.
        int operation = getInputData().getInt("key_movie_audio_ops", -1);


        try {
            switch (operation) {
                // Code 4 pairs the demuxed video track with a new audio file, so it depends on an
                // earlier code 5 run having produced demuxVideoFile.
                case 4:
                    if (audioFile == null) {
                        String errorMessage = "Audio file path cannot be null for adding audio.";
                        Log.e("MovieSoundWorker", "Invalid input: Audio file path is null.");
                        return Result.failure(new Data.Builder().putString("key_worker_error_message", errorMessage).build());
                    }

                    Log.i("MovieSoundWorker", "Adding audio to movie...");
                    VideoOperation.getInstance().combineAudioVideo(demuxVideoFile, audioFile, outputFile);

                    break;

                // Code 6 works on the original movie directly and needs no demux step.
                case 6:
                    if (audioFile == null) {
                        String errorMessage = "Audio file path cannot be null for replacing audio.";
                        Log.e("MovieSoundWorker", "Invalid input: Audio file path is null.");
                        return Result.failure(new Data.Builder().putString("key_worker_error_message", errorMessage).build());
                    }

                    Log.i("MovieSoundWorker", "Replacing audio track in movie...");
                    VideoOperation.getInstance().replaceAudioTrack(audioFile, movieFile, outputFile);

                    break;

                // Code 2 mutes by keeping only the video track of the original movie.
                case 2:

                    Log.i("MovieSoundWorker", "Muting audio in movie...");
                    VideoOperation.getInstance().extractVideoFromMovie(movieFile, outputFile);

                    break;

                // Code 3 performs the same video-only extraction but reads the demuxed video from
                // the cache instead of the movie input.
                case 3:

                    Log.i("MovieSoundWorker", "Removing audio from movie...");
                    VideoOperation.getInstance().extractVideoFromMovie(demuxVideoFile, outputFile);

                    break;

                // Code 5 writes its results to the cache paths, not to outputFile.
                case 5:

                    Log.i("MovieSoundWorker", "Demuxing audio and video tracks...");
                    VideoOperation.getInstance().demuxAudioVideoTrack(movieFile, demuxAudioFile, demuxVideoFile);

                    break;

                case 0:

                    Log.i("MovieSoundWorker", "Extracting audio from movie...");
                    VideoOperation.getInstance().extractAudioFromMovie(movieFile, outputFile);

                    break;

                // Code 1 is the only operation that writes to key_video_output rather than
                // key_movie_output.
                case 1:

                    Log.i("MovieSoundWorker", "Extracting video from movie...");
                    VideoOperation.getInstance().extractVideoFromMovie(movieFile, videoOutput);

                    break;

                default:
                    String errorMessage = "Unsupported operation code: " + operation;
                    Log.e("MovieSoundWorker", "Unsupported operation: " + operation);
                    return Result.failure(new Data.Builder().putString("key_worker_error_message", errorMessage).build());

            }

        } catch (FileNotFoundException e) {
            String errorMessage = "File not found: " + e.getMessage();
            Log.e("MovieSoundWorker", errorMessage);
            return Result.failure(new Data.Builder().putString("key_worker_error_message", errorMessage).build());

        } catch (IllegalArgumentException e) {
            String errorMessage = "Invalid argument: " + e.getMessage();
            Log.e("MovieSoundWorker", errorMessage);
            return Result.failure(new Data.Builder().putString("key_worker_error_message", errorMessage).build());

        } catch (SecurityException e) {
            String errorMessage = "Security exception: " + e.getMessage();
            Log.e("MovieSoundWorker", errorMessage);
            return Result.failure(new Data.Builder().putString("key_worker_error_message", errorMessage).build());

        } catch (Exception e) {
            String errorMessage = "Operation failed: " + e.getMessage();
            Log.e("MovieSoundWorker", "Error during operation", e);
            return Result.failure(new Data.Builder().putString("key_worker_error_message", errorMessage).build());
        }

        Log.i("MovieSoundWorker", "Operation completed successfully.");
        return Result.success(new Data.Builder().putInt("key_worker_status", -1).build());
    }
}
