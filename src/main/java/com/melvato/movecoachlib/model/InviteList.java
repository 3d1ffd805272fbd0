/*
 * Gson mapping target for invite data: lists of athletes, teams, execs and athlete types, two
 * labels and a totalPossible count. Each inner class also has a constructor that copies its fields
 * from an org.json object, where a missing key becomes an empty string or false.
 */
package com.melvato.movecoachlib.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONObject;

public class InviteList {

    private static final String TAG = InviteList.class.getSimpleName();

    @SerializedName("athletes")
    public ArrayList<InviteUser> inviteUsers = new ArrayList<>();

    @SerializedName("teams")
    public ArrayList<InviteTeam> inviteTeams = new ArrayList<>();

    @SerializedName("execs")
    public ArrayList<InviteExec> inviteExecs = new ArrayList<>();

    @SerializedName("athleteTypes")
    public ArrayList<InviteAthleteType> inviteAthleteTypes = new ArrayList<>();

    @SerializedName("teamsLabel")
    public String teamLabel;

    @SerializedName("execsLabel")
    public String execLabel;

    public int totalPossible;

    /**
     * These are inner classes, not static ones, so code outside InviteList must create them
     * through an existing instance, as in list.new InviteUser(json).
     */
    public class InviteAthleteType {

        @SerializedName("ID")
        public String id;
        public String name;

        public InviteAthleteType(JSONObject json) {
            id = json.optString("ID");
            name = json.optString("name");
        }
    }


    public class InviteUser {

        @SerializedName("ID")
        public String id;
        public String imageUrl, firstName, lastName, location, state, city, athleteType, athleteTypeIcon;
        public boolean alreadyInvited;

        public InviteUser(JSONObject json) {
            id = json.optString("ID");
            imageUrl = json.optString("imageUrl");
            firstName = json.optString("firstName");
            lastName = json.optString("lastName");
            location = json.optString("location");
            state = json.optString("state");
            city = json.optString("city");
            athleteType = json.optString("athleteType");
            athleteTypeIcon = json.optString("athleteTypeIcon");
            // optBoolean gives false when alreadyInvited is missing.
            alreadyInvited = json.optBoolean("alreadyInvited");
        }

    }

    public class InviteExec {

        @SerializedName("ID")
        public String id;
        public String name, imageUrl;

        public InviteExec(JSONObject json) {
            id = json.optString("ID");
            name = json.optString("name");
            imageUrl = json.optString("imageUrl");
        }
    }

    public class InviteTeam {

        @SerializedName("ID")
        public String id;
        public String name, imageUrl;

        public InviteTeam(JSONObject json) {
            id = json.optString("ID");
            name = json.optString("name");
            imageUrl = json.optString("imageUrl");
        }


    }

}
