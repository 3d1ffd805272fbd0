package com.melvato.movecoachlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class ScheduleGoogleFitSyncAlarm
{
    private static final String TAG = ScheduleGoogleFitSyncAlarm.class.getSimpleName();
    /**
     * Request code shared by execute and turnOffAlarm. cancel only matches an alarm whose code and
     * intent equal those used when it was scheduled.
     */
    public static final int PENDING_INTENT_GOOGLE_FIT = 412;
    private static final long ALARM_PERIOD = 3600000; // Every hour

    public void execute( Context context )
    {
        // Setup the alarm manager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

        // Setup the intent to launch the GoogleFitService when the alarm fires
        Intent fitSyncIntent = new Intent( context.getApplicationContext(), GoogleFitService.class );
        PendingIntent pendingIntent = PendingIntent.getService( context.getApplicationContext(), PENDING_INTENT_GOOGLE_FIT, fitSyncIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        // The first sync runs about 10 s (10 * 1000 ms) after scheduling, then about hourly. The
        // alarm is inexact, so the system may shift firings to batch them. Calling execute again
        // replaces the alarm rather than adding a second one.
        alarmManager.setInexactRepeating( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10 * 1000l, ALARM_PERIOD, pendingIntent );
    }

    public void turnOffAlarm( Context context )
    {
        // Setup the alarm manager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

        // Rebuild the same intent so the scheduled alarm can be cancelled
        Intent fitSyncIntent = new Intent( context.getApplicationContext(), GoogleFitService.class );
        PendingIntent pendingIntent = PendingIntent.getService( context.getApplicationContext(), PENDING_INTENT_GOOGLE_FIT, fitSyncIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        alarmManager.cancel( pendingIntent );
    }
}
