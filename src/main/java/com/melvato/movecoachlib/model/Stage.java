/*
 * Holds one workout segment: its limit (type and value), what is measured, the units, target pace,
 * split distance, work/rest flag, and two integer-keyed message maps. A Stage is built from server
 * JSON, where short string codes are mapped to enums, from its own JSON form (field-named keys,
 * enum names), or from a Parcel. ScheduledWorkout makes one Stage per expanded repetition and sets
 * its skipAhead count.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.melvato.movecoachlib.util.MeasureUtils;
import com.melvato.movecoachlib.util.SparseArrayParcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to hold workout Interval data.
 */
public class Stage implements Parcelable {

    private static final String TAG = "Stage";
    private static final String MEASURE_TIME = "time";
    private static final String MEASURE_DISTANCE = "distance";
    private static final String UNITS_METERS = "m";
    private static final String UNITS_MILES = "mi";
    /**
     * Flags such as work and hard_limit_flag are matched as exact text, so only these spellings
     * change the defaults.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    private static final String JSON_REPEAT_COUNT = "repeatCount";
    private static final String JSON_LIMIT_TYPE = "limitType";
    private static final String JSON_LIMIT_VALUE = "limitValue";
    private static final String JSON_DESCRIPTION = "description";
    private static final String JSON_SECS_PER_KM = "secs_per_km";
    private static final String JSON_SPLIT_DISTANCE = "splitDistance";
    private static final String JSON_MEASURE_TYPE = "measureType";
    private static final String JSON_DISTANCE_UNITS = "distance_units";
    private static final String JSON_WORK = "work";
    private static final String JSON_HARD_LIMIT_FLAG = "hard_limit_flag";
    private static final String JSON_INTERVAL_PACE_MESSAGES = "intervalPaceMessages";
    private static final String JSON_SPLIT_PACE_MESSAGES = "splitPaceMessages";
    private static final String JSON_TRACK_SPLITS = "trackSplits";
    private static final String JSON_TRACK_INTERVALS = "trackIntervals";

    private int mRepeatCount = 0;
    private MeasureUtils.Type mLimitType = MeasureUtils.Type.None;
    private double mLimitValue = 0.0;
    private boolean mAutoAdvance = false;
    private MeasureUtils.Type mMeasureType = MeasureUtils.Type.None;
    private MeasureUtils.Units mUnitsType = MeasureUtils.Units.Default;
    private String mInstructions = "";
    private double mTargetPace = 0.0;
    private double mSplitDistance = 0.0;
    private boolean mWork = true;

    // Messages to send based on time settings
    private SparseArrayParcelable mIntervalTimeMessages = new SparseArrayParcelable();
    private SparseArrayParcelable mSplitPaceMessages = new SparseArrayParcelable();

    // Used internally when unpacking duplicated stages
    private int mSkipAhead = 0;
    
    private boolean mTrackSplits = false;
    private boolean mTrackIntervals = false;

    public Stage() { }

    public Stage(Parcel src) {
        readFromParcel(src);
    }

    public Stage(JSONObject jsonObject) {
        // The repeat count is kept as read even though ScheduledWorkout already expands
        // repetitions into separate Stage objects.
        mRepeatCount = jsonObject.optInt(JSON_REPEAT_COUNT);
        mLimitValue = jsonObject.optDouble(JSON_LIMIT_VALUE, 0.0);
        mInstructions = jsonObject.optString(JSON_DESCRIPTION);
        mTargetPace = jsonObject.optDouble(JSON_SECS_PER_KM, 0.0);
        mSplitDistance = jsonObject.optDouble(JSON_SPLIT_DISTANCE, 0.0);

        // A missing key gives an empty string, which stringToMeasure maps to None.
        String limitType = jsonObject.optString(JSON_LIMIT_TYPE);
        mLimitType = stringToMeasure(limitType);

        String measureType = jsonObject.optString(JSON_MEASURE_TYPE);
        mMeasureType = stringToMeasure(measureType);

        String unitsType = jsonObject.optString(JSON_DISTANCE_UNITS);
        mUnitsType = stringToUnits(unitsType);

        // Work stays true unless the value reads exactly "false", so a missing key means a work
        // stage.
        mWork = !(jsonObject.optString(JSON_WORK).equals(FALSE));
        // Auto-advance is on only when the flag reads exactly "true".
        mAutoAdvance = jsonObject.optString(JSON_HARD_LIMIT_FLAG).equals(TRUE);

        JSONObject timeMessageList = jsonObject.optJSONObject(JSON_INTERVAL_PACE_MESSAGES);
        parseTimeMessages(timeMessageList, mIntervalTimeMessages);

        JSONObject paceMessageList = jsonObject.optJSONObject(JSON_SPLIT_PACE_MESSAGES);
        parseTimeMessages(paceMessageList, mSplitPaceMessages);

        // Tracking is enabled only for an integer value of 1; a missing key gives 0, which leaves
        // it off.
        mTrackSplits = jsonObject.optInt(JSON_TRACK_SPLITS) == 1;
        mTrackIntervals = jsonObject.optInt(JSON_TRACK_INTERVALS) == 1;
    }

    /**
     * Enums are stored with toString, and hydrate reads them back with valueOf, so the two depend
     * on toString returning the constant name. The message maps must serialize to objects with
     * integer-string keys, because hydrate parses them back through parseTimeMessages.
     */
    public JSONObject dehydrate() {
        JSONObject stage = new JSONObject();
        try {
            stage.put("mRepeatCount", mRepeatCount);
            stage.put("mLimitValue", mLimitValue);
            stage.put("mInstructions", mInstructions);
            stage.put("mTargetPace", mTargetPace);
            stage.put("mSplitDistance", mSplitDistance);
            stage.put("mLimitType", mLimitType.toString());
            stage.put("mMeasureType", mMeasureType.toString());
            stage.put("mUnitsType", mUnitsType.toString());
            stage.put("mWork", mWork);
            stage.put("mAutoAdvance", mAutoAdvance);
            stage.put("mIntervalTimeMessages", mIntervalTimeMessages.toJson());
            stage.put("mSplitPaceMessages", mSplitPaceMessages.toJson());
            stage.put("mSkipAhead", mSkipAhead);
            stage.put("mTrackSplits", mTrackSplits);
            stage.put("mTrackIntervals", mTrackIntervals);
        } catch (JSONException ex) {
            Log.e(TAG, "Failed dehydrating Stage/interval to JSON: " + ex.getMessage());
        }
        return stage;
    }
    
