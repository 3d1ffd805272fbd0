/*
 * Models a finished workout on top of Workout. It can be built on the device from a
 * ScheduledWorkout, from a server log JSON object, from a profile brief or summary, or restored
 * from a Parcel or from its own stored JSON. It stores itself through dehydrate and hydrate, a
 * versioned JSON pair in which hydrate reads each field only if the stored version is high enough,
 * so older saved objects still load. The GPS path, the GPS log and the result history each exist
 * twice: as a live list and as a "dehydrated" JSON string. dehydrate fills an empty string from
 * its list, and the list getters parse the string lazily while the list is empty. writeToParcel
 * and readFromParcel must handle the same fields in the same order, after Workout's own fields.
 */
package com.melvato.movecoachlib.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.util.MeasureUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a ScheduledWorkout that has been completed.
 */

public class CompletedWorkout extends Workout implements Parcelable {
    private static final String TAG = "CompletedWorkout";
    private static final String JSON_WORKOUT_MESSAGE = "workoutMessage";
    private static final String JSON_AUDIO = "audio";
    private static final String JSON_COMPLETED_WORKOUT = "completedWorkout";
    private static final String JSON_LOG_ID = "logID";
    private static final String JSON_LOG_DATE = "log_date";
    private static final String JSON_LOG_MILES = "miles";
    private static final String JSON_LOG_TIME = "time";
    private static final String JSON_RATING = "rating";
    private static final String JSON_LOG_WO_COMPLETED = "notes";
    private static final String JSON_LOG_GPS = "logGps";
    private static final String JSON_LOG_INT = "logInt";
    private static final String JSON_PR_RES = "prRes";
    private static final String JSON_SOURCE = "source";

    /**
     * Android rebuilds instances through this; createFromParcel goes through the Parcel
     * constructor, which reads fields in the order writeToParcel wrote them.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public CompletedWorkout createFromParcel(Parcel in) {

            return new CompletedWorkout(in);
        }

        @Override
        public CompletedWorkout[] newArray(int size) {

            return new CompletedWorkout[ size ];
        }
    };

    public CompletedWorkout() {

    }

    public CompletedWorkout(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Used when a scheduled workout is finished on the device: Workout's copy constructor takes
     * over the scheduled data, the object is marked local, and mRefreshedDate gets today's millis.
     */
    public CompletedWorkout(String date, ScheduledWorkout workout) {
        super(workout);
        mDateCompleted = date;
        mCreatedLocally = true;
        mRefreshedDate = App.dateToday().getMillis();
    }

    /**
     * Reads a server log entry, marked not local to set it apart from device-built ones; absent
     * numeric keys default to 0.0 and absent strings to "".
     */
    public CompletedWorkout(String date, JSONObject json) {
        super(date, json);

        mRefreshedDate = App.dateToday().getMillis();
        mCreatedLocally = false;

        mID = json.optString(JSON_LOG_ID);
        mDateCompleted = json.optString(JSON_LOG_DATE);
        // The server sends miles and the object keeps meters: 2 miles become 2 × METERS_PER_MILE
        // meters, and totalPace relies on that unit.
        mTotalDistance = json.optDouble(JSON_LOG_MILES, 0.0) * MeasureUtils.METERS_PER_MILE;
        mTotalSeconds = json.optDouble(JSON_LOG_TIME, 0.0);
        mRating = json.optDouble(JSON_RATING, 0.0);
        mNotes = json.optString(JSON_LOG_WO_COMPLETED);
        // Only a value whose string form is "1" counts as completed; "0", any other value or an
        // absent key gives false.
        mAssignmentCompleted = "1".equals(json.optString(JSON_COMPLETED_WORKOUT));
        JSONObject workoutMessage = json.optJSONObject(JSON_WORKOUT_MESSAGE);

        if (workoutMessage != null) {
            mWorkoutMessageText = workoutMessage.optString(JSON_AUDIO);
        }

        // GPS and interval data stay as raw JSON strings here; workoutPath() and resultHistory()
        // parse them on first request.
        mDehydratedWorkoutPath = json.optString(JSON_LOG_GPS);
        mDehydratedResultHistory = json.optString(JSON_LOG_INT);

        JSONObject prList = json.optJSONObject(JSON_PR_RES);

        // Only the first personal record is used
        if (prList != null) {
            // prRes is an object keyed by some identifier; the value under the iterator's first
            // key becomes mPersonalRecord, and an empty object leaves it null.
            Iterator<String> iter = prList.keys();
            if (iter.hasNext()) {
                String key = iter.next();
                JSONObject pr = prList.optJSONObject(key);
                mPersonalRecord = new PersonalRecord(pr);
            }
        }

        mSource = json.optString(JSON_SOURCE);
    }

