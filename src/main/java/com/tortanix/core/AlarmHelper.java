package com.tortanix.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Schedules the local notifications as AlarmManager alarms that AlarmReceiver shows. The ids of
 * the scheduled alarms are kept in SharedPreferences, so that a later process can cancel them.
 */
public class AlarmHelper {
    private static final String PREFS_NAME = "tortanix_alarms";
    private static final String KEY_IDS = "ids";

    private final Context context;
    private final AlarmManager alarmManager;
    private final SharedPreferences prefs;

    public AlarmHelper(Context context) {
        this.context = context.getApplicationContext();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Fires once at calendar's time, or every intervalMillis from then on when it is above 0.
     */
    public void scheduleNotification(int id, String title, String text, Calendar calendar, int intervalMillis) {
        Intent intent = new Intent(context, AlarmReceiver.class)
                .putExtra(AlarmReceiver.EXTRA_ID, id)
                .putExtra(AlarmReceiver.EXTRA_TITLE, title)
                .putExtra(AlarmReceiver.EXTRA_TEXT, text);
        PendingIntent pending = pendingIntent(id, intent);
        if (intervalMillis > 0) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intervalMillis, pending);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
        }

        Set<String> ids = new HashSet<String>(prefs.getStringSet(KEY_IDS, new HashSet<String>()));
        ids.add(String.valueOf(id));
        prefs.edit().putStringSet(KEY_IDS, ids).apply();
    }

    public void unScheduleNotification() {
        for (String id : prefs.getStringSet(KEY_IDS, new HashSet<String>())) {
            // A PendingIntent matches on its request code and intent, not on the extras.
            PendingIntent pending = pendingIntent(Integer.parseInt(id), new Intent(context, AlarmReceiver.class));
            alarmManager.cancel(pending);
            pending.cancel();
        }
        prefs.edit().remove(KEY_IDS).apply();
    }

    private PendingIntent pendingIntent(int id, Intent intent) {
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
