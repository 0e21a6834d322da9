package com.RK.voiceover.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the action buttons of a recorder service's notification (pause, resume, stop, play,
 * delete) and hands the action on to that service, whose onStartCommand handles the same action
 * strings.
 */
public abstract class ServiceActionReceiver extends BroadcastReceiver {

    /**
     * The service that posted the notification.
     */
    protected abstract Class<?> getServiceClass();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null || action.isEmpty()) {
            return;
        }
        // The service is in the foreground while its notification shows, so it may be started.
        Intent command = new Intent(context, getServiceClass());
        command.setAction(action);
        context.startService(command);
    }
}
