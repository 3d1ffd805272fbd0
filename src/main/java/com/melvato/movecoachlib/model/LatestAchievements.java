/*
 * Reads a challenge's latest achievements from JSON: the challenge name, the first group's image
 * and name, and each achievement entry, sorted by its type into a race list or a milestone list.
 * The isSubComp and hasExecs values held in the fields are passed to every achievement built. The
 * getters return the live internal lists.
 */
package com.melvato.movecoachlib.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LatestAchievements {

    private static final String TAG = LatestAchievements.class.getSimpleName();
    private List<RaceAchievement> raceAchievements = new ArrayList<>();
    private List<MilestoneAchievement> milestoneAchievements = new ArrayList<>();
    private String execImageUrl, officeImageUrl, execName, officeName, title;
    private boolean isSubComp, hasExecs;

    public static final String
            JSON_ACHIEVEMENTS_KEY = "achievements",
            JSON_TYPE_KEY = "type"
            ;



    /**
     * The flags are stored only when challengeMeta exists; otherwise the fields keep false. That
     * false is what each achievement receives, because the loop passes the fields rather than the
     * parameters.
     */
    public LatestAchievements(JSONObject json, boolean isSubComp, boolean hasExecs) {

        // parse challenge meta
        JSONObject challengeMetaJson = json.optJSONObject("challengeMeta");
        if (challengeMetaJson != null) {
            this.title = challengeMetaJson.optString("challengeName");
            this.isSubComp = isSubComp;
            this.hasExecs = hasExecs;
        }

        // parse groups (exec, office, etc) if applicable
        JSONArray challengeMetaGroupJsonArray = json.optJSONArray("groups");
        if (challengeMetaGroupJsonArray != null) {
            // Only the first element of groups is read. The exec and office fields are filled from
            // the same Image and name keys, so they end up with equal values.
            JSONObject challengeMetaGroupJson = challengeMetaGroupJsonArray.optJSONObject(0);

            if (challengeMetaGroupJson != null) {
                this.execImageUrl = challengeMetaGroupJson.optString("Image");
                this.execName = challengeMetaGroupJson.optString("name");
                this.officeImageUrl = challengeMetaGroupJson.optString("Image");
                this.officeName = challengeMetaGroupJson.optString("name");
            }
        }

        // parse achievements
        JSONArray jsonArrayAchievements = json.optJSONArray(JSON_ACHIEVEMENTS_KEY);
        if (jsonArrayAchievements != null) {
            for (int i = 0; i < jsonArrayAchievements.length(); i++) {

                JSONObject jsonAchievement = jsonArrayAchievements.optJSONObject(i);

                if (jsonAchievement != null) {

                    // create race
                    if (jsonAchievement.optString(JSON_TYPE_KEY).equalsIgnoreCase("race")) {
                        RaceAchievement raceAchievement = new RaceAchievement(jsonAchievement, this.isSubComp, this.hasExecs);
                        raceAchievements.add(raceAchievement);
                    }
                    // create milestone
                    if (jsonAchievement.optString(JSON_TYPE_KEY).equalsIgnoreCase("milestone")) {
                        MilestoneAchievement milestoneAchievement = new MilestoneAchievement(jsonAchievement, this.isSubComp, this.hasExecs);
                        milestoneAchievements.add(milestoneAchievement);
                    }
                }
            }
        }
    }

    /**
     * Returns the internal list itself, so any change a caller makes is seen by this object too.
     */
    public List<RaceAchievement> getRaceAchievements() {
        return raceAchievements;
    }

    public List<MilestoneAchievement> getMilestoneAchievements() {
        return milestoneAchievements;
    }

    public String getTitle() {
        return title;
    }

    public String getExecImageUrl() {
        return execImageUrl;
    }

    public String getOfficeImageUrl() {
        return officeImageUrl;
    }

    public String getOfficeName() {
        return officeName;
    }

    public String getExecName() {
        return execName;
    }
}