    /**
     * Sets only type, type name, time, distance, date, source and id. brief.meters goes in
     * unconverted, unlike the miles-based paths. The path list and its string stay empty, so
     * hasGps() is false.
     */
    public static CompletedWorkout createFromBrief(PPUserFullProfile.WorkoutBrief brief) {
        CompletedWorkout completedWorkout = new CompletedWorkout();

        completedWorkout.workoutType(brief.workoutType);
        completedWorkout.workoutTypeName(brief.workoutTypeName);
        completedWorkout.totalSeconds(brief.time);
        completedWorkout.totalDistance(brief.meters);
        completedWorkout.dateCompleted(brief.date);
        completedWorkout.setmSource(brief.source);
        completedWorkout.id(brief.id);

        return completedWorkout;
    }

    /**
     * GPS and interval data are set as their JSON strings, to be parsed lazily; miles are
     * converted to meters as in the server constructor, while time and rating are stored as given.
     */
    public static CompletedWorkout createFromSummary(CompletedWorkoutSummary completedWorkoutSummary) {
        CompletedWorkout completedWorkout = new CompletedWorkout();

        completedWorkout.mDehydratedWorkoutPath = completedWorkoutSummary.getGpsData();
        completedWorkout.id(completedWorkoutSummary.getId());
        completedWorkout.setmPhotoUri(completedWorkoutSummary.getImageUrl());
        completedWorkout.dateCompleted(completedWorkoutSummary.getDate());
        completedWorkout.totalDistance(Double.valueOf(completedWorkoutSummary.getMiles()) * MeasureUtils.METERS_PER_MILE);
        completedWorkout.totalSeconds(Double.valueOf(completedWorkoutSummary.getTime()));
        completedWorkout.setmSource(completedWorkoutSummary.getSource());
        completedWorkout.notes(completedWorkoutSummary.getNotes());
        completedWorkout.setmPrivateNotes(completedWorkoutSummary.getPrivateNotes());
        completedWorkout.rating(Double.valueOf(completedWorkoutSummary.getRating()));
        completedWorkout.mDehydratedResultHistory = completedWorkoutSummary.getIntervalData();
        completedWorkout.mPhotoId = completedWorkoutSummary.getImageId();
        completedWorkout.workoutVerb = completedWorkoutSummary.getWorkoutVerb();
        completedWorkout.workoutType(completedWorkoutSummary.getWorkoutTypeId());

        return completedWorkout;
    }

    /**
     * hydrate reads most fields when the stored version is 1 or above, and mID, mRating and
     * mAssignmentCompleted only when it is 2 or above. An object saved at version 1 therefore
     * loads with those three at their defaults.
     */
    private static final int OBJECT_VERSION = 2;

    private String mWorkoutMessageText = "";
    private String mNotes = "";
    private String mID = "";
    private String mDateCompleted = "";

    private double mTotalDistance;
    private double mTotalSeconds;
    private double mRating;
    private boolean mCreatedLocally;
    private boolean mAssignmentCompleted;
    private int mOverallPlace;
    private int mAgeGroupPlace;
    private PersonalRecord mPersonalRecord;
    private String mSource = "";
    private String mPhotoUri = "";
    private String mPrivateNotes = "";
    private String mPhotoId = "";

