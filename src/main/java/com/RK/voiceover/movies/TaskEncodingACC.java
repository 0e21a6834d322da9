/*
 * Encodes a WAV file, treated as 16-bit stereo PCM at 44.1 kHz, to AAC on a background thread and
 * reports the result to the Activity or Fragment that started it. doInBackground first tries
 * aacEncodeWithMuxer, which writes an MPEG-4 file through MediaMuxer. Only if that returns false
 * does it fall back to WriteFile, which encodes into memory and writes a header from MP4Header
 * followed by the raw frames. Both paths skip a fixed 44-byte header. onPostExecute judges success
 * only by whether the output file exists and is non-empty, then calls back through TaskInterface.
 */
package com.RK.voiceover.movies;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.soundfile.MP4Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Encode audio file into AAC format using Audio codec
 */

public class TaskEncodingACC extends AsyncTask<String, Integer, String> {

    private static String TAG = "TaskEncodeAAC";
    /**
     * Held weakly so a pending task does not keep a destroyed Activity or Fragment reachable; the
     * Activity wins when both are given, and whichever is used must implement TaskInterface or the
     * cast throws ClassCastException.
     */
    private WeakReference<TaskInterface> mInterface;
    private File mInput, mOutput;
    private long mDuration;
    private int mBitRate;

    public TaskEncodingACC(Activity activity, Fragment fragment, File input, File output, int bitRate) {
        if (activity != null) {
            mInterface = new WeakReference<TaskInterface>((TaskInterface) activity);
        } else if (fragment != null) {
            mInterface = new WeakReference<TaskInterface>((TaskInterface) fragment);
        }
        mInput = input;
        mOutput = output;
        mBitRate = bitRate;
        // Read once here, on the constructing thread; only the fallback encoder uses it.
        mDuration = VoiceOverUtils.getInstance().getFileDuration(mInput);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        if (aacEncodeWithMuxer(mInput, mOutput, mBitRate)) {
            return "Done";
        }
        try {
            // WriteFile multiplies its span by 44100 samples per second, so mDuration is divided
            // by 1000 first; the cast applies to mDuration before the division.
            WriteFile(mInput, mOutput, 0, (int) mDuration / 1000);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The returned string does not signal success; onPostExecute inspects the output file
        // instead.
        return "Done";

    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        TaskInterface taskInterface = mInterface.get();
        if (taskInterface == null) {
            return;
        }
        // A missing or empty file counts as failure even when no exception was thrown; with a null
        // mOutput neither callback runs.
        if (mOutput != null && (!mOutput.exists() || mOutput.length() <= 0)) {
            taskInterface.onTaskFailed();
        } else if (mOutput != null) {
            taskInterface.onTaskCompletion(mOutput);
        }

    }

    /**
     * Fallback encoder: feeds the input to the codec in fixed 4096-byte buffers, collects the
     * encoded output in one growing heap buffer while recording each frame's size, then writes the
     * MP4Header header built from those sizes followed by the frames. The span end minus start, in
     * seconds, decides how many samples are fed, not the file length; a shorter file is padded
     * with silence.
     */
    public void WriteFile(File input, File output, int start, int end) throws IOException {

        String Encoded_File_Name = output.getAbsolutePath();

        FileInputStream inputStream;
        MediaCodec mCodec;
        ByteBuffer outBuf;
        byte[] chunk;
        final int kSamplingRate = 44100;
        final int kChannelCount = 2;
        final int kBitRate = mBitRate;

        int duration = end - start;
        mCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, kSamplingRate, kChannelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, kBitRate);
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();

        int inBufLen = 4096;
        // The output buffer is estimated at 110% of the bitrate times the duration. For example,
        // 10 s at 128000 bps gives 10 * 16000 * 1.1 = 176000 bytes. It grows by at least 20% when a
        // frame does not fit.
        int outBufLen = (int) ((float) duration * (kBitRate / 8) * 1.1);
        outBuf = ByteBuffer.allocate(outBufLen);
        ByteBuffer[] codecInputBuffers = mCodec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = mCodec.getOutputBuffers();

        boolean sawInputEOS = false;
        int frameNr = 0;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] inData = new byte[inBufLen];
        int totalBytesRead = 0;

        // samples still to feed, plus two frames of padding
        int duration1 = (duration * 44100) + 2 * 1024;
        // One slot per 1024-sample frame, rounded up plus one: 10 s gives 443048 samples, 443048 /
        // 1024 = 432, plus one is 433, and the remainder of 680 adds another, giving 434.
        int frameCount = duration1 / 1024 + 1;
        if (duration1 % 1024 != 0) frameCount++;

