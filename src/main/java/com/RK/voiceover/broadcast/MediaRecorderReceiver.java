package com.RK.voiceover.broadcast;

import com.RK.voiceover.audioNarrator.service.MediaRecorderService;

/**
 * Hands the notification actions of MediaRecorderService on to it.
 */
public class MediaRecorderReceiver extends ServiceActionReceiver {

    @Override
    protected Class<?> getServiceClass() {
        return MediaRecorderService.class;
    }
}
