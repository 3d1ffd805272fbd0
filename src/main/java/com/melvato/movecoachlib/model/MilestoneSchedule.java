/*
 * Holds the image URIs of the current and next milestones and the distance to the next one, either
 * filled from JSON or set directly. The JSON constructor reads each key in its own try block, so a
 * missing key leaves only that field null while the others still load. isCurrentMilestoneOnly
 * treats the schedule as having no next step when both next-milestone fields are null.
 */
package com.melvato.movecoachlib.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MilestoneSchedule {
    private String currentMilestoneImageURI; //currentMilestone
    private String nextMilestoneImageURI;   //nextMilestone
    /**
     * Kept as the server's string, not a number, so no unit or parsing is applied.
     */
    private String distanceToNext;  //distanceToNext

    public static final String CURRENT_MILESTONE_KEY = "currentMilestone";
    public static final String NEXT_MILESTONE_KEY = "nextMilestone";
    public static final String DISTANCE_TO_NEXT_KEY = "distanceToNext";

    public MilestoneSchedule(JSONObject milestoneJson) {
        try {
            this.currentMilestoneImageURI = milestoneJson.getString(CURRENT_MILESTONE_KEY);
        } catch (JSONException jse) {
            this.currentMilestoneImageURI = null;
        }

        try {
            this.nextMilestoneImageURI = milestoneJson.getString(NEXT_MILESTONE_KEY);
        } catch (JSONException jse) {
            this.nextMilestoneImageURI = null;
        }

        try {

            this.distanceToNext = milestoneJson.getString(DISTANCE_TO_NEXT_KEY);
        } catch (JSONException jse) {
            this.distanceToNext = null;
        }
    }

    public MilestoneSchedule(String currentMilestoneImageURI, String nextMilestoneImageURI,
                             String distanceToNext) {
        this.currentMilestoneImageURI = currentMilestoneImageURI;
        this.nextMilestoneImageURI = nextMilestoneImageURI;
        this.distanceToNext = distanceToNext;
    }

    /**
     * Leaves all three fields null, so isCurrentMilestoneOnly returns true until a setter fills
     * the next image or the distance.
     */
    public MilestoneSchedule () {

    }

    public String getCurrentMilestoneImageURI() {
        return currentMilestoneImageURI;
    }

    public void setCurrentMilestoneImageURI(String currentMilestoneImageURI) {
        this.currentMilestoneImageURI = currentMilestoneImageURI;
    }

    public String getNextMilestoneImageURI() {
        return nextMilestoneImageURI;
    }

    public void setNextMilestoneImageURI(String nextMilestoneImageURI) {
        this.nextMilestoneImageURI = nextMilestoneImageURI;
    }

    public String getDistanceToNext() {
        return distanceToNext;
    }

    public void setDistanceToNext(String distanceToNext) {
        this.distanceToNext = distanceToNext;
    }

    /**
     * Both must be null: with only currentMilestone in the JSON this returns true, but a distance
     * without a next image returns false.
     */
    public boolean isCurrentMilestoneOnly() {
        return distanceToNext == null && nextMilestoneImageURI == null;
    }

    @Override
    public String toString() {
        return "MilestoneSchedule{" +
                "currentMilestoneImageURI='" + currentMilestoneImageURI + '\'' +
                ", nextMilestoneImageURI='" + nextMilestoneImageURI + '\'' +
                ", distanceToNext='" + distanceToNext + '\'' +
                '}';
    }
}
