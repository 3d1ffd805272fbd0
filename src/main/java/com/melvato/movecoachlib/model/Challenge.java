/*
 * Builds a challenge model from an org.json object using opt getters, so a missing or wrongly
 * typed key gives a default instead of throwing. Timestamps arrive in seconds and are stored in
 * milliseconds. Nested objects are handed to the ChallengeSpec.Type, GoalType and WorkoutType
 * constructors, and to the inner Participant class for the participant list, self and owner.
 */
package com.melvato.movecoachlib.model;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class representing the JSON response for a "Challenge" object, parsed from the raw json.
 */
public class Challenge {

    // ==============================================================================================
    // Fields
    // ==============================================================================================

    private static final String TAG = Challenge.class.getSimpleName();

    private DateTimeFormatter dtf = DateTimeFormat.forPattern("YYYY-MM-dd");

    public String id;
    public String name;
    public long startMillis;
    public long createdMillis;
    public long endMillis;
    public String status;
    public String statusId;
    public String duration;
    public ChallengeSpec.Type.GoalType goalType;
    public double amount;
    public String units;
    public String label;
    public double remaining;
    public ChallengeSpec.Type type;
    public int participants;
    public int totalParticipants;
    public ArrayList<ChallengeSpec.Type.WorkoutType> workoutTypes;
    public ArrayList<Participant> participantsList;
    public Participant self;
    public Participant owner;
    /**
     * The constructor always overwrites this with optBoolean, which gives false when the key is
     * absent.
     */
    public boolean openInvite = false;

    /**
     * Constructor for the class.
     * Will map over data from JSON
     */
    public Challenge(JSONObject json) {

        id = json.optString("ID");
        name = json.optString("name");
        // Seconds become milliseconds, for example 1,500,000,000 becomes 1,500,000,000,000. A
        // missing key gives 0.
        endMillis = json.optLong("end") * 1000;
        startMillis = json.optLong("start") * 1000;
        createdMillis = json.optLong("created") * 1000;

        // Workout Types
        workoutTypes = new ArrayList<>();
        // The list is never null, only empty when "selectedTypes" is absent. An element that is
        // not an object reaches WorkoutType as null.
        JSONArray selectedTypesJson = json.optJSONArray("selectedTypes");
        if(selectedTypesJson != null) {
            for (int i = 0; i < selectedTypesJson.length(); i++) {
                workoutTypes.add(new ChallengeSpec.Type.WorkoutType(selectedTypesJson.optJSONObject(i)));
            }
        }

        // Status Information
        JSONObject statusObject = json.optJSONObject("status");
        // Without a status object, status and statusId stay null rather than empty.
        if(statusObject != null) {
            status = statusObject.optString("name");
            statusId = statusObject.optString("ID");
        }

        duration = json.optString("duration");

        // Goal
        JSONObject goalJson = json.optJSONObject("goal");
        // The inner value is null when "goal" is missing or holds no object under "type", and
        // GoalType receives it unchanged.
        JSONObject goalJsonInner = goalJson != null ? goalJson.optJSONObject("type") : null;
        if(goalJson != null) {
            goalType = new ChallengeSpec.Type.GoalType(goalJsonInner);
            // optDouble gives NaN for a missing key, so an absent amount or remaining is NaN, not
            // 0.
            amount = goalJson.optDouble("amount");
            units = goalJson.optString("unit");
            label = goalJson.optString("label");
            remaining = goalJson.optDouble("remaining");
        }

        // Type
        JSONObject typeJson = json.optJSONObject("type");
        if (typeJson != null) {
            // type stays null when the JSON has no "type" object.
            type = new ChallengeSpec.Type(typeJson);
        }

        openInvite = json.optBoolean("openInvite");

        // participants and totalParticipants are two separate counts taken straight from the JSON,
        // and each is 0 when missing.
        participants = json.optInt("participants");

        totalParticipants = json.optInt("totalParticipants");

        // Participants
        participantsList = new ArrayList<>();
        // The JSON key is "participantList", not the field name. When it is absent, the list stays
        // empty.
        JSONArray participantsJsonArray = json.optJSONArray("participantList");
        if(participantsJsonArray != null) {
            for(int i=0; i < participantsJsonArray.length(); i++) {
                participantsList.add(new Participant(participantsJsonArray.optJSONObject(i)));
            }
        }

        // self and owner stay null when their objects are absent.
        JSONObject selfJson = json.optJSONObject("self");
        if(selfJson != null) {
            this.self = new Participant(selfJson);
        }

        JSONObject ownerJson = json.optJSONObject("owner");
        if(ownerJson != null) {
            this.owner = new Participant(ownerJson);
        }
    }

    /**
     * Class to represent a Participant
     */
    public class Participant {

        public String id;
        public String name;
        public String athleteId;
        public String imageUrl;
        public Boolean isOwner;
        public String status;
        public String statusId;
        public long joinedMillis;
        public int position;
        public String office;
        public String typeIconUrl;
        public boolean isWinner;
        public String type;
        public double currentValue;
        public String valueLabel;

        /**
         * Constructor
         */
        public Participant(JSONObject json) {

            // Participant is a non-static inner class, so each instance needs an enclosing
            // Challenge, and the outer constructor supplies it. Missing strings become empty
            // strings and missing numbers become 0, except currentValue, which becomes NaN.
            this.id = json.optString("ID");
            this.name = json.optString("name");
            this.athleteId = json.optString("athleteID");
            this.imageUrl = json.optString("imageUrl");
            // optBoolean never returns null, so this boxed field always holds true or false.
            this.isOwner = json.optBoolean("isOwner");

            JSONObject statusObject = json.optJSONObject("status");
            if(statusObject != null) {
                this.status = statusObject.optString("name");
                this.statusId = statusObject.optString("ID");
            }

            // Seconds are converted to milliseconds, as with the outer timestamps.
            joinedMillis = json.optLong("joined") * 1000;

            this.position = json.optInt("position");
            this.office = json.optString("office");

            this.typeIconUrl = json.optString("typeIconUrl");

            this.isWinner = json.optBoolean("isWinner");

            this.type = json.optString("type");
            this.currentValue = json.optDouble("currentValue");
            this.valueLabel = json.optString("valueLabel");
        }
    }
}
