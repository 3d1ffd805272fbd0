/*
 * Builds one profile object from a combined feed response that the static newInstance factory
 * reads section by section: profile, stats, awards, goals, teams and workouts. Each section is
 * skipped when its object or inner array is absent, so the matching fields keep their declared
 * defaults, which are empty strings, zeros, empty lists or a null goal. The nested types are plain
 * holders filled only by that factory, and WorkoutBrief adds a derived pace. Parsing the workouts
 * section also writes a workout date into SharedPrefs, so calling the factory has an effect
 * outside the returned object.
 */
package com.melvato.movecoachlib.model;

import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.util.MeasureUtils;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Model object that wraps the response from the feed that returns the complete user profile.
 */
public class PPUserFullProfile {
	public String firstName = "";
	public String lastName = "";
	public String image = "";
	/**
	 * Unlike the other strings this field has no initializer, so it stays null when the profile
	 * response is missing. When the response is present, newInstance passes an explicit ""
	 * fallback.
	 */
	public String location;
	public String displayUnits = "";
	public String athleteType = "";
	public String activeSince = ""; 
	public String athleteVerb = "";
	public double weeklyCurrentMiles = 0;
	public double weeklyCurrentOtherMiles = 0;
	public String weeklyCurrentWorkouts = "";
	public double weeklyPastMiles = 0;
	public double weeklyPastOtherMiles = 0;
	public String weeklyPastWorkouts = "";
	public double monthlyCurrentMiles = 0;
	public double monthlyCurrentOtherMiles = 0;
	public String monthlyCurrentWorkouts = "";
	public double monthlyPastMiles = 0;
	public double monthlyPastOtherMiles = 0;
	public String monthlyPastWorkouts = "";
	public String showprofile = "";
	/**
	 * Stays null unless the goals section holds a non-empty goalRace array, so callers must check
	 * it before use.
	 */
	public GoalRace goal = null;
	public ArrayList<Award> awards = new ArrayList<Award>();
	public ArrayList<Team> teams = new ArrayList<Team>();
	public ArrayList<PastRace> pastRaces = new ArrayList<PastRace>();
	public ArrayList<WorkoutBrief> workouts = new ArrayList<WorkoutBrief>();
	public String follow = "";
	public String athleteId = "";
	
	/**
	 * The match on the displayUnits text is exact and case-sensitive. Any other value, including
	 * the empty default, means non-metric units.
	 */
	public boolean useMetric() {
		return (displayUnits.equals("Kilometers"));
	}
	
	static public class Award {
		public String date = "";
		public String image = "";
		public String name = "";
	}
	
	static public class Team {
		public String name = "";
		public String image = "";
		public double miles = 0;
		public double km = 0;
	}
	
	/**
	 * Common fields for GoalRace and PastRace. newInstance fills them from the same keys (id,
	 * name, distance, date, dateFormatted) in both race arrays.
	 */
	static public class Race {
		public String id = "";
		public String name = "";
		public String distance = "";
		public String date = "";
		public String dateFormatted = "";
	}
	
	static public class GoalRace extends Race {
		public String targetText = ""; 
		public String targetState = ""; 
		public String countDown = ""; 
	}
	
	static public class PastRace extends Race {
		public int time = 0;
		public String timeFormatted = ""; 
		public String goal = ""; 
		public double vo2 = 0;
		public String pace = ""; 
		public String medalUrl = ""; 		
	}
	
	static public class WorkoutBrief 
	{
		public String id = "";
		public String workoutType = "";
		public String workoutTypeName = "";
		public int time = 0;
		public String timeFormatted = "";
		public double meters = 0;
		public String date = "";
		public String dateFormatted = "";
		public String source = "";

		/**
		 * Gives time per 1000 meters in whatever unit time is held in: for time 1800 and meters
		 * 5000, (1800/5000)*1000 = 360. Zero meters returns 0 rather than the Infinity or NaN that
		 * double division would give.
		 */
		public double pace() {
			return (meters != 0)?((double)time/meters)*1000.0:0;
		}
		
	}

