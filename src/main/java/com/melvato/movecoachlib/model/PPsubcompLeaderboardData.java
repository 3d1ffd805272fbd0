/*
 * Turns one leaderboard JSON response for a single group into UI models: a header, overall stat
 * tiles, individual rankings, top movers and milestones. All parsing happens in the JSONObject
 * constructor, which fills the public fields segment by segment. Stat tiles are built through
 * getStatsItem, with icons from string resources and unit labels picked by the user's metric
 * setting. Milestones are sorted by descending id once they are all collected. A JSONException
 * stops parsing at the failing key and is logged, so segments parsed earlier keep their data and
 * later ones stay empty.
 */
package com.melvato.movecoachlib.model;

import android.util.Log;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.ChallengesSubcompHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.IndividualResultsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesItem;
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
 * Holder with public fields. Every list is created at declaration and never reassigned, so the
 * lists are non-null even after a failed parse.
 */
public class PPsubcompLeaderboardData {

  private static final String TAG = PPsubcompLeaderboardData.class.getSimpleName();

  public ChallengesSubcompHeader challengesOfficeHeader = new ChallengesSubcompHeader();
  public List<OverallStatsItem> overallStatsItems = new ArrayList<>();
  public List<IndividualResultsItem> individualResultsItems = new ArrayList<>();
  public List<MilestonesItem> milestonesItems = new ArrayList<>();
  public List<SubcompanyTopMoverItem> topMoverItems = new ArrayList<>();
  /**
   * These flags stay false when the key is absent and become true only when the value is exactly
   * 1, so 0 or 2 both give false.
   */
  public boolean normalized;
  public boolean showPoints;
  public boolean normalizedMilesActive;

  /**
   * Leaves the header at its defaults, every list empty and every flag false.
   */
  public PPsubcompLeaderboardData() {
  }

