package com.RK.voiceover.broadcast;

import com.RK.voiceover.symphony.service.SymphonyService;

/**
 * Hands the notification actions of SymphonyService on to it.
 */
public class SymphonySelvodorReceiver extends ServiceActionReceiver {

    @Override
    protected Class<?> getServiceClass() {
        return SymphonyService.class;
    }
}
