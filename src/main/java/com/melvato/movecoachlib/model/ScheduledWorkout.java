/*
 * Turns a server workout entry into a flat, ordered list of Stage objects, expanding nested
 * interval groups by their repeat counts, and keeps the entry's action flag, short description,
 * log id, video URL and build day. The object also round-trips through a JSON form whose keys are
 * the field names (dehydrate/hydrate) and through a Parcel, where writeToParcel and readFromParcel
 * must handle the same fields in the same order after the superclass's part. createFreeWorkout
 * builds a one-stage, open-ended workout from the saved user profile.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.MeasureUtils;
import com.melvato.movecoachlib.util.SparseArrayParcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class containing workout details that are scheduled.
 */
public class ScheduledWorkout extends Workout implements Parcelable {
	
	private static final String TAG = "ScheduledWorkout";

	private ArrayList<Stage> mStages = new ArrayList<Stage>();
	/**
	 * Starts as "hide", so workoutActionHide() is true until a constructor or hydrate replaces it.
	 */
	private String mWorkoutAction = "hide";
	private String mShortDescription = "";
	private String mID = "";
    private String videoUrl = "";

    // Date (millis) the workout was built from the server JSON
    private long mRefreshedDate = 0;
    
    private static final String JSON_WO_INTERVALS_WRAPPER = "wo_intervals";
    private static final String JSON_WO_INTERVALS = "woIntervals";
    private static final String JSON_WO_DETAIL_DISP_TEXT = "wo_detail_disp_text";
    private static final String JSON_STEPS = "steps";
    private static final String JSON_REPEAT_COUNT = "repeatCount";
    private static final String JSON_GPS_FLAG = "gpsFlag";
    private static final String JSON_LOG_ID = "logID";
    private static final String JSON_VIDEO_URL = "videoUrl";

    private static final String JSON_GO_KEY = "gps";
    private static final String JSON_LOG_KEY = "log";
    private static final String JSON_EDIT_KEY = "edit";
    private static final String JSON_RACE_KEY = "race";
    private static final String JSON_HIDE_KEY = "hide";

	public ScheduledWorkout() {
		super();
	}

	public ScheduledWorkout(Parcel src) {
		super();
		readFromParcel(src);
	}

    public ScheduledWorkout(String date, JSONObject workoutItem) {
        super(date, workoutItem);
        
        // Fill in the stages for the workout
        JSONObject woIntervals = workoutItem.optJSONObject(JSON_WO_INTERVALS_WRAPPER);
        // If the wrapper object or its array is absent, mStages stays the empty list from the
        // field initializer.
        if (woIntervals != null) {
        	JSONArray intervals = woIntervals.optJSONArray(JSON_WO_INTERVALS);
        	if (intervals != null) {
				mStages = new ArrayList<Stage>();
				for (int i = 0; i < intervals.length(); i++) {
					// An interval entry that is not a JSON object is logged and skipped, and the
					// remaining entries are still expanded.
					try {
						JSONObject interval = intervals.getJSONObject(i);
						mStages.addAll(buildStagesList(interval));
					} catch (JSONException e) {
						Log.e(TAG, "Error parsing json: " + e.getMessage());
					}
				}
        	}
        }
        videoUrl = workoutItem.optString(JSON_VIDEO_URL, "");
        mRefreshedDate = App.dateToday().getMillis();
        // The gpsFlag text becomes the action that the workoutAction* methods compare
        // case-insensitively; a missing flag falls back to "hide".
        mWorkoutAction = workoutItem.optString(JSON_GPS_FLAG, JSON_HIDE_KEY);
        mShortDescription = workoutItem.optString(JSON_WO_DETAIL_DISP_TEXT, "");
        // optString without a default yields an empty string when logID is absent.
        mID = workoutItem.optString(JSON_LOG_ID);
    }

