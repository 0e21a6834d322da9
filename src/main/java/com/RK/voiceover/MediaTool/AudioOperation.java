/*
 * A singleton that runs audio edits. Each edit builds an FFmpeg-style argument array and runs it.
 * Every method follows the same path: format an option or filter string, then chain createCommand,
 * overwriteOutput, one or more inputPath calls, customCommand and outputPath, and call build. Most
 * methods then log the array, and all of them pass it to RunNativeMediaCommand. All methods except
 * audioTrim share the static MediaKit. Nothing is returned, and any exception is caught and
 * printed, so callers get no result or error signal.
 */
package com.RK.voiceover.MediaTool;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

import timber.log.Timber;

public class AudioOperation {
    /**
     * Log tag used by the Log.e calls in audioCut and audioTrim; the other methods log through
     * Timber, which picks its own tag.
     */
    public static final String TAG = "AudioOperation";
    /**
     * Builder and runner shared by every method except audioTrim; being static, it is created when
     * the class loads, before any instance exists.
     */
    private static MediaKit mMediaKit = new MediaKit();
    /**
     * Stays null until the first getInstance call creates the instance.
     */
    private static AudioOperation INSTANCE = null;


    /**
     * The unlocked null check handles the common case once the instance exists; only early callers
     * reach the lock, and the inner recheck stops two threads that both saw null from each
     * creating an instance.
     */
    public static AudioOperation getInstance() {
        if (INSTANCE != null) {
            return INSTANCE;
        } else {
            // To make thread safe
            synchronized (AudioOperation.class) {
                // check again as multiple threads
                // can reach above step
                if (INSTANCE == null)
                    INSTANCE = new AudioOperation();
            }
            return INSTANCE;
        }
    }


