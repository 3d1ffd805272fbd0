/*
 * Builds the leaderboard model for one exec group from a JSON response: the group's header,
 * overall stats, ranked individual results, top movers and optional milestones. The constructor
 * parses sections in order, taking challenge-level figures from challengeMeta and the group's
 * name, image and id from the first entry of the groups array. Stats items use the same
 * icon-value-label factory and unit-aware labels as the company view, here with full unit words.
 * Milestones may be absent; when present, they are gathered from a keyed object and sorted by
 * numeric milestone id, highest first. A JSONException stops parsing and leaves only the sections
 * read before it.
 */
package com.melvato.movecoachlib.model;

import android.util.Log;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.ChallengesExecHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.IndividualResultsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OverallStatsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.TopMoverItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPExecLeaderboardData {

    private static final String TAG = PPExecLeaderboardData.class.getSimpleName();
    public ChallengesExecHeader challengesExecHeader = new ChallengesExecHeader();
    /**
     * Lists start empty and are filled only by the JSON constructor, so a failed or partial parse
     * yields empty lists rather than null.
     */
    public List<OverallStatsItem> overallStatsItems = new ArrayList<>();
    public List<IndividualResultsItem> individualResultsItems = new ArrayList<>();
    public List<MilestonesItem> milestonesItems = new ArrayList<>();
    public List<TopMoverItem> topMoverItems = new ArrayList<>();
    /**
     * Each flag is true only when challengeMeta carries the value 1. It stays false when the key
     * is absent or the parse stops before it.
     */
    public boolean normalized;
    public boolean showPoints;
    public boolean normalizedMilesActive;

    /**
     * Produces a blank model with empty lists and false flags, for use without JSON.
     */
    public PPExecLeaderboardData() {
    }

    /**
     * Required keys are read with throwing getters, so a missing key or a wrong type jumps
     * straight to the catch and skips every later section.
     */
    public PPExecLeaderboardData(JSONObject json) {
        try {

            // First we parse out the Challenged meta data
            JSONObject challengeMetaData = json.getJSONObject("challengeMeta");

            // Only the first group is used. An empty groups array makes getJSONObject(0) throw
            // JSONException, so the header and everything after it stay unparsed.
            JSONObject challengeMetaDataGroup =
                    json.getJSONArray("groups").getJSONObject(0);

            challengesExecHeader.execImageUrl = challengeMetaDataGroup.getString("Image");
            challengesExecHeader.title = challengeMetaDataGroup.getString("name");
            // The header mixes sources: title is the group name, while challengeTitle is the
            // challenge name from challengeMeta.
            challengesExecHeader.challengeTitle = challengeMetaData.getString("challengeName");
            challengesExecHeader.execId = challengeMetaDataGroup.getString("id");
            challengesExecHeader.percentComplete = challengeMetaData.getDouble("percentComplete");
            // goalDist may be a decimal value. It is read as a double and truncated to a whole
            // number.
            challengesExecHeader.challengeDistance =
                    (int) challengeMetaData.getDouble("goalDist");
            challengesExecHeader.challengeDistanceAchieved =
                    challengeMetaData.getInt("goalDistanceAchieved");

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
            if (stats.has("tActive")) {
                overallStatsItems.add(
                    getStatsItem(App.getContext().getString(R.string.fa_users),
                        stats.getDouble("tActive"), "participants")
                );
            }
            // The unit label depends on the user's metric setting, while the value is stored as
            // received with no conversion. Each present key appends one item, in the order of
            // these checks.
            if (stats.has("tMiles")) {
                overallStatsItems.add(
                    getStatsItem(App.getContext().getString(R.string.fa_road),
                        stats.getDouble("tMiles"),
                        SharedPrefs.getUser().useMetric() ? "kilometers logged" : "miles logged")
                );
            }
            if (stats.has("stepMiles")) {
                overallStatsItems.add(
                    getStatsItem(App.getContext().getString(R.string.fa_bullseye),
                        stats.getDouble("stepMiles"),
                        SharedPrefs.getUser().useMetric() ? "kilometers stepped" : "miles stepped")
                );
            }
            if (stats.has("runMiles")) {
                overallStatsItems.add(
                    getStatsItem(App.getContext().getString(R.string.fa_road),
                        stats.getDouble("runMiles"),
                        SharedPrefs.getUser().useMetric() ? "kilometers ran" : "miles ran")
                );
            }
            if (stats.has("walkMiles")) {
                overallStatsItems.add(
                    getStatsItem(App.getContext().getString(R.string.fa_road),
                        stats.getDouble("walkMiles"),
                        SharedPrefs.getUser().useMetric() ? "kilometers walked" : "miles walked")
                );
            }
            if (stats.has("bikeMiles")) {
                overallStatsItems.add(
                    getStatsItem(App.getContext().getString(R.string.fa_bicycle),
                        stats.getDouble("bikeMiles"),
                        SharedPrefs.getUser().useMetric() ? "kilometers cycled" : "miles cycled")
                );
            }
            if (stats.has("swimMiles")) {
                overallStatsItems.add(
                        getStatsItem(App.getContext().getString(R.string.fa_life_ring),
                                stats.getDouble("swimMiles"),
                                SharedPrefs.getUser().useMetric() ? "kilometers swam" : "miles swam")
                );
            }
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
            // The points item is added whenever tPoints is present, whatever showPoints holds.
            if (stats.has("tPoints")) {
                overallStatsItems.add(
                    getStatsItem(App.getContext().getString(R.string.fa_database),
                        stats.getDouble("tPoints"), "points earned")
                );
            }


            // Parse individual results
            JSONArray jsonIndividualResultsArray = json.getJSONArray("individualResults");

            // Ranking text follows array position, so index 0 becomes "1." and the server's order
            // is the displayed order.
            for (int i = 0; i < jsonIndividualResultsArray.length(); i++) {

                JSONObject jsonIndividualResult = jsonIndividualResultsArray.getJSONObject(i);

                IndividualResultsItem individualResultsItem = new IndividualResultsItem();
                individualResultsItem.ranking = (i+1) + ".";
                individualResultsItem.points = jsonIndividualResult.getDouble("points");
                individualResultsItem.imageUrl = jsonIndividualResult.getString("Image");
                individualResultsItem.athleteType = jsonIndividualResult.getString("athleteType");
                // goal is kept as text, exactly as received, and is not converted to a number.
                individualResultsItem.goal = jsonIndividualResult.getString("goal");
                // The display name is the first and last name joined by a single space.
                individualResultsItem.name = jsonIndividualResult.getString("fname") + " " +
                        jsonIndividualResult.getString("lname");
                individualResultsItem.totalDistance = jsonIndividualResult.getDouble("athleteMiles");
                individualResultsItem.athleteId = jsonIndividualResult.getString("athleteid");

                individualResultsItems.add(individualResultsItem);
            }


            // Parse out top movers
            JSONArray jsonTopMoversArray = json.getJSONArray("topMovers");
            // Same mapping as the company view's top movers; the order is the array order from the
            // server.
            for (int i = 0; i < jsonTopMoversArray.length(); i++) {
                JSONObject jsonOffice = jsonTopMoversArray.getJSONObject(i);

                TopMoverItem topMoverItem = new TopMoverItem();
                topMoverItem.points = jsonOffice.getDouble("points");
                topMoverItem.teamName = jsonOffice.getString("officeName");
                topMoverItem.distance = jsonOffice.getDouble("athleteMiles");
                topMoverItem.userName = jsonOffice.getString("fname") + " " +
                        jsonOffice.getString("lname");
                topMoverItem.userImageUrl = jsonOffice.getString("Image");
                topMoverItem.athleteId = jsonOffice.getString("athleteid");
                topMoverItem.officeId = jsonOffice.getString("officeID");

                topMoverItems.add(topMoverItem);
            }

            // Parse milestones (optional)
            JSONObject jsonMilestonesObject = json.optJSONObject("milestones");

            if ( jsonMilestonesObject != null ) {

                JSONArray jsonMilestonesNameArray = jsonMilestonesObject.names();

                // names() is null for an empty object, hence the null check in the loop condition.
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
                    if (jsonMilestone.has("hi5")) {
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
                            milestonesItem.highFiveData.highFives.add(highFive);
                        }


                    }

                    milestonesItems.add(milestonesItem);
                }
            }

            // Sort milestones
            Collections.sort(milestonesItems, new Comparator<MilestonesItem>() {
                @Override
                public int compare(MilestonesItem lhs, MilestonesItem rhs) {

                    // Highest numeric id first: ids "3" and "10" give subVal -7, so the comparator
                    // returns 1 and "10" sorts before "3". Ids that are not numbers make
                    // Integer.valueOf throw NumberFormatException, which this catch does not
                    // cover.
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
            // The error is logged and swallowed, so the constructor returns normally with whatever
            // was filled before the failure.
            e.printStackTrace();
            Log.e(TAG, "Unable to parse json for exec leaderboard data!!");
        }
    }


    /**
     * Packs the icon text, value and label into one OverallStatsItem for the stats list.
     */
    private OverallStatsItem getStatsItem(String icon, Double value, String title) {
        OverallStatsItem statsItem = new OverallStatsItem();
        statsItem.icon = icon;
        statsItem.title = title;
        statsItem.value = value;
        return statsItem;
    }
}
