/*
 * Schedules and cancels a repeating wake-up alarm that starts StepCounterService about once an
 * hour. execute arms the alarm only on devices that have a step counter sensor. turnOffAlarm
 * cancels it by rebuilding a matching PendingIntent, so both methods must keep the same service
 * class and request code.
 */
package com.melvato.movecoachlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.melvato.movecoachlib.util.Log;

public class ScheduleStepCounterAlarm {

    private static final String TAG = ScheduleStepCounterAlarm.class.getSimpleName();

    /**
     * Request code shared by execute and turnOffAlarm. Changing it in only one of them would leave
     * cancel unable to match the armed PendingIntent.
     */
    public static final int PENDING_INTENT_STEP_COUNTER = 411;
    private static final long ALARM_PERIOD = 3600000; // 1 hour

    public void execute(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)) {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context.getApplicationContext(), StepCounterService.class);
            PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), PENDING_INTENT_STEP_COUNTER, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Log.i(TAG, "Scheduling alarm for step counter");
            // The first run comes about 10 seconds from now, then about every hour. The inexact
            // variant lets the system batch it, and RTC_WAKEUP wakes the device for it.
            alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, ALARM_PERIOD, pendingIntent);
        }
    }

    public void turnOffAlarm(Context context) {

        // Build the same PendingIntent that was scheduled so the alarm manager can cancel it.
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context.getApplicationContext(), StepCounterService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), PENDING_INTENT_STEP_COUNTER, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(pendingIntent);
    }
}