  /**
   * The segments are read in a fixed order, and any missing required key aborts everything after
   * it. For example, a missing "topMovers" array keeps the individual results but leaves top
   * movers and milestones empty.
   */
  public PPsubcompLeaderboardData(JSONObject response) {

    try {

      // metadata segment
      JSONObject challengeMetaData = response.getJSONObject("challengeMeta");
      // Only the first entry of "groups" is used. An empty array throws here, before any header
      // field is set.
      JSONObject challengeMetaDataGroup = response.getJSONArray("groups").getJSONObject(0);
      challengesOfficeHeader.title = challengeMetaDataGroup.getString("name");
      challengesOfficeHeader.challengeTitle = challengeMetaData.getString("challengeName");
      challengesOfficeHeader.officeId = challengeMetaDataGroup.getString("id");
      challengesOfficeHeader.percentComplete = challengeMetaData.getDouble("percentComplete");
      // goalDist may be a decimal value. It is read as a double and truncated to a whole number.
      challengesOfficeHeader.challengeDistance = (int) challengeMetaData.getDouble("goalDist");
      challengesOfficeHeader.challengeDistanceAchieved = challengeMetaData
          .getInt("goalDistanceAchieved");
      challengesOfficeHeader.officeImageUrl = challengeMetaData.getString("Image");

      // The key is checked with has(), but a present value that is not numeric still throws and
      // aborts the parse.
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

      // A tile is added only when its key is present, so tile order follows this code and not the
      // JSON. A response with only tMiles and tPoints yields two tiles: miles logged, then points
      // earned.
      if (stats.has("tActive")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_users), stats.getDouble("tActive"),
                "participants"));
      }

      // useMetric changes only the label. The value is passed on exactly as the server sent it,
      // with no unit conversion here.
      if (stats.has("tMiles")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_road), stats.getDouble("tMiles"),
                SharedPrefs.getUser().useMetric() ? "kilometers logged" : "miles logged"));
      }

      if (stats.has("stepMiles")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_bullseye), stats.getDouble("stepMiles"),
                SharedPrefs.getUser().useMetric() ? "kilometers stepped" : "miles stepped"));
      }

      if (stats.has("runMiles")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_road), stats.getDouble("runMiles"),
                SharedPrefs.getUser().useMetric() ? "kilometers ran" : "miles ran"));
      }

      if (stats.has("walkMiles")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_road), stats.getDouble("walkMiles"),
                SharedPrefs.getUser().useMetric() ? "kilometers walked" : "miles walked"));
      }

      if (stats.has("bikeMiles")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_bicycle), stats.getDouble("bikeMiles"),
                SharedPrefs.getUser().useMetric() ? "kilometers cycled" : "miles cycled"));
      }

      if (stats.has("swimMiles")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_life_ring), stats.getDouble("swimMiles"),
                SharedPrefs.getUser().useMetric() ? "kilometers swam" : "miles swam"));
      }

      if (stats.has("tWorkouts")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_tachometer), stats.getDouble("tWorkouts"),
                "workouts logged"));
      }

      if (stats.has("milestones")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_trophy), stats.getDouble("milestones"),
                "total milestones"));
      }

      if (stats.has("tPoints")) {
        overallStatsItems
            .add(getStatsItem(App.getContext().getString(R.string.fa_database), stats.getDouble("tPoints"),
                "points earned"));
      }


      // individual results segment
      JSONArray jsonIndividualResultsArray = response.getJSONArray("individualResults");

      // Rank comes from the array position, so the list must already arrive sorted. Index 0
      // becomes "1.", and tied scores still get distinct ranks.
      for (int i = 0; i < jsonIndividualResultsArray.length(); i++) {
        JSONObject jsonIndividualResult = jsonIndividualResultsArray.getJSONObject(i);

        IndividualResultsItem individualResultsItem = new IndividualResultsItem();

        individualResultsItem.ranking = (i + 1) + ".";
        individualResultsItem.points = jsonIndividualResult.getDouble("points");
        individualResultsItem.imageUrl = jsonIndividualResult.getString("Image");
        individualResultsItem.athleteType = jsonIndividualResult.getString("athleteType");
        individualResultsItem.goal = jsonIndividualResult.getString("goal");
        // First and last name are joined with one space, so an empty last name leaves a trailing
        // space.
        individualResultsItem.name =
            jsonIndividualResult.getString("fname") + " " + jsonIndividualResult
                .getString("lname");
        individualResultsItem.totalDistance = jsonIndividualResult.getDouble("athleteMiles");
        individualResultsItem.athleteId = jsonIndividualResult.getString("athleteid");

        individualResultsItems.add(individualResultsItem);

      }

      // top mover segment
      JSONArray jsonTopMoversArray = response.getJSONArray("topMovers");

      for (int i = 0; i < jsonTopMoversArray.length(); i++) {
        JSONObject jsonOffice = jsonTopMoversArray.getJSONObject(i);

        SubcompanyTopMoverItem topMoverItem = new SubcompanyTopMoverItem();

        // Only one of the two team-name keys is read, depending on App.isSalesforce(). That key is
        // required because getString throws when it is absent.
        if (App.isSalesforce()) {
          topMoverItem.teamName = jsonOffice.getString("execName");
        } else {
          topMoverItem.teamName = jsonOffice.getString("officeName");
        }
        topMoverItem.distance = jsonOffice.getDouble("athleteMiles");
        topMoverItem.userName = jsonOffice.getString("fname") + " " + jsonOffice.getString("lname");
        topMoverItem.userImageUrl = jsonOffice.getString("Image");
        topMoverItem.athleteId = jsonOffice.getString("athleteid");
        // Both ids are required in either branch, even though only one team-name key is used.
        topMoverItem.execTeamId = jsonOffice.getString("execTeamID");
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

        if (App.isSalesforce()) {
          // optString yields an empty string when the key is absent, unlike the other milestone
          // fields, which are required.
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
        // "hi5" is optional. Without it, highFiveData is left exactly as MilestonesItem created
        // it.
        if ( jsonMilestone.has("hi5") ) {
          JSONObject jsonHighFiveData = jsonMilestone.getJSONObject("hi5");
          milestonesItem.highFiveData.iLike = jsonHighFiveData.getInt("iLike");
          milestonesItem.highFiveData.count = jsonHighFiveData.getInt("count");

          JSONArray jsonArrayHighFive = jsonHighFiveData.getJSONArray("list");

          // Each list entry becomes one HighFive and is appended in array order. All five keys are
          // required.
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

      // newest milestones (highest id) first
      Collections.sort(milestonesItems, new Comparator<MilestonesItem>() {
        @Override
        public int compare(final MilestonesItem object1, final MilestonesItem object2) {
          final int diff =
              Integer.valueOf(object1.milestoneId).intValue() - Integer
                  .valueOf(object2.milestoneId).intValue();
          // For ids 7 and 3, diff is 4, which returns -1, so 7 sorts before 3. Equal ids return 0,
          // and the stable sort keeps them in names() order.
          return diff == 0 ? 0 : diff > 0 ? -1 : 1;
        }
      });

    } catch (JSONException e) {
      // The exception is swallowed after logging, so callers get a partly filled object rather
      // than an error.
      e.printStackTrace();
      Log.e(TAG, "Unable to parse json for office leaderboard data!!");
    }
  }

  /**
   * Only bundles its arguments; each call creates a new tile. The value is boxed from the double
   * returned by getDouble.
   */
  private OverallStatsItem getStatsItem(String icon,
      Double value, String title) {
    OverallStatsItem statsItem = new OverallStatsItem();
    statsItem.icon = icon;
    statsItem.title = title;
    statsItem.value = value;
    return statsItem;
  }

}
