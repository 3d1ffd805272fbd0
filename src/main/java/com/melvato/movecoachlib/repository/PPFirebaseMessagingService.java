/*
 * Handles incoming push messages while a user is stored in shared preferences. It first downloads
 * the latest notifications and requests, then shows a system notification built from the message.
 * The two downloads block the handler thread in order, so the notification appears only after both
 * have finished or failed.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.PushNotification;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.util.Log;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PPFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "onMessageReceived");
        // Without a stored user the message is dropped: nothing is fetched and nothing is shown.
        if (SharedPrefs.getUser() != null) {
            // download notifications and requests when a message is received
            FetchNotifications notifications = new FetchNotifications();
            FetchRequests requests = new FetchRequests();
            try {
                // toBlocking().first() waits for the first emission. An exception from either
                // fetch is caught and ignored, so the second fetch and the notification still go
                // ahead.
                notifications.execute("0").toBlocking().first();
            } catch (Exception e) {}

            try {
                requests.executeWithObservable().toBlocking().first();
            } catch (Exception e) {}

            // Shown after the fetches so that anything the notification leads to already has the
            // fresh data stored.
            sendNotification(remoteMessage);
        }
    }

    private void sendNotification(RemoteMessage remoteMessage) {
        PushNotification.showNotification(this, remoteMessage);
    }
}
