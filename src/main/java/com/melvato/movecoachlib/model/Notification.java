/*
 * Parses one notification from JSON into public string and flag fields plus its high-five data,
 * and provides a whitelist check on its type. Strings are read with optString, so absent keys
 * become empty strings. The viewed and isDeleted flags come from integer keys. isAllowedType
 * compares the parsed type against the names in AllowedTypes.
 */
package com.melvato.movecoachlib.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notification {
    private static final String TAG = Notification.class.getSimpleName();

    public String  id, message, messageDate, modifiedDate, recipientId, senderId,
            imageUrl, statusId, type, title, recordId;
    public boolean viewed, isDeleted;

    public HighFiveData highFiveData = new HighFiveData();

    /**
     * Each constant's name string matches its identifier and toString returns it, so adding a type
     * means adding a constant spelled as the type string the server sends.
     */
    public enum  AllowedTypes {
        challengeCompletion("challengeCompletion"),
        challengeEnded("challengeEnded"),
        milestone("milestone"),
        hi5("hi5"),
        milestoneHi5("milestoneHi5"),
        followApproved("followApproved");

        private String name = "";

        AllowedTypes(String name) { this.name = name; }

        public String toString() {return name;}
    }

    /**
     * Case-insensitive: a type of MILESTONE matches milestone. An empty type, which the
     * constructor produces when the key is missing, matches nothing and returns false.
     */
    public static boolean isAllowedType(Notification n) {
        boolean found = false;
        for(AllowedTypes t: AllowedTypes.values()) {
            if(t.toString().equalsIgnoreCase(n.type)) { found = true; break;}
        }
        return found;
    }


    public Notification(JSONObject json) {
        id = json.optString("ID");
        message = json.optString("message");
        messageDate = json.optString("messageDate");
        modifiedDate = json.optString("modified");
        recipientId = json.optString("recipientID");
        senderId = json.optString("senderID");
        imageUrl = json.optString("imageUrl");
        statusId = json.optString("statusID");
        type = json.optString("type");
        title = json.optString("title");
        // Only the integer 1 counts as true; a missing key, a non-numeric value or 2 all give
        // false.
        viewed = (json.optInt("viewed") == 1);
        recordId = json.optString("recordID");
        isDeleted = (json.optInt("isDeleted") == 1);

        JSONObject jsonObjHighFive = json.optJSONObject("hi5");
        if(jsonObjHighFive != null) {
            highFiveData.iLike = jsonObjHighFive.optInt("iLike");
            highFiveData.count = jsonObjHighFive.optInt("count");

            JSONArray jsonArrayHighFive = jsonObjHighFive.optJSONArray("list");
            if(jsonArrayHighFive != null) {
                for (int j = 0; j < jsonArrayHighFive.length(); j++) {
                    JSONObject jsonHighFive = jsonArrayHighFive.optJSONObject(j);
                    if(jsonHighFive != null){
                        HighFiveData.HighFive highFive = new HighFiveData.HighFive();
                        // List entries here use ID, firstName, lastName, imageUrl and location,
                        // unlike the keys MilestoneAchievement reads.
                        highFive.athleteId = jsonHighFive.optString("ID");
                        highFive.firstName = jsonHighFive.optString("firstName");
                        highFive.lastName = jsonHighFive.optString("lastName");
                        highFive.imageUrl = jsonHighFive.optString("imageUrl");
                        highFive.follow = jsonHighFive.optString("follow");
                        highFive.location = jsonHighFive.optString("location");

                        highFiveData.highFives.add(highFive);
                    }
                }
            }
        }
    }
}
