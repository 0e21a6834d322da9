/*
 * Carries only a message, for the decoder errors that WavFile passes on.
 */
package com.RK.voiceover.wav;

/**
 * Thrown when a stream is not a WAV file that WavFile can read.
 */
public class WavFileException extends Exception {
    public WavFileException(String message) {
        super(message);
    }
}
