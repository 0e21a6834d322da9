package com.RK.voiceover.broadcast;

import com.RK.voiceover.movieSound.service.OverDubbingService;

/**
 * Hands the notification actions of OverDubbingService on to it.
 */
public class SelvodorReceiver extends ServiceActionReceiver {

    @Override
    protected Class<?> getServiceClass() {
        return OverDubbingService.class;
    }
}
