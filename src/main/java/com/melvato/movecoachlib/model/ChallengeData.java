/*
 * Gson target for a user's challenges grouped by state. Each state holds a list of short challenge
 * summaries.
 */
package com.melvato.movecoachlib.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A class representing the response for a user's active, pending, unstarted and completed challenges
 */
public class ChallengeData {

    private static final String TAG = ChallengeData.class.getSimpleName();

    public Challenges challenges;

    public class Challenges {

        /**
         * The state keys are capitalized in the JSON, and a missing state leaves its list null.
         */
        @SerializedName("Active")
        public ArrayList<Challenge> active;

        @SerializedName("Pending")
        public ArrayList<Challenge> pending;

        @SerializedName("Unstarted")
        public ArrayList<Challenge> unstarted;

        @SerializedName("Completed")
        public ArrayList<Challenge> completed;
    }

    /**
     * This nested summary type hides the fuller model Challenge inside this class. It is filled by
     * Gson from field names, except for "Image".
     */
    public class Challenge {

        @SerializedName("Image")
        public String image;

        public String name;
        public String id;
        public int participants;
        public int totalParticipants;
    }
}
