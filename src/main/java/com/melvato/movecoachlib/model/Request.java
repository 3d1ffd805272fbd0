/*
 * Represents one inbox request, built either from a follower entry or from server JSON, with
 * messageDate kept as display text already formatted by dtf. isAllowedType accepts only the types
 * listed in AllowedTypes, matched regardless of case.
 */
package com.melvato.movecoachlib.model;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class Request {
    private static final String TAG = Request.class.getSimpleName();

    public static final int PENDING = 0;
    public static final int ACCEPTED = 1;
    public static final int IGNORED = 2;

    public int requestState = PENDING;
    /**
     * Instance field initializers run before constructor bodies, so both constructors can format
     * with dtf; the pattern gives the full month name, a two-digit day and a four-digit year.
     */
    DateTimeFormatter dtf = DateTimeFormat.forPattern("MMMM dd, yyyy");

    public String id = "";
    public String message = "";
    public String messageDate = "";
    public boolean modified = false;
    public String recipientId = "";
    public String senderId = "";
    public String imageUrl = "";
    public String statusId = "";
    public String type = "";
    public String title = "";
    public boolean viewed = false;
    public String recordId = "";
    public boolean isDeleted = false;

    public enum AllowedTypes {
        followRequest("followRequest"),
        challengeInvite("challengeInvite");
        private String _name;
        private AllowedTypes(String name) {
            _name = name;
        }
        public String toString() {
            return _name;
        }
    }

    public static boolean isAllowedType(Request r) {
        boolean found = false;
        for (AllowedTypes t : AllowedTypes.values()) {
            // Case-insensitive, so "FOLLOWREQUEST" is accepted as followRequest.
            if (t.toString().equalsIgnoreCase(r.type)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * id, statusId and recordId stay "", and requestState stays PENDING.
     */
    public Request(FollowersSummary.FollowUser followUser) {
        senderId = followUser.id;
        type = AllowedTypes.followRequest.toString();
        imageUrl = followUser.imageUrl;
        messageDate = new DateTime(followUser.dateMillis).toString(dtf);
        title = followUser.firstName;
        message = "Just sent you a follow request.";
    }

    public Request(JSONObject json) {
        id = json.optString("ID");
        message = json.optString("message");
        // messageDate arrives as seconds since the epoch and is multiplied by 1000 for
        // milliseconds; the value must be a numeric string, since "" from an absent key makes
        // Long.valueOf throw.
        messageDate = new DateTime(1000L * Long.valueOf(json.optString("messageDate"))).toString(dtf);
        // Only the exact string "1" sets modified; viewed and isDeleted use optInt, where an
        // absent key gives 0 and thus false.
        modified = json.optString("modified").equals("1");
        recipientId = json.optString("recipientID");
        senderId = json.optString("senderID");
        imageUrl = json.optString("imageUrl");
        statusId = json.optString("statusID");
        type = json.optString("type");
        title = json.optString("title");
        viewed = json.optInt("viewed") == 1;
        recordId = json.optString("recordID");
        isDeleted = json.optInt("isDeleted") == 1;
    }
}
