/*
 * Parses a notification feed: each element of the messages array becomes a Notification in array
 * order, and lastModified records the server's value.
 */
package com.melvato.movecoachlib.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationData {
    private static final String TAG = NotificationData.class.getSimpleName();

    public List<Notification> notificationList = new ArrayList<Notification>();
    public String lastModified = "0";

    public NotificationData(JSONObject json) {
        // A null json leaves an empty list and lastModified at "0".
        if(json != null) {
            JSONArray notificationArray = json.optJSONArray("messages");
            if (notificationArray != null) {
                for (int i = 0; i < notificationArray.length(); i++) {
                    Notification n = new Notification(notificationArray.optJSONObject(i));
                    notificationList.add(n);
                }
            }

            // When json lacks lastModified, optString returns an empty string, replacing the "0"
            // default.
            lastModified = json.optString("lastModified");
        }
    }
}