	/**
	 * All sections fill the same fresh object in a fixed order. A missing section is skipped, but
	 * a malformed array element is not: Gson's getAsJsonObject throws for a non-object element,
	 * which aborts the whole parse.
	 */
	static public PPUserFullProfile newInstance(SafeJsonObject json) {
		PPUserFullProfile user = new PPUserFullProfile();
		
		// Profile section of the feed
		SafeJsonObject jo = json.getSafeJsonObject("profile");
		if (jo != null) {
			jo = jo.getSafeJsonObject("response");
			if (jo != null) {
				user.firstName = jo.getString("First");
				user.lastName = jo.getString("Last");
				user.image = jo.getString("Image");
				user.displayUnits = jo.getString("displayUnits");
				user.athleteType = jo.getString("athleteType");
				user.activeSince = jo.getString("activeSince");
				user.showprofile = jo.getString("showprofile");
				// The second argument supplies the value used when the key is absent, here
				// "notAllowed" for follow and "-1" for uid.
				user.follow = jo.getString("follow", "notAllowed");
				user.athleteId = jo.getString("uid", "-1");
				user.location = jo.getString("Location", "");
			}
		}
		
		// Stats section of the feed
		jo = json.getSafeJsonObject("stats");
		if (jo != null) {
			jo = jo.getSafeJsonObject("response");
		}
		// As in the profile section, the stats "response" object is only read when present.
		if (jo != null) {
			user.athleteVerb = jo.getString("athlete_verb");
			// The weekly and monthly blocks have the same current/past shape and are copied into
			// the flat weekly* and monthly* fields. An absent block or sub-block leaves its fields
			// at their defaults.
			SafeJsonObject weekly = jo.getSafeJsonObject("weekly");
			if (weekly != null) {
				SafeJsonObject jo2 = weekly.getSafeJsonObject("current");
				if (jo2 != null) {
					user.weeklyCurrentMiles = jo2.getDouble("athleteTypeMiles");
					user.weeklyCurrentOtherMiles = jo2.getDouble("athleteOtherTypeMiles");
					user.weeklyCurrentWorkouts = jo2.getString("workout");
				}
				jo2 = weekly.getSafeJsonObject("past");
				if (jo2 != null) {
					user.weeklyPastMiles = jo2.getDouble("athleteTypeMiles");
					user.weeklyPastOtherMiles = jo2.getDouble("athleteOtherTypeMiles");
					user.weeklyPastWorkouts = jo2.getString("workout");
				}
			}
			SafeJsonObject monthly = jo.getSafeJsonObject("monthly");
			if (monthly != null) {
				SafeJsonObject jo2 = monthly.getSafeJsonObject("current");
				if (jo2 != null) {
					user.monthlyCurrentMiles = jo2.getDouble("athleteTypeMiles");
					user.monthlyCurrentOtherMiles = jo2.getDouble("athleteOtherTypeMiles");
					user.monthlyCurrentWorkouts = jo2.getString("workout");
				}
				jo2 = monthly.getSafeJsonObject("past");
				if (jo2 != null) {
					user.monthlyPastMiles = jo2.getDouble("athleteTypeMiles");
					user.monthlyPastOtherMiles = jo2.getDouble("athleteOtherTypeMiles");
					user.monthlyPastWorkouts = jo2.getString("workout");
				}
			}
		}
		
		// Awards section of the feed
		jo = json.getSafeJsonObject("awards");
		if (jo != null) {
			// Awards are appended in array order, and duplicates are kept as separate entries.
			JsonArray awardList = jo.getJsonArray("response");
			if (awardList != null) {
				Iterator<JsonElement> iterator = awardList.iterator();
				while (iterator.hasNext()) {
					SafeJsonObject award = new SafeJsonObject(iterator.next().getAsJsonObject());
					Award a = new Award();
					a.date = award.getString("date");
					a.image = award.getString("image");
					a.name = award.getString("name");
					user.awards.add(a);
				}
			}
		}
		
		// Goal races section of the feed
		jo = json.getSafeJsonObject("goals");
		if (jo != null) {
			JsonArray goalRaceList = jo.getJsonArray("goalRace");
			// Only the first goalRace element is read and any further elements are ignored. The
			// size check keeps iterator.next() from running on an empty array.
			if (goalRaceList != null && goalRaceList.size() > 0) {
				Iterator<JsonElement> iterator = goalRaceList.iterator();
				SafeJsonObject goal = new SafeJsonObject(iterator.next().getAsJsonObject());
				GoalRace g = new GoalRace();
				g.id = goal.getString("id");
				g.targetText = goal.getString("targetText");
				g.targetState = goal.getString("targetState");
				g.countDown = goal.getString("countDown");
				g.name = goal.getString("name");
				g.distance = goal.getString("distance");
				g.date = goal.getString("date");
				g.dateFormatted = goal.getString("dateFormatted");
				user.goal = g;
			}
			// pastRace is read independently of goalRace, so past races load even when no goal
			// exists.
			JsonArray pastRaceList = jo.getJsonArray("pastRace");
			if (pastRaceList != null) {
				Iterator<JsonElement> iterator = pastRaceList.iterator();
				while (iterator.hasNext()) {
					SafeJsonObject past = new SafeJsonObject(iterator.next().getAsJsonObject());
					PastRace p = new PastRace();
					p.id = past.getString("id");
					p.name = past.getString("name");
					p.distance = past.getString("distance");
					p.date = past.getString("date");
					p.dateFormatted = past.getString("dateFormatted");
					p.time = past.getInt("time");
					p.timeFormatted = past.getString("timeFormatted");
					p.goal = past.getString("goal");
					p.vo2 = past.getDouble("vo2");
					p.pace = past.getString("pace");
					p.medalUrl = past.getString("medalUrl");
					user.pastRaces.add(p);
				}
			}
		}
		
		// Teams section of the feed
		jo = json.getSafeJsonObject("teams");
		if (jo != null) {
			JsonArray teamList = jo.getJsonArray("response");
			if (teamList != null) {
				Iterator<JsonElement> iterator = teamList.iterator();
				while (iterator.hasNext()) {
					SafeJsonObject team = new SafeJsonObject(iterator.next().getAsJsonObject());
					Team t = new Team();
					t.name = team.getString("name");
					t.image = team.getString("image");
					t.miles = team.getDouble("miles");
					t.km = team.getDouble("km");
					user.teams.add(t);
				}
			}
		}
		
		// Workouts section of the feed
		jo = json.getSafeJsonObject("workouts");
		if (jo != null) {
			JsonArray workouts = jo.getJsonArray("response");
			if (workouts != null) {
				Iterator<JsonElement> iterator = workouts.iterator();
				while (iterator.hasNext()) {
					SafeJsonObject workout = new SafeJsonObject(iterator.next().getAsJsonObject());
					WorkoutBrief w = new WorkoutBrief();
					w.id = workout.getString("logID");
					w.workoutType = workout.getString("wo_type");
					w.workoutTypeName = workout.getString("WoTypeName");
					w.source = workout.getString("source");
					w.time = workout.getInt("time");
					w.timeFormatted = workout.getString("timeFormatted");
					// The feed gives distance in miles, but it is stored in meters, so a value of
					// 2 becomes 2 × MeasureUtils.METERS_PER_MILE. pace() depends on this meters
					// value.
					w.meters =  workout.getDouble("miles") * MeasureUtils.METERS_PER_MILE;
					w.date = workout.getString("log_date");
					w.dateFormatted = workout.getString("log_date_pretty");
					user.workouts.add(w);
					// This fires once per parse, for the first element of the workouts array,
					// because every new instance starts with an empty list. The stored date is
					// that element's raw log_date, whatever order the feed uses.
					if(user.workouts.size() == 1) {
						SharedPrefs.lastActivityDate(w.date);
					}
				}
			}
		}
		
		return user;
	}
}
