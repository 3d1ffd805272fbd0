package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.melvato.movecoachlib.util.MeasureUtils;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Workout is a parcelable representation of a workout.
 */
public class Workout implements Parcelable {

    private static final String TAG = "Workout";

    private static final String JSON_WO_TYPE = "wo_type";
    private static final String JSON_WO_TYPE_NAME = "WoTypeName";
    private static final String JSON_RACE_NAME = "raceName";
    private static final String JSON_WO_DETAIL_DISP = "wo_detail_disp";
    private static final String JSON_WO_LO_MILEAGE = "wo_lo_mileage";
    private static final String JSON_WO_HI_MILEAGE = "wo_hi_mileage";
    private static final String JSON_LO_TIME = "lotime";
    private static final String JSON_HI_TIME = "hitime";
    private static final String JSON_WO_TYPE_OPTIONS = "woTypeOptions";
    private static final String JSON_WORKOUT_MESSAGE = "workoutMessage";
    private static final String JSON_WARM_UP = "warmUp";
    private static final String JSON_ASSIGNMENT = "assignment";
    private static final String JSON_COOL_DOWN = "coolDown";
    private static final String JSON_WORKOUT_APP = "workoutApp";

    // "Version 1" represents the original format.
    // "Version 2" added the display warmup, assignment and cooldown fields
    private static final int OBJECT_VERSION = 2;

    /**
     * Workout type codes are compared as strings against the "wo_type" value, not as numbers.
     */
    public static final String TYPE_RACE = "52";
    public static final String TYPE_EASYRUN = "41";
    public static final String TYPE_EASYWALK = "45";
    public static final String TYPE_BIKE = "43";
    public static final String TYPE_SWIM = "34";

    public static final Creator CREATOR = new Creator() {
        // This creator always yields a base Workout read through readFromParcel.
        @Override
        public Workout createFromParcel(Parcel in) {
            return new Workout(in);
        }

        @Override
        public Workout[] newArray(int size) {
            return new Workout[size];
        }
    };

    /**
     * String fields start as "" and numbers as 0.0, so getters return empty values until a
     * constructor, hydrate or parcel read fills them.
     */
    private String mWorkoutType = "";

    private String mWorkoutTypeName = "";

    private String mRaceName = "";

    private String mDisplayDetails = "";

    private String mDisplayWarmup = "";
    private String mDisplayAssignment = "";
    private String mDisplayCooldown = "";

    private String mDateScheduled = "";

    private String mWorkoutTypeOptions = "";

    /**
     * Distances are held in meters, converted from miles by the JSON constructor. Times are in
     * seconds.
     */
    private double mAssignedDistanceLow = 0.0;

    private double mAssignedDistanceHigh = 0.0;

    private double mAssignedSecondsLow = 0.0;

    private double mAssignedSecondsHigh = 0.0;

    public Workout() {
    }

    public Workout(Parcel in) {
        readFromParcel(in);
    }

    public Workout(Workout copyWorkout) {
        // A null source is logged and leaves this instance at its defaults instead of throwing.
        if (copyWorkout == null) {
            Log.e(TAG, "Null workout in copy constructor");
        } else {
            mWorkoutType = copyWorkout.workoutType();
            mWorkoutTypeName = copyWorkout.workoutTypeName();
            mRaceName = copyWorkout.raceName();
            mDisplayDetails = copyWorkout.displayDetails();
            mDisplayWarmup = copyWorkout.displayWarmup();
            mDisplayAssignment = copyWorkout.displayAssignment();
            mDisplayCooldown = copyWorkout.displayCooldown();
            mDateScheduled = copyWorkout.dateScheduled();
            mWorkoutTypeOptions = copyWorkout.workoutTypeOptions();
            mAssignedDistanceLow = copyWorkout.assignedDistanceLow();
            mAssignedDistanceHigh = copyWorkout.assignedDistanceHigh();
            mAssignedSecondsLow = copyWorkout.assignedSecondsLow();
            mAssignedSecondsHigh = copyWorkout.assignedSecondsHigh();
        }
    }

