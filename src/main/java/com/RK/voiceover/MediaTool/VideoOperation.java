/*
 * Turns media conversion requests into argument arrays built with MediaKit's command builder and
 * runs them on one shared MediaKit. Most public methods first check their input files with
 * requireInputs. They then add input paths in a fixed order, append extra options and set the
 * output path, and pass the array to RunNativeMediaCommand. The input order matters because the
 * map options refer to streams by input index. demuxAudioVideoTrack combines two of these methods
 * and asks MediaMetadataRetriever whether the movie has audio before extracting it. Apart from the
 * singleton and the shared MediaKit, no state is kept between calls.
 */
package com.RK.voiceover.MediaTool;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Runs media conversions through MediaKit. Each method builds an argument array and runs it, and
 * any exception is only printed, so callers get no failure signal and the output file may not
 * exist. Only a missing input file is reported: it throws FileNotFoundException before the run.
 */
public class VideoOperation {
    /**
     * Log tag used for the commands that some methods log at error level before running them.
     */
    public static final String TAG = "AudioOperation";

    /**
     * Static, so the same MediaKit builds and runs the commands for every call on the singleton.
     */
    private static MediaKit mMediaKit = new MediaKit();
    private static VideoOperation INSTANCE = null;
    private VideoOperation() {

    }

    /**
     * Double-checked creation: the first caller builds the instance while holding the class lock,
     * and later calls return it without locking.
     */
    public static VideoOperation getInstance() {
        if (INSTANCE == null) {
            synchronized (VideoOperation.class) {
                if (INSTANCE == null) {
                    INSTANCE = new VideoOperation();
                }
            }
        }
        return INSTANCE;
    }

