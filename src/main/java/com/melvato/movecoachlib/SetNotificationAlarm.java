/*
 * Arms a one-shot alarm that broadcasts to TimedNotificationReceiver at hour 12, minute 0 of the
 * following day.
 */
package com.melvato.movecoachlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class SetNotificationAlarm {

    private static final String TAG = SetNotificationAlarm.class.getSimpleName();
    private static final int ALARM_ID = 123;

    public void execute(Context context) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TimedNotificationReceiver.class);
        // Request code ALARM_ID with flag 0 yields the same PendingIntent identity on each call,
        // so a repeated execute replaces the pending alarm rather than adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, ALARM_ID, intent, 0);

        // Set the alarm to start at 12:00PM
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 00);

        // The move forward one day is unconditional. Whether it is 09:00 or 15:00 now, the alarm
        // targets 12:00 tomorrow, never today.
        calendar.add(Calendar.DAY_OF_YEAR, 1);

        // From Android M on, setAndAllowWhileIdle lets the alarm fire during Doze; older versions
        // fall back to plain set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }
    }
}
