/*
 * Maps a stats JSON object (org.json) into four optional sections: person totals, workout stats
 * split into weekly and monthly current/past figures, company figures and a milestone schedule.
 * Each section and sub-block is built by its own constructor only when its key is present;
 * otherwise the field stays null, so callers must null-check every level. Numeric keys use opt*
 * lookups that fall back to 0. Nested objects are fetched with getJSONObject inside try blocks
 * that print a JSONException and carry on.
 */
package com.melvato.movecoachlib.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All the stats for a Full User
 */
public class PPUserFullStats {
	/**
	 * Top-level keys checked in the constructor, each selecting one child object.
	 */
	private static final String PERSON_STATS = "personStats";
	private static final String WORKOUT_STATS = "workoutStats";
	private static final String COMPANY_STATS = "companyStats";
	private static final String MILESTONE_SCHEDULE = "milestoneSchedule";
	
	public PersonStats personStats;
	public WorkoutStats workoutStats;
	public CompanyStats companyStats;
	public MilestoneSchedule milestoneSchedule;
	

	static public class PersonStats {
		private static final String TOTAL_DISTANCE = "totalDistance";
		private static final String MILESTONES = "milestones";
		private static final String LBS = "lbs";
		private static final String STEPPED_MILES = "steppedMiles";
		private static final String BIKE_MILES = "bikeMiles";
		private static final String SWIM_MILES = "swimMiles";
		private static final String RUN_MILES = "runMiles";
		private static final String WALK_MILES = "walkMiles";
		private static final String POINTS = "tPoints";
		private static final String WORKOUTS = "workouts";
		
		public int workouts;
		public double walkMiles;
		public double runMiles;
		public double swimMiles;
		public double bikeMiles;
		public double steppedMiles;
		public double lbs;
		public double milestones;
		public double totalDistance;
		public double points;

		/**
		 * Missing or non-numeric keys yield 0 here, because optInt defaults to 0 and every
		 * optDouble call passes 0 explicitly.
		 */
		public PersonStats(JSONObject json) {
			this.workouts = json.optInt(WORKOUTS);
			this.walkMiles = json.optDouble(WALK_MILES, 0);
			this.runMiles = json.optDouble(RUN_MILES, 0);
			this.swimMiles = json.optDouble(SWIM_MILES, 0);
			this.bikeMiles = json.optDouble(BIKE_MILES, 0);
			this.steppedMiles = json.optDouble(STEPPED_MILES, 0);
			this.lbs = json.optDouble(LBS, 0);
			// milestones is a double but is read with optInt, so a value like 2.7 arrives as 2.0.
			this.milestones = json.optInt(MILESTONES);
			this.totalDistance = json.optDouble(TOTAL_DISTANCE, 0);
			this.points = json.optDouble(POINTS, 0);
		}
	}

	static public class WorkoutStats {
		private static final String ATHLETE_TYPE = "athleteType";
		private static final String ATHLETE_VERB = "athleteVerb";
		private static final String WEEKLY = "weekly";
		private static final String MONTHLY = "monthly";

		/**
		 * Weekly and Monthly are structurally identical, so keep their key constants and parsing
		 * in step when changing either.
		 */
		static public class Weekly {
			private static final String CURRENT = "current";
			private static final String PAST = "past";
			
			static public class Past {
				private static final String WORKOUT = "workout";
				private static final String ATHLETE_OTHER_TYPE_MILES = "athleteOtherTypeMiles";
				private static final String ATHLETE_TYPE_MILES = "athleteTypeMiles";
				public double atheleteTypeMiles;
				public double athleteOtherTypeMiles;
				public int workout;

				public Past(JSONObject json) {
					this.atheleteTypeMiles = json.optDouble(ATHLETE_TYPE_MILES, 0);
					this.athleteOtherTypeMiles = json.optDouble(ATHLETE_OTHER_TYPE_MILES, 0);
					this.workout = json.optInt(WORKOUT);
				}
			}

			static public class Current {
				private static final String WORKOUT = "workout";
				private static final String ATHLETE_OTHER_TYPE_MILES = "athleteOtherTypeMiles";
				private static final String ATHLETE_TYPE_MILES = "athleteTypeMiles";
				public double atheleteTypeMiles;
				public double athleteOtherTypeMiles;
				public int workout;
				
				public Current(JSONObject json) {
					this.atheleteTypeMiles = json.optDouble(ATHLETE_TYPE_MILES, 0);
					this.athleteOtherTypeMiles = json.optDouble(ATHLETE_OTHER_TYPE_MILES,0);
					this.workout = json.optInt(WORKOUT);
				}
			}

			public Weekly.Past past;
			public Weekly.Current current;

