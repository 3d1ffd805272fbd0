/*
 * Builds the view models for an office challenge leaderboard screen from one JSON response. The
 * constructor reads the header from "challengeMeta" and from the first entry of "groups". It then
 * fills overallStatsItems from optional "stats" keys through getStatsItem, individualResultsItems
 * from "individualResults" in array order, topMoverItems from "topMovers", and milestonesItems
 * from the "milestones" object, which it then sorts by numeric milestone ID, highest first. Stat
 * labels follow the user's metric setting, and team names follow App.isSalesforce(). A
 * JSONException stops the parse and is only logged, so lists built after that point stay empty or
 * partly filled.
 */
package com.melvato.movecoachlib.model;

import android.util.Log;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.ChallengesOfficeHeader;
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

public class PPOfficeLeaderboardData {

    private static final String TAG = PPOfficeLeaderboardData.class.getSimpleName();

    /**
     * Created eagerly so the header is non-null even when parsing fails or the no-argument
     * constructor is used.
     */
    public ChallengesOfficeHeader challengesOfficeHeader = new ChallengesOfficeHeader();
    public List<OverallStatsItem> overallStatsItems = new ArrayList<>();
    public List<IndividualResultsItem> individualResultsItems = new ArrayList<>();
    public List<MilestonesItem> milestonesItems = new ArrayList<>();
    public List<TopMoverItem> topMoverItems = new ArrayList<>();
    /**
     * These three flags stay false unless the matching key is present and equals 1.
     */
    public boolean normalized;
    public boolean showPoints;
    public boolean normalizedMilesActive;

    public PPOfficeLeaderboardData() {}

