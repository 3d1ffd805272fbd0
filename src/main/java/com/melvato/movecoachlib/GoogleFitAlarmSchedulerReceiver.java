/*
 * Broadcast receiver that, whenever it fires, reschedules the Google Fit sync alarm if a user is
 * stored and Google Fit reports enabled. The check blocks, so it runs on a new thread while
 * goAsync keeps the broadcast open until finish is called.
 */
package com.melvato.movecoachlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvato.movecoachlib.repository.GetIsGoogleFitEnabled;
import com.melvato.movecoachlib.util.Log;

public class GoogleFitAlarmSchedulerReceiver extends BroadcastReceiver {

    private static final String TAG = GoogleFitAlarmSchedulerReceiver.class.getSimpleName();

    private GetIsGoogleFitEnabled getIsGoogleFitEnabled = new GetIsGoogleFitEnabled();
    private ScheduleGoogleFitSyncAlarm scheduleGoogleFitSyncAlarm = new ScheduleGoogleFitSyncAlarm();

    @Override
    public void onReceive(Context context, Intent intent){
        Log.i(TAG, "onReceive");
        final PendingResult async = goAsync();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Short-circuit: the Google Fit lookup is skipped when no user is stored.
                    if (userIsLoggedIn() && userHasEnabledGoogleFit()) {
                        scheduleGoogleFitSyncAlarm.execute(App.getContext());
                    }
                } finally {
                    // Runs even if the check or the scheduling throws, releasing the held
                    // broadcast.
                    async.finish();
                }
            }
        });
        t.start();
    }

    private boolean userIsLoggedIn() {
        return SharedPrefs.getUser() != null;
    }

    private boolean userHasEnabledGoogleFit() {
        try {
            // Blocks for the first emitted value; any error, including an empty result, yields
            // false.
            return getIsGoogleFitEnabled.execute()
                    .toBlocking()
                    .first();
        } catch (Exception e) {
            return false;
        }
    }
}