			/**
			 * current and past are independent, and either may be null. If CURRENT holds a
			 * non-object value, getJSONObject throws and PAST is never read, so both stay null
			 * after the exception is printed.
			 */
			public Weekly(JSONObject json) {
				try {
					if (json.has(CURRENT)) {
						current = new Weekly.Current(json.getJSONObject(CURRENT));
					}
					if (json.has(PAST)) {
						past = new Weekly.Past(json.getJSONObject(PAST));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		static public class Monthly {
			private static final String CURRENT = "current";
			private static final String PAST = "past";
			
			static public class Past {
				private static final String WORKOUT = "workout";
				private static final String ATHLETE_OTHER_TYPE_MILES = "athleteOtherTypeMiles";
				private static final String ATHLETE_TYPE_MILES = "athleteTypeMiles";
				public double atheleteTypeMiles;
				public double athleteOtherTypeMiles;
				public int workout;

				public Past(JSONObject json) {
					this.atheleteTypeMiles = json.optDouble(ATHLETE_TYPE_MILES,0);
					this.athleteOtherTypeMiles = json.optDouble(ATHLETE_OTHER_TYPE_MILES, 0);
					this.workout = json.optInt(WORKOUT);
				}
			}

			static public class Current {
				private static final String WORKOUT = "workout";
				private static final String ATHLETE_OTHER_TYPE_MILES = "athleteOtherTypeMiles";
				private static final String ATHLETE_TYPE_MILES = "athleteTypeMiles";
				public double atheleteTypeMiles;
				public double athleteOtherTypeMiles;
				public int workout;
				
				public Current(JSONObject json) {
					this.atheleteTypeMiles = json.optDouble(ATHLETE_TYPE_MILES, 0);
					this.athleteOtherTypeMiles = json.optDouble(ATHLETE_OTHER_TYPE_MILES,0);
					this.workout = json.optInt(WORKOUT);
				}
			}

			public Monthly.Past past;
			public Monthly.Current current;
			
			public Monthly(JSONObject json) {
				try {
					if( json.has(CURRENT)) {
						current = new Monthly.Current(json.getJSONObject(CURRENT));
					}
					if (json.has(PAST)) {
						past = new Monthly.Past(json.getJSONObject(PAST));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		public String athleteType;
		public String athleteVerb;
		public Weekly weekly;
		public Monthly monthly;
		
		/**
		 * athleteType and athleteVerb become "" when absent, since that is optString's default.
		 * They are read before the try block, so they are kept even if building weekly or monthly
		 * fails.
		 */
		public WorkoutStats(JSONObject json) {
			this.athleteType = json.optString(ATHLETE_TYPE);
			this.athleteVerb = json.optString(ATHLETE_VERB);
			
			try {
				// A JSONException from the weekly object stops the monthly block from being
				// parsed.
				if (json.has(WEEKLY)) {
					weekly = new Weekly(json.getJSONObject(WEEKLY));
				}
				if (json.has(MONTHLY)) {
					monthly = new Monthly(json.getJSONObject(MONTHLY));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	static public class CompanyStats {
		private static final String PERSONAL = "personal";
		private static final String TOTAL = "total";
		
		public double personal;
		public double total;
		
		/**
		 * Both values default to 0 when absent or not numeric.
		 */
		public CompanyStats(JSONObject json) {
			this.personal = json.optDouble(PERSONAL, 0);
			this.total = json.optDouble(TOTAL, 0);
		}
	}
	
	
	/**
	 * Sections are built in this order inside one try block. A JSONException from any section
	 * leaves it and all later fields null, and is both printed and logged under TAG. Exceptions
	 * from getJSONObject inside WorkoutStats, Weekly and Monthly are caught in those constructors
	 * and never reach this block.
	 */
	public PPUserFullStats(JSONObject json) {
		try {
			if (json.has(PERSON_STATS)) {
				personStats = new PersonStats(json.getJSONObject(PERSON_STATS));
			}
			if (json.has(WORKOUT_STATS)) {
				workoutStats = new WorkoutStats(json.getJSONObject(WORKOUT_STATS));
			}
			if (json.has(COMPANY_STATS)) {
				companyStats = new CompanyStats(json.getJSONObject(COMPANY_STATS));
			}
			if (json.has(MILESTONE_SCHEDULE)) {
				milestoneSchedule = new MilestoneSchedule(json.getJSONObject(MILESTONE_SCHEDULE));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "Error parsing PPUserFullStats: " + e.getMessage());
		}
	}

	/**
	 * Declared last but initialized when the class loads, before any constructor runs, so the
	 * Log.e call above always has it.
	 */
	public static final String TAG = PPUserFullStats.class.getSimpleName();
}
