/*
 * Callback contract through which one block of short samples is handed over per call.
 */
package com.RK.voiceover;

public interface AudioDataReceivedListener {
    void onAudioDataReceived(short[] data);
}
