/*
 * Runs when a push notification is dismissed and cancels the tap PendingIntent that notification
 * left behind, found through the push ID carried in the broadcast. goAsync keeps the broadcast
 * open until finish is called, which each path does.
 */
package com.melvato.movecoachlib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.Log;

public class NotificationDismissedReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationDismissedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        PendingResult result = goAsync();
        Log.i(TAG, "Notification dismissed!");

        Log.i(TAG, "checking intent extras..");
        if (intent.getExtras() != null) {
            Log.i(TAG, "trying to get intent id");
            // getInt yields 0 when the ID extra is missing, so 0 is treated as no ID.
            int id = intent.getExtras().getInt(PushNotification.INTENT_PUSH_ID_KEY);

            if (id == 0) {
                Log.i(TAG, "Unable to get intent id, aborting");
                result.finish();
                return;
            }

            // Target class, action and request code match the tap intent built in
            // PushNotification; extras and intent flags play no part in PendingIntent matching, so
            // FLAG_NO_CREATE finds the existing one or returns null.
            Intent i = new Intent(context, PPMainActivity.class);
            i.setAction(PushNotification.ACTION_PUSH_NOTIFICATION);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            //If a pending intent with this id exists, then get it, don't create a new one
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, i, (PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT));
            if (pendingIntent != null) {
                Log.i(TAG, "Found pending intent, cancelling it!");
                pendingIntent.cancel();
            } else {
                Log.i(TAG, "Couldn't find pending intent");
            }
        }

        result.finish();
    }
}