	/**
	 * Keys are the Java field names and must match the ones read in hydrate; if a put fails, the
	 * partly filled object is still returned after logging.
	 */
	public JSONObject dehydrate() {
		JSONObject jsonObject = new JSONObject();
		Workout.dehydrate(this, jsonObject);
		try {
			jsonObject.put("mShortDescription", mShortDescription);
			jsonObject.put("mWorkoutAction", mWorkoutAction);
			jsonObject.put("mID", mID);
            jsonObject.put("videoUrl", videoUrl);
			JSONArray stages = new JSONArray();
			for (Stage s : mStages) {
				stages.put(s.dehydrate());
			}
			jsonObject.put("mStages", stages);
		} catch (JSONException ex) {
			ex.printStackTrace();
            android.util.Log.e(TAG, "Failed dehydrating ScheduledWorkout to JSON: " + ex.getMessage());
		}
		return jsonObject;
	}

	/**
	 * Appends to the empty stage list made by the no-arg constructor; a missing action key gives
	 * an empty string, so every workoutAction* check returns false.
	 */
	public static ScheduledWorkout hydrate(JSONObject jsonObject) {
		ScheduledWorkout wo = new ScheduledWorkout();
		Workout.hydrate(wo, jsonObject);
		wo.mID = jsonObject.optString("mID");
		wo.mShortDescription = jsonObject.optString("mShortDescription");
		wo.mWorkoutAction = jsonObject.optString("mWorkoutAction");
		wo.videoUrl = jsonObject.optString("videoUrl", "");
		
		// A missing "mStages" array or a bad entry stops stage loading at that point, but the
		// workout is still returned with the stages already added.
		try {
			JSONArray stages = jsonObject.getJSONArray("mStages");
			for (int i = 0; i < stages.length(); i++) {
				wo.mStages.add(Stage.hydrate(stages.getJSONObject(i)));
			}
		} catch (JSONException e) {
            android.util.Log.e(TAG, "Failed to hydrate ScheduledWorkout: " + e.getMessage());
        }
		return wo;
	}

	/**
	 * Recursive method to build the full list of workout stages.
	 */
	private ArrayList<Stage> buildStagesList(JSONObject intervalOrStep) {
		// Each node with a "steps" array is a group whose steps are expanded recursively
		// repeatCount times; a node without steps is a leaf that becomes repeatCount separate
		// Stage objects. For example, a group with repeatCount 2 and steps A (repeatCount 1) and B
		// (repeatCount 2) yields A, B, B, A, B, B.
		ArrayList<Stage> stages = new ArrayList<Stage>();
		JSONArray steps = intervalOrStep.optJSONArray(JSON_STEPS);
		// optInt yields 0 when the key is missing, so such a node contributes no stages at all.
		int repeatCount = intervalOrStep.optInt(JSON_REPEAT_COUNT);

		for (int i = 0; i < repeatCount; i++) {
			if (steps == null) {
				Stage stage = new Stage(intervalOrStep);
				// Stores how many copies remain, counting this one: a leaf with repeatCount 3
				// yields stages with skipAhead 3, 2, 1.
				stage.skipAhead(repeatCount - i);
				stages.add(stage);
			} else {
				// The steps are parsed again on every repeat, so each repetition holds distinct
				// Stage instances.
				for (int j = 0; j < steps.length(); j++) {
					try {
						JSONObject step = steps.getJSONObject(j);
						ArrayList<Stage> substages = buildStagesList(step);
						stages.addAll(substages);
					} catch (JSONException e) {
						Log.e(TAG, "Error parsing json: " + e.getMessage());
					}
				}
			}
		}
		return stages;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here must match the read order in readFromParcel exactly, because the Parcel
	 * carries no field names.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
        dest.writeString(videoUrl);
		dest.writeLong(mRefreshedDate);
		dest.writeTypedList(mStages);
		dest.writeString(mWorkoutAction);
		dest.writeString(mShortDescription);
		dest.writeString(mID);
	}

