/*
 * Wraps the NotificationChannel constructor, building a channel from an id, visible name and
 * importance.
 */
package app.voiceover;

import android.app.NotificationChannel;

public abstract class NotificationChannelUtils {

    public static NotificationChannel createChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