    /**
     * Each of these lists has a JSON-string twin below; an empty list with a non-empty twin means
     * the data is still unparsed.
     */
    private ArrayList<Location> mWorkoutPath = new ArrayList<>();
    private ArrayList<Location> mGpsLog = new ArrayList<>();
    private ArrayList<WorkoutEvent> mResultHistory = new ArrayList<>();
    private boolean mIsPlayback;
    private String mDehydratedWorkoutPath = "";
    private String mDehydratedGpsLog = "";
    private String mDehydratedResultHistory = "";
    /**
     * Today's millis when built from a scheduled workout or from server JSON; the static factories
     * and hydrate leave it 0, and the Parcel path restores it.
     */
    private long mRefreshedDate;

    private String workoutVerb = "";

    /**
     * Writes Workout's fields first, then this class's fields under their field names, tagged with
     * OBJECT_VERSION. A JSONException is logged, and the partly filled object is still returned.
     */
    public JSONObject dehydrate() {
        JSONObject json = new JSONObject();

        Workout.dehydrate(this, json);

        try {
            json.put("completedWorkoutVersion", OBJECT_VERSION);
            json.put("mWorkoutMessageText", mWorkoutMessageText);
            json.put("mNotes", mNotes);
            json.put("mID", mID);
            json.put("mDateCompleted", mDateCompleted);
            json.put("mTotalDistance", mTotalDistance);
            json.put("mTotalSeconds", mTotalSeconds);
            json.put("mRating", mRating);
            json.put("mCreatedLocally", mCreatedLocally);
            json.put("mAssignmentCompleted", mAssignmentCompleted);
            json.put("mOverallPlace", mOverallPlace);
            json.put("mAgeGroupPlace", mAgeGroupPlace);
            json.put("mIsPlayback", mIsPlayback);
            json.put("mSource", mSource);
            json.put("mPhotoUri", mPhotoUri);
            json.put("mPrivateNotes", mPrivateNotes);

            // An empty string means nothing is cached, so the live list is serialized and stored
            // back into the field; while the string is non-empty, later calls skip this step and
            // reuse it.
            if (mDehydratedWorkoutPath.length() == 0) {
                mDehydratedWorkoutPath = workoutPathToJson().toString();
            }

            json.put("mDehydratedWorkoutPath", mDehydratedWorkoutPath);

            if (mDehydratedGpsLog.length() == 0) {
                mDehydratedGpsLog = gpsLogToJson().toString();
            }

            json.put("mDehydratedGpsLog", mDehydratedGpsLog);

            if (mDehydratedResultHistory.length() == 0) {
                mDehydratedResultHistory = resultHistoryToJson().toString();
            }

            json.put("mDehydratedResultHistory", mDehydratedResultHistory);

            // Written only when a record exists; hydrate checks has() before reading it back.
            if (mPersonalRecord != null) {
                json.put("mPersonalRecord", mPersonalRecord.dehydrate());
            }
        }
        catch (JSONException e) {

            e.printStackTrace();

            Log.e(TAG, "Failed dehydrating CompletedWorkout to JSON: " + e.getMessage());
        }

        return json;
    }

