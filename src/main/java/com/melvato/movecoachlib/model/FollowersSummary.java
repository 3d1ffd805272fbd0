/*
 * Turns a JSON follow summary into six lists of FollowUser entries plus a lastModified marker. The
 * constructor reads the optional followers, removedFollowers, following, removedFollowing and
 * pending arrays, building one FollowUser per element. pendingFollowing has no array of its own.
 * It is filled from following entries whose follow value is pending, so those users appear in both
 * lists. FollowUser can also travel between Android components as a Parcelable.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class FollowersSummary {

    private static final String TAG = FollowersSummary.class.getSimpleName();
    /**
     * Every list starts empty, so a missing JSON array leaves its list empty rather than null.
     */
    public ArrayList<FollowUser> followers = new ArrayList<>(),
            removedFollowers = new ArrayList<>(),
            pendingFollowers = new ArrayList<>(),
            following = new ArrayList<>(),
            removedFollowing = new ArrayList<>(),
            pendingFollowing = new ArrayList<>();
    /**
     * Starts as 0, but the constructor always overwrites it with optString, which gives an empty
     * string when the key is absent.
     */
    public String lastModified = "0";

    /**
     * One user entry. Every string defaults to empty, and dateMillis stays 0 when no request date
     * is given.
     */
    public static class FollowUser implements Parcelable {
        public String id = "",
                imageUrl = "",
                firstName = "",
                lastName = "",
                location = "",
                state = "",
                city = "",
                follow = "";
        public long dateMillis = 0;

        public FollowUser() {

        }

        public FollowUser(JSONObject json) {
            id = json.optString("ID");
            imageUrl = json.optString("imageUrl");
            firstName = json.optString("firstName");
            lastName = json.optString("lastName");
            location = json.optString("location");
            state = json.optString("state");
            city = json.optString("city");
            // requestDate is parsed only when present and non-empty. The text must match
            // yyyy-MM-dd, or Joda throws IllegalArgumentException. The stored value is the epoch
            // milliseconds for the start of that day in the default time zone, obtained through
            // LocalDate.toDate.
            if (json.has("requestDate") && !json.optString("requestDate").isEmpty()) {
                DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
                dateMillis = LocalDate.parse(json.optString("requestDate"), fmt).toDate().getTime();
            }
            follow = json.optString("follow");

        }

        /**
         * Reads in the same order writeToParcel writes: seven strings, then the date long, then
         * follow.
         */
        protected FollowUser(Parcel in) {
            id = in.readString();
            imageUrl = in.readString();
            firstName = in.readString();
            lastName = in.readString();
            location = in.readString();
            state = in.readString();
            city = in.readString();
            dateMillis = in.readLong();
            follow = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(imageUrl);
            dest.writeString(firstName);
            dest.writeString(lastName);
            dest.writeString(location);
            dest.writeString(state);
            dest.writeString(city);
            dest.writeLong(dateMillis);
            dest.writeString(follow);
        }

        public static final Parcelable.Creator<FollowUser> CREATOR = new Parcelable.Creator<FollowUser>() {
            @Override
            public FollowUser createFromParcel(Parcel in) {
                return new FollowUser(in);
            }

            @Override
            public FollowUser[] newArray(int size) {
                return new FollowUser[size];
            }
        };
    }


    public FollowersSummary(JSONObject json) {

        JSONArray followersJson = json.optJSONArray("followers");
        if (followersJson != null) {
            for (int i = 0; i < followersJson.length(); i++) {
                followers.add(new FollowUser(followersJson.optJSONObject(i)));
            }
        }

        JSONArray removedFollowersJson = json.optJSONArray("removedFollowers");
        if (removedFollowersJson != null) {
            for (int i = 0; i < removedFollowersJson.length(); i++) {
                removedFollowers.add(new FollowUser(removedFollowersJson.optJSONObject(i)));
            }
        }


        JSONArray followingJson = json.optJSONArray("following");
        if (followingJson != null) {
            for (int i = 0; i < followingJson.length(); i++) {
                // A following entry whose follow is pending, in any letter case, is also added to
                // pendingFollowing, as a separate FollowUser instance from the one placed in
                // following.
                if (followingJson.optJSONObject(i).optString("follow").equalsIgnoreCase("pending")) {
                    pendingFollowing.add(new FollowUser(followingJson.optJSONObject(i)));
                }
                following.add(new FollowUser(followingJson.optJSONObject(i)));
            }
        }

        JSONArray removedFollowingJson = json.optJSONArray("removedFollowing");
        if (removedFollowingJson != null) {
            for (int i = 0; i < removedFollowingJson.length(); i++) {
                removedFollowing.add(new FollowUser(removedFollowingJson.optJSONObject(i)));
            }
        }

        // The JSON key pending fills pendingFollowers; no key named pendingFollowers is read.
        JSONArray pendingJson = json.optJSONArray("pending");
        if (pendingJson != null) {
            for (int i = 0; i < pendingJson.length(); i++) {
                pendingFollowers.add(new FollowUser(pendingJson.optJSONObject(i)));
            }
        }

        lastModified = json.optString("lastModified");


    }



}
