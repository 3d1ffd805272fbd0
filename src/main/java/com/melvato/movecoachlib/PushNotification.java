/*
 * Builds and shows notifications for a daily pending-count reminder and for Firebase pushes. A
 * push's "custom" entry holds JSON with the type ID, and its "message" entry holds JSON with the
 * body text. Each notification uses its type ID as both notification id and request code, so a new
 * notification of one type replaces the one shown. A tap opens the main activity with the push
 * action and ID, and a dismissal broadcasts the same ID to NotificationDismissedReceiver. Both
 * kinds are built by generateNotification on one "default" channel, and getRecordIdFromIntent
 * reads a record ID back from the custom JSON on an intent.
 */
package com.melvato.movecoachlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.StringUtil;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification {

    private static final String TAG = PushNotification.class.getSimpleName();

    /**
     * Maps to the "ID" inside the "type" object of the notification's custom data
     */
    public enum Type {

        /**
         * 321 also serves as the daily reminder's notification id and request code.
         */
        DAILY_REMINDER(321),
        NEW_FITNESS_LEVEL(1),
        FOLLOW_REQUEST(2),
        MILESTONE(3),
        INACTIVITY(4),
        HI5(5),
        PENDING_NOTIFICATIONS(6),
        JOIN_CHALLENGE(7),
        CHALLENGE_COMPLETED(8);

        private int id;

        private Type(int Id) {
            this.id = Id;
        }

        public int getId() {
            return id;
        }

        /**
         * Linear scan over all constants; an ID with no match returns null, so callers must handle
         * unknown types.
         */
        public static Type getFromId(int id) {
            for(Type enumValue : Type.values()) {
                if(enumValue.getId() == id) {
                    return enumValue;
                }
            }

            return null;
        }

        @Override
        public String toString() {
            // For example, HI5 prints as "HI5 and ID: 5".
            return name() + " and ID: " + id;
        }
    }

    /**
     * "custom" and "message" name entries in the push data map; "type", "record", "body" and "ID"
     * are keys inside their JSON. The action string is set on both the tap and the dismissal
     * intents.
     */
    public static final String INTENT_PUSH_DATA_EXTRA_KEY = "custom";
    public static final String INTENT_PUSH_MESSAGE_EXTRA_KEY = "message";
    public static final String INTENT_PUSH_BODY_KEY = "body";
    public static final String INTENT_PUSH_TYPE_KEY = "type";
    public static final String ACTION_PUSH_NOTIFICATION = "ACTION_PUSH_NOTIFICATION";
    public static final String INTENT_PUSH_ID_KEY = "ID";
    public static final String INTENT_PUSH_RECORD_KEY = "record";

    public static void showDailyNotification(Context context, int inAppNotificationCount) {

        // With a count of 3 the text reads "You have 3 pending ", then the app_type string, then "
        // notifications.".
        String message = "You have " + inAppNotificationCount + " pending " + context.getResources().getString(R.string.app_type) + " notifications.";

        int pushNotificatonId = Type.DAILY_REMINDER.getId();

        Intent intentTapTarget = new Intent(context, PPMainActivity.class);
        intentTapTarget.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentTapTarget.setAction(ACTION_PUSH_NOTIFICATION);
        intentTapTarget.putExtra(INTENT_PUSH_ID_KEY, pushNotificatonId);
        // FLAG_ONE_SHOT lets the tap fire once; the activity and broadcast PendingIntents share
        // request code 321 but are of different kinds, so they never match each other.
        PendingIntent clickPendingIntent = PendingIntent.getActivity(context, pushNotificatonId, intentTapTarget, PendingIntent.FLAG_ONE_SHOT);

        Intent intentDismissCallback = new Intent(context, NotificationDismissedReceiver.class);
        intentDismissCallback.setAction(ACTION_PUSH_NOTIFICATION);
        intentDismissCallback.putExtra(INTENT_PUSH_ID_KEY, pushNotificatonId);
        PendingIntent dismissalPendingIntent = PendingIntent.getBroadcast(context, pushNotificatonId, intentDismissCallback, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Generate and display the notification
        Notification notificationObject = PushNotification.generateNotification(context, message, clickPendingIntent, dismissalPendingIntent);
        notificationObject.flags = Notification.FLAG_AUTO_CANCEL;
        // Posting under id 321 replaces any daily reminder already shown.
        mNotificationManager.notify(pushNotificatonId, notificationObject);
    }

    public static void showNotification(Context context, RemoteMessage remoteMessage) {
        // A -1 result means the custom JSON or its type ID was missing; such a push, or one
        // without body text, shows nothing.
        int pushNotificatonId = getIdFromRemoteMessage(remoteMessage);

        if (pushNotificatonId == -1) {
            return;
        }

        String message = getBodyFromRemoteMessage(remoteMessage);

        if (message == null || message.isEmpty()) {
            return;
        }

        Intent intentTapTarget = new Intent(context, PPMainActivity.class);
        intentTapTarget.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentTapTarget.setAction(ACTION_PUSH_NOTIFICATION);
        intentTapTarget.putExtra(INTENT_PUSH_ID_KEY, pushNotificatonId);
        // The raw custom JSON string goes onto both intents, where getRecordIdFromIntent can read
        // it.
        intentTapTarget.putExtra(INTENT_PUSH_DATA_EXTRA_KEY, remoteMessage.getData().get(INTENT_PUSH_DATA_EXTRA_KEY));
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with this request
        // code, so a replaced notification's tap carries the newest custom data. For custom
        // {"type":{"ID":4}}, the id is 4, and a later inactivity push overwrites both the
        // notification and these extras.
        PendingIntent clickPendingIntent = PendingIntent.getActivity(context, pushNotificatonId, intentTapTarget, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentDismissCallback = new Intent(context, NotificationDismissedReceiver.class);
        intentDismissCallback.setAction(ACTION_PUSH_NOTIFICATION);
        intentDismissCallback.putExtra(INTENT_PUSH_ID_KEY, pushNotificatonId);
        intentDismissCallback.putExtra(INTENT_PUSH_DATA_EXTRA_KEY, remoteMessage.getData().get(INTENT_PUSH_DATA_EXTRA_KEY));
        // Without FLAG_UPDATE_CURRENT, an existing dismissal intent for this ID keeps its original
        // extras; the receiver reads only the ID, which is the same.
        PendingIntent dismissalPendingIntent = PendingIntent.getBroadcast(context, pushNotificatonId, intentDismissCallback, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Generate and display the notification
        Notification notificationObject = PushNotification.generateNotification(context, message, clickPendingIntent, dismissalPendingIntent);
        notificationObject.flags = Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(pushNotificatonId, notificationObject);
    }

    /**
     * Returns -1 on fail
     */
    private static int getIdFromRemoteMessage(RemoteMessage remoteMessage) {
        // Starts at -1, so a parse failure, a missing key or a NullPointerException falls through
        // to the fail value.
        int id = -1;
        JSONObject customJson;
        try {
            customJson = new JSONObject(remoteMessage.getData().get(INTENT_PUSH_DATA_EXTRA_KEY));
            JSONObject typeObject = customJson.getJSONObject(INTENT_PUSH_TYPE_KEY);
            id = typeObject.getInt(INTENT_PUSH_ID_KEY);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
        }

        return id;
    }

    private static String getBodyFromRemoteMessage(RemoteMessage remoteMessage) {
        // Returns null unless the message entry parses as JSON with a body string;
        // showNotification also skips an empty body.
        String body = null;
        JSONObject bodyJson;
        try {
            bodyJson = new JSONObject(remoteMessage.getData().get(INTENT_PUSH_MESSAGE_EXTRA_KEY));
            body = bodyJson.getString(INTENT_PUSH_BODY_KEY);
        } catch (JSONException e) {
        } catch (NullPointerException e) {
        }

        return body;
    }

    /**
     * Reads the ID inside custom's "record" object, so custom {"record":{"ID":"42"}} yields "42".
     * Missing extras, a missing object or key, or JSON that won't parse gives null.
     */
    public static String getRecordIdFromIntent(Intent intent) {
        JSONObject customJson;
        String recordId = null;
        if (intent.getExtras() != null) {
            try {
                customJson = new JSONObject(intent.getExtras().getString(PushNotification.INTENT_PUSH_DATA_EXTRA_KEY));
                JSONObject recordObject = customJson.getJSONObject(PushNotification.INTENT_PUSH_RECORD_KEY);
                recordId = recordObject.getString(PushNotification.INTENT_PUSH_ID_KEY);
            } catch (JSONException e) {
            } catch (NullPointerException e) {
            }
        }

        return recordId;
    }

    private static Notification generateNotification(Context context, String message, PendingIntent clickPendingIntent, PendingIntent dismissalPendingIntent) {
        // The channel id goes to the builder on every version, but the channel itself is only
        // registered on Oreo and later.
        String channelId = "default";

        //NotificationChannels available in Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Default";
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // On Oreo and later, a channel's importance decides sound and interruption, not the
            // builder, and low importance plays no sound. Creating a channel whose id already
            // exists does not change its importance.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Runcoach builds use the rw icon when App.isRunnersWorld() holds and the Runcoach icon
        // otherwise; all other builds use the default push icon.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(App.isRuncoach() ?
                        App.isRunnersWorld() ? R.drawable.rw_push_notif_icon : R.drawable.push_notification_icon_runcoach
                        :
                        R.drawable.push_notification_icon)
                .setColor(context.getResources().getColor(R.color.push_notification_icon_bg_color))
                .setContentTitle(StringUtil.capitalizeFirstLetter(context.getString(R.string.app_name)))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(clickPendingIntent)
                .setDeleteIntent(dismissalPendingIntent)
                .setChannelId(channelId);

        return notificationBuilder.build();
    }
}
