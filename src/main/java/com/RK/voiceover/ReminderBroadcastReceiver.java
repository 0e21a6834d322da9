/*
 * Turns any broadcast it receives into a reminder notification, whatever the intent's action. On
 * Android O and later it first registers the channel that the notification builder names, then
 * builds a titled notification, marks it insistent and auto-cancelling, and posts it under a fixed
 * id.
 */
package com.RK.voiceover;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class ReminderBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // The builder must be given this same channel id, or on Android O and later the
        // notification has no channel to be posted to.
        String channelId = "voiceover_reminder";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager channelManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            channelManager.createNotificationChannel(new NotificationChannel(channelId, "VoiceOver Reminder", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_voiceover_about);
        builder.setContentTitle("VoiceOver Reminder ");
        builder.setContentText("Create more Good Time ...");
        Notification notification = builder.build();

        PendingIntent pi = PendingIntent.getActivity(context,0, new Intent(context, Activity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // FLAG_INSISTENT repeats the alert sound until the notification is answered or removed;
        // FLAG_AUTO_CANCEL removes it when tapped.
        notification.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
        // A fixed id makes each new reminder replace the previous one instead of stacking.
        nm.notify(1000, notification);
    }

}