    public Workout(String date, JSONObject jsonWorkout) {
        mDateScheduled = date;
        // optString returns "" for a missing key, so absent fields stay empty rather than null.
        mWorkoutType = jsonWorkout.optString(JSON_WO_TYPE);
        mWorkoutTypeName = jsonWorkout.optString(JSON_WO_TYPE_NAME);
        mRaceName = jsonWorkout.optString(JSON_RACE_NAME);
        mDisplayDetails = jsonWorkout.optString(JSON_WO_DETAIL_DISP);
        JSONObject woTypeOptions = jsonWorkout.optJSONObject(JSON_WO_TYPE_OPTIONS);
        // Type options are kept as serialized JSON text. When the key is missing or not an object,
        // they stay "".
        if (woTypeOptions != null) {
            mWorkoutTypeOptions = woTypeOptions.toString();
        }

        // Mileage is converted to meters
        mAssignedDistanceLow = jsonWorkout.optDouble(JSON_WO_LO_MILEAGE, 0) * MeasureUtils.METERS_PER_MILE;
        // The same factor applies to the upper bound: 5 miles gives 8046.72 meters. A missing or
        // non-numeric value gives 0.
        mAssignedDistanceHigh = jsonWorkout.optDouble(JSON_WO_HI_MILEAGE, 0) * MeasureUtils.METERS_PER_MILE;

        // Times are taken as given in seconds, with no conversion.
        mAssignedSecondsLow = jsonWorkout.optDouble(JSON_LO_TIME, 0);
        mAssignedSecondsHigh = jsonWorkout.optDouble(JSON_HI_TIME, 0);

        JSONObject workoutApp = jsonWorkout.optJSONObject(JSON_WORKOUT_APP);
        // The warmup, assignment and cooldown texts exist only under "workoutApp". Without that
        // object they remain "".
        if (workoutApp != null) {
            mDisplayWarmup = workoutApp.optString(JSON_WARM_UP);
            mDisplayAssignment = workoutApp.optString(JSON_ASSIGNMENT);
            mDisplayCooldown = workoutApp.optString(JSON_COOL_DOWN);
        }
    }

    /**
     * Save Workout fields to the given JSONObject.
     * This provides a way for subclasses to use their own copy constructors.
     * @param workout - Workout to dehydrate
     * @param storage - A JSONObject to modify
     * @return - The JSONObject with Workout storage added to it
     */
    public static JSONObject dehydrate(Workout workout, JSONObject storage) {
        try {
            // The version is written first so hydrate knows which keys to expect. Raise
            // OBJECT_VERSION whenever a key is added here and gate it in hydrate.
            storage.put("workoutVersion", OBJECT_VERSION);
            storage.put("mWorkoutType", workout.mWorkoutType);
            storage.put("mWorkoutTypeName", workout.mWorkoutTypeName);
            storage.put("mRaceName", workout.mRaceName);
            storage.put("mDisplayDetails", workout.mDisplayDetails);
            // Added in "Version 2" (OBJECT_VERSION = 2)
            storage.put("mDisplayWarmup", workout.mDisplayWarmup);
            storage.put("mDisplayAssignment", workout.mDisplayAssignment);
            storage.put("mDisplayCooldown", workout.mDisplayCooldown);
            // End
            storage.put("mDateScheduled", workout.mDateScheduled);
            storage.put("mWorkoutTypeOptions", workout.mWorkoutTypeOptions);

            storage.put("mAssignedDistanceLow", workout.mAssignedDistanceLow);
            storage.put("mAssignedDistanceHigh", workout.mAssignedDistanceHigh);
            storage.put("mAssignedSecondsLow", workout.mAssignedSecondsLow);
            storage.put("mAssignedSecondsHigh", workout.mAssignedSecondsHigh);
        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.e(TAG, "Failed dehydrating Workout to JSON: " + ex.getMessage());

        }
        return storage;
    }