    public PPOfficeLeaderboardData(JSONObject jsonResult) {
        try {
            JSONObject jsonChallengeMeta = jsonResult.getJSONObject("challengeMeta");
            // Only the first group is read; an empty "groups" array makes getJSONObject(0) throw,
            // which aborts the whole parse.
            JSONObject jsonGroup = jsonResult.getJSONArray("groups").getJSONObject(0);

            challengesOfficeHeader.title = jsonGroup.getString("name");
            challengesOfficeHeader.challengeTitle = jsonChallengeMeta.getString("challengeName");
            challengesOfficeHeader.officeId = jsonGroup.getString("id");
            challengesOfficeHeader.percentComplete = jsonChallengeMeta.getDouble("percentComplete");
            // goalDist may be a decimal value. It is read as a double and truncated to a whole
            // number.
            challengesOfficeHeader.challengeDistance = (int) jsonChallengeMeta.getDouble("goalDist");
            challengesOfficeHeader.challengeDistanceAchieved = jsonChallengeMeta.getInt("goalDistanceAchieved");
            challengesOfficeHeader.officeImageUrl = jsonChallengeMeta.getString("Image");

            // These keys are optional, unlike the header fields above, whose absence aborts
            // parsing.
            if (jsonChallengeMeta.has("normalized")) {
                normalized = jsonChallengeMeta.getInt("normalized") == 1;
            }
            if (jsonChallengeMeta.has("showPoints")) {
                showPoints = jsonChallengeMeta.getInt("showPoints") == 1;
            }
            if (jsonChallengeMeta.has("normalizedMilesActive")) {
                normalizedMilesActive = jsonChallengeMeta.getInt("normalizedMilesActive") == 1;
            }

            JSONObject jsonStatsObject = jsonResult.getJSONObject("stats");

            // Each stat is added only when its key exists, so the list order follows this fixed
            // sequence of checks and an absent stat leaves no gap.
            if (jsonStatsObject.has("tActive")) {
                overallStatsItems.add(getStatsItem(App.getContext().getString(R.string.fa_users), jsonStatsObject.getDouble("tActive"), "participants"));
            }
            if (jsonStatsObject.has("tMiles")) {
                // Only the label text depends on useMetric; the value is passed through unchanged,
                // with no unit conversion here.
                overallStatsItems.add(getStatsItem(App.getContext().getString(R.string.fa_road), jsonStatsObject.getDouble("tMiles"), SharedPrefs.getUser().useMetric() ? "kilometers logged" : "miles logged"));
            }
            if (jsonStatsObject.has("stepMiles")) {
                overallStatsItems.add(getStatsItem(App.getContext().getString(R.string.fa_bullseye), jsonStatsObject.getDouble("stepMiles"), SharedPrefs.getUser().useMetric() ? "kilometers stepped" : "miles stepped"));
            }
            if (jsonStatsObject.has("runMiles")) {
                overallStatsItems.add(getStatsItem(App.getContext().getString(R.string.fa_road), jsonStatsObject.getDouble("runMiles"), SharedPrefs.getUser().useMetric() ? "kilometers ran" : "miles ran"));
            }
            if (jsonStatsObject.has("walkMiles")) {
                overallStatsItems.add(getStatsItem(App.getContext().getString(R.string.fa_road), jsonStatsObject.getDouble("walkMiles"), SharedPrefs.getUser().useMetric() ? "kilometers walked" : "miles walked"));
            }
            if (jsonStatsObject.has("bikeMiles")) {
                overallStatsItems.add(getStatsItem(App.getContext().getString(R.string.fa_bicycle), jsonStatsObject.getDouble("bikeMiles"), SharedPrefs.getUser().useMetric() ? "kilometers cycled" : "miles cycled"));
            }
            if (jsonStatsObject.has("swimMiles")) {
                overallStatsItems.add(getStatsItem(App.getContext().getString(R.string.fa_life_ring), jsonStatsObject.getDouble("swimMiles"), SharedPrefs.getUser().useMetric() ? "kilometers swam" : "miles swam"));
            }
            if (jsonStatsObject.has("tWorkouts")) {
                overallStatsItems.add(getStatsItem(App.getContext().getString(R.string.fa_tachometer), jsonStatsObject.getDouble("tWorkouts"), "workouts logged"));
            }
            if (jsonStatsObject.has("milestones")) {
                overallStatsItems.add(getStatsItem(App.getContext().getString(R.string.fa_trophy), jsonStatsObject.getDouble("milestones"), "total milestones"));
            }
            if (jsonStatsObject.has("tPoints")) {
                overallStatsItems.add(getStatsItem(App.getContext().getString(R.string.fa_database), jsonStatsObject.getDouble("tPoints"), "points earned"));
            }

            //individual results
            JSONArray jsonIndividualResultsArray = jsonResult.getJSONArray("individualResults");

            // The ranking comes from array position, not from points: the third element gets "3."
            // whatever its score, so the rank shown depends on the order the server sends.
            for (int i = 0; i < jsonIndividualResultsArray.length(); i++) {
                JSONObject jsonIndividualResult = jsonIndividualResultsArray.getJSONObject(i);

                IndividualResultsItem individualResultsItem = new IndividualResultsItem();
                individualResultsItem.ranking = (i+1) + ".";
                individualResultsItem.points = jsonIndividualResult.getDouble("points");
                individualResultsItem.imageUrl = jsonIndividualResult.getString("Image");
                individualResultsItem.athleteType = jsonIndividualResult.getString("athleteType");
                individualResultsItem.goal = jsonIndividualResult.getString("goal");
                // Builds the display name as first name, a space, then last name; the same joining
                // is used for top movers and milestones.
                individualResultsItem.name = jsonIndividualResult.getString("fname") + " " +
                        jsonIndividualResult.getString("lname");
                individualResultsItem.totalDistance =jsonIndividualResult.getDouble("athleteMiles");
                individualResultsItem.athleteId = jsonIndividualResult.getString("athleteid");
                individualResultsItems.add(individualResultsItem);
            }

            //top movers
            JSONArray jsonTopMoversArray = jsonResult.getJSONArray("topMovers");

            for (int i = 0; i < jsonTopMoversArray.length(); i++) {
                JSONObject jsonOffice = jsonTopMoversArray.getJSONObject(i);

                TopMoverItem topMoverItem = new TopMoverItem();
                // Only one of execName or officeName is read, depending on the flag, but
                // execTeamID and officeID are both required for every entry.
                if (App.isSalesforce()) {
                    topMoverItem.teamName = jsonOffice.getString("execName");
                } else {
                    topMoverItem.teamName = jsonOffice.getString("officeName");
                }
                topMoverItem.distance = jsonOffice.getDouble("athleteMiles");
                topMoverItem.userName = jsonOffice.getString("fname") + " " + jsonOffice.getString("lname");
                topMoverItem.userImageUrl = jsonOffice.getString("Image");
                topMoverItem.athleteId = jsonOffice.getString("athleteid");
                topMoverItem.execTeamId = jsonOffice.getString("execTeamID");
                topMoverItem.officeId = jsonOffice.getString("officeID");
                topMoverItem.points = jsonOffice.getDouble("points");
                topMoverItems.add(topMoverItem);
            }

            //milestones
            JSONObject jsonMilestonesObject = jsonResult.getJSONObject("milestones");

            // names() is null for an empty object
            JSONArray jsonMilestonesNameArray = jsonMilestonesObject.names();

            // The null check runs on every pass, so an empty milestones object yields no items
            // instead of throwing.
            for (int i = 0; jsonMilestonesNameArray != null && i < jsonMilestonesNameArray.length(); i++) {
                JSONObject jsonMilestone = jsonMilestonesObject.getJSONObject(jsonMilestonesNameArray.getString(i));

                MilestonesItem milestonesItem = new MilestonesItem();
                milestonesItem.userName = jsonMilestone.getString("fname") + " " +
                        jsonMilestone.getString("lname");

                if (App.isSalesforce()) {
                    // optString is used here, so a missing team key gives "" rather than aborting
                    // the parse as the get calls around it would.
                    milestonesItem.teamName = jsonMilestone.optString("execName");
                } else {
                    milestonesItem.teamName = jsonMilestone.optString("team");
                }

                milestonesItem.date = jsonMilestone.getString("date");
                milestonesItem.milestoneImageUrl = jsonMilestone.getString("milestone");
                milestonesItem.milestoneId = jsonMilestone.getString("milestoneID");
                milestonesItem.userImageUrl = jsonMilestone.getString("Image");
                milestonesItem.athleteId = jsonMilestone.getString("athleteid");
                milestonesItem.execTeamId = jsonMilestone.getString("execTeamID");
                milestonesItem.officeId = jsonMilestone.getString("officeID");

                //high fives
                if (jsonMilestone.has("hi5")) {
                    JSONObject jsonHighFiveData = jsonMilestone.getJSONObject("hi5");

                    // iLike and count are taken from the server as given and are not derived from
                    // the length of "list".
                    milestonesItem.highFiveData.iLike = jsonHighFiveData.getInt("iLike");
                    milestonesItem.highFiveData.count = jsonHighFiveData.getInt("count");

                    JSONArray jsonArrayHighFive = jsonHighFiveData.getJSONArray("list");

                    // Each entry in "list" is appended in array order, and every field is
                    // required.
                    for (int j = 0; j<jsonArrayHighFive.length(); j++) {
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

            // Sorts with the highest milestone ID first; for example, IDs "3", "10" and "7" end up
            // ordered 10, 7, 3. Integer.valueOf throws NumberFormatException on a non-numeric ID,
            // and that exception is not a JSONException, so the catch below does not handle it.
            Collections.sort(milestonesItems, new Comparator<MilestonesItem>() {
                @Override
                public int compare(MilestonesItem milestonesItem1, MilestonesItem milestonesItem2) {
                    int lhsMilestoneID = Integer.valueOf(milestonesItem1.milestoneId);
                    int rhsMilestoneID = Integer.valueOf(milestonesItem2.milestoneId);

                    // The comparator maps the sign of the difference to -1 or 1 with the direction
                    // reversed, which gives the descending order; equal IDs keep their relative
                    // order because Collections.sort is stable.
                    int compareCount = lhsMilestoneID - rhsMilestoneID;

                    if (compareCount == 0) {
                        return 0;
                    } else if (compareCount > 0) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to parse json for office leaderboard data!!");
        }
    }

    /**
     * Packs one overall-stat row. The value arrives as a boxed Double from getDouble, so tActive
     * and tWorkouts counts are stored as doubles as well.
     */
    private OverallStatsItem getStatsItem(String icon, Double value, String title) {
        OverallStatsItem overallStatsItem = new OverallStatsItem();
        overallStatsItem.icon = icon;
        overallStatsItem.title = title;
        overallStatsItem.value = value;
        return overallStatsItem;
    }
}//end PPOfficeLeaderboardData
