/*
 * Plays a recorded main track mixed live with a looping background audio file through a stereo
 * 16-bit 44100 Hz AudioTrack. startMixing spawns a worker running mix, which opens the background
 * file with a MediaExtractor and decodes it with a MediaCodec. For each decoded chunk the worker
 * reads an equal byte count from the recording, blends the two sample by sample with the current
 * gains and writes the result to the track. stopMixing only clears flags the worker polls; the
 * worker releases the extractor, codec and track itself, and a new start waits until
 * mProcessingStarted drops. Progress and completion reach the PlaybackListener through the track's
 * position callbacks.
 */
package com.RK.voiceover.symphony;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.RK.voiceover.PlaybackListener;
import com.RK.voiceover.symphony.view.SymphonyFragment;
import com.RK.voiceover.vo_Editor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class InlineMixThread {

    private static final String TAG = "INLINEMIXER";

    /**
     * Loop flag for the worker: set by startMixing, cleared by stopMixing or at the end of mix,
     * and checked once per chunk.
     */
    private boolean mShouldContinue;
    /**
     * Current worker; null when idle or after stopMixing, which lets a new start proceed even
     * while the old worker is still winding down.
     */
    private Thread mThread;
    private MediaExtractor bgExtractor;
    private MediaCodec bgDecoder;
    private String mInputBGfile; //Background file path

    /**
     * Also sets the time scale for progress and matches the 176400 bytes-per-second offsets in mix
     * (44100 frames × 2 channels × 2 bytes).
     */
    private int SAMPLE_RATE = 44100;
    private boolean mIsMixing = false;

    // Audio tracks
    private AudioTrack mAudioTrack;

    /**
     * Multipliers applied to each sample before mixing; the worker reads them on every sample, so
     * setter changes take effect mid-mix.
     */
    private double mBGTrackGain = 0.20;
    private double mMainTrackGain = 1.0;

    /**
     * Whether the last constructed AudioTrack reached STATE_INITIALIZED; mix rebuilds the track
     * when it did not.
     */
    private boolean audioTrackInit = false;

    /**
     * True from the start of mix until its resources are released; startMixing waits on it so a
     * new worker does not start while the previous one still holds the codec and track.
     */
    private boolean mProcessingStarted;

    private PlaybackListener mListener;

    /**
     * The track is built here so mix can start writing at once; the listener may be null, and both
     * callbacks check for that.
     */
    public InlineMixThread(PlaybackListener listener ) {
        mListener = listener;
        initAudioTrack();
    }


    //init AudioTrack buffer for use in mixing
    public void initAudioTrack() {
        int channelConfiguration = AudioFormat.CHANNEL_OUT_STEREO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        // getMinBufferSize returns AudioTrack.ERROR (-1) or ERROR_BAD_VALUE (-2) on failure; the
        // buffer then falls back to 88200 bytes (SAMPLE_RATE × 2).
        int minInternalBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                channelConfiguration, audioFormat);
        int internalBufferSize;
        if (minInternalBufferSize == -1 || minInternalBufferSize == -2) {
            //Fall back to a default buffer size
            internalBufferSize = SAMPLE_RATE * 2;
        }else{
            internalBufferSize = minInternalBufferSize;
        }
        // Build AudioTrack buffer for mixer

        mAudioTrack = new  AudioTrack(AudioManager.STREAM_MUSIC,
                SAMPLE_RATE,
                channelConfiguration,
                audioFormat,
                internalBufferSize,
                AudioTrack.MODE_STREAM);

        // The marker set at the natural end of mix fires onMarkerReached, which releases the track
        // and reports completion; periodic ticks report the play position.
        mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                track.release();
                if (mListener != null) {
                    mListener.onCompletion();
                }
            }

            @Override
            public void onPeriodicNotification(AudioTrack track) {
                if (mListener != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    // Head position is in frames; the long cast keeps position × 1000 from
                    // overflowing int past about 2.1 million frames. Example: 88200 frames gives
                    // 2000 ms.
                    int millis = (int) ((long) track.getPlaybackHeadPosition() * 1000 / SAMPLE_RATE);
                    mListener.onProgress(millis);
                }
            }
        });

        // 1470 frames per tick, so progress is reported about every 33 ms.
        mAudioTrack.setPositionNotificationPeriod(SAMPLE_RATE / 30);
        audioTrackInit = mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED;

    }


    /**
     * Create a MediaCodec decoder based on the mime type of the background file
     */
    public void initDecoder(MediaFormat format) throws IOException {
        // The decoder type follows the MIME string of the extractor's track format; a new decoder
        // is created for each mix run and released at its end.
        bgDecoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
    }

    /**
     * Create a MediaExtractor object
     */
    private void initExtractor() {
        bgExtractor = new MediaExtractor();
    }


    /**
     * Configure the MediaCodec to use a selected configuration
     */
    private void configureDecoder(MediaFormat format) {
        bgDecoder.configure(format, null, null, 0);
    }

    /**
     * Configure the media extractor object with bg file
     *
     * @return format MediaFormat object which is being used to configure Codec
     * @throws IOException
     */

    private MediaFormat configureExtractor() throws IOException {
        bgExtractor.setDataSource(mInputBGfile);

        // Track 0's format is returned so the decoder is created and configured for exactly the
        // stream being read.
        bgExtractor.selectTrack(0); //Only the first track is used
        return bgExtractor.getTrackFormat(0);

    }

    public boolean mixing() {
        return mIsMixing;
    }

    /**
     * Returns at once while a worker is registered. Holding the lock, it polls every 200 ms until
     * the previous run clears mProcessingStarted in its cleanup, then starts a fresh worker over
     * the given millisecond range.
     */
    public synchronized void startMixing(long startTimeMS , long endTimeMS) {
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
        mThread = new Thread(() -> mix(startTimeMS,endTimeMS));
        mThread.start();
    }

    /**
     * Only signals: the worker sees mShouldContinue false at its next chunk and releases resources
     * itself. Clearing mThread here means that worker's clearThread no longer matches, so it
     * leaves a newer worker's state alone.
     */
    public synchronized void stopMixing() {
        if (mThread == null) {
            return;
        }

        mShouldContinue = false;
        mIsMixing = false;
        mThread = null;
    }

    /**
     * Set the background file for mixing
     *
     * @param file path of the background file
     */

    public void setBGFile(String file){
        mInputBGfile = file;
    }

    /**
     * Set the user preferred bg track gain
     *
     * @param gain value from the progress bar
     */
    void setBGGain(double gain) {
        // Gain changes are dropped when no mix is running.
        if (mThread == null)
            return;
        // Truncated to two decimals: 0.257 becomes 0.25.
        mBGTrackGain = Math.floor(gain * 100) / 100;
    }
    /**
     * Set the user preferred recording track gain
     *
     * @param gain value from the progress bar
     */
    void setMainTrackGain(double gain) {
        if (mThread == null)
            return;
        mMainTrackGain = Math.floor(gain * 100) / 100;
    }


    /**
     * Stop and release the AudioTrack, MediaExtractor and MediaCodec, then allow a new start
     */
    private void releaseResources() {
        // Each resource is released in its own try, so a failure on one still lets the others go;
        // mProcessingStarted is cleared afterwards so a waiting startMixing can proceed.
        try {
            if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                mAudioTrack.stop();
            }
            mAudioTrack.release();
        } catch (Exception e) {
            Log.e(TAG, "AudioTrack release exception " + e);
        }
        try {
            if (bgExtractor != null) {
                bgExtractor.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "Extractor release exception " + e);
        }
        if (bgDecoder != null) {
            try {
                bgDecoder.stop();
            } catch (Exception e) {
                Log.e(TAG, "Decoder stop exception " + e);
            }
            try {
                bgDecoder.release();
            } catch (Exception e) {
                Log.e(TAG, "Decoder release exception " + e);
            }
        }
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

    /**
     * Mix the selected inputs
     */
    public void mix(long startTimeMS , long endTimeMS) {

        // Check if Audio track was properly initialized
        if (!audioTrackInit) {
            // Retries track construction when the attempt made in the constructor did not
            // initialize.
            initAudioTrack();
        }

        try {
            // Set before any setup so startMixing waits for this run; if setup throws, the catch
            // path clears it again.
            mProcessingStarted = true;
            initExtractor();
            MediaFormat bgFormat = configureExtractor();
            initDecoder(bgFormat);
            configureDecoder(bgFormat);

            bgDecoder.start();
            // Indices returned by dequeueInputBuffer and dequeueOutputBuffer index into these
            // arrays.
            ByteBuffer[] bgInputBuffers = bgDecoder.getInputBuffers();
            ByteBuffer[] bgOutputBuffers = bgDecoder.getOutputBuffers();

            MediaCodec.BufferInfo bgInfo = new MediaCodec.BufferInfo();

            // A track released by onMarkerReached after an earlier run reports
            // STATE_UNINITIALIZED, so it is rebuilt here before play.
            if (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                initAudioTrack();
            }
            if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                mAudioTrack.play();
            }

            // The recording comes from vo_Editor; without one, resources are released and the run
            // ends before any audio is written.
            File  mainFile = vo_Editor.UpdateInput();
            if(mainFile == null){
                releaseResources();
                return;
            }
            long mainByteLen = (int) mainFile.length();
            FileInputStream mainInputStream = new FileInputStream(mainFile);
            // Times are truncated to whole seconds and converted at 176400 bytes per second: 2500
            // ms gives 2 s, so 352800 bytes.
            long startOffset = (startTimeMS/1000) * 176400;
            long endOffset = (endTimeMS/1000) * 176400;
            // The read position also counts a fixed 44-byte lead skipped ahead of the samples; a
            // start at or past the end of the file falls back to that lead alone. Example: start
            // 2500 ms gives 352844.
            long totalDataRead = startOffset + 44 ;
            if(totalDataRead >= mainByteLen || totalDataRead == 0){
                totalDataRead = 44;
            }
            mainInputStream.skip(totalDataRead);
            int framesWritten = 0;

            // Runs until stopped, until the read position passes endOffset, until the recording
            // runs out or until the decoder flags end of stream.
            while (mShouldContinue && (totalDataRead <= endOffset)) {



                //INPUT BUFFERS
                int bgInputBufIndex = bgDecoder.dequeueInputBuffer(10000);
                // Waits up to 10 ms (10000 µs) for a free input buffer; if none is free, this pass
                // only tries to drain output.
                if (bgInputBufIndex >= 0) {
                    ByteBuffer dstBuf = bgInputBuffers[bgInputBufIndex];
                    int sampleSize = bgExtractor.readSampleData(dstBuf, 0);

                    long presentationTimeUs = 0;

                    // When the background file is exhausted, the extractor rewinds to 0 and reads
                    // again, so the background loops for as long as the recording lasts.
                    if (sampleSize < 0) {
                        bgExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        sampleSize = bgExtractor.readSampleData(dstBuf, 0);
                        presentationTimeUs = bgExtractor.getSampleTime();
                    } else {
                        presentationTimeUs = bgExtractor.getSampleTime();
                    }

                    bgDecoder.queueInputBuffer(
                            bgInputBufIndex,
                            0,
                            sampleSize,
                            presentationTimeUs,
                            0);

                    bgExtractor.advance();
                }

                //OUTPUT BUFFERS PARAMETERS
                int bgOutputBufIndex;
                // Also waits up to 10 ms; a negative result (no output yet, or a format or buffer
                // change) skips mixing for this pass.
                bgOutputBufIndex = bgDecoder.dequeueOutputBuffer(bgInfo, 10000);

                byte[] bgBuffer = new byte[bgInfo.size];

                byte[] recordedBuffer = new byte[bgInfo.size];

                //Check if there are any new buffers to be read
                if (bgOutputBufIndex >= 0) {

                    //BG buffers
                    ByteBuffer outputBuffer = bgOutputBuffers[bgOutputBufIndex];
                    outputBuffer.get(bgBuffer);
                    outputBuffer.clear();
                    ByteBuffer bgBO = ByteBuffer.wrap(bgBuffer);
                    short[] bgShort = new short[bgBuffer.length / 2];
                    bgBO.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(bgShort);
                    //RECORDING BUFFERS
                    int n = mainInputStream.read(recordedBuffer, 0, bgInfo.size);
                    // The recording read takes exactly the decoded chunk's byte count, so both
                    // short arrays line up sample for sample; end of file (-1) stops the loop.
                    if (n == -1) {
                        break;
                    }
                    totalDataRead += n;
                    ByteBuffer mainBO = ByteBuffer.wrap(recordedBuffer);
                    short[] mainShort = new short[recordedBuffer.length / 2];

                    // Calculate data chunk size and AudioTrack buffer size
                    int dataChunkSize = bgInfo.size;
                    int mixBuffSize = dataChunkSize;

                    mainBO.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(mainShort);
                    short[] outputShort = new short[mixBuffSize / 2];

                    // Mix the AudioTracks together, we are reading just 1 buffer from input sources
                    for (int i = 0; i < mixBuffSize / 2; i++) {
                        short recordingTrackShort;
                        // Gain is applied before mixing; the double product is truncated toward
                        // zero.
                        recordingTrackShort = (short) ((int) (mainShort[i] * mMainTrackGain));
                        if (recordingTrackShort > 32767)
                            recordingTrackShort = 32767;
                        else if (recordingTrackShort < -32768)
                            recordingTrackShort = -32768;

                        short bgShortValu;
                        bgShortValu = (short) ((int) (bgShort[i] * mBGTrackGain));
                        if (bgShortValu > 32767)
                            bgShortValu = 32767;
                        else if (bgShortValu < -32768)
                            bgShortValu = -32768;

                        // Same-sign samples combine as a + b − a·b/limit, which pulls the sum back
                        // toward the 16-bit range; opposite signs are simply added. Example: main
                        // 16000 and background 20000 at gain 0.2 give 16000 + 4000 −
                        // 64000000/32767 (1953) = 18047.
                        if (mainShort[i] < 0 && bgShort[i] < 0) {
                            // Negative case: −16000 and −4000 give −20000 − (64000000 / −32768,
                            // truncated to −1953) = −18047.
                            outputShort[i] = (short) (recordingTrackShort + bgShortValu - (recordingTrackShort * bgShortValu / -32768));
                        } else if (mainShort[i]> 0 && bgShort[i] > 0) {
                            outputShort[i] = (short) (recordingTrackShort + bgShortValu - (recordingTrackShort * bgShortValu / 32767));
                        } else {
                            outputShort[i] = (short) (recordingTrackShort + bgShortValu);
                        }
                    }

                    // Write the mixed audio data to AudioTrack
                    int written = mAudioTrack.write(outputShort, 0, mixBuffSize / 2);
                    // write returns the number of shorts written; two shorts make one stereo
                    // frame, so framesWritten counts frames for the end marker.
                    if (written > 0) {
                        framesWritten += written / 2;
                    }
                    // The output buffer goes back to the codec only after its bytes have been
                    // copied out.
                    bgDecoder.releaseOutputBuffer(bgOutputBufIndex, false);
                    if ((bgInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }

            // Stop and close AudioTrack
            if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                // On a natural end, the marker is placed at the last written frame and stop lets
                // queued data finish, so onMarkerReached later releases the track and calls
                // onCompletion. When the user stopped the mix or nothing was written, the track is
                // stopped and released at once and no completion callback fires.
                if (mShouldContinue && framesWritten > 0) {
                    // Natural end: the written data plays out and onMarkerReached releases the track.
                    mAudioTrack.setNotificationMarkerPosition(framesWritten);
                    mAudioTrack.stop();
                } else {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                }
            }

            // Release MediaExtractor and MediaCodec of background file
            bgExtractor.release();

            bgDecoder.stop();
            bgDecoder.release();


            // Clearing these lets a waiting startMixing proceed; clearThread resets mThread and
            // mIsMixing only if this worker is still the current one.
            mShouldContinue = false;
            mProcessingStarted = false;
            clearThread();
        } catch (Exception e) {
            // Any failure in setup or in the loop clears the fragment's mixing flag and releases
            // everything through releaseResources.
            SymphonyFragment.mMixing = false;
            e.printStackTrace();
            releaseResources();
        }
    }

}