    /**
     * Fills a blank Stage from the dehydrate form. Unlike the server constructor, a missing mWork
     * reads as false here because optBoolean defaults to false.
     */
    public static Stage hydrate(JSONObject jsonObject) {
    	Stage stage = new Stage();
    	stage.mRepeatCount = jsonObject.optInt("mRepeatCount");
    	stage.mLimitValue = jsonObject.optDouble("mLimitValue", 0.0);
    	stage.mInstructions = jsonObject.optString("mInstructions");
    	stage.mTargetPace = jsonObject.optDouble("mTargetPace", 0.0);
    	stage.mSplitDistance = jsonObject.optDouble("mSplitDistance", 0.0);
    	// A missing or unknown name makes valueOf throw IllegalArgumentException, which is not
    	// caught here.
    	stage.mLimitType = MeasureUtils.Type.valueOf(jsonObject.optString("mLimitType"));
    	stage.mMeasureType = MeasureUtils.Type.valueOf(jsonObject.optString("mMeasureType"));
    	stage.mUnitsType = MeasureUtils.Units.valueOf(jsonObject.optString("mUnitsType"));
    	stage.mWork = jsonObject.optBoolean("mWork");
    	stage.mAutoAdvance = jsonObject.optBoolean("mAutoAdvance");
    	parseTimeMessages(jsonObject.optJSONObject("mIntervalTimeMessages"), stage.mIntervalTimeMessages);
        parseTimeMessages(jsonObject.optJSONObject("mSplitPaceMessages"), stage.mSplitPaceMessages);
    	stage.mSkipAhead = jsonObject.optInt("mSkipAhead");
    	stage.mTrackSplits = jsonObject.optBoolean("mTrackSplits");
    	stage.mTrackIntervals = jsonObject.optBoolean("mTrackIntervals");
    	return stage;
    }

    /**
     * Appends one entry per key of jsonList into messageList, parsing each key as an int; a null
     * object or an object with no keys adds nothing. For example, {"60": "One minute"} appends key
     * 60. A non-numeric key throws NumberFormatException.
     */
    private static void parseTimeMessages(JSONObject jsonList, SparseArrayParcelable messageList) {
        if (jsonList != null) {
            JSONArray names = jsonList.names();
            if (names != null) {
                for (int j = 0; j < names.length(); j++) {
                    String time = names.optString(j);
                    String message = jsonList.optString(time);
                    messageList.append(Integer.parseInt(time), message);
                }
            }
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match readFromParcel exactly; booleans travel as ints (1 or 0) and enums as
     * Serializable.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mTrackIntervals ? 1 : 0);
        dest.writeInt(mTrackSplits ? 1 : 0);
        dest.writeInt(mRepeatCount);
        dest.writeSerializable(mLimitType);

        dest.writeDouble(mLimitValue);
        dest.writeInt(mAutoAdvance ? 1 : 0);

        dest.writeSerializable(mMeasureType);

        dest.writeSerializable(mUnitsType);

        dest.writeString(mInstructions);

        dest.writeDouble(mTargetPace);

        dest.writeDouble(mSplitDistance);

        dest.writeInt(mWork ? 1 : 0);

        dest.writeParcelable(mIntervalTimeMessages, flags);
        dest.writeParcelable(mSplitPaceMessages, flags);

        dest.writeInt(mSkipAhead);
    }