        int[] frameDetails = new int[frameCount];
        int frameIndex = 0;

        inputStream = new FileInputStream(input);
        // skip the WAV header
        int header = 44;
        inputStream.skip(header);
        chunk = null;
        int totalBytes = (int) input.length() - header;

        int inBufIndex, outBufIndex;
        while (true) {

            inBufIndex = mCodec.dequeueInputBuffer(100);
            if (!sawInputEOS && inBufIndex >= 0) {
                // Once the sample count plus padding is used up, an empty buffer flagged
                // end-of-stream tells the codec to flush.
                if (duration1 <= 0) {
                    mCodec.queueInputBuffer(inBufIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    sawInputEOS = true;
                } else {
                    codecInputBuffers[inBufIndex].clear();
                    // If the codec's buffer cannot hold a full 4096 bytes, nothing is queued and
                    // the loop starts over from the top.
                    if (inBufLen <= codecInputBuffers[inBufIndex].remaining()) {

                        int bytesRead = inputStream.read(inData, 0, inBufLen);
                        if (bytesRead < 0) bytesRead = 0;
                        totalBytesRead += bytesRead;
                        // A short or failed read is zero-filled so every queued buffer is exactly
                        // 4096 bytes, which is 1024 stereo 16-bit samples.
                        if (bytesRead < inBufLen) {
                            for (int i = bytesRead; i < inBufLen; i++) inData[i] = 0;
                        }
                        int duration2 = 1024;
                        duration1 -= duration2;
                        codecInputBuffers[inBufIndex].put(inData);
                        // Timestamps advance by 1024 samples per buffer: frame 1 is at 1024 * 1e6
                        // / 44100, about 23219 us.
                        mCodec.queueInputBuffer(inBufIndex, 0, inBufLen, (long) (frameNr * duration2 * 1e6 / kSamplingRate), 0);
                        frameNr++;
                    } else {
                        continue;
                    }
                }
            }

            outBufIndex = mCodec.dequeueOutputBuffer(info, 100);

            if (outBufIndex >= 0 && info.size > 0 && info.presentationTimeUs >= 0) {
                // Frames beyond the precomputed array length are still written to the output but
                // left out of the header's size table.
                if (frameIndex < frameDetails.length) {
                    frameDetails[frameIndex++] = info.size;
                }
                if (chunk == null || chunk.length < info.size) chunk = new byte[info.size];
                codecOutputBuffers[outBufIndex].get(chunk, 0, info.size);
                codecOutputBuffers[outBufIndex].clear();
                mCodec.releaseOutputBuffer(outBufIndex, false);
                if (outBuf.remaining() < info.size) {

                    // Growth is at least 20% and at least enough for this frame, so one large
                    // frame cannot overflow the new buffer.
                    outBufLen = Math.max((int) (outBufLen * 1.2), outBuf.position() + info.size);
                    ByteBuffer newOutBuf = ByteBuffer.allocate(outBufLen);
                    outBuf.flip();
                    newOutBuf.put(outBuf);
                    outBuf = newOutBuf;
                }

                outBuf.put(chunk, 0, info.size);

            } else if (outBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codecOutputBuffers = mCodec.getOutputBuffers();
            }
            // info keeps the flags of the last dequeued output, so the loop ends once the codec
            // returns its end-of-stream buffer.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;
            }
        }

        // The position marks the encoded length; rewinding lets the write loop below read from the
        // start.
        int encodedSize = outBuf.position();
        outBuf.rewind();

        mCodec.stop();
        mCodec.release();

        FileOutputStream fout = null;
        chunk = new byte[4096];