    /**
     * Mirrors dehydrate: Workout's fields first, then this class's fields gated by
     * completedWorkoutVersion. JSON without that key reads as version 0 and gets only Workout's
     * fields.
     */
    public static CompletedWorkout hydrate(JSONObject json) {
        CompletedWorkout completedWorkout = new CompletedWorkout();

        Workout.hydrate(completedWorkout, json);

        int completedWorkoutVersion = json.optInt("completedWorkoutVersion");

        if (completedWorkoutVersion >= 1) {

            completedWorkout.mWorkoutMessageText = json.optString("mWorkoutMessageText");
            completedWorkout.mNotes = json.optString("mNotes");
            completedWorkout.mDateCompleted = json.optString("mDateCompleted");
            completedWorkout.mTotalDistance = json.optDouble("mTotalDistance", 0.0);
            completedWorkout.mTotalSeconds = json.optDouble("mTotalSeconds", 0.0);
            completedWorkout.mCreatedLocally = json.optBoolean("mCreatedLocally");
            completedWorkout.mOverallPlace = json.optInt("mOverallPlace");
            completedWorkout.mAgeGroupPlace = json.optInt("mAgeGroupPlace");
            completedWorkout.mIsPlayback = json.optBoolean("mIsPlayback");
            completedWorkout.mDehydratedWorkoutPath = json.optString("mDehydratedWorkoutPath");
            completedWorkout.mDehydratedGpsLog = json.optString("mDehydratedGpsLog");
            completedWorkout.mDehydratedResultHistory = json.optString("mDehydratedResultHistory");
            completedWorkout.mSource = json.optString("mSource");
            completedWorkout.mPhotoUri = json.optString("mPhotoUri");
            completedWorkout.mPrivateNotes = json.optString("mPrivateNotes");

            if (json.has("mPersonalRecord")) {
                try {
                    // Re-parsing the optString result works whether the record was stored as a
                    // nested object or as a string. On a parse error the failure is logged and
                    // mPersonalRecord stays null.
                    JSONObject pr = new JSONObject(json.optString("mPersonalRecord"));
                    completedWorkout.mPersonalRecord = PersonalRecord.hydrate(pr);
                }
                catch (
                        JSONException e) {

                    Log.e(TAG, "Failed hydrating CompletedWorkout from JSON: " + e.getMessage());
                }
            }
        }

        if (completedWorkoutVersion >= 2) {

            completedWorkout.mID = json.optString("mID");
            completedWorkout.mRating = json.optDouble("mRating", 0.0);
            completedWorkout.mAssignmentCompleted = json.optBoolean("mAssignmentCompleted", false);
        }

        return completedWorkout;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields come first; readFromParcel has to read each value below with the same
        // type and in the same position, or every later field is misread.
        super.writeToParcel(dest, flags);
        dest.writeString(mPhotoId);
        dest.writeString(mPrivateNotes);
        dest.writeString(mPhotoUri);
        dest.writeString(mSource);
        dest.writeLong(mRefreshedDate);
        dest.writeString(mWorkoutMessageText);
        dest.writeString(mNotes);
        dest.writeString(mID);
        dest.writeString(mDateCompleted);
        dest.writeDouble(mTotalDistance);
        dest.writeDouble(mTotalSeconds);
        dest.writeDouble(mRating);
        // Booleans travel as 1 or 0 and are read back as "not equal to 0".
        dest.writeInt(mCreatedLocally ? 1 : 0);
        dest.writeInt(mAssignmentCompleted ? 1: 0);
        dest.writeInt(mOverallPlace);
        dest.writeInt(mAgeGroupPlace);
        // writeParcelable also records a null record; it is read back with PersonalRecord's class
        // loader.
        dest.writeParcelable(mPersonalRecord, flags);
        dest.writeString(workoutVerb);
        dest.writeTypedList(mWorkoutPath);
        dest.writeTypedList(mGpsLog);
        dest.writeTypedList(mResultHistory);
        dest.writeInt(mIsPlayback ? 1 : 0 );
        dest.writeString(mDehydratedWorkoutPath);
        dest.writeString(mDehydratedGpsLog);
        dest.writeString(mDehydratedResultHistory);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        mPhotoId = in.readString();
        mPrivateNotes = in.readString();
        mPhotoUri = in.readString();
        mSource = in.readString();
        mRefreshedDate = in.readLong();
        mWorkoutMessageText = in.readString();
        mNotes = in.readString();
        mID = in.readString();
        mDateCompleted = in.readString();
        mTotalDistance = in.readDouble();
        mTotalSeconds = in.readDouble();
        mRating = in.readDouble();
        mCreatedLocally = in.readInt() != 0;
        mAssignmentCompleted = in.readInt() != 0;
        mOverallPlace = in.readInt();
        mAgeGroupPlace = in.readInt();
        mPersonalRecord = in.readParcelable(PersonalRecord.class.getClassLoader());
        workoutVerb = in.readString();

        // readTypedList fills the lists that the field initializers have already created by the
        // time the Parcel constructor runs.
        in.readTypedList(mWorkoutPath, Location.CREATOR);
        in.readTypedList(mGpsLog, Location.CREATOR);
        in.readTypedList(mResultHistory, WorkoutEvent.CREATOR);

        mIsPlayback = in.readInt() == 0 ? false : true;
        mDehydratedWorkoutPath = in.readString();
        mDehydratedGpsLog = in.readString();
        mDehydratedResultHistory = in.readString();
    }

