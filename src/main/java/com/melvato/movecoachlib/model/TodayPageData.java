/*
 * Describes the Today page response as nested classes that Gson fills by matching each
 * @SerializedName key, so field names may differ from the JSON keys. The top level groups activity
 * totals, display flags, a workout assignment, leaderboard, milestones and graph data. Any key
 * missing from the response leaves its field at the Java default: null for objects and strings, 0
 * for numbers. The nesting follows the JSON, so graph points sit at
 * activityGraph.data[i].values[j].
 */
package com.melvato.movecoachlib.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Model object representing data of the page "Today".
 */
public class TodayPageData {

    @SerializedName("noGoalMessage")
    public String noGoalMessage;

    @SerializedName("activity")
    public Activity activity;

    public class Activity {

        @SerializedName("points")
        public int points;

        @SerializedName("time")
        public String time;

        @SerializedName("distance")
        public Distance distance;

        public class Distance {

            @SerializedName("value")
            public String value;

            @SerializedName("label")
            public String label;
        }
    }

    /**
     * Filled from the JSON key "flags", not "pageFlags".
     */
    @SerializedName("flags")
    public PageFlags pageFlags;

    /*
        "showTimeFlag": "1",
		"showMilesFlag": "1",
		"showPointsFlag": "1",
		"showLbMilesAddedFlag": "0",
		"showLeaderBoardFlag": "0",
		"showLbRank": "1",
		"showLbOfficePos": "0",
		"showNewGoalFlag": "0",
		"normalizedMilesActive": "1",
		"normalized": "0",
		"completedFlag": "0",
		"dailyActivity": "1",
		"gpsFlag" : "0"

     */

    public class PageFlags {

        /**
         * Each flag is an int, 0 or 1 in the sample. The sample sends them quoted, such as "1",
         * and Gson's number reading accepts that as an int.
         */
        @SerializedName("showTimeFlag")
        public int showTime;

        @SerializedName("showMilesFlag")
        public int showMiles;

        @SerializedName("showPointsFlag")
        public int showPoints;

        @SerializedName("showLbMilesAddedFlag")
        public int showLbMilesAdded;

        @SerializedName("showLeaderBoardFlag")
        public int showLeaderboard;

        @SerializedName("showLbRank")
        public int showLbRank;

        @SerializedName("showLbOfficePos")
        public int showLbOfficePos;

        @SerializedName("showNewGoalFlag")
        public int showNewGoal;

        @SerializedName("normalizedMilesActive")
        public int normalizedMilesActive;

        @SerializedName("normalized")
        public int normalized;

        /**
         * Read from "completedFlag". This is separate from the top-level "completed" key, which
         * fills the long field at the end of this class.
         */
        @SerializedName("completedFlag")
        public int completed;

        @SerializedName("dailyActivity")
        public int dailyActivity;

        @SerializedName("gpsFlag")
        public int gpsFlag;
    }

    /*
    "assignment": {
		"name": "Run Easy",
		"workout": {
			"video": "0",
			"warmUp": "10 minutes effort 3",
			"assignment": "50 minutes effort 4",
			"coolDown": "10 minutes effort 3"
		},
		"workoutDisplay": "Workout Assignment"
	},
     */
    @SerializedName("assignment")
    public Assignment assignment;

    /**
     * In the sample the name is "Run Easy", and workout holds the warm-up, main and cool-down
     * text.
     */
    public class Assignment {

        @SerializedName("workoutDisplay")
        public String workoutDisplay;  // "Workout Assignment"

        @SerializedName("name")
        public String name;

        @SerializedName("workout")
        public Workout workout;

        public class Workout {

            @SerializedName("video")
            public String video;

            @SerializedName("warmUp")
            public String warmUp;

            /**
             * Uses the same key name as the enclosing "assignment" object, but here it holds only
             * the main-set text, such as "50 minutes effort 4".
             */
            @SerializedName("assignment")
            public String assignment;

            @SerializedName("coolDown")
            public String coolDown;

        }
    }

    /*
    "leaderboard": {
		"office": {},
		"contribution": {},
		"rank": {}
	 }
	 */

    @SerializedName("leaderboard")
    public Leaderboard leaderboard;

    /**
     * The sample sends office, contribution and rank as empty objects, which leaves every field
     * inside them null or 0.
     */
    public class Leaderboard {

        @SerializedName("label")
        public String label;

        @SerializedName("office")
        public Office office;

        public class Office {

            @SerializedName("label")
            public String label;

            @SerializedName("value")
            public String value;
        }

        @SerializedName("contribution")
        public Contribution contribution;

        public class Contribution {

            @SerializedName("label")
            public String label;

            /**
             * Unlike the other leaderboard values, this is a double, so the JSON must hold a
             * number here.
             */
            @SerializedName("value")
            public double value;
        }

        @SerializedName("rank")
        public Rank rank;

        public class Rank {

            @SerializedName("rank")
            public String rank;

            @SerializedName("label")
            public String label;
        }
    }

    /*
    "milestoneList": [
		{
			"currentMilestoneVerb": "You Just Empire State Building " +
									" Ran.",
			"nextMilestone": "903d",
			"distanceToNext": "500.3 miles"
		}
	],
     */

    @SerializedName("milestoneList")
    public MilestoneData[] milestoneDataList;

    /**
     * One entry of the "milestoneList" array. The sample entry has no "currentMilestone" key, so
     * that field stays null for it.
     */
    public class MilestoneData {

        @SerializedName("currentMilestone")
        public String currentMilestoneImageUrl;

        @SerializedName("currentMilestoneVerb")
        public String currentMilestoneVerb;

        @SerializedName("nextMilestone")
        public String nextMilestone;

        @SerializedName("distanceToNext")
        public String distanceToNext;
    }

    @SerializedName("activityGraph")
    public ActivityGraphData activityGraphData;

    /**
     * The axis labels sit at this level, while the plotted series are in data, one GraphData per
     * entry.
     */
    public class ActivityGraphData {

        @SerializedName("yLabel")
        public String yAxisLabel;

        @SerializedName("unitLong")
        public String unitLongFormat;

        @SerializedName("yLabelDesc")
        public String yAxisUnit;

        /**
         * One series running from startDate to endDate, with short and long x-axis labels and its
         * points in graphValues.
         */
        public class GraphData {

            @SerializedName("startDate")
            public String startDate;

            @SerializedName("endDate")
            public String endDate;

            @SerializedName("xLabelShort")
            public String xLabelShortFormat;

            @SerializedName("xLabelLong")
            public String xLabelLongFormat;

            public class GraphValue {

                @SerializedName("value")
                public double value;

                @SerializedName("name")
                public String name;  // "Today"

                @SerializedName("displayValue")
                public double displayValue;
            }

            @SerializedName("values")
            public ArrayList<GraphValue> graphValues;
        }

        @SerializedName("data")
        public ArrayList<GraphData> data;

        /**
         * The "displayOrder" strings are kept as given; nothing in this class reorders data by
         * them.
         */
        @SerializedName("displayOrder")
        public ArrayList<String> xAxisDisplayOrder;
    }

    /*
    "completed": 1
     */

    @SerializedName("completed")
    public long completed;

}
