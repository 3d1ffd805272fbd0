/*
 * Builds one milestone entry for an achievement feed from a JSON object and exposes its timestamp
 * in epoch milliseconds. The constructor copies each string key with optString, so a missing key
 * yields an empty string rather than null. It then fills highFiveData from an optional hi5 object.
 * The two boolean flags come from the caller, not from the JSON.
 */
package com.melvato.movecoachlib.model;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class MilestoneAchievement extends Achievement {
    private static final String TAG = MilestoneAchievement.class.getSimpleName();

    public static final String JSON_TYPE_NAME = "milestone";

    public boolean isSubComp;
    public boolean hasExecs;

    public String officeId;
    public String execTeamId;
    public String execName;
    public String typeId;
    public String athleteId;
    public String firstName;
    public String lastName;
    public String userImageUrl;
    public String milestoneImageUrl;
    public String date;
    public String dateRaw;
    public String team;
    public String achievementText;

    public HighFiveData highFiveData = new HighFiveData();

    /**
     * Only dateRaw is parsed, in yyyy-MM-dd HH:mm:ss form and the JVM's default time zone; an
     * empty or differently formatted dateRaw makes Joda throw IllegalArgumentException instead of
     * returning a value.
     */
    @Override
    public long getDateMillis() {
        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        return DateTime.parse(dateRaw, dtf).getMillis();
    }

    public MilestoneAchievement(JSONObject json, boolean isSubComp, boolean hasExecs){
        this.isSubComp = isSubComp;
        this.hasExecs = hasExecs;

        officeId = json.optString("officeID");
        execTeamId = json.optString("execTeamID");
        execName = json.optString("execName");
        typeId = json.optString("typeID");
        athleteId = json.optString("athleteid");
        firstName = json.optString("fname");
        lastName = json.optString("lname");
        userImageUrl = json.optString("Image");
        milestoneImageUrl = json.optString("milestone");
        date = json.optString("date");
        dateRaw = json.optString("dateRaw");
        team = json.optString("team");
        achievementText = json.optString("achievementText");

        // Without a hi5 object, highFiveData stays as freshly constructed.
        JSONObject jsonObjHighFive = json.optJSONObject("hi5");
        if(jsonObjHighFive != null) {
            // optInt gives 0 when iLike or count is missing or not numeric.
            highFiveData.iLike = jsonObjHighFive.optInt("iLike");
            highFiveData.count = jsonObjHighFive.optInt("count");

            JSONArray jsonArrayHighFive = jsonObjHighFive.optJSONArray("list");
            if(jsonArrayHighFive != null) {
                for (int j = 0; j < jsonArrayHighFive.length(); j++) {
                    // Elements that are not JSON objects are skipped rather than added as empty
                    // entries.
                    JSONObject jsonHighFive = jsonArrayHighFive.optJSONObject(j);
                    if(jsonHighFive != null){
                        HighFiveData.HighFive highFive = new HighFiveData.HighFive();
                        // These keys (athleteid, fname, lname, Image, Location) differ from those
                        // Notification reads for the same fields, so the two parsers cannot share
                        // code without a key mapping.
                        highFive.athleteId = jsonHighFive.optString("athleteid");
                        highFive.firstName = jsonHighFive.optString("fname");
                        highFive.lastName = jsonHighFive.optString("lname");
                        highFive.imageUrl = jsonHighFive.optString("Image");
                        highFive.follow = jsonHighFive.optString("follow");
                        highFive.location = jsonHighFive.optString("Location");

                        highFiveData.highFives.add(highFive);
                    }
                }
            }
        }
    }
}
