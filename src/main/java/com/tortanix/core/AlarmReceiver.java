/*
 * Turns an alarm broadcast into a status-bar notification. It reads the id, title and text extras
 * and creates the notification channel on newer systems, then builds the notification from the
 * app's own label and icon and posts it under the alarm's id. Tapping the notification starts the
 * app's launch intent.
 */
package com.tortanix.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Shows the notification of an alarm that AlarmHelper scheduled; tapping it opens the launcher
 * activity.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Extra keys that AlarmHelper puts on the alarm intent; the names must match on both sides or
     * the extras read back as missing.
     */
    static final String EXTRA_ID = "id";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_TEXT = "text";
    private static final String CHANNEL_ID = "tortanix_notifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        // An alarm without an id falls back to 0, so all such alarms share one notification slot.
        int id = intent.getIntExtra(EXTRA_ID, 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
            // Recreating a channel that already exists keeps the user's settings for it, so doing
            // this on every alarm is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_TEXT))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, launch,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Posting again with the same id replaces the earlier notification of that alarm.
        manager.notify(id, builder.build());
    }
}