    public void audioDecoder(String audiopath, String outPath) {

        // Resamples to 44100 Hz and forces two channels, so a mono input comes out as stereo.
        String cmd = String.format("-ar 44100 -ac 2");

        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(audiopath).customCommand(cmd).outputPath(outPath).build();

        Timber.e("Command %s", Arrays.toString(command));

        try {
            // Any exception from the run is printed and swallowed, so the method returns normally
            // whether or not the output file was written.
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    // gain is given in dB
    public void audioFilterGain(String audiopath, String outPath, int gain) {
        // Locale.US keeps the number in ASCII digits; for example, gain -6 yields volume=-6dB, and
        // 0 leaves the level unchanged.
        String filter = String.format(Locale.US, "-af volume=%ddB", gain);
        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(audiopath).customCommand(filter).outputPath(outPath).build();

        Timber.e("Command %s", Arrays.toString(command));

        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Mixes addPath into originalPath, delayed by addTime milliseconds
    public void addMoment(String originalPath, String outPath, String addPath, int addTime) {
        // Input 1 gets the same delay on both channels and is then mixed with input 0 by amix;
        // addTime 1500 gives adelay=1500|1500. The order of the two inputPath calls decides which
        // file is [0] and which is [1].
        String filter = String.format(Locale.US, "-filter_complex [1]adelay=%d|%d[b];[0][b]amix=2", addTime, addTime);
        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(originalPath).inputPath(addPath).customCommand(filter).outputPath(outPath).build();

        Timber.e("Command %s", Arrays.toString(command));

        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * When startMillis is below 1000, only the part from endTime on remains, and
     * asetpts=PTS-STARTPTS restarts its timestamps at zero so the output does not open with a gap.
     */
    public void audioCut(String originalPath, String outPath, int startMillis, int endMillis) {
        // 计算裁剪后相对的起始和结束时间
        int startTime = startMillis / 1000;
        // Integer division truncates toward zero, so 2999 ms becomes 2 s and sub-second precision
        // is lost at both ends.
        int endTime = endMillis / 1000;

        // 确保第一个 atrim 的 duration 不为零
        int duration1 = startTime != 0 ? startTime : 1; // 如果 startTime 为零，将 duration 设置为 1

        // Keeps the first duration1 seconds (none when startTime is zero) plus everything from
        // endTime on, joined end to end. For example, 2000 and 7000 ms drop the span from 2 s to 7 s.
        String filter = startTime != 0
                ? String.format(Locale.US, "-filter_complex [0]atrim=duration=%d[a];[0]atrim=start=%d[b];[a][b]concat=n=2:v=0:a=1", duration1, endTime)
                : String.format(Locale.US, "-filter_complex [0]atrim=start=%d,asetpts=PTS-STARTPTS", endTime);

        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(originalPath).customCommand(filter).outputPath(outPath).build();

        Log.e(TAG, String.format("Command %s", Arrays.toString(command)));

        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    public void audioTrim(String originalPath, String outPath, int startMillis, int endMillis) {
        // 转换为秒
        int startSeconds = startMillis / 1000;
        // Truncated as in audioCut: 1500 and 4999 ms give "-ss 1 -to 4", keeping roughly 1 s to 4
        // s.
        int endSeconds = endMillis / 1000;

        // 构建 FFmpeg 命令字符串
        String cmd = String.format(Locale.US, "-ss %d -to %d", startSeconds, endSeconds);

        // A separate MediaKit, not the shared mMediaKit, builds and runs this one command.
        MediaKit mediaKit = new MediaKit();

        String[] command = mediaKit.createCommand()
                .overwriteOutput()
                .inputPath(originalPath)
                .customCommand(cmd)
                .outputPath(outPath)
                .build();

        Log.e(TAG, String.format("Command %s", Arrays.toString(command)));
        try {
            mediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void audioMerge(String[] inPutPath, String outPutPath) {

        // Only two, three or four inputs are handled, each with a concat graph whose n equals the
        // input count. Any other length matches no case and nothing runs, and a null array throws
        // NullPointerException here.
        switch (inPutPath.length) {
            case 2:
                // Inputs join in array order, and the joined stream is labelled [out]. It is
                // mapped as the only output stream and resampled to 44100 Hz.
                String wav22 = String.format(Locale.US, "-filter_complex [0][1]concat=n=2:v=0:a=1[out]  -map [out] -ar 44100");
                String[] command22 = mMediaKit.createCommand().overwriteOutput().inputPath(inPutPath[0]).inputPath(inPutPath[1]).customCommand(wav22).outputPath(outPutPath).build();
                try {
                    mMediaKit.RunNativeMediaCommand(command22);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                String wav23 = String.format(Locale.US, "-filter_complex [0][1][2]concat=n=3:v=0:a=1[out]  -map [out] -ar 44100");
                String[] command23 = mMediaKit.createCommand().overwriteOutput().inputPath(inPutPath[0]).inputPath(inPutPath[1]).inputPath(inPutPath[2]).customCommand(wav23).outputPath(outPutPath).build();
                try {
                    mMediaKit.RunNativeMediaCommand(command23);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 4:
                String wav24 = String.format(Locale.US, "-filter_complex [0][1][2][3]concat=n=4:v=0:a=1[out]  -map [out] -ar 44100");
                String[] command24 = mMediaKit.createCommand().overwriteOutput().inputPath(inPutPath[0]).inputPath(inPutPath[1]).inputPath(inPutPath[2]).inputPath(inPutPath[3]).customCommand(wav24).outputPath(outPutPath).build();
                try {
                    mMediaKit.RunNativeMediaCommand(command24);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    public void audioFilterEcho(String path, String outPutPath, int delay, float decay) {

        // In-gain 0.6 and out-gain 0.3 are fixed; decay prints with six decimals, so 0.5 becomes
        // 0.500000.
        String filter = String.format(Locale.US, "-af aecho=0.6:0.3:%d:%f", delay, decay);        //回声衰减  delays 单位ms
        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(path).customCommand(filter).outputPath(outPutPath).build();

        Timber.e("Command %s", Arrays.toString(command));

        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void audioFilterTimestretch(String path, String outPutPath, float factor) {
        String filter;
        // Above 3, the factor is split into two chained atempo stages, each given sqrt(factor) so
        // that their product is the factor; factor 4 writes atempo=sqrt(4.000000) twice.
        if (factor > 3) {
            filter = String.format(Locale.US, "-af atempo=sqrt(%f),atempo=sqrt(%f)", factor, factor);
        } else {
            // At or below 3, one stage takes the factor directly; 1.5 gives atempo=1.500000.
            filter = String.format(Locale.US, "-af atempo=%f", factor);
        }

        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(path).customCommand(filter).outputPath(outPutPath).build();

        Timber.e("Command %s", Arrays.toString(command));

        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The tempo argument is 2.1 minus factor. Factor 1.2 gives asetrate=44100*1.200000, which is
     * resampled back to 44100 Hz, then atempo=0.900000. Factor 1 gives atempo=1.100000.
     */
    public void audioFilterPitch(String path, String outPutPath, float factor) {

        // Shifts the pitch by changing the sample rate, then adjusts the tempo
        String filter = String.format(Locale.US, "-af asetrate=44100*%f,aresample=44100,atempo=%f", factor,2.1f-factor);

        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(path).customCommand(filter).outputPath(outPutPath).build();

        Timber.e("Command %s", Arrays.toString(command));

        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void audioFilterFlanger(String path, String outPutPath, int delay, int depth, float speed) {

        // Delay and depth print as whole numbers, and speed prints with six decimals under
        // Locale.US.
        String filter = String.format(Locale.US, "-af flanger=delay=%d:depth=%d:speed=%f", delay, depth, speed);
        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(path).customCommand(filter).outputPath(outPutPath).build();

        Timber.e("Command %s", Arrays.toString(command));

        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    // EQs holds the gains for the 31.5, 120, 400, 1000 and 4000 Hz bands
    public void audioFilterEQ(String path, String outPutPath, int[] EQs) {

        // Each band is one octave wide (width_type=o, width=1), centred on its frequency, with
        // gain g in dB. EQs needs at least five entries or indexing throws
        // ArrayIndexOutOfBoundsException, and entries past the fifth are ignored. For example,
        // {0,3,0,0,-3} lifts 120 Hz by 3 dB and cuts 4000 Hz by 3 dB.
        String filter = String.format(Locale.US, "-af " +
                        "equalizer=f=31.5:width_type=o:width=1:g=%d," +
                        "equalizer=f=120:width_type=o:width=1:g=%d," +
                        "equalizer=f=400:width_type=o:width=1:g=%d," +
                        "equalizer=f=1000:width_type=o:width=1:g=%d," +
                        "equalizer=f=4000:width_type=o:width=1:g=%d ",
                EQs[0], EQs[1], EQs[2], EQs[3], EQs[4]);

        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(path).customCommand(filter).outputPath(outPutPath).build();

        Timber.e("Command %s", Arrays.toString(command));

        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void audioFilterCompressor(String path, String outPutPath, float levelIn, float threshold, float attack, float release, float ratio) {
        // All five values print with six decimals under Locale.US, so 0.5 becomes 0.500000 and a
        // comma decimal separator never appears in the filter.
        String filter = String.format(Locale.US, "-af acompressor=level_in=%f:threshold=%f:attack=%f:release=%f:ratio=%f", levelIn, threshold, attack, release, ratio);
        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(path).customCommand(filter).outputPath(outPutPath).build();

        Timber.e("Command %s", Arrays.toString(command));

        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }








    public void audioFilterLimiter(String path, String outPutPath, float limit, float attack, float release) {
        String format = String.format("-ar 44100");
        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(path).customCommand(format).outputPath(outPutPath).build();

        Timber.e("Command %s", Arrays.toString(command));

        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    public void audioFilterMix(String voicePath, String musicPath, int vWeight, int mWeight, String outPutPath) {

        // amix without options mixes two inputs; the voice is [0] and the music is [1], following
        // the inputPath order.
        String command = String.format("-filter_complex amix");
        String[] cmd = mMediaKit.createCommand().overwriteOutput().inputPath(voicePath).inputPath(musicPath).customCommand(command).outputPath(outPutPath).build();

        Timber.e("Command %s", Arrays.toString(cmd));

        try {
            mMediaKit.RunNativeMediaCommand(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    public void audioFilterReverb(String path, String outPutPath) {

        String cmd = String.format("-ar 44100");
        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(path).customCommand(cmd).outputPath(outPutPath).build();

        Timber.e("Command %s", Arrays.toString(command));

        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void audioEffectChipmunk(String path, String outPutPath) {

        // Same filter as audioEffectFemale: pitch rises by 4/3, and atempo=3/4 restores the
        // duration.
        String command = String.format("-af asetrate=44100*4/3,atempo=3/4");
        String[] cmd = mMediaKit.createCommand().overwriteOutput().inputPath(path).customCommand(command).outputPath(outPutPath).build();

        Timber.e("Command %s", Arrays.toString(cmd));

        try {
            mMediaKit.RunNativeMediaCommand(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void audioEffectChorus(String path, String outPutPath) {
        //chorus（合唱效果）指声音感觉到有好多人一起唱
        String command = String.format(Locale.US, "-af chorus=0.5:0.9:50|60|40:0.4|0.32|0.3:0.25|0.4|0.3:2|2.3|1.3");
        String[] cmd = mMediaKit.createCommand().overwriteOutput().inputPath(path).customCommand(command).outputPath(outPutPath).build();
        try {
            mMediaKit.RunNativeMediaCommand(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void audioEffectRobot(String path, String outPutPath) {

        // A single 6 ms echo with decay 0.4, in-gain 0.8 and out-gain 0.88; a delay that short
        // blends with the dry signal rather than being heard as a separate repeat.
        String command = String.format("-af aecho=0.8:0.88:6:0.4");
        String[] cmd = mMediaKit.createCommand().overwriteOutput().inputPath(path).customCommand(command).outputPath(outPutPath).build();

        Timber.e("Command %s", Arrays.toString(cmd));

        try {
            mMediaKit.RunNativeMediaCommand(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void audioEffectMonster(String path, String outPutPath) {
        String cmd = String.format("-ar 44100");
        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(path).customCommand(cmd).outputPath(outPutPath).build();

        Timber.e("Command %s", Arrays.toString(command));

        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void audioEffectRadio(String path, String musicPath, String outPutPath) {
        // Input 0 gets a 20 dB boost at 120 Hz and near-zero gain at 31.5 and 400 Hz, labelled
        // [a]. asetrate=8000 relabels its sample rate to give [b], which amix blends with the
        // unprocessed input 0.
        String filter = String.format(Locale.US,
                "-filter_complex [0]equalizer=f=31.5:width_type=o:width=1:g=0.1,equalizer=f=120:width_type=o:width=1:g=20,equalizer=f=400:width_type=o:width=1:g=0.1[a];[a]asetrate=8000[b];[b][0]amix=2");
        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(path).inputPath(musicPath).customCommand(filter).outputPath(outPutPath).build();
        Timber.e("Command %s", Arrays.toString(command));
        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void audioEffectBatman(String path, String musicPath, String outPutPath) {
        String filter = String.format(Locale.US,
                "-filter_complex [0]equalizer=f=31.5:width_type=o:width=1:g=0.1,equalizer=f=120:width_type=o:width=1:g=20,equalizer=f=400:width_type=o:width=1:g=0.1[a];[a]asetrate=8000[b];[b][0]amix=2");
        // Same graph as audioEffectRadio, but the command is built from a single input.
        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(path).customCommand(filter).outputPath(outPutPath).build();

        Timber.e("Command %s", Arrays.toString(command));

        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void audioEffectMartian(String path, String outPutPath) {
        // Resamples to 44100 Hz without applying any filter.
        String cmd = String.format("-ar 44100");
        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(path).customCommand(cmd).outputPath(outPutPath).build();

        Timber.e("Command %s", Arrays.toString(command));

        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void audioEffectFemale(String path, String outPutPath) {
        // Relabelling 44100 Hz samples as 58800 Hz raises the pitch and shortens the length to
        // 3/4. atempo=3/4 slows it back down, since 4/3 × 3/4 = 1 restores the duration.
        String cmd = String.format("-af asetrate=44100*4/3,atempo=3/4");
        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(path).customCommand(cmd).outputPath(outPutPath).build();

        Timber.e("Command %s", Arrays.toString(command));

        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void audioEffectMale(String path, String outPutPath) {
        // Inverse of audioEffectFemale: relabelling as 33075 Hz lowers the pitch to 3/4 and
        // stretches the clip, and atempo=4/3 restores the duration.
        String cmd = String.format("-af asetrate=44100*3/4,atempo=4/3");
        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(path).customCommand(cmd).outputPath(outPutPath).build();

        Timber.e("Command %s", Arrays.toString(command));

        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Plays the audio backwards
    public void audioEffectSecret(String path, String outPutPath) {
        // areverse has to read the whole clip before it writes any output, so memory use grows
        // with input length.
        String cmd = String.format("-af areverse");
        String[] command = mMediaKit.createCommand().overwriteOutput().inputPath(path).customCommand(cmd).outputPath(outPutPath).build();

        try {
            mMediaKit.RunNativeMediaCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Private, so the only instance comes from getInstance.
     */
    private AudioOperation() {
    }
}
