/*
 * Builds one race achievement from an org.json object: string fields are copied with optString, so
 * absent keys become "" and JSON nulls become the text "null", and the two flags come from the
 * caller. An optional nested "hi5" object fills highFiveData with its counts and a list of
 * high-five entries. getDateMillis overrides the Achievement method by parsing dateRaw, not the
 * display field date.
 */
package com.melvato.movecoachlib.model;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class RaceAchievement extends Achievement {

    static private final String TAG = RaceAchievement.class.getSimpleName();

    public static final String JSON_TYPE_NAME = "race";

    /**
     * Initialized here so highFiveData is non-null even when the JSON has no "hi5" object.
     */
    public HighFiveData highFiveData = new HighFiveData();
    public boolean isSubComp;
    public String raceName;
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
    public boolean hasExecs;

    public RaceAchievement(JSONObject json, boolean isSubComp, boolean hasExecs) {
        this.isSubComp = isSubComp;
        this.hasExecs = hasExecs;
        raceName = json.optString("raceName");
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
        // When "hi5" is absent or not an object, highFiveData keeps its defaults; inside it, iLike
        // and count become 0 if missing.
        JSONObject highFiveJson = json.optJSONObject("hi5");
        if (highFiveJson != null) {
            highFiveData.iLike = highFiveJson.optInt("iLike");
            highFiveData.count = highFiveJson.optInt("count");
            JSONArray jsonArrayHighFive = highFiveJson.optJSONArray("list");
            if (jsonArrayHighFive != null) {
                for (int j = 0; j < jsonArrayHighFive.length(); j++) {
                    // Items of "list" that are not JSON objects give null here and are skipped, so
                    // the high-five list can be shorter than the array.
                    JSONObject jsonHighFive = jsonArrayHighFive.optJSONObject(j);
                    if (jsonHighFive != null) {
                        HighFiveData.HighFive highFive = new HighFiveData.HighFive();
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

    @Override
    public long getDateMillis() {
        // dateRaw must be year-month-day with four-digit year; any other text, including "", makes
        // LocalDate.parse throw. The result is the start of that day in the device's default time
        // zone.
        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");
        return LocalDate.parse(dateRaw, dtf).toDate().getTime();
    }
}