    public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
        videoUrl = in.readString();
		mRefreshedDate = in.readLong();
        // A fresh list is needed because readTypedList fills the list it is given, and
        // Stage.CREATOR rebuilds each element.
        mStages = new ArrayList<Stage>();
		in.readTypedList(mStages, Stage.CREATOR);
		mWorkoutAction = in.readString();
		mShortDescription = in.readString();
		mID = in.readString();
	}

	public long getmRefreshedDate() {
		return mRefreshedDate;
	}

	public void setmRefreshedDate(long mRefreshedDate) {
		this.mRefreshedDate = mRefreshedDate;
	}

	@Override
    public boolean isCompleted() {
        // A scheduled workout always reports not completed.
        return false;
    }
	
    public boolean hasIntervals() {
    	// Checks for null because the stages(list) setter accepts any reference.
    	return mStages != null && mStages.size() > 0;
    }

    public ArrayList<Stage> stages() {
        return mStages;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up here.
     */
    public void stages(ArrayList<Stage> list) {
        mStages = list;
    }

    public boolean workoutActionGo()  { return mWorkoutAction.equalsIgnoreCase(JSON_GO_KEY); }
    public boolean workoutActionLog() { return mWorkoutAction.equalsIgnoreCase(JSON_LOG_KEY); }
    public boolean workoutActionEdit() { return mWorkoutAction.equalsIgnoreCase(JSON_EDIT_KEY); }
    public boolean workoutActionRace() { return mWorkoutAction.equalsIgnoreCase(JSON_RACE_KEY); }
    public boolean workoutActionHide() { return mWorkoutAction.equalsIgnoreCase(JSON_HIDE_KEY); }

    public String shortDescription() {
        return mShortDescription;
    }
    
    public String id() {
    	return mID;
    }

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	/**
	 * Static method that creates a new ScheduledWorkout based on the athlete type provided.
	 */
	public static ScheduledWorkout createFreeWorkout(String athleteType) {
		// Stays null when no user profile is saved, so callers get null in that case.
		ScheduledWorkout newWorkout = null;
		
		UserProfile user = SharedPrefs.getUser();
		if (user != null) {
            boolean userMetric = user.useMetric();

			// Build the interval
			Stage stageDetail = new Stage();
			stageDetail.limitType(MeasureUtils.Type.Time);
			// 3600 × 24 × 365 × 10 = 315,360,000, which fits in an int and acts as an effectively
			// unbounded time limit.
			stageDetail.limitValue(3600 * 24 * 365 * 10); // 10 years
			stageDetail.measureType(MeasureUtils.Type.Distance);
			stageDetail.unitsType(userMetric ? MeasureUtils.Units.Metric : MeasureUtils.Units.Imperial);
            // Splits every 1000 metres for metric users, otherwise every
            // MeasureUtils.METERS_PER_MILE.
            stageDetail.splitDistance(userMetric ? 1000 : MeasureUtils.METERS_PER_MILE);

            SparseArrayParcelable messages = new SparseArrayParcelable();
            // The single split message is keyed at 0, with the unit word chosen to match the split
            // distance.
            messages.append(0, App.getContext().getString(R.string.free_run_split_pace_message,
                    userMetric ? "kilometer" : "mile"));
			stageDetail.splitPaceMessages(messages);
			stageDetail.setTrackIntervals(false);
			stageDetail.setTrackSplits(true);
			// Build the scheduled workout based on the input type
			int woTypeResID = R.string.free_walk_label;
			// Any athleteType other than exactly "Cyclist" or "Runner" keeps this walk label and
			// code.
			String woType = "45";
					
			if (athleteType.equals("Cyclist")) {
				woTypeResID = R.string.free_bike_label;
				woType = "43"; // bike workout code
			} else if (athleteType.equals("Runner")) {
				woTypeResID = R.string.free_run_label;
				woType = "41"; // run workout code
			}
			newWorkout = new ScheduledWorkout();
			newWorkout.workoutType(woType);
			newWorkout.workoutTypeName(App.getContext().getString(woTypeResID));
			newWorkout.dateScheduled(App.today());
			
			ArrayList<Stage> stages = new ArrayList<Stage>();
			stages.add(stageDetail);

            // The free workout has exactly one stage, built above.
            newWorkout.stages(stages);
        }
		
		return newWorkout;
	}
}
