/*
 * Schedules notifications through Utils's begin, add and end batch calls, then inspects the alarms
 * that reach AlarmManager: their type, trigger time and repeat interval. Firing one alarm checks
 * the notification that AlarmReceiver shows. A second test checks that ending a new batch replaces
 * the previous batch's alarms, and that unScheduleNotification removes the rest.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationTest extends PluginTestBase {
    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Id n is scheduled 60 * n seconds ahead, so id 3 fires 180000 ms from now.
     */
    private static void schedule(int... ids) {
        Utils.beginScheduleNotification();
        for (int id : ids) {
            Utils.addNotification(id, 60 * id, "Title " + id, "Text " + id);
        }
        Utils.endScheduleNotification();
    }

    @Test
    public void batchSchedulesAlarmsThatShowTheirNotification() throws Exception {
        long now = System.currentTimeMillis();
        // Delays and intervals go in as seconds: 60 becomes 60000 ms and 86400 becomes 86400000
        // ms, as asserted below.
        Utils.beginScheduleNotification();
        Utils.addNotification(1, 60, "Come back", "Your puzzle waits");
        Utils.addRepeatNotification(2, 3600, "Daily", "A new puzzle", 86400);
        Utils.endScheduleNotification();

        List<ScheduledAlarm> alarms = new ArrayList<ScheduledAlarm>(alarms());
        // Scheduled alarms sort by trigger time, which puts the one-minute alarm first.
        Collections.sort(alarms);
        assertEquals(2, alarms.size());
        ScheduledAlarm once = alarms.get(0);
        ScheduledAlarm daily = alarms.get(1);
        assertEquals(AlarmManager.RTC_WAKEUP, once.getType());
        // The 2000 ms tolerance covers the time between reading now and scheduling the alarm.
        assertEquals(now + 60000, once.getTriggerAtMs(), 2000);
        assertEquals(0, once.getIntervalMs());
        assertEquals(now + 3600000, daily.getTriggerAtMs(), 2000);
        assertEquals(86400000, daily.getIntervalMs());

        // Sending the PendingIntent delivers the broadcast, and idling the main looper then runs
        // AlarmReceiver.
        once.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Come back", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your puzzle waits", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(activity.getApplicationInfo().icon, shown.get(0).getSmallIcon().getResId());
    }

    @Test
    public void newBatchReplacesTheOldAndUnscheduleCancelsAll() {
        schedule(1, 2);
        schedule(3);
        // Only id 3's alarm is left, because ending the second batch dropped the alarms of ids 1
        // and 2.
        assertEquals(1, alarms().size());
        assertEquals(180000, alarms().get(0).getTriggerAtMs() - System.currentTimeMillis(), 2000);

        Utils.unScheduleNotification();
        assertTrue(alarms().isEmpty());
    }
}
