package com.RK.voiceover.broadcast;

import com.RK.voiceover.audioByte.service.AudioByteService;

/**
 * Hands the notification actions of AudioByteService on to it.
 */
public class AudioByteRecorderReceiver extends ServiceActionReceiver {

    @Override
    protected Class<?> getServiceClass() {
        return AudioByteService.class;
    }
}
