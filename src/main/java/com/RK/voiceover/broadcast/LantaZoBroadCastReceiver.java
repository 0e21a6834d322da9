package com.RK.voiceover.broadcast;

import com.RK.voiceover.lantazo.service.LantaZoService;

/**
 * Hands the notification actions of LantaZoService on to it.
 */
public class LantaZoBroadCastReceiver extends ServiceActionReceiver {

    @Override
    protected Class<?> getServiceClass() {
        return LantaZoService.class;
    }
}
