/*
 * Each instance registers the channel. Every message is then posted under NOTIFICATION_ID, so a
 * later message replaces an earlier one. Both send methods use builder for the title, text, time
 * and icon.
 */
package com.altavel.adsdk.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * The download service's notifications (Android 8 and later): one channel, and one notification that each
 * message replaces.
 */
public class NotificationUtils {
    public static final String CHANNEL_ID = "altavel_download";
    public static final int NOTIFICATION_ID = 0x5d1;
    private final Context context;
    private final NotificationManager manager;

    public NotificationUtils(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists changes nothing but its name, so building this
        // class again still leaves one channel.
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
    }

    public void sendNotification(String title, String text) {
        manager.notify(NOTIFICATION_ID, builder(title, text).build());
    }

    public void sendNotificationIntent(String title, String text, PendingIntent intent) {
        // A tap opens the given intent, and auto-cancel then removes the notification.
        manager.notify(NOTIFICATION_ID, builder(title, text).setContentIntent(intent).setAutoCancel(true).build());
    }

    private Notification.Builder builder(String title, String text) {
        // The ticker repeats the text, and the time is stamped when the notification is built.
        return new Notification.Builder(context, CHANNEL_ID).setContentTitle(title).setContentText(text)
                .setTicker(text).setWhen(System.currentTimeMillis())
                .setSmallIcon(android.R.drawable.stat_sys_download);
    }
}
