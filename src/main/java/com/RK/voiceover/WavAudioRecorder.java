package com.RK.voiceover;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import app.voiceover.AudioDataCallback;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

/**
 * This class provides utility methods to record audio in wav format
 */

public class WavAudioRecorder {


    public enum State {
        REC_INITIALIZED,    // Class is instantiated but not ready
        REC_PREPARED,       // Class is ready to start recording
        REC_READY,          // source and output path are set. Start and stop functionality
        REC_RECORDING,      // Recording in progress
        REC_PAUSED,         // Recording is currently paused
        REC_ERROR,          // Some error has occurred
        REC_STOPPED,        // Recording stopped
        REC_RELEASED        // System resources released.
    }

    /**
     * Written by the caller's thread and read by the recording loop; being atomic makes each
     * change visible across threads.
     */
    private final AtomicBoolean mShouldContinue = new AtomicBoolean(false);
    private static String TAG = WavAudioRecorder.class.getSimpleName();

    private short mBitsPersample = 16;
    private short nChannels = 2;
    private static final int[] mSampleRates = new int[]{44100};

    private AudioDataReceivedListener mListener;
    private int sRate = mSampleRates[0];

    /**
     * Held per instance: the recording thread most recently started by this recorder.
     */
    private Thread mThread;
    private int mChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
    private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private static final short[] mAudioFormatBucket = new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT};
    private static final short[] mAudioChannelBucket = new short[]{AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_MONO};
    /**
     * Three times the platform minimum for 44100 Hz, stereo, 16-bit PCM. The same size is used for
     * the byte buffer each read fills.
     */
    private int mBufferSize = (AudioRecord.getMinBufferSize(sRate, mChannelConfig, mAudioFormat)) * 3;

    private AudioRecord audioRecorder = null;
    private State state;
    private File mRecordFile;
    private RandomAccessFile randomAccessWriter;    // Used to Write WAVE file in arbitrary locations.
    /**
     * Counted in an int. At 176400 bytes per second it passes Integer.MAX_VALUE after about 3.4
     * hours.
     */
    private int payloadSize;                        // Number of PCM bytes written so far.
    private byte[] buffer;                          // Internal data buffer.
    private float mMicGain;


    /**
     * Default constructor
     * Instantiates a new recorder.
     */
    private WavAudioRecorder() {
        // AudioRecord takes whole frames only (4 bytes for stereo 16-bit PCM); a device's minimum
        // is a whole number of frames already, an emulated one may not be.
        mBufferSize -= mBufferSize % (nChannels * mBitsPersample / 8);
        mRecordFile = null;
        state = State.REC_INITIALIZED;
    }


    /**
     * Returns a new instance of this class
     */
    public static WavAudioRecorder getInstance() {
        WavAudioRecorder wavAudioRecorder = null;
        int i = 0;

        // mSampleRates has one entry, so the body runs exactly once. A new instance is always
        // REC_INITIALIZED, never REC_PREPARED.
        do {
            wavAudioRecorder = new WavAudioRecorder();

            i++;
        } while ((i < mSampleRates.length) & (wavAudioRecorder.getState() != State.REC_PREPARED));

        return wavAudioRecorder;
    }

    /**
     * Return the current state of the recorder class
     *
     * @return Recorder state
     */
    public State getState() {
        return state;
    }

    /**
     * Returns the path where recording will be saved
     *
     * @return File path
     */
    public File getOutputFile() {
        return mRecordFile;
    }

    /**
     * Sets the recorded output file
     *
     * @param outputFilePath File where recording will be saved
     */
    public void setOutputFile(File outputFilePath) {
        try {
            // The file is taken only in REC_INITIALIZED; in any other state the call is silently
            // ignored.
            if (state == State.REC_INITIALIZED) {
                mRecordFile = outputFilePath;
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(TAG, e.getMessage());
            } else {
                Log.e(TAG, "Unknown error occurred while setting mEditorOutput path");
            }
            state = State.REC_ERROR;
        }
    }

    /**
     * Set the mic gain
     *
     * @param gain Level between 1-10, the larger the greater the gain
     */
    public void setMicGain(float gain) {
        // Maps the 1-10 range to 0.1-1.0; for example, 5 gives 0.5.
        mMicGain = gain / 10;
    }

    /**
     * Setup listener to receive the amplitude wave
     *
     * @param mListener AudioWaveformListener
     */
    public void setRecordWaveformListener(AudioDataReceivedListener mListener) {
        this.mListener = mListener;
    }


    /**
     * This method should be called once to prepare the recording
     * and write the header of the WAVE file.
     */
    public int prepare(int audioSource) {
        /* ..............Initiate the audio recording.................
        * - Check if the recorder could be initialized
        * - Setup wave header var for Sampling rate = 44100,
        *   Mode = Stereo, Encoding = 16-bit PCM
        * - Write Wave file header
        */
        audioRecorder = new AudioRecord(audioSource, sRate, mChannelConfig, mAudioFormat, mBufferSize);
        // Returns without changing state or releasing the recorder.
        if (audioRecorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            return -3;
        }
        if (mRecordFile == null) {
            release();
            state = State.REC_ERROR;
            return -1;
        } else {
            try {
                if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    Timber.e("prepare() method called on illegal state");
                    release();
                    state = State.REC_ERROR;
                    return -1;
                }
                randomAccessWriter = new RandomAccessFile(mRecordFile, "rw");
                randomAccessWriter.setLength(0);                            // Set file length to 0,to prevent unexpected behaviour in case the file already existed
                // RandomAccessFile writes big-endian, so numeric fields are byte-reversed to give
                // the little-endian values WAV expects. The header is 44 bytes in total.
                randomAccessWriter.writeBytes("RIFF");
                // RIFF chunk size placeholder at offset 4, patched by stop() and pause().
                randomAccessWriter.writeInt(0);                             // Final editorOutput will contain the total payload after Stop() is called. But for now keep value 0
                randomAccessWriter.writeBytes("WAVE");
                randomAccessWriter.writeBytes("fmt ");
                randomAccessWriter.writeInt(Integer.reverseBytes(16));      // Length of the fmt chunk data
                randomAccessWriter.writeShort(Short.reverseBytes((short) 1));     // Format of the audio is PCM uncompressed
                randomAccessWriter.writeShort(Short.reverseBytes(nChannels));     // Number of Channels
                randomAccessWriter.writeInt(Integer.reverseBytes(sRate));   // Sampling rate
                // Byte rate: 44100 * 2 * 16 / 8 = 176400.
                randomAccessWriter.writeInt(Integer.reverseBytes(sRate * nChannels * mBitsPersample / 8));
                // 2 * 16 / 8 = 4 bytes per stereo frame.
                randomAccessWriter.writeShort(Short.reverseBytes((short) (nChannels * mBitsPersample / 8))); // Block Align.
                randomAccessWriter.writeShort(Short.reverseBytes((mBitsPersample)));    // Number of bits per sample for a particular channel
                randomAccessWriter.writeBytes("data");
                // Data chunk size placeholder at offset 40, patched by stop() and pause().
                randomAccessWriter.writeInt(0);                             // Total payload.
                buffer = new byte[mBufferSize];                             // Internal data buffer.
                payloadSize = 0;
            } catch (Exception e) {
                Timber.e("Unknown error occurred in prepare() %s", e.getMessage());
                state = State.REC_ERROR;
                return -1;
            }
            state = State.REC_PREPARED;
        }
        return 0;
    }

    /**
     * Setup listener to receive the recorded samples through an AudioDataCallback
     *
     * @param callback receiver of each buffer of samples, or null for none
     */
    public void setRecordWaveformListener(AudioDataCallback callback) {
        this.mListener = (callback == null) ? null : callback::onAudioData;
    }

    /**
     * Forces what is written so far, header sizes included, out to the storage device; called
     * after stop() and before release(), which closes the file.
     */
    public void flush() {
        try {
            if (randomAccessWriter != null) {
                randomAccessWriter.getFD().sync();
            }
        } catch (IOException e) {
            Log.e(TAG, "I/O exception occured while flushing Recorder file");
        }
    }

    /**
     * Release Recorder and its associated resources
     */
    public void release() {
        // The recording loop is ended first; then the file and the recorder are closed in any
        // state.
        mShouldContinue.set(false);
        if (mThread != null) {
            mThread.interrupt();
            awaitLoop(mThread);
            mThread = null;
        }
        if (randomAccessWriter != null) {
            try {
                randomAccessWriter.close();
            } catch (IOException e) {
                Log.e(TAG, "I/O exception occured while closing Recorder file");
            }
        }
        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
        state = State.REC_RELEASED;
    }

    /**
     * reset() method restores the Recorder class to initial state
     */

    public void reset() {
        try {
            // REC_ERROR is sticky: reset() does not clear it.
            if (state != WavAudioRecorder.State.REC_ERROR) {
                this.state = State.REC_INITIALIZED;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            state = WavAudioRecorder.State.REC_ERROR;
        }
    }

    /**
     * Start recording the PCM data
     * It requires the state to be PREPARED and sets it to RECORDING.
     * Then starts the process to write the audio to file in PCM format.
     * It runs in background and can be stopped at any time by setting value to mShouldContinue.
     */
    public void start() {
        if (state != State.REC_PREPARED) {
            state = State.REC_ERROR;
            return;
        }
        // Set before the worker thread runs, so a stop() right after start() ends the loop.
        state = State.REC_RECORDING;
        mShouldContinue.set(true);
        mThread = new Thread(() -> {
            audioRecorder.startRecording();
            if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                Log.e(TAG, "Seem recorder is busy");
                return;
            }
            try {
                /*
                    Keep the loop running until flag is set
                    In every iteration. Read data from Mic and write it to file.
                    Keep track of total length of audio written.
                */
                while (mShouldContinue.get()) {

                    int read = audioRecorder.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        Log.e(TAG, "Error occurred. Recording is aborted");
                        break;
                    }
                    // A gain set through setMicGain scales what is written; 0 (none set) keeps it.
                    randomAccessWriter.write(mMicGain > 0 ? adjustVolume(buffer, mMicGain) : buffer, 0, read);
                    // Grows by the number of bytes read() returned on each pass.
                    payloadSize += read;

                    // Reinterprets the bytes as little-endian 16-bit samples, left and right
                    // interleaved. A new array is built on every pass.
                    short[] amplitudes = new short[read / 2];
                    ByteBuffer.wrap(buffer, 0, read).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(amplitudes);

                    // The listener is called on the recording thread, not the caller's.
                    if (mListener != null) {
                        mListener.onAudioDataReceived(amplitudes);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Error occurred. Recording is aborted");
                e.printStackTrace();
            }
        });
        mThread.start();
    }

    /**
     * Check if the selected file is valid i.e size > 0
     * @return boolean file existence,  file size > 0
     */
    public boolean validateRecordedFile() {
        // Requires an output file to have been set.
        return mRecordFile.exists() && mRecordFile.length() > 0;
    }

    /**
     * Scale the volume of the audio
     *
     * @param audio Audio data
     * @param gain  Volume intensity to gain
     */
    private byte[] adjustVolume(byte[] audio, float gain) {
        byte[] array = new byte[audio.length];
        // Expects an even length of little-endian 16-bit samples.
        for (int i = 0; i < array.length; i += 2) {
            short buf1 = audio[i + 1]; // High byte
            short buf2 = audio[i]; // Low byte

            buf1 = (short) ((buf1 & 0xff) << 8);
            buf2 = (short) (buf2 & 0xff);

            // Masking the low byte and OR-ing it with the shifted high byte rebuilds the signed
            // sample; for example, 1000 * 0.5 gives 500. A product outside the short range wraps
            // when narrowed.
            short res = (short) ((buf1 | buf2) * gain);

            array[i] = (byte) res;
            array[i + 1] = (byte) (res >> 8);
        }
        return array;
    }

    /**
     * Stops the recording thread.
     * Triggered by impacting mShouldContinue condition.
     * Updates the file length header
     */
    public void stop() {
        // Cleared before the state check, so the loop is told to end even when the state is
        // illegal.
        mShouldContinue.set(false);
        if (state == WavAudioRecorder.State.REC_RECORDING || state == State.REC_PAUSED) {
            if (mThread != null) {
                // interrupt() does not wait for the thread to finish.
                mThread.interrupt();
                awaitLoop(mThread);
                mThread = null;
            }
            audioRecorder.stop();
            mMicGain = 0.0f;           // Reset the gain
            try {
                // RIFF size is 36 + payload: the 44-byte header minus the 8 bytes of "RIFF" and
                // this field. For example, a payload of 176400 gives 176436.
                randomAccessWriter.seek(4);
                // Write RIFF chunk size (36 + payload)
                randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
                randomAccessWriter.seek(40);
                // Write data chunk size
                randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));
            } catch (IOException e) {
                Log.e(TAG, "I/O exception occured while closing mEditorOutput file");
                state = State.REC_ERROR;
            }
            state = State.REC_STOPPED;
        } else {
            Log.e(TAG, "stop() called on illegal state");
            state = State.REC_ERROR;
        }
    }

    /**
     * Waits until the recording loop has written its last buffer, so that no write lands after
     * the header is patched and the sizes count every byte of the file.
     */
    private static void awaitLoop(Thread loop) {
        try {
            loop.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Pause recording. Works only if state was REC_RECORDING prior
     */
    public void pause() {
        // Same header patch as stop(), so the file is a valid WAV while paused.
        mShouldContinue.set(false);
        if (state == State.REC_RECORDING) {
            audioRecorder.stop();
            if (mThread != null) {
                mThread.interrupt();
                awaitLoop(mThread);
                mThread = null;
            }
            try {
                randomAccessWriter.seek(4);
                // Write RIFF chunk size (36 + payload)
                randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
                randomAccessWriter.seek(40);
                // Write data chunk size
                randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));
            } catch (IOException e) {
                Log.e(TAG, "I/O exception occured while closing mEditorOutput file");
                state = State.REC_ERROR;
            }
            state = State.REC_PAUSED;
        } else {
            Log.e(TAG, "stop() called on illegal state");
            state = State.REC_ERROR;
        }
    }

    /**
     * Resume recording from Paused state i.e append to the end of the file
     */
    public void resume() {
        if (state == State.REC_PAUSED) {
            // Going back to REC_PREPARED lets start() accept the call. payloadSize is kept, so the
            // sizes go on counting the whole file.
            state = State.REC_PREPARED;
            try {
                // Moves past the existing data so new audio is appended rather than overwriting
                // it.
                randomAccessWriter.seek(randomAccessWriter.length());
            } catch (IOException e) {
                e.printStackTrace();
            }
            start();
        } else {
            Log.e(TAG, "Resume() called on illegal state");
            state = State.REC_ERROR;
        }
    }

    /**
     * Get the total duration of the recording
     *
     * @return length of recording
     */
    public long getDuration() {
        // 44100 Hz, 2 channels, 16 bits: 176400 bytes a second, so 352800 bytes give 2000 ms.
        return payloadSize * 1000L / (sRate * nChannels * mBitsPersample / 8);
    }

    /**
     * Delete the entire recording
     */
    public void deleteAudioRecording() {
        FileUtils.deleteQuietly(mRecordFile);
    }

}
