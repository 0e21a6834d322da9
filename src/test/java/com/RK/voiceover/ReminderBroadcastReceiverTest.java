/*
 * Calls the reminder receiver's onReceive directly, with no alarm or broadcast behind it, and
 * checks through the shadow notification manager that it posts notification 1000 with the
 * reminder's title.
 */
package com.RK.voiceover;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderBroadcastReceiverTest {

    @Test
    public void reminderPostsItsNotification() {
        Context context = RuntimeEnvironment.getApplication();
        // The intent only names the receiver and carries no extras.
        new ReminderBroadcastReceiver().onReceive(context, new Intent(context, ReminderBroadcastReceiver.class));
        Notification reminder = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1000);
        // The title's trailing space is part of the exact match.
        assertEquals("VoiceOver Reminder ", shadowOf(reminder).getContentTitle().toString());
    }
}