    public String getWorkoutVerb() {
        return workoutVerb;
    }

    public void setWorkoutVerb(String workoutVerb) {
        this.workoutVerb = workoutVerb;
    }

    public String getmPhotoId() {
        return mPhotoId;
    }

    public void setmPhotoId(String mPhotoId) {
        this.mPhotoId = mPhotoId;
    }

    public String getmPrivateNotes() {
        return mPrivateNotes;
    }

    public void setmPrivateNotes(String mPrivateNotes) {
        this.mPrivateNotes = mPrivateNotes;
    }

    public boolean hasPhoto() {
        // Both a null and an empty URI mean no photo.
        return mPhotoUri != null && !mPhotoUri.isEmpty() ? true : false;
    }

    public String getmPhotoUri() {
        return mPhotoUri;
    }

    public void setmPhotoUri(String mPhotoUri) {
        this.mPhotoUri = mPhotoUri;
    }

    public String getmSource() {
        return mSource;
    }

    public void setmSource(String mSource) {
        this.mSource = mSource;
    }

    public long getmRefreshedDate() {
        return mRefreshedDate;
    }

    public void setmRefreshedDate(long mRefreshedDate) {
        this.mRefreshedDate = mRefreshedDate;
    }

    /**
     * Always true here, whatever the state of the inherited Workout fields.
     */
    @Override
    public boolean isCompleted() {
        return true;
    }

    public JSONArray workoutPathToJson() {

        return App.locationArrayToJson(mWorkoutPath);
    }

    public JSONArray gpsLogToJson() {

        return App.locationArrayToJson(mGpsLog);
    }

    public JSONArray resultHistoryToJson() {

        return App.workoutEventArrayToJson(mResultHistory);
    }

    public boolean hasGps() {

        // True if the live path has points or the cached string holds anything other than "" or an
        // empty JSON array "[]".
        return (mWorkoutPath.size() > 0) || (!mDehydratedWorkoutPath.isEmpty() && !mDehydratedWorkoutPath.equalsIgnoreCase("[]"));
    }

    public double totalPace() {

        // Seconds per kilometer, since distance is in meters: 1500 s over 5000 m gives 1500 / 5000
        // × 1000 = 300, a 5:00 pace. Zero distance returns 0.0 rather than dividing by zero.
        return (mTotalDistance != 0.0) ? ( mTotalSeconds / mTotalDistance * 1000.0) : 0.0;
    }

    public void workoutMessageText(String value) {
        mWorkoutMessageText = value;
    }

    public String workoutMessageText() {
        return mWorkoutMessageText;
    }

    public void notes(String value) {
        mNotes = value;
    }

    public String notes() {
        return mNotes;
    }

    public void id(String value) {
        mID = value;
    }

    public String id() {
        return mID;
    }

    public void dateCompleted(String value) {
        mDateCompleted = value;
    }

    public String dateCompleted() {
        return mDateCompleted;
    }

    public void totalDistance(double value) {

        mTotalDistance = value;
    }

    public double totalDistance() {

        return mTotalDistance;
    }

    public void totalSeconds(double value) {

        mTotalSeconds = value;
    }

    public double totalSeconds() {

        return mTotalSeconds;
    }

    public void rating(double value) {

        mRating = value;
    }

    public double rating() {

        return mRating;
    }