    public void readFromParcel(Parcel in) {
        mTrackIntervals = in.readInt() != 0;
        mTrackSplits = in.readInt() != 0;
        mRepeatCount = in.readInt();
        mLimitType = (MeasureUtils.Type) in.readSerializable();
        mLimitValue = in.readDouble();
        mAutoAdvance = in.readInt() != 0;
        mMeasureType = (MeasureUtils.Type) in.readSerializable();
        mUnitsType = (MeasureUtils.Units) in.readSerializable();
        mInstructions = in.readString();
        mTargetPace = in.readDouble();
        mSplitDistance = in.readDouble();
        mWork = in.readInt() != 0;
        // The class loader of SparseArrayParcelable is passed so the Parcel can rebuild that type.
        mIntervalTimeMessages = in.readParcelable(SparseArrayParcelable.class.getClassLoader());
        mSplitPaceMessages = in.readParcelable(SparseArrayParcelable.class.getClassLoader());
        mSkipAhead = in.readInt();
    }

    /**
     * ScheduledWorkout.readFromParcel passes this creator to readTypedList to rebuild each stage.
     */
    public static final Parcelable.Creator CREATOR =
        new Parcelable.Creator() {
            public Stage createFromParcel(Parcel in) {
                return new Stage(in);
            }
            public Stage[] newArray(int size) {
                return new Stage[size];
            }
        };

    /**
     * Matches the exact lowercase code: "distance" gives Distance, "time" gives Time, and anything
     * else, including an empty string, gives None.
     */
    private MeasureUtils.Type stringToMeasure(String measureTypeStr) {
        MeasureUtils.Type measure = MeasureUtils.Type.None;
        if (measureTypeStr.equals(MEASURE_DISTANCE)) {
            measure = MeasureUtils.Type.Distance;
        } else if (measureTypeStr.equals(MEASURE_TIME)) {
            measure = MeasureUtils.Type.Time;
        }
        return measure;
    }

    /**
     * "m" maps to Metric and "mi" to Imperial; any other text leaves Default.
     */
    private MeasureUtils.Units stringToUnits(String unitsStr) {
        MeasureUtils.Units units = MeasureUtils.Units.Default;
        if (unitsStr.equals(UNITS_METERS)) {
            units = MeasureUtils.Units.Metric;
        } else if (unitsStr.equals(UNITS_MILES)) {
            units = MeasureUtils.Units.Imperial;
        }
        return units;
    }

    public int repeat() { return mRepeatCount; }
    public void repeat(int i) { mRepeatCount = i; }

    public MeasureUtils.Type limitType() { return mLimitType; }
    public void limitType(MeasureUtils.Type type) { mLimitType = type; }

    public double limitValue() { return mLimitValue; }
    public void limitValue(double value) { mLimitValue = value; }

    public boolean autoAdvance() { return mAutoAdvance; }
    public void autoAdvance(boolean b) { mAutoAdvance = b; }

    public MeasureUtils.Type measureType() { return mMeasureType; }
    public void measureType(MeasureUtils.Type type) { mMeasureType = type; }

    public MeasureUtils.Units unitsType() { return mUnitsType; }
    public void unitsType(MeasureUtils.Units units) { mUnitsType = units; }

    public String instructions() { return mInstructions; }
    public void instructions(String text) { mInstructions = text; }

    public double targetPace() { return mTargetPace; }
    public void targetPace(double pace) { mTargetPace = pace; }

    public double splitDistance() { return mSplitDistance; }
    public void splitDistance(double distance) { mSplitDistance = distance; }

    public boolean work() { return mWork; }
    public void work(boolean b) { mWork = b; }

    public SparseArrayParcelable intervalTimeMessages() { return mIntervalTimeMessages; }
    /**
     * Stores the caller's map itself rather than copying it.
     */
    public void intervalTimeMessages(SparseArrayParcelable list) { mIntervalTimeMessages = list; }

    public SparseArrayParcelable splitPaceMessages() { return mSplitPaceMessages; }
    public void splitPaceMessages(SparseArrayParcelable list) { mSplitPaceMessages = list; }

    /**
     * Set by ScheduledWorkout.buildStagesList to the number of copies of this stage remaining,
     * counting this one.
     */
    public int skipAhead() { return mSkipAhead; }
    public void skipAhead(int value) { mSkipAhead = value; }

	public boolean trackIntervals() {
		return mTrackIntervals;
	}

	public boolean trackSplits() {
		return mTrackSplits;
	}

	public void setTrackSplits(boolean mTrackSplits) {
		this.mTrackSplits = mTrackSplits;
	}

	public void setTrackIntervals(boolean mTrackIntervals) {
		this.mTrackIntervals = mTrackIntervals;
	}
}