    /**
     * Restore Workout fields from the given JSONObject.
     * This provides a way for subclasses to use their own copy constructors.
     * @param workout - Workout to hydrate
     * @param storage - A JSONObject to restore from
     * @return - The Workout instance
     */
    public static Workout hydrate(Workout workout, JSONObject storage) {
        // Generic Workout
        int workoutVersion = storage.optInt("workoutVersion");
        // optInt gives 0 when "workoutVersion" is missing, so nothing is restored and the workout
        // keeps its current values.
        if (workoutVersion >= 1) {
            workout.mWorkoutType = storage.optString("mWorkoutType");
            workout.mWorkoutTypeName = storage.optString("mWorkoutTypeName");
            workout.mRaceName = storage.optString("mRaceName");
            workout.mDisplayDetails = storage.optString("mDisplayDetails");
            workout.mDateScheduled = storage.optString("mDateScheduled");
            workout.mWorkoutTypeOptions = storage.optString("mWorkoutTypeOptions");

            workout.mAssignedDistanceLow = storage.optDouble("mAssignedDistanceLow", 0.0);
            workout.mAssignedDistanceHigh = storage.optDouble("mAssignedDistanceHigh", 0.0);
            workout.mAssignedSecondsLow = storage.optDouble("mAssignedSecondsLow", 0.0);
            workout.mAssignedSecondsHigh = storage.optDouble("mAssignedSecondsHigh", 0.0);
        }
        // Data stored at version 1 has no display texts, so those fields keep whatever the workout
        // already held.
        if (workoutVersion >= 2) {
            workout.mDisplayWarmup = storage.optString("mDisplayWarmup");
            workout.mDisplayAssignment = storage.optString("mDisplayAssignment");
            workout.mDisplayCooldown = storage.optString("mDisplayCooldown");
        }
        return workout;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror readFromParcel field for field, strings first and then the four
        // doubles.
        dest.writeString(mWorkoutType);
        dest.writeString(mWorkoutTypeName);
        dest.writeString(mRaceName);
        dest.writeString(mDisplayDetails);
        dest.writeString(mDisplayWarmup);
        dest.writeString(mDisplayAssignment);
        dest.writeString(mDisplayCooldown);
        dest.writeString(mDateScheduled);
        dest.writeString(mWorkoutTypeOptions);

        dest.writeDouble(mAssignedDistanceLow);
        dest.writeDouble(mAssignedDistanceHigh);
        dest.writeDouble(mAssignedSecondsLow);
        dest.writeDouble(mAssignedSecondsHigh);
    }

    /**
     * This is public so subclasses can reuse it. It must read in the same order writeToParcel
     * writes.
     */
    public void readFromParcel(Parcel in) {
        mWorkoutType = in.readString();
        mWorkoutTypeName = in.readString();
        mRaceName = in.readString();
        mDisplayDetails = in.readString();
        mDisplayWarmup = in.readString();
        mDisplayAssignment = in.readString();
        mDisplayCooldown = in.readString();
        mDateScheduled = in.readString();
        mWorkoutTypeOptions = in.readString();

        mAssignedDistanceLow = in.readDouble();
        mAssignedDistanceHigh = in.readDouble();
        mAssignedSecondsLow = in.readDouble();
        mAssignedSecondsHigh = in.readDouble();
    }

    /**
     * Factory method for creating a Scheduled or Completed Workout.
     * @param date - The date of the Workout
     * @param jsonWorkout - JSON describing the Workout
     * @return - The new Workout.
     */
    public static Workout newInstance(final String date, JSONObject jsonWorkout) {
        Workout newWorkout;

        // To see whether or not this is completed, look for the workoutMessage property
        JSONObject workoutMessage = jsonWorkout.optJSONObject(JSON_WORKOUT_MESSAGE);
        // Only an object under "workoutMessage" marks a completed workout. optJSONObject returns
        // null for a missing key or a non-object value, which yields a ScheduledWorkout.
        if (workoutMessage != null) {
            newWorkout = new CompletedWorkout(date, jsonWorkout);
        } else {
            newWorkout = new ScheduledWorkout(date, jsonWorkout);
        }

        return newWorkout;
    }

    /**
     * Helper variant for JsonObject
     * @param date - date workout is for
     * @param jsonWorkout - JSON describing the workout -- this will be
     *        interpreted as a scheduled workout, or a completed workout
     * @return - New Workout object
     */
    public static Workout newInstance(String date, JsonObject jsonWorkout) {
        JSONObject json = null;
        try {
            // The Gson tree is converted to org.json by serializing it to text and parsing it
            // again.
            json = new JSONObject(jsonWorkout.toString());
        } catch (JSONException ex) {
            Log.e(TAG, "error parsing json for workout");
        }
        return newInstance(date, json);
    }

    /**
     * Returns whether or not this workout is completed
     * @return true if the workout is completed, otherwise false
     */
    public boolean isCompleted() {
        // A base Workout reports not completed whatever its data. Subclasses may override this.
        return false;
    }

    /**
     * Returns whether or not this workout is a race
     * @return true if the workout is a race, otherwise false
     */
    public boolean isRace() {
        // This is an exact string match against "52", and it requires mWorkoutType to be non-null.
        return mWorkoutType.equals(TYPE_RACE);
    }

    /**
     * Get workoutType
     * @return The workoutType
     */
    public String workoutType() {
        return mWorkoutType;
    }