    //Only mp4 format
    public void createGIFVideo(String imagePath, String videoPathIn, String videoPathOut) throws FileNotFoundException {
        // Both files are checked before the command is built, so a missing image or video throws
        // FileNotFoundException and nothing runs.
        requireInputs(imagePath, videoPathIn);

        // The image is input 0 and the video is input 1. '-f mp4' forces the mp4 container,
        // whatever extension videoPathOut has.
        String[] command =  mMediaKit.createCommand()
                .overwriteOutput()
                .inputPath(imagePath)
                .inputPath(videoPathIn)
                .customCommand("-f mp4")
                .outputPath(videoPathOut)
                .build();
        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other single-input methods, this one skips requireInputs, so a missing
     * audioPathIn produces no FileNotFoundException.
     */
    public void createMP3(String audioPathIn, String videoPathOut) {

        String[] command =  mMediaKit.createCommand()
                .overwriteOutput()
                .inputPath(audioPathIn)
                .outputPath(videoPathOut)
                .build();
        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same argument layout as createMP3: one input and one output with no extra options. The only
     * difference is that the input is checked first.
     */
    public void createM4A(String audioPathIn, String videoPathOut) throws FileNotFoundException {
        requireInputs(audioPathIn);

        String[] command =  mMediaKit.createCommand()
                .overwriteOutput()
                .inputPath(audioPathIn)
                .outputPath(videoPathOut)
                .build();
        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createCoverVideo(String imagePath, String videoPathIn, String videoPathOut) throws FileNotFoundException {
        requireInputs(imagePath, videoPathIn);

        // The video is input 0 and the image is input 1, the reverse of the order in
        // createGIFVideo.
        String[] command =  mMediaKit.createCommand()
                .overwriteOutput()
                .inputPath(videoPathIn)
                .inputPath(imagePath)
                .outputPath(videoPathOut)
                .build();
        try {
            Log.e(TAG, "createCoverVideo " + Arrays.toString(command));
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void extractAudioFromMovie(String videoPathIn, String audioPathOut) throws FileNotFoundException {
        requireInputs(videoPathIn);

        // '-map 0:a:0' keeps only the first audio stream of the movie. '-ar' resamples it to 44100
        // Hz and '-ac' sets two channels.
        String[] command =  mMediaKit.createCommand()
                .overwriteOutput()
                .inputPath(videoPathIn)
                .customCommand("-map 0:a:0 -ar 44100 -ac 2 ")
                .outputPath(audioPathOut)
                .build();
        try {
            Log.e(TAG, "Extract audio " + Arrays.toString(command));
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void extractVideoFromMovie(String videoPathIn, String videoPathOut) throws FileNotFoundException {
        requireInputs(videoPathIn);

        // '-vcodec copy' keeps the video stream without re-encoding it, and '-an' drops every
        // audio stream, so the output is silent video.
        String[] command =  mMediaKit.createCommand()
                .overwriteOutput()
                .inputPath(videoPathIn)
                .customCommand("-vcodec copy -an")
                .outputPath(videoPathOut)
                .build();

        try {
            Log.e(TAG, "Extract video " + Arrays.toString(command));
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //Replace the audio track of the first input with the track of the second input
    public void replaceAudioTrack(String audioPathIn, String videoPathIn, String videoPathOut) throws FileNotFoundException {
        requireInputs(audioPathIn, videoPathIn);

        // Input 0 is audioPathIn and input 1 is videoPathIn, and '-map 0:0 -map 1:0' takes the
        // first stream of each. Video is copied, audio is encoded to AAC at 256k, and '-shortest'
        // ends the output with the shorter stream.
        String[] command =  mMediaKit.createCommand()
                .overwriteOutput()
                .inputPath(audioPathIn)
                .inputPath(videoPathIn)
                .customCommand("-map 0:0 -map 1:0 -c:v copy -shortest -c:a aac -b:a 256k")
                .outputPath(videoPathOut)
                .build();
        try {
            Log.e(TAG, "Replace Audio 3 " + Arrays.toString(command));
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void combineAudioVideo(String audioPathIn, String videoPathIn, String videoPathOut) throws FileNotFoundException {
        requireInputs(audioPathIn, videoPathIn);

        // Video is copied unchanged and only the audio is re-encoded to AAC at 256 kbit/s.
        // '-shortest' trims the output to the shorter of the two mapped streams.
        String[] command =  mMediaKit.createCommand()
                .overwriteOutput()
                .inputPath(audioPathIn)
                .inputPath(videoPathIn)
                .customCommand("-c:v copy -shortest -map 0:v:0 -map 1:a:0 -c:a aac -b:a 256k")
                .outputPath(videoPathOut)
                .build();

        try {
            Log.e(TAG, "combineAudioVideo  " + Arrays.toString(command));
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Audio is extracted first, and only when the metadata reports an audio track; otherwise
     * audioOut is never written, so callers must not assume it exists. If the audio step throws
     * FileNotFoundException, the video step is not reached. If hasAudioTrack returns false for an
     * unreadable file, the exception comes from extractVideoFromMovie instead.
     */
    public void demuxAudioVideoTrack(String videoIN, String audioOut, String videoOut) throws FileNotFoundException {
            //Check audio track before separate audio track
            if (hasAudioTrack(videoIN))
                extractAudioFromMovie(videoIN, audioOut);

            extractVideoFromMovie(videoIN, videoOut);
    }

    /**
     * Slides (an FFmpeg concat list file, one "file 'path'" line per image, each with a
     * "duration" line) over the audio, as an mp4 that ends with the shorter of the two.
     */
    public void encodeSlideShow(String slidesList, String audioPathIn, String videoPathOut) {
        // audioPathIn is added first, so it is input 0. The slide list gets its own '-i' inside
        // the custom options and becomes input 1, which is why video is mapped from 1 and audio
        // from 0. '-safe 0' lets the list hold absolute paths. No requireInputs check runs here.
        String[] command = mMediaKit.createCommand()
                .overwriteOutput()
                .inputPath(audioPathIn)
                .customCommand("-f concat -safe 0 -i " + slidesList + " -map 1:v:0 -map 0:a:0 -pix_fmt yuv420p -shortest")
                .outputPath(videoPathOut)
                .build();
        try {
            Log.e(TAG, "encodeSlideShow " + Arrays.toString(command));
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws FileNotFoundException, before any command runs, when an input file is missing.
     */
    private static void requireInputs(String... paths) throws FileNotFoundException {
        // Paths are checked in argument order and the first failure throws. A null path, a
        // directory and a missing path all fail, and a null shows as "null" in the message. An
        // empty argument list passes.
        for (String path : paths) {
            if (path == null || !new File(path).isFile()) {
                throw new FileNotFoundException("No input file " + path);
            }
        }
    }

    /**
     * The movie's metadata says whether it has an audio track; a file it cannot read has none.
     */
    private static boolean hasAudioTrack(String path) {
        // If setDataSource cannot open the path it throws a RuntimeException, which becomes false.
        // extractMetadata gives "yes" only when audio exists and may give null otherwise; calling
        // equals on the literal keeps a null from throwing.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        } catch (RuntimeException e) {
            return false;
        }
    }
}
