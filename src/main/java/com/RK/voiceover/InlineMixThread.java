/*
 * Plays a recorded voice file mixed in real time with a looping background audio file, through a
 * stereo 16-bit AudioTrack at 44100 Hz. startMixing launches a worker thread that runs mix. mix
 * decodes the background file with MediaExtractor and MediaCodec and reads the same number of
 * bytes from the file returned by vo_Editor.UpdateInput. It scales and combines the two sample
 * streams and writes the result to the AudioTrack. Gains can change while the worker runs, and
 * stopMixing only clears the loop flag, so the worker frees its own resources. Progress and
 * completion reach the PlaybackListener through the AudioTrack position callbacks.
 */
package com.RK.voiceover;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.RK.voiceover.symphony.view.SymphonyFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class InlineMixThread {

    private static final String TAG = "INLINEMIXER";
    private MediaExtractor bgExtractor;
    private MediaCodec bgDecoder;
    /**
     * Output rate in Hz; mix computes its byte offsets from a literal 44100 rather than from this
     * field, so the two must agree.
     */
    private int SAMPLE_RATE = 44100;
    /**
     * True from startMixing until stopMixing or the worker's clearThread resets it; exposed
     * through mixing().
     */
    private boolean mIsMixing = false;
    private Thread mThread;
    /**
     * Loop flag checked by the worker on every pass; stopMixing clears it to end playback early.
     */
    private boolean mShouldContinue;
    private String mInputBGfile;
    private PlaybackListener mListener;
    /**
     * Set while mix holds the codec and extractor; startMixing waits for it to clear so a new run
     * never overlaps the teardown of the previous one.
     */
    private boolean mProcessingStarted;
    private AudioTrack mAudioTrack;
    /**
     * Per-sample multipliers for the background and voice streams, defaulting to 0.2 and 1.0.
     */
    private double mBGTrackGain = 0.2;
    private double mMainTrackGain = 1.0;
    private boolean audioTrackInit = false;

    /**
     * The AudioTrack is created right away, so it exists before the first startMixing call.
     */
    InlineMixThread(PlaybackListener listener) {
        mListener = listener;
        initAudioTrack();
    }

    private void initAudioTrack() {
        // Falls back to SAMPLE_RATE * 2 = 88200 bytes when the platform cannot report a minimum
        // buffer size.
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        if (bufferSize == AudioTrack.ERROR || bufferSize == AudioTrack.ERROR_BAD_VALUE) {
            bufferSize = SAMPLE_RATE * 2;
        }

        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize, AudioTrack.MODE_STREAM);

        mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                // The marker is set only when mix ends naturally, so the track is released here,
                // once the last written frame has played, rather than by the worker that has
                // already returned.
                track.release();

                if (mListener != null) {
                    mListener.onCompletion();
                }
            }

            @Override
            public void onPeriodicNotification(AudioTrack track) {
                if (mListener != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    // Converts frames played to milliseconds, for example 22050 * 1000 / 44100 =
                    // 500 ms; the 1000L keeps the product in long range.
                    int currentPosition = (int) ((track.getPlaybackHeadPosition() * 1000L) / SAMPLE_RATE);

                    mListener.onProgress(currentPosition);
                }
            }
        });

        // SAMPLE_RATE / 30 = 1470 frames, so progress is reported about 30 times per second of
        // playback.
        mAudioTrack.setPositionNotificationPeriod(SAMPLE_RATE / 30);

        // Records whether the track initialized; mix recreates it when this is false.
        audioTrackInit = mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED;
    }

    private void initDecoder(MediaFormat format) throws IOException {
        bgDecoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
    }

    private void initExtractor() {
        bgExtractor = new MediaExtractor();
    }

    private void configureDecoder(MediaFormat format) {
        bgDecoder.configure(format, null, null, 0);
    }

    /**
     * Selects track 0 and returns its format, which is then used both to create and to configure
     * the decoder.
     */
    private MediaFormat configureExtractor() throws IOException {
        bgExtractor.setDataSource(mInputBGfile);
        bgExtractor.selectTrack(0);
        return bgExtractor.getTrackFormat(0);
    }

    boolean mixing() {
        return mIsMixing;
    }

    /**
     * Returns at once if a worker already exists; otherwise it holds this object's lock and polls
     * in 200 ms steps until a previous run clears mProcessingStarted, then starts a new worker.
     */
    void startMixing(final long startPosition, final long endPosition) {
        synchronized (this) {
            if (mThread != null) {
                return;
            }

            while (mProcessingStarted) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Thread sleep exception " + e);
                }
            }

            mShouldContinue = true;

            mIsMixing = true;
            mThread = new Thread(() -> mix(startPosition, endPosition));
            mThread.start();
        }
    }

    /**
     * Only signals the worker; it neither joins it nor touches the codec. Nulling mThread makes
     * that worker's later clearThread skip the reset, because the worker is no longer the current
     * thread.
     */
    synchronized void stopMixing() {
        if (mThread == null) {
            return;
        }

        mShouldContinue = false;
        mIsMixing = false;
        mThread = null;
    }

    void setBGFile(String file) {
        mInputBGfile = file;
    }

    /**
     * Ignored unless a worker exists. The gain is floored to two decimals, so 0.456 becomes 0.45,
     * and the worker uses it from its next sample on.
     */
    void setBGGain(double mGain) {
        if (mThread == null)
            return;

        mGain = Math.floor(mGain * 100) / 100;

        mBGTrackGain = mGain;
    }

    void setMainTrackGain(double mGain) {
        if (mThread == null)
            return;

        mGain = Math.floor(mGain * 100) / 100;

        mMainTrackGain = mGain;
    }

    /**
     * Shared teardown for early exits and errors: stops and releases the track if it is
     * initialized, frees the extractor and decoder while tolerating a decoder that was never
     * started, then resets the flags so startMixing can proceed.
     */
    private void releaseMix() {
        if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            mAudioTrack.stop();
            mAudioTrack.release();
        }
        if (bgExtractor != null)
            bgExtractor.release();
        if (bgDecoder != null) {
            try {
                bgDecoder.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Decoder stop exception " + e);
            }
            bgDecoder.release();
        }
        mShouldContinue = false;
        mProcessingStarted = false;
        clearThread();
    }

    private synchronized void clearThread() {
        // Only the worker that is still the current mix thread clears the state.
        if (mThread == Thread.currentThread()) {
            mThread = null;
            mIsMixing = false;
        }
    }

    private void mix(long startPosition, long endPosition) {
        ByteBuffer[] codecInputBuffers;
        ByteBuffer[] codecOutputBuffers;
        MediaCodec.BufferInfo bufferInfo;
        long totalBytesProcessed;
        long endBytes;

        // Bytes in one second
        // sample_rate(44100) * Number_of_Channels(2) * bits_per_Sample(byte = 8 bits)(16/8)
        int BYTES_PER_SECONDS = 44100 * 2 * (16 / 8);

        // With the literal figures above, one second is 44100 * 2 * 2 = 176400 bytes. A track that
        // failed to initialize earlier is recreated before decoding starts.
        if (!audioTrackInit) {
            initAudioTrack();
        }

        try {
            mProcessingStarted = true;

            initExtractor();
            MediaFormat format = configureExtractor();
            initDecoder(format);
            configureDecoder(format);

            bgDecoder.start();

            codecInputBuffers = bgDecoder.getInputBuffers();
            codecOutputBuffers = bgDecoder.getOutputBuffers();

            // A track released by an earlier run reports STATE_UNINITIALIZED and is rebuilt here;
            // play() is called only on an initialized track.
            if (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED)
                initAudioTrack();
            if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                mAudioTrack.play();

            bufferInfo = new MediaCodec.BufferInfo();

            // The voice file comes from vo_Editor; when there is none, the run tears down and
            // returns.
            File file = vo_Editor.UpdateInput();

            if (file == null) {
                releaseMix();
                return;
            }

            int dataSize = (int) file.length();
            FileInputStream mInputStream = new FileInputStream(file);

            //skip header
            long startSeconds = startPosition / 1000;
            long endSeconds = endPosition / 1000;
            // Positions are cut down to whole seconds. For example, start 3500 ms and end 10000 ms
            // give an offset of 3 * 176400 + 44 = 529244 bytes and endBytes = 10 * 176400 =
            // 1764000.
            totalBytesProcessed = (startSeconds * BYTES_PER_SECONDS);
            endBytes = (endSeconds * BYTES_PER_SECONDS);
            totalBytesProcessed += 44;
            // An offset past the file length falls back to the first data byte after the 44-byte
            // header.
            if (totalBytesProcessed < dataSize && totalBytesProcessed != 0) {
                mInputStream.skip(totalBytesProcessed);
            } else {
                mInputStream.skip(44);
                totalBytesProcessed = 44;
            }
            int framesWritten = 0;

            // Each pass feeds one compressed sample to the decoder and, when a decoded buffer is
            // ready, mixes it with as many voice bytes. The loop ends at endBytes, on a stop
            // request, at the end of the voice file or on an end-of-stream flag.
            while (mShouldContinue && totalBytesProcessed <= endBytes) {
                int inputIndex = bgDecoder.dequeueInputBuffer(10000);
                if (inputIndex >= 0) {
                    ByteBuffer buffer = codecInputBuffers[inputIndex];
                    int sampleSize = bgExtractor.readSampleData(buffer, 0);
                    long presentationTimeUs;
                    // Because the extractor seeks back to 0, the background repeats for as long as
                    // the voice range lasts.
                    if (sampleSize < 0) {
                        // Loop the background track from the start
                        bgExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        sampleSize = bgExtractor.readSampleData(buffer, 0);
                        presentationTimeUs = bgExtractor.getSampleTime();
                    } else {
                        presentationTimeUs = bgExtractor.getSampleTime();
                    }

                    bgDecoder.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, 0);
                    bgExtractor.advance();
                }

                int outputIndex = bgDecoder.dequeueOutputBuffer(bufferInfo, 10000);

                // Both arrays are sized from bufferInfo before outputIndex is checked; they are
                // used only when a decoded buffer was actually returned.
                byte[] chunk = new byte[bufferInfo.size];
                byte[] bufferBytes = new byte[bufferInfo.size];
                if (outputIndex >= 0) {
                    ByteBuffer buffer = codecOutputBuffers[outputIndex];
                    buffer.get(chunk);
                    buffer.clear();

                    ByteBuffer bB = ByteBuffer.wrap(chunk);
                    short[] shortsBg = new short[chunk.length / 2];

                    bB.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortsBg);

                    // Reads as many voice bytes as the decoded background chunk holds, so both
                    // short arrays line up sample for sample; a short read leaves the tail of
                    // bufferBytes as zeros.
                    int b = mInputStream.read(bufferBytes, 0, chunk.length);
                    if (b == -1) {
                        break;
                    } else {
                        totalBytesProcessed += b;
                    }
                    bB = ByteBuffer.wrap(bufferBytes);
                    short[] shorts = new short[bufferBytes.length / 2];

                    bB.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);

                    short[] shortDesired = new short[bufferBytes.length / 2];

                    // The sign test uses raw samples, while the arithmetic uses the scaled ones.
                    // For example, voice 20000 and background 20000 scaled by 0.2 to 4000 give
                    // 24000 - 80000000 / 32767 = 24000 - 2441 = 21559. The negative case mirrors
                    // this: -24000 + 2441 = -21559. Samples with opposite signs are simply added.
                    for (int i = 0; i < shortDesired.length; i++) {
                        try {
                            short curMainShort = (short)(shorts[i] * mMainTrackGain);
                            //avoid overflow
                            curMainShort = (curMainShort > 32767) ? 32767 : ((curMainShort < -32768) ? -32768 : curMainShort);
                            short curBgShort = (short)(shortsBg[i] * mBGTrackGain);
                            //avoid overflow
                            curBgShort = (curBgShort > 32767) ? 32767 : ((curBgShort < -32768) ? -32768 : curBgShort);
                            if (shorts[i] < 0 && shortsBg[i] < 0) {
                                shortDesired[i] = (short) (curMainShort + curBgShort - (curMainShort * curBgShort / Short.MIN_VALUE));
                            } else if (shorts[i] > 0 && shortsBg[i] > 0) {
                                shortDesired[i] = (short) (curMainShort + curBgShort - (curMainShort * curBgShort / Short.MAX_VALUE));
                            } else {
                                shortDesired[i] = (short) (curMainShort + curBgShort);
                            }
                        } catch (Exception e) {
                            // Any failure while mixing a buffer clears SymphonyFragment.mMixing and
                            // abandons the run after releasing it, as the outer catch does.
                            SymphonyFragment.mMixing = false;
                            e.printStackTrace();
                            releaseMix();
                            return;
                        }
                    }


                    // write counts shorts, and the output has two interleaved channels, so written
                    // / 2 is the number of stereo frames; for example, 4096 shorts make 2048
                    // frames.
                    int written = mAudioTrack.write(shortDesired, 0, shortDesired.length);
                    if (written > 0) {
                        framesWritten += written / 2;
                    }

                    bgDecoder.releaseOutputBuffer(outputIndex, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }

            // On a natural end, a marker at framesWritten lets onMarkerReached fire once the
            // queued audio has played out after stop(). On a stop request, or when nothing was
            // written, the track is released at once.
            if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                if (mShouldContinue && framesWritten > 0) {
                    // Natural end: the written data plays out and onMarkerReached reports completion.
                    mAudioTrack.setNotificationMarkerPosition(framesWritten);
                    mAudioTrack.stop();
                } else {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                }
            }

            // Normal-path teardown; resetting mProcessingStarted lets a waiting startMixing go on.
            bgExtractor.release();
            bgDecoder.stop();
            bgDecoder.release();

            mShouldContinue = false;
            mProcessingStarted = false;
            clearThread();
        } catch (Exception e) {
            // Any failure during setup or decoding clears SymphonyFragment.mMixing and goes
            // through releaseMix.
            SymphonyFragment.mMixing = false;
            e.printStackTrace();
            releaseMix();
        }
    }
}
