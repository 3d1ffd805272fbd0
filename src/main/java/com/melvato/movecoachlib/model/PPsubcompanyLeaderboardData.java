/*
 * Turns one company-wide leaderboard JSON response into UI models: a header, overall stat tiles,
 * office and team rankings, top movers and milestones. The JSONObject constructor does all the
 * parsing, segment by segment, and stat tiles are built through getStatsItem. The "normalized"
 * flag is read in the metadata segment before the office and team loops. Those loops depend on it
 * to choose between active-user and total-user figures. A JSONException ends parsing at the
 * failing key, and earlier segments keep what they parsed.
 */
package com.melvato.movecoachlib.model;

import android.util.Log;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.ChallengesSubcompanyHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeOrTeamResultsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OverallStatsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.SubcompanyTopMoverItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public-field holder. Every list is created at declaration and never replaced, so the lists are
 * non-null even when parsing fails early.
 */
public class PPsubcompanyLeaderboardData {

  private static final String TAG = PPsubcompanyLeaderboardData.class.getSimpleName();

  public ChallengesSubcompanyHeader challengesCompanyHeader = new ChallengesSubcompanyHeader();
  public List<OverallStatsItem> overallStatsItems = new ArrayList<>();
  public List<OfficeOrTeamResultsItem> officeResults = new ArrayList<>();
  public List<OfficeOrTeamResultsItem> teamResults = new ArrayList<>();
  public List<MilestonesItem> milestonesItems = new ArrayList<>();
  public List<SubcompanyTopMoverItem> topMoverItems = new ArrayList<>();
  /**
   * These flags are false unless the key is present with value 1. normalized must be set before
   * the office and team loops read it.
   */
  public boolean normalized;
  public boolean showPoints;
  public boolean normalizedMilesActive;

  /**
   * Leaves the header at its defaults, every list empty and every flag false.
   */
  public PPsubcompanyLeaderboardData() {
  }