    public void createdLocally(boolean value) {

        mCreatedLocally = value;
    }

    public boolean createdLocally() {

        return mCreatedLocally;
    }

    public void assignmentCompleted(boolean value) {

        mAssignmentCompleted = value;
    }

    public boolean assignmentCompleted() {

        return mAssignmentCompleted;
    }

    public void overallPlace(int value) {

        mOverallPlace = value;
    }

    public int overallPlace() {

        return mOverallPlace;
    }

    public void ageGroupPlace(int value) {

        mAgeGroupPlace = value;
    }

    public int ageGroupPlace() {

        return mAgeGroupPlace;
    }

    public void personalRecord(PersonalRecord personalRecord) {

        mPersonalRecord = personalRecord;
    }

    public PersonalRecord personalRecord() {

        return mPersonalRecord;
    }

    /**
     * Stores the caller's list itself; null would make workoutPath() and hasGps() throw on size().
     */
    public void workoutPath(ArrayList<Location> workoutPath) {

        mWorkoutPath = workoutPath;
    }

    public ArrayList<Location> workoutPath() {

        // Parses the cached string only while the list is empty, and the parsed list replaces the
        // field, so later calls skip parsing. A parse error is logged and the empty list is
        // returned.
        if (mWorkoutPath.size() == 0 && mDehydratedWorkoutPath.length() > 0) {

            try {
                final JSONArray jsonGps = new JSONArray(mDehydratedWorkoutPath);

                mWorkoutPath = App.jsonToLocationArray(jsonGps);
            }
            catch (JSONException e) {

                Log.e(TAG, "Error parsing json for location list");
            }
        }

        return mWorkoutPath;
    }

    /**
     * Stores the caller's list itself; gpsLog() calls size() on it, so it must not be null.
     */
    public void gpsLog(ArrayList<Location> gpsLog) {

        mGpsLog = gpsLog;
    }

    public ArrayList<Location> gpsLog() {

        // Same lazy parse as workoutPath(), applied to the GPS log string.
        if (mGpsLog.size() == 0 && mDehydratedGpsLog.length() > 0) {

            try {
                final JSONArray jsonGps = new JSONArray(mDehydratedGpsLog);

                mGpsLog = App.jsonToLocationArray(jsonGps);
            }
            catch (JSONException e) {

                Log.e(TAG, "Error parsing json for gps log");
            }
        }

        return mGpsLog;
    }

    /**
     * Stores the caller's list itself; resultHistory() calls size() on it, so it must not be null.
     */
    public void resultHistory(ArrayList<WorkoutEvent> resultHistory) {

        mResultHistory = resultHistory;
    }

    public ArrayList<WorkoutEvent> resultHistory() {

        // Same lazy parse as workoutPath(), but the string becomes WorkoutEvent objects.
        if (mResultHistory.size() == 0 && mDehydratedResultHistory.length() > 0) {

            try {

                final JSONArray jsonEvents = new JSONArray(mDehydratedResultHistory);

                mResultHistory = App.jsonToWorkoutEventArray(jsonEvents);

            }
            catch (JSONException e) {

                Log.e(TAG, "Error parsing json for event list");
            }
        }

        return mResultHistory;
    }

    private ArrayList<WorkoutEvent> fakeResultHistory() {
        WorkoutEvent event = new WorkoutEvent(WorkoutEvent.EventType.IntervalEvent);

        event.units(MeasureUtils.Units.Metric);
        event.distance(10.0);
        event.pace(1.00);
        event.time(10.0);
        event.totalDistance(100.0);
        event.targetPace(10.30);

        ArrayList<WorkoutEvent> workoutEvents = new ArrayList<>();

        workoutEvents.add(event);
        workoutEvents.add(event);
        workoutEvents.add(event);
        workoutEvents.add(event);
        workoutEvents.add(event);

        return workoutEvents;
    }

    public void isPlayback(boolean value) {

        mIsPlayback = value;
    }

    public boolean isPlayback() {

        return mIsPlayback;
    }
}
