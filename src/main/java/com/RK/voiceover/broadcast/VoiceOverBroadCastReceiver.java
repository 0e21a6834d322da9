package com.RK.voiceover.broadcast;

import com.RK.voiceover.audioRecorder.AudioRecorderService;

/**
 * Hands the notification actions of AudioRecorderService on to it.
 */
public class VoiceOverBroadCastReceiver extends ServiceActionReceiver {

    @Override
    protected Class<?> getServiceClass() {
        return AudioRecorderService.class;
    }
}