    /**
     * Set workoutType
     * @param workoutType
     */
    public void workoutType(String workoutType) {
        mWorkoutType = workoutType;
    }

    /**
     * Get workoutTypeName
     * @return The workoutTypeName
     */
    public String workoutTypeName() {
        return mWorkoutTypeName;
    }

    /**
     * Set workoutTypeName
     * @param workoutTypeName
     */
    public void workoutTypeName(String workoutTypeName) {
        mWorkoutTypeName = workoutTypeName;
    }

    /**
     * Get raceName
     * @return The raceName
     */
    public String raceName() {
        return mRaceName;
    }

    /**
     * Set raceName
     * @param raceName
     */
    public void raceName(String raceName) {
        mRaceName = raceName;
    }

    /**
     * Get displayDetails
     * @return The displayDetails
     */
    public String displayDetails() {
        return mDisplayDetails;
    }

    /**
     * Set displayDetails
     * @param displayDetails
     */
    public void displayDetails(String displayDetails) {
        mDisplayDetails = displayDetails;
    }

    /**
     * Get warmupText
     * @return The warmupText
     */
    public String displayWarmup() {
        return mDisplayWarmup;
    }

    /**
     * Set warmupText
     * @param displayWarmup
     */
    public void displayWarmup(String displayWarmup) {
        mDisplayWarmup = displayWarmup;
    }

    /**
     * Get assignmentText
     * @return The assignmentText
     */
    public String displayAssignment() {
        return mDisplayAssignment;
    }

    /**
     * Set assignmentText
     * @param displayAssignment
     */
    public void displayAssignment(String displayAssignment) {
        mDisplayAssignment = displayAssignment;
    }

    /**
     * Get cooldownText
     * @return The cooldownText
     */
    public String displayCooldown() {
        return mDisplayCooldown;
    }

    /**
     * Set cooldownText
     * @param mDisplayCooldown
     */
    public void displayCooldown(String mDisplayCooldown) {
        this.mDisplayCooldown = mDisplayCooldown;
    }

    /**
     * Get dateScheduled
     * @return The dateScheduled
     */
    public String dateScheduled() {
        return mDateScheduled;
    }

    /**
     * Set dateScheduled
     * @param dateScheduled
     */
    public void dateScheduled(String dateScheduled) {
        mDateScheduled = dateScheduled;
    }

    /**
     * Get workoutTypeOptions
     * @return The workoutTypeOptions
     */
    public String workoutTypeOptions() {
        return mWorkoutTypeOptions;
    }

    /**
     * Set workoutTypeOptions
     * @param workoutTypeOptions
     */
    public void workoutTypeOptions(String workoutTypeOptions) {
        mWorkoutTypeOptions = workoutTypeOptions;
    }

    /**
     * Get assignedDistanceLow
     * @return The assignedDistanceLow
     */
    public double assignedDistanceLow() {
        return mAssignedDistanceLow;
    }

    /**
     * Set assignedDistanceLow
     * @param assignedDistanceLow
     */
    public void assignedDistanceLow(double assignedDistanceLow) {
        // Expects meters, the unit the JSON constructor stores.
        mAssignedDistanceLow = assignedDistanceLow;
    }

    /**
     * Get assignedDistanceHigh
     * @return The assignedDistanceHigh
     */
    public double assignedDistanceHigh() {
        return mAssignedDistanceHigh;
    }

    /**
     * Set assignedDistanceHigh
     * @param assignedDistanceHigh
     */
    public void assignedDistanceHigh(double assignedDistanceHigh) {
        mAssignedDistanceHigh = assignedDistanceHigh;
    }

    /**
     * Get assignedSecondsLow
     * @return The assignedSecondsLow
     */
    public double assignedSecondsLow() {
        return mAssignedSecondsLow;
    }

    /**
     * Set assignedSecondsLow
     * @param assignedSecondsLow
     */
    public void assignedSecondsLow(double assignedSecondsLow) {
        mAssignedSecondsLow = assignedSecondsLow;
    }

    /**
     * Get assignedSecondsHigh
     * @return The assignedSecondsHigh
     */
    public double assignedSecondsHigh() {
        return mAssignedSecondsHigh;
    }

    /**
     * Set assignedSecondsHigh
     * @param assignedSecondsHigh
     */
    public void assignedSecondsHigh(double assignedSecondsHigh) {
        mAssignedSecondsHigh = assignedSecondsHigh;
    }

}
