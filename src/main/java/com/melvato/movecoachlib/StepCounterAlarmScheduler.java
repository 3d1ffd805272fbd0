/*
 * Broadcast receiver that re-arms the hourly step counter alarm when a user is logged in and has
 * step counter tracking enabled. The registration check blocks on an observable, so onReceive
 * hands the work to a background thread through goAsync.
 */
package com.melvato.movecoachlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvato.movecoachlib.repository.GetStepCounterRegistrationStatus;
import com.melvato.movecoachlib.util.Log;

public class StepCounterAlarmScheduler extends BroadcastReceiver {

    private static final String TAG = StepCounterAlarmScheduler.class.getSimpleName();

    private GetStepCounterRegistrationStatus getStepCounterRegistrationStatus;
    private ScheduleStepCounterAlarm scheduleStepCounterAlarm;

    public StepCounterAlarmScheduler() {
        this.getStepCounterRegistrationStatus = new GetStepCounterRegistrationStatus();
        this.scheduleStepCounterAlarm = new ScheduleStepCounterAlarm();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "onReceive");

        // goAsync keeps the broadcast alive after onReceive returns. The finally block calls
        // finish on every path, including exceptions; otherwise the broadcast would stay open
        // until the system times it out.
        final PendingResult result = goAsync();
        Thread goAsyncNetwork = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The login check runs first, so with no stored user the registration status
                    // is never queried.
                    if (userIsLoggedIn() && userHasEnabledStepCounterTracking()) {
                        scheduleStepCounterAlarm.execute(App.getContext());
                    }
                } finally {
                    result.finish();
                }
            }
        });

        goAsyncNetwork.start();
    }

    private boolean userIsLoggedIn() {
        return SharedPrefs.getUser() != null;
    }

    private boolean userHasEnabledStepCounterTracking() {
        boolean userHasEnabledStepCounterTracking = false;
        try {
            userHasEnabledStepCounterTracking = getStepCounterRegistrationStatus.execute()
                    .toBlocking().first();
        } catch (Exception e) {
        }
        return userHasEnabledStepCounterTracking;
    }
}