  /**
   * Unlike the group variant, the header takes its title from the challenge name and reads no
   * "groups" array. Segments run in a fixed order, and a missing required key aborts all later
   * ones.
   */
  public PPsubcompanyLeaderboardData(JSONObject response) {

    try {

      // metadata segment
      JSONObject challengeMetaData = response.getJSONObject("challengeMeta");
      challengesCompanyHeader.title = challengeMetaData.getString("challengeName");
      challengesCompanyHeader.percentComplete = challengeMetaData.getDouble("percentComplete");
      // goalDist may be a decimal value. It is read as a double and truncated to a whole number.
      challengesCompanyHeader.challengeDistance = (int) challengeMetaData.getDouble("goalDist");
      challengesCompanyHeader.challengeDistanceAchieved = challengeMetaData.getInt("goalDistanceAchieved");

      // Must stay ahead of the office and team loops. Moving it later would make every row use the
      // non-normalized figures.
      if (challengeMetaData.has("normalized")) {
        normalized = challengeMetaData.getInt("normalized") == 1;
      }
      if (challengeMetaData.has("showPoints")) {
        showPoints = challengeMetaData.getInt("showPoints") == 1;
      }
      if (challengeMetaData.has("normalizedMilesActive")) {
        normalizedMilesActive = challengeMetaData.getInt("normalizedMilesActive") == 1;
      }

      // overall stats segment
      JSONObject stats = response.getJSONObject("stats");

      // A tile is added only for keys that are present, and tiles follow this code's order. Labels
      // are abbreviated here, for example "km logged" or "mi logged".
      if (stats.has("tActive")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_users),
                stats.getDouble("tActive"),
                "participants"));
      }

      // The metric setting changes only the label text. The value is not converted.
      if (stats.has("tMiles")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_road),
                stats.getDouble("tMiles"),
                SharedPrefs.getUser().useMetric() ? "km logged" : "mi logged"));
      }

      if (stats.has("stepMiles")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_bullseye),
                stats.getDouble("stepMiles"),
                SharedPrefs.getUser().useMetric() ? "km stepped" : "mi stepped"));
      }

      // Run and walk tiles share the road icon with total distance.
      if (stats.has("runMiles")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_road),
                stats.getDouble("runMiles"),
                SharedPrefs.getUser().useMetric() ? "km ran" : "mi ran"));
      }

      if (stats.has("walkMiles")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_road),
                stats.getDouble("walkMiles"),
                SharedPrefs.getUser().useMetric() ? "km walked" : "mi walked"));
      }

      if (stats.has("bikeMiles")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_bicycle),
                stats.getDouble("bikeMiles"),
                SharedPrefs.getUser().useMetric() ? "km cycled" : "mi cycled"));
      }

      if (stats.has("swimMiles")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_life_ring),
                stats.getDouble("swimMiles"),
                SharedPrefs.getUser().useMetric() ? "km swam" : "mi swam"));
      }

      if (stats.has("tWorkouts")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_tachometer),
                stats.getDouble("tWorkouts"),
                "workouts logged"));
      }

      if (stats.has("milestones")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_trophy),
                stats.getDouble("milestones"),
                "total milestones"));
      }

      if (stats.has("tPoints")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_database),
                stats.getDouble("tPoints"),
                "points earned"));
      }


      // office results segment
      JSONArray jsonOfficesArray = response.getJSONArray("offices");

      // Rank is the array position plus one, so index 0 is "1.", and the server's order is trusted
      // as the ranking.
      for (int i = 0; i < jsonOfficesArray.length(); i++) {
        JSONObject jsonOffice = jsonOfficesArray.getJSONObject(i);

        OfficeOrTeamResultsItem officeItem = new OfficeOrTeamResultsItem();

        officeItem.ranking = (i + 1) + ".";
        officeItem.points = jsonOffice.getDouble("points");
        officeItem.distPerActive = jsonOffice.getDouble("distPerActive");
        officeItem.totalMiles = jsonOffice.getDouble("totalMiles");
        officeItem.activeUsers = jsonOffice.getInt("activeUsers");
        officeItem.distPerTotal = jsonOffice.getDouble("distPerTotal");
        officeItem.totalUsers = jsonOffice.getInt("totalUsers");
        officeItem.normalizedPoints = jsonOffice.getDouble("normalizedPoints");
        officeItem.normalizedPointsActive = jsonOffice.getDouble("normalizedPointsActive");
        // Normalized example: activeUsers 12 and totalUsers 40 give activeTotal "12/40", and
        // avgDistance uses distPerTotal. Otherwise activeTotal is "12" and avgDistance uses
        // distPerActive. getString returns the numeric value as text.
        if (normalized) {
          officeItem.activeTotal = jsonOffice.getString("activeUsers") + "/" + jsonOffice
              .getString("totalUsers");
          officeItem.avgDistance = jsonOffice.getDouble("distPerTotal");
        } else {
          officeItem.activeTotal = jsonOffice.getString("activeUsers");
          officeItem.avgDistance = jsonOffice.getDouble("distPerActive");
        }
        officeItem.distance = jsonOffice.getDouble("totalMiles");
        // The office image is optional and becomes an empty string when absent. The team loop
        // requires it.
        officeItem.imageUrl = jsonOffice.optString("Image");
        officeItem.name = jsonOffice.getString("name");
        officeItem.officeId = jsonOffice.getString("id");
        // subcompId repeats the office id, so consumers can read either field.
        officeItem.subcompId = officeItem.officeId;

        officeResults.add(officeItem);
      }

      // team results segment
      JSONArray jsonTeamArray = response.getJSONArray("execs");

      // Teams get the same fields and normalized handling as offices. They store their id in
      // execId, and officeId and subcompId stay unset.
      for (int i = 0; i < jsonTeamArray.length(); i++) {
        JSONObject jsonTeam = jsonTeamArray.getJSONObject(i);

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
        // Same choice as for offices: normalized shows active/total and average distance over all
        // users.
        if (normalized) {
          teamItem.activeTotal = jsonTeam.getString("activeUsers") + "/" + jsonTeam
              .getString("totalUsers");
          teamItem.avgDistance = jsonTeam.getDouble("distPerTotal");
        } else {
          teamItem.activeTotal = jsonTeam.getString("activeUsers");
          teamItem.avgDistance = jsonTeam.getDouble("distPerActive");
        }
        teamItem.distance = jsonTeam.getDouble("totalMiles");
        teamItem.imageUrl = jsonTeam.getString("Image");
        teamItem.name = jsonTeam.getString("name");
        teamItem.execId = jsonTeam.getString("id");

        teamResults.add(teamItem);
      }

      // top mover segment
      JSONArray jsonTopMoversArray = response.getJSONArray("topMovers");

      for (int i = 0; i < jsonTopMoversArray.length(); i++) {
        JSONObject jsonOffice = jsonTopMoversArray.getJSONObject(i);

        SubcompanyTopMoverItem topMoverItem = new SubcompanyTopMoverItem();

        // The team name always comes from "officeName" here, and no execTeamID is read for top
        // movers.
        topMoverItem.teamName = jsonOffice.getString("officeName");
        topMoverItem.distance = jsonOffice.getDouble("athleteMiles");
        topMoverItem.userName = jsonOffice.getString("fname") + " " + jsonOffice.getString("lname");
        topMoverItem.userImageUrl = jsonOffice.getString("Image");
        topMoverItem.athleteId = jsonOffice.getString("athleteid");
        topMoverItem.officeId = jsonOffice.getString("officeID");
        topMoverItem.points = jsonOffice.getDouble("points");

        topMoverItems.add(topMoverItem);
      }

      // milestones segment
      JSONObject jsonMilestonesObject = response.getJSONObject("milestones");
      // names() is null when the milestones object is empty
      JSONArray jsonMilestonesNameArray = jsonMilestonesObject.names();

      for (int i = 0; jsonMilestonesNameArray != null && i < jsonMilestonesNameArray.length(); i++) {

        JSONObject jsonMilestone = jsonMilestonesObject
            .getJSONObject(jsonMilestonesNameArray.getString(i));
        MilestonesItem milestonesItem = new MilestonesItem();

        milestonesItem.userName =
            jsonMilestone.getString("fname") + " " + jsonMilestone.getString("lname");
        // Unlike the group variant, "team" is required here, so a milestone without it aborts
        // parsing.
        milestonesItem.teamName = jsonMilestone.getString("team");
        milestonesItem.date = jsonMilestone.getString("date");
        milestonesItem.milestoneImageUrl = jsonMilestone.getString("milestone");
        milestonesItem.milestoneId = jsonMilestone.getString("milestoneID");
        milestonesItem.userImageUrl = jsonMilestone.getString("Image");
        milestonesItem.athleteId = jsonMilestone.getString("athleteid");
        milestonesItem.execTeamId = jsonMilestone.getString("execTeamID");
        milestonesItem.officeId = jsonMilestone.getString("officeID");

        // "hi5" is optional. When it is present, iLike, count and list are all required.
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
            // This variant also requires "Location" on every high-five entry.
            highFive.location = jsonHighFive.getString("Location");
            milestonesItem.highFiveData.highFives.add(highFive);
          }
        }

        milestonesItems.add(milestonesItem);
      }

      // newest milestones (highest id) first
      Collections.sort(milestonesItems, new Comparator<MilestonesItem>() {
        @Override
        public int compare(final MilestonesItem object1, final MilestonesItem object2) {
          final int diff =
              Integer.valueOf(object1.milestoneId).intValue() - Integer
                  .valueOf(object2.milestoneId).intValue();
          // Ids 3 and 9 give diff -6, which returns 1, so 9 comes first. Only the sign of the
          // difference matters.
          return diff == 0 ? 0 : diff > 0 ? -1 : 1;
        }
      });

    } catch (JSONException e) {
      // The error is logged and swallowed, so the object stays partly filled.
      e.printStackTrace();
      Log.e(TAG, "Unable to parse json for company leaderboard data!!");
    }
  }

  /**
   * The first parameter is stored as the icon string. Each call returns a new tile.
   */
  private OverallStatsItem getStatsItem(String appName,
      Double value, String title) {
    OverallStatsItem statsItem = new OverallStatsItem();
    statsItem.icon = appName;
    statsItem.title = title;
    statsItem.value = value;
    return statsItem;
  }

}
