/*
 * Holds the measures of one split or interval event and lets it be passed in an Android Parcel.
 * The measures are time, distance, pace, running total distance, target pace and units. Values are
 * set and read through same-named overloaded methods. The parcel form is written by writeToParcel
 * and rebuilt by the Parcel constructor, both in one fixed order.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvato.movecoachlib.util.MeasureUtils;

public class WorkoutEvent implements Parcelable {
    private static final String TAG = "WorkoutEvent";
    // This goes with our Parcelable implementation - DO NOT CHANGE!
    public static final Creator CREATOR = new Creator() {
        public WorkoutEvent createFromParcel(Parcel in) {
            return new WorkoutEvent(in);
        }

        public WorkoutEvent[] newArray(int size) {
            return new WorkoutEvent[size];
        }

    };
    /**
     * Unset fields stay null for type and units and 0 for every number, and those defaults are
     * what get parcelled.
     */
    private WorkoutEvent.EventType mType = null;
    private MeasureUtils.Units mUnits = null;
    private double mTime = 0;
    private double mDistance = 0;
    private double mPace = 0;
    private double mTotalDistance = 0;
    private double mTargetPace = 0;


    /**
     * Used by CREATOR; it reads the fields in exactly the order writeToParcel wrote them.
     */
    public WorkoutEvent(Parcel in) {
        readFromParcel(in);
    }


    public WorkoutEvent(WorkoutEvent.EventType type) {
        mType = type;
    }


    public int describeContents() {
        return 0;
    }


    /**
     * Writes type, units, then time, distance, pace, total distance and target pace.
     * readFromParcel must read in the same order, because a Parcel carries no field names and a
     * mismatch would put values into the wrong fields.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mType);
        dest.writeSerializable(mUnits);
        dest.writeDouble(mTime);
        dest.writeDouble(mDistance);
        dest.writeDouble(mPace);
        dest.writeDouble(mTotalDistance);
        dest.writeDouble(mTargetPace);
    }


    private void readFromParcel(Parcel in) {
        mType = (WorkoutEvent.EventType) in.readSerializable();
        mUnits = (MeasureUtils.Units) in.readSerializable();
        mTime = in.readDouble();
        mDistance = in.readDouble();
        mPace = in.readDouble();
        mTotalDistance = in.readDouble();
        mTargetPace = in.readDouble();
    }


    /**
     * Each property has a one-argument setter and a no-argument getter that share its name.
     */
    public void type(WorkoutEvent.EventType t) {
        mType = t;
    }


    public WorkoutEvent.EventType type() {
        return mType;
    }


    public void units(MeasureUtils.Units u) {
        mUnits = u;
    }


    public MeasureUtils.Units units() {
        return mUnits;
    }


    public void time(double d) {
        mTime = d;
    }


    public double time() {
        return mTime;
    }


    public void distance(double d) {
        mDistance = d;
    }


    public double distance() {
        return mDistance;
    }


    public void pace(double d) {
        mPace = d;
    }


    public double pace() {
        return mPace;
    }


    public void totalDistance(double d) {
        mTotalDistance = d;
    }


    public double totalDistance() {
        return mTotalDistance;
    }


    public double targetPace() {
        return mTargetPace;
    }


    public void targetPace(double d) {
        mTargetPace = d;
    }


    public enum EventType {
        SplitEvent,
        IntervalEvent
    }
}
