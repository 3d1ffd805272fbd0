/*
 * Builds the company-wide leaderboard model from one JSON response, turning its challenge
 * metadata, overall stats, office and exec team arrays, top movers and milestone map into lists of
 * UI items. All parsing happens in the JSON constructor, in a fixed order. The header and flags
 * come first because the office and team loops read the normalized flag to choose which average
 * and which user count text to show. Stats items go through a small factory that pairs an icon
 * string resource, a value and a unit-aware label. Milestones are collected from an object keyed
 * by name and then sorted by numeric milestone id, highest first. A JSONException ends parsing and
 * leaves the object holding whatever was added before the failure.
 */
package com.melvato.movecoachlib.model;

import android.util.Log;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.ChallengesCompanyHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeOrTeamResultsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OverallStatsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.TopMoverItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPCompanyLeaderboardData {

    private static final String TAG = PPCompanyLeaderboardData.class.getSimpleName();
    public ChallengesCompanyHeader challengesCompanyHeader = new ChallengesCompanyHeader();
    /**
     * Every list starts empty and is only appended to by the JSON constructor, so callers see
     * empty lists, not null, when a section is missing or parsing stops early.
     */
    public List<OverallStatsItem> overallStatsItems = new ArrayList<>();
    public List<OfficeOrTeamResultsItem> officeResults = new ArrayList<>();
    public List<OfficeOrTeamResultsItem> teamResults = new ArrayList<>();
    public List<MilestonesItem> milestonesItems = new ArrayList<>();
    public List<TopMoverItem> topMoverItems = new ArrayList<>();
    // Normalized determines if the calculation is based on the number of users in each office
    public boolean normalized;
    // Show points is whether or not the points are being displayed
    public boolean showPoints;
    // Normalized miles active is the normalized distance based off the number of active users not total
    public boolean normalizedMilesActive;

    /**
     * Leaves every list empty and all three flags false, giving a blank model without any JSON.
     */
    public PPCompanyLeaderboardData() {
    }

    /**
     * Sections are read with the throwing getters, so a missing required key or a wrong type jumps
     * to the catch below. Sections parsed earlier stay filled and later ones stay empty.
     */
    public PPCompanyLeaderboardData(JSONObject json) {
        try {

            // First we parse out the Challenged meta data
            JSONObject challengeMetaData = json.getJSONObject("challengeMeta");
            challengesCompanyHeader.title = challengeMetaData.getString("challengeName");
            challengesCompanyHeader.percentComplete = challengeMetaData.getDouble("percentComplete");
            // goalDist may be a decimal value. It is read as a double and truncated to a whole
            // number.
            challengesCompanyHeader.challengeDistance = (int) challengeMetaData.getDouble("goalDist");
            challengesCompanyHeader.challengeDistanceAchieved = challengeMetaData.getInt("goalDistanceAchieved");


            // Need to check if these keys are available
            if (challengeMetaData.has("normalized")) {
                normalized = challengeMetaData.getInt("normalized") == 1;
            }
            if (challengeMetaData.has("showPoints")) {
                showPoints = challengeMetaData.getInt("showPoints") == 1;
            }
            if (challengeMetaData.has("normalizedMilesActive")) {
                normalizedMilesActive = challengeMetaData.getInt("normalizedMilesActive") == 1;
            }

            // Parse the overall stats
            JSONObject stats = json.getJSONObject("stats");
            // Each stats key that is present appends one item, so the list order follows the order
            // of these checks rather than the JSON, and absent keys produce no entry.
            if (stats.has("tActive")) {
                overallStatsItems.add(
                    getStatsItem(App.getContext().getString(R.string.fa_users),
                        stats.getDouble("tActive"), "participants")
                );
            }
            // Only the label switches between km and mi, based on the user's metric setting; the
            // number is stored exactly as received, with no conversion here.
            if (stats.has("tMiles")) {
                overallStatsItems.add(
                    getStatsItem(App.getContext().getString(R.string.fa_road),
                        stats.getDouble("tMiles"),
                        SharedPrefs.getUser().useMetric() ? "km logged" : "mi logged")
                );
            }
            if (stats.has("stepMiles")) {
                overallStatsItems.add(
                    getStatsItem(App.getContext().getString(R.string.fa_bullseye),
                        stats.getDouble("stepMiles"),
                        SharedPrefs.getUser().useMetric() ? "km stepped" : "mi stepped")
                );
            }
            if (stats.has("runMiles")) {
                overallStatsItems.add(
                    getStatsItem(App.getContext().getString(R.string.fa_road),
                        stats.getDouble("runMiles"),
                        SharedPrefs.getUser().useMetric() ? "km ran" : "mi ran")
                );
            }
            if (stats.has("walkMiles")) {
                overallStatsItems.add(
                    getStatsItem(App.getContext().getString(R.string.fa_road),
                        stats.getDouble("walkMiles"),
                        SharedPrefs.getUser().useMetric() ? "km walked" : "mi walked")
                );
            }
            if (stats.has("bikeMiles")) {
                overallStatsItems.add(
                    getStatsItem(App.getContext().getString(R.string.fa_bicycle),
                        stats.getDouble("bikeMiles"),
                        SharedPrefs.getUser().useMetric() ? "km cycled" : "mi cycled")
                );
            }
            if (stats.has("swimMiles")) {
                overallStatsItems.add(
                        getStatsItem(App.getContext().getString(R.string.fa_life_ring),
                                stats.getDouble("swimMiles"),
                                SharedPrefs.getUser().useMetric() ? "km swam" : "mi swam")
                );
            }
            // Counts such as workouts and milestones are also read as doubles because getStatsItem
            // takes a Double value.
            if (stats.has("tWorkouts")) {
                overallStatsItems.add(
                    getStatsItem(App.getContext().getString(R.string.fa_tachometer),
                        stats.getDouble("tWorkouts"), "workouts logged")
                );
            }
            if (stats.has("milestones")) {
                overallStatsItems.add(
                    getStatsItem(App.getContext().getString(R.string.fa_trophy),
                        stats.getDouble("milestones"), "total milestones")
                );
            }
            if (stats.has("tPoints")) {
                overallStatsItems.add(
                    getStatsItem(App.getContext().getString(R.string.fa_database),
                        stats.getDouble("tPoints"), "points earned")
                );
            }


            // Parse out the Offices
            JSONArray jsonOfficesArray = json.getJSONArray("offices");

            for (int i = 0; i < jsonOfficesArray.length(); i++) {
                JSONObject jsonOffice = jsonOfficesArray.getJSONObject(i);

                // Office result item creation
                OfficeOrTeamResultsItem officeItem = new OfficeOrTeamResultsItem();
                // Rank text comes from array position, not from any score: index 0 becomes "1."
                // and index 4 becomes "5.", so the server's order is the displayed ranking.
                officeItem.ranking = (i + 1) + ".";
                // Every raw per-office figure is copied onto the item; if any of these keys is
                // missing, a JSONException stops the whole parse.
                officeItem.points = jsonOffice.getDouble("points");
                officeItem.distPerActive = jsonOffice.getDouble("distPerActive");
                officeItem.totalMiles = jsonOffice.getDouble("totalMiles");
                officeItem.activeUsers = jsonOffice.getInt("activeUsers");
                officeItem.distPerTotal = jsonOffice.getDouble("distPerTotal");
                officeItem.totalUsers = jsonOffice.getInt("totalUsers");
                officeItem.normalizedPoints = jsonOffice.getDouble("normalizedPoints");
                officeItem.normalizedPointsActive = jsonOffice.getDouble("normalizedPointsActive");


                // Determines how we calculate avg distance
                if (normalized) {
                    // With normalized on, the count shows active over total, for example
                    // activeUsers 12 and totalUsers 40 give "12/40", and the average is distance
                    // per total member. Otherwise only the active count is shown and the average
                    // is per active member.
                    officeItem.activeTotal = jsonOffice.getString("activeUsers") + "/" + jsonOffice.getString("totalUsers");
                    officeItem.avgDistance = jsonOffice.getDouble("distPerTotal");
                } else {
                    officeItem.activeTotal = jsonOffice.getString("activeUsers");
                    officeItem.avgDistance = jsonOffice.getDouble("distPerActive");
                }

                // Distance will always be total miles
                officeItem.distance = jsonOffice.getDouble("totalMiles");


                // Image is optional for offices
                officeItem.imageUrl = jsonOffice.optString("Image");

                officeItem.name = jsonOffice.getString("name");
                officeItem.officeId = jsonOffice.getString("id");

                officeResults.add(officeItem);
            }

            // Parse out the execs (Nearly Identical to above)
            JSONArray jsonTeamArray = json.getJSONArray("execs");

            // Uses the same field mapping as the office loop, but results go to teamResults and
            // the id is stored as execId instead of officeId.
            for (int i = 0; i < jsonTeamArray.length(); i++) {
                JSONObject jsonTeam = jsonTeamArray.getJSONObject(i);

                // Team result item creation
                OfficeOrTeamResultsItem teamItem = new OfficeOrTeamResultsItem();
                teamItem.ranking = (i + 1) + ".";
                teamItem.points = jsonTeam.getDouble("points");
                teamItem.distPerActive = jsonTeam.getDouble("distPerActive");
                teamItem.totalMiles = jsonTeam.getDouble("totalMiles");
                teamItem.activeUsers = jsonTeam.getInt("activeUsers");
                teamItem.distPerTotal = jsonTeam.getDouble("distPerTotal");
                teamItem.totalUsers = jsonTeam.getInt("totalUsers");
                teamItem.normalizedPoints = jsonTeam.getDouble("normalizedPoints");
                teamItem.normalizedPointsActive = jsonTeam.getDouble("normalizedPointsActive");

                // Determines how we calculate avg distance
                if (normalized) {
                    teamItem.activeTotal = jsonTeam.getString("activeUsers") + "/" + jsonTeam.getString("totalUsers");
                    teamItem.avgDistance = jsonTeam.getDouble("distPerTotal");
                } else {
                    teamItem.activeTotal = jsonTeam.getString("activeUsers");
                    teamItem.avgDistance = jsonTeam.getDouble("distPerActive");
                }

                // Distance will always be total miles
                teamItem.distance = jsonTeam.getDouble("totalMiles");


                // Image is always included for teams (Execs)
                teamItem.imageUrl = jsonTeam.getString("Image");

                teamItem.name = jsonTeam.getString("name");
                teamItem.execId = jsonTeam.getString("id");

                teamResults.add(teamItem);
            }

            // Parse out top movers
            JSONArray jsonTopMoversArray = json.getJSONArray("topMovers");
            // Top movers keep the server's array order, and no ranking text is generated for them.
            for (int i = 0; i < jsonTopMoversArray.length(); i++) {
                JSONObject jsonOffice = jsonTopMoversArray.getJSONObject(i);

                TopMoverItem topMoverItem = new TopMoverItem();
                topMoverItem.teamName = jsonOffice.getString("officeName");
                topMoverItem.distance = jsonOffice.getDouble("athleteMiles");
                topMoverItem.userName = jsonOffice.getString("fname") + " " +
                        jsonOffice.getString("lname");
                topMoverItem.userImageUrl = jsonOffice.getString("Image");
                topMoverItem.athleteId = jsonOffice.getString("athleteid");
                topMoverItem.officeId = jsonOffice.getString("officeID");
                topMoverItem.points = jsonOffice.getDouble("points");

                topMoverItems.add(topMoverItem);
            }

            // Parse milestones
            JSONObject jsonMilestonesObject = json.getJSONObject("milestones");
            // names() returns null for an empty object, which is why the loop condition checks for
            // null before reading the length.
            JSONArray jsonMilestonesNameArray = jsonMilestonesObject.names();

            for (int i = 0; jsonMilestonesNameArray != null && i < jsonMilestonesNameArray.length(); i++) {
                JSONObject jsonMilestone = jsonMilestonesObject.getJSONObject(
                        jsonMilestonesNameArray.getString(i));

                MilestonesItem milestonesItem = new MilestonesItem();
                milestonesItem.userName = jsonMilestone.getString("fname") + " " +
                        jsonMilestone.getString("lname");
                milestonesItem.teamName = jsonMilestone.getString("team");
                milestonesItem.date = jsonMilestone.getString("date");
                milestonesItem.milestoneImageUrl = jsonMilestone.getString("milestone");
                milestonesItem.milestoneId = jsonMilestone.getString("milestoneID");
                milestonesItem.userImageUrl = jsonMilestone.getString("Image");
                milestonesItem.athleteId = jsonMilestone.getString("athleteid");
                milestonesItem.execTeamId = jsonMilestone.getString("execTeamID");
                milestonesItem.officeId = jsonMilestone.getString("officeID");

                // hi5 data is optional
                if ( jsonMilestone.has("hi5") ) {
                    JSONObject jsonHighFiveData = jsonMilestone.getJSONObject("hi5");
                    milestonesItem.highFiveData.iLike = jsonHighFiveData.getInt("iLike");
                    milestonesItem.highFiveData.count = jsonHighFiveData.getInt("count");

                    JSONArray jsonArrayHighFive = jsonHighFiveData.getJSONArray("list");
                    for (int j = 0; j < jsonArrayHighFive.length(); j++) {
                        JSONObject jsonHighFive = jsonArrayHighFive.getJSONObject(j);
                        HighFiveData.HighFive highFive = new HighFiveData.HighFive();
                        highFive.athleteId = jsonHighFive.getString("athleteid");
                        highFive.firstName = jsonHighFive.getString("fname");
                        highFive.lastName = jsonHighFive.getString("lname");
                        highFive.imageUrl = jsonHighFive.getString("Image");
                        highFive.follow = jsonHighFive.getString("follow");
                        highFive.location = jsonHighFive.getString("Location");
                        milestonesItem.highFiveData.highFives.add(highFive);
                    }


                }

                milestonesItems.add(milestonesItem);
            }

            // Sort milestones
            Collections.sort(milestonesItems, new Comparator<MilestonesItem>() {
                @Override
                public int compare(MilestonesItem lhs, MilestonesItem rhs) {

                    // Orders by numeric milestoneId, highest first: for ids "12" and "7", subVal
                    // is 5, so the comparator returns -1 and "12" sorts ahead. Ids must be decimal
                    // integers, because Integer.valueOf otherwise throws NumberFormatException,
                    // which the JSONException catch below does not handle.
                    int subVal = Integer.valueOf(lhs.milestoneId) - Integer.valueOf(rhs.milestoneId);
                    if (subVal == 0) {
                        return 0;
                    } else if (subVal > 0) {
                        return -1;

                    } else {
                        return 1;
                    }
                }
            });


        } catch (JSONException e) {
            // Failures are only logged and the constructor still returns normally, so callers get
            // a partly filled object rather than an exception.
            e.printStackTrace();
            Log.e(TAG, "Unable to parse json for company leaderboard data!!");
        }
    }


    /**
     * Bundles the icon string, value and label into one OverallStatsItem. The icon argument is the
     * text of a string resource that the caller looks up.
     */
    private OverallStatsItem getStatsItem(String icon, Double value, String title) {
        OverallStatsItem statsItem = new OverallStatsItem();
        statsItem.icon = icon;
        statsItem.title = title;
        statsItem.value = value;
        return statsItem;
    }
}
