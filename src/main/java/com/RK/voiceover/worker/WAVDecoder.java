/*
 * Decodes an audio file to an output path through the native SPOperation decoders, either whole or
 * only up to a limit. When the native call returns -1, the input is first decoded with Android's
 * MediaExtractor and MediaCodec into a 16-bit PCM WAV in the cache, and the native decoder is
 * retried on that file. The fallback writes a 44-byte header whose size fields are placeholders,
 * streams decoded PCM after it, and then patches both sizes. doWork picks the mode from
 * key_audio_decoder_type and reports success with status -1 whatever the decode outcome.
 */
package com.RK.voiceover.worker;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.RK.voiceover.SPOperation;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class WAVDecoder extends Worker {

    /**
     * If the codec fallback also reports -1, the second native call is skipped and out is left as
     * the first attempt left it.
     */
    private void decodeFull(String in, String out) {
        int result = SPOperation.AudioFullDecoder(in, out);

        if (result == -1) {
            // decodeFull and decodeTill share the same temp name, so each fallback overwrites the
            // last one.
            File decodeTemp = new File(getApplicationContext().getCacheDir(), "decoder_temp.wav");
            if (decodeWithCodec(in, decodeTemp.getAbsolutePath()) == -1) return;
            SPOperation.AudioFullDecoder(decodeTemp.getAbsolutePath(), out);
        }

    }

    /**
     * Same fallback scheme as decodeFull, but the native call stops at till, which doWork defaults
     * to 900000.
     */
    private void decodeTill(String in, long till, String out) {
        int result = SPOperation.AudioDecoder(in, till, out);

        if (result == -1) {
            File decodeTemp = new File(getApplicationContext().getCacheDir(), "decoder_temp.wav");
            if (decodeWithCodec(in, decodeTemp.getAbsolutePath()) == -1) return;
            SPOperation.AudioDecoder(decodeTemp.getAbsolutePath(), till, out);
        }
    }

    /**
     * Returns -1 when no audio track can be selected and 0 otherwise; the caller only treats -1 as
     * a reason to skip the retry.
     */
    private int decodeWithCodec(String input, String output) {
        try {
            MediaCodec decoder = null;
            MediaExtractor extractor = null;
            MediaFormat format = null;
            ByteBuffer[] codecInputBuffers;
            ByteBuffer[] codecOutputBuffers;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            RandomAccessFile randomAccessFile = null;
            int totalBytesWritten = 0;
            extractor = new MediaExtractor();
            extractor.setDataSource(input);
            int numTracks = extractor.getTrackCount();
            int audioTrackIndex = 0;
            // The scan ends with audioTrackIndex at the first track whose MIME type starts with
            // "audio/", or at numTracks if none does.
            for (; ; ) {
                if (audioTrackIndex < numTracks) {
                    format = extractor.getTrackFormat(audioTrackIndex);
                    String mime = format.getString(MediaFormat.KEY_MIME);

                    if (mime.startsWith("audio/")) {
                        extractor.selectTrack(audioTrackIndex);
                        break;
                    }
                    audioTrackIndex++;
                } else {
                    break;
                }
            }

            // format stays null only when the file has no tracks at all.
            if(format == null) {
                Log.e("WAVDecoder", "Can not detect format");
                return -1;
            }

            // Reaching numTracks means tracks exist but none is audio.
            if (audioTrackIndex == numTracks) {
                Log.e("WAVDecoder", "No audio track found in " + input);
                return -1;
            }

            // Channel count and sample rate go into the header; the header assumes 16 bits per
            // sample.
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            format.getLong(MediaFormat.KEY_DURATION);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            // These arrays are indexed by the buffer indices that MediaCodec returns; the output
            // array is replaced when the codec signals a buffer change.
            codecInputBuffers = decoder.getInputBuffers();
            codecOutputBuffers = decoder.getOutputBuffers();
            randomAccessFile = new RandomAccessFile(output, "rw");
            writeWavHeader(randomAccessFile, (short) channels, sampleRate);
            boolean firstInput = true;
            boolean inputDone = false;
            for (; ; ) {

                // After end of stream has been queued, no more input buffers are requested, and
                // the loop only drains output. Both dequeue calls wait up to 10000 microseconds.
                int inputBufIndex = inputDone ? -1 : decoder.dequeueInputBuffer(10000);

                if (inputBufIndex >= 0) {

                    ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                    int sampleSize = extractor.readSampleData(dstBuf, 0);
                    if (firstInput && format.getString(MediaFormat.KEY_MIME).equals("audio/mp4a-latm") && sampleSize == 2) {
                        // Skip a 2-byte first sample of an AAC stream
                        extractor.advance();
                    } else {
                        // A negative size means the extractor has no more samples, so an empty
                        // buffer flagged END_OF_STREAM is queued. continue skips the output
                        // dequeue for this pass only.
                        if (sampleSize < 0) {
                            decoder.queueInputBuffer(inputBufIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                            continue;
                        }
                        decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                    firstInput = false;
                }

                // Negative results other than INFO_OUTPUT_BUFFERS_CHANGED, such as a try-again
                // timeout, match no branch and the loop simply repeats.
                int res = decoder.dequeueOutputBuffer(bufferInfo, 10000);
                int outBuffSize = bufferInfo.size;
                // The copy length comes from bufferInfo.size, so each write holds exactly the PCM
                // bytes the codec produced for this buffer.
                byte[] pcmArray = new byte[outBuffSize];
                if (res >= 0 && outBuffSize > 0) {
                    // write
                    ByteBuffer outBuf = codecOutputBuffers[res];
                    outBuf.get(pcmArray);
                    outBuf.clear();

                    //DUMP TO FILE
                    totalBytesWritten += (pcmArray.length);
                    randomAccessFile.write(pcmArray, 0, pcmArray.length);

                    decoder.releaseOutputBuffer(res, false);

                    // The loop ends only when a dequeued output buffer carries END_OF_STREAM,
                    // whether or not it held data.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (res >= 0) {
                    decoder.releaseOutputBuffer(res, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecOutputBuffers = decoder.getOutputBuffers();
                }
            }

            // Fill in the RIFF and data chunk sizes now that the data length is known
            randomAccessFile.seek(4);
            // RandomAccessFile writes big-endian, and WAV fields are little-endian, hence
            // reverseBytes. The RIFF size is the byte count after its own field: the 36 remaining
            // header bytes plus the data. For example, 1000 PCM bytes gives 1036 at offset 4 and
            // 1000 at offset 40.
            randomAccessFile.writeInt(Integer.reverseBytes(totalBytesWritten + 36));
            randomAccessFile.seek(40);
            randomAccessFile.writeInt(Integer.reverseBytes(totalBytesWritten));
            randomAccessFile.close();

            extractor.release();

            decoder.stop();
            decoder.release();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Writes the 44-byte canonical PCM header, with the RIFF size at offset 4 and the data size at
     * offset 40 left as zero for decodeWithCodec to patch. For example, 44100 Hz stereo gives a
     * byte rate of 44100 * 2 * 16 / 8 = 176400 and a block align of 4. Any write exception is
     * swallowed, so the caller continues with a partial header.
     */
    private void writeWavHeader(RandomAccessFile out, short channels, int sampleRate) {

        try {
            out.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
            out.writeBytes("RIFF");
            out.writeInt(0); // Final file size not known yet, write 0
            out.writeBytes("WAVE");
            out.writeBytes("fmt ");
            out.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
            out.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
            out.writeShort(Short.reverseBytes(channels));// Number of channels, 1 for mono, 2 for stereo
            out.writeInt(Integer.reverseBytes(sampleRate)); // Sample rate
            out.writeInt(Integer.reverseBytes(sampleRate * channels * 16 / 8)); // Byte rate, SampleRate*NumberOfChannels*16/8
            out.writeShort(Short.reverseBytes((short) (channels * 16 / 8))); // Block align, NumberOfChannels*16/8
            out.writeShort(Short.reverseBytes((short) 16)); // Bits per sample
            out.writeBytes("data");
            out.writeInt(0); // Data chunk size not known yet, write 0
        } catch (Exception ignored) {

        }
    }

    public WAVDecoder(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {

        String in = getInputData().getString("key_in put_path");
        String out = getInputData().getString("key_output_path");
        int decoder = getInputData().getInt("key_audio_decoder_type", 0);
        // The default limit is 15 * 1000 * 60 = 900000 and is used only by mode 1.
        long till = getInputData().getLong("key_decode_till", (15 * 1000) * 60);

        // 0 decodes the whole file and 1 decodes up to till; any other value does nothing but
        // still returns success.
        switch (decoder) {
            case 0: {
                decodeFull(in, out);
                break;
            }

            case 1: {
                decodeTill(in, till, out);
                break;
            }
        }

        Data outputData = new Data.Builder()
                .putInt("key_worker_status", -1)
                .build();
        return Result.success(outputData);
    }
}