        try {
            fout = new FileOutputStream(new File(Encoded_File_Name));
            fout.write(
                    MP4Header.getMP4Header(kSamplingRate, kChannelCount, frameDetails, kBitRate));
            // Full 4096-byte chunks are copied while more than one chunk remains, then the
            // remainder, so exactly encodedSize payload bytes follow the header.
            while (encodedSize - outBuf.position() > chunk.length) {
                outBuf.get(chunk);
                fout.write(chunk);
            }
            int left = encodedSize - outBuf.position();
            if (left > 0) {
                outBuf.get(chunk, 0, left);
                fout.write(chunk, 0, left);
            }
            fout.close();
        } catch (IOException e) {
            // A write failure is only logged; onPostExecute then judges whatever file, if any, was
            // left.
            Log.e(TAG, "Failed to create the .m4a file.");
        }
    }

    /**
     * Primary encoder: reads the input in 64 KiB blocks, stamps them with times derived from the
     * bytes consumed, and hands encoded samples to a MediaMuxer track. Returns true on a normal
     * finish and false on any IOException, which sends doInBackground to the fallback.
     */
    private boolean aacEncodeWithMuxer(File input, File output, int bitRate) {
        try {
            int samplingRate = 44100;
            int channelCount = 2;
            int bufferSize = 65536;
            int procBufSize = 65536;
            long presentationTimeUs = 0;

            FileInputStream inputStream;
            MediaCodec mCodec;

            inputStream = new FileInputStream(input);
            // skip the WAV header
            inputStream.skip(44);

            byte[] inData;
            //create multiplexer
            String outputFileName = output.getAbsolutePath();
            MediaMuxer muxer = new MediaMuxer(outputFileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, samplingRate, channelCount);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectMain);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);

            mCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mCodec.start();
            MediaFormat mediaFormat;
            int trackId = 0;
            boolean muxerStarted = false;
            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;
            ByteBuffer[] codecInputBuffers = mCodec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = mCodec.getOutputBuffers();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            int inputLength;
            int totalBytesRead = 0;
            int totalBytes = (int) input.length() - 44;
            while (!sawOutputEOS) {
                final int inBufIndex = sawInputEOS ? -1 : mCodec.dequeueInputBuffer(5000);
                if (inBufIndex >= 0) {
                    inData = new byte[procBufSize];
                    // Input ends when the bytes read reach the file length minus the header or
                    // when read returns -1; either way an empty end-of-stream buffer is queued.
                    inputLength = totalBytesRead >= totalBytes ? -1 : inputStream.read(inData, 0, procBufSize);
                    ByteBuffer buffer = codecInputBuffers[inBufIndex];
                    buffer.clear();
                    if (inputLength < 0) {
                        mCodec.queueInputBuffer(inBufIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawInputEOS = true;
                    } else {
                        totalBytesRead += inputLength;
                        buffer.put(inData, 0, procBufSize);
                        // Each buffer carries the time of the bytes read before it, and the next
                        // statement advances it, dividing by 4 in integers first: after 65536
                        // bytes, 16384 samples give 16384 * 1e6 / 44100, about 371519 us.
                        mCodec.queueInputBuffer(inBufIndex, 0, procBufSize, presentationTimeUs, 0);
                        // 4 bytes per stereo 16-bit sample
                        presentationTimeUs = (long) (totalBytesRead / 4 * 1e6 / samplingRate);
                    }
                }
                int outBufIndex = 0;
                // Output is drained until the codec has nothing within 5 ms, so several encoded
                // buffers can be handled per input buffer.
                while (outBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    outBufIndex = mCodec.dequeueOutputBuffer(bufferInfo, 5000);
                    if (outBufIndex >= 0) {
                        ByteBuffer encodedData = codecOutputBuffers[outBufIndex];
                        encodedData.position(bufferInfo.offset);
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);
                        // Codec-config buffers and empty buffers are released without writing, so
                        // the muxer gets only encoded audio.
                        if (((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && bufferInfo.size != 0) || bufferInfo.size == 0) {
                            mCodec.releaseOutputBuffer(outBufIndex, false);
                        } else {
                            muxer.writeSampleData(trackId, codecOutputBuffers[outBufIndex], bufferInfo);
                            mCodec.releaseOutputBuffer(outBufIndex, false);
                        }
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            sawOutputEOS = true;
                            break;
                        }
                    } else if (outBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        mediaFormat = mCodec.getOutputFormat();
                        // The muxer accepts samples only after addTrack and start, which happen
                        // here when the codec reports its output format.
                        trackId = muxer.addTrack(mediaFormat);
                        muxer.start();
                        muxerStarted = true;
                    } else if (outBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.e(TAG, "Output buffers changed during encode!");
                        codecOutputBuffers = mCodec.getOutputBuffers();
                    }
                }
            }
            //close connection with audio source
            inputStream.close();
            mCodec.release();
            //stop muxer and release its resources
            if (muxerStarted) muxer.stop();
            muxer.release();
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found!", e);
        } catch (IOException e) {
            Log.e(TAG, "IO exception!", e);
        }
        return false;
    }
}
