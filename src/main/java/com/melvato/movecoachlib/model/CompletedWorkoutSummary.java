/*
 * Holds one logged workout as plain strings copied from a JSON object, with a getter and setter
 * for each value. The constructor is the only place JSON is read. After that, callers read or
 * overwrite single fields, and nothing is recomputed or checked. Numeric and date values such as
 * miles, time and log_date therefore stay as the text the JSON gave.
 */
package com.melvato.movecoachlib.model;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class CompletedWorkoutSummary {

    private static final String TAG = CompletedWorkoutSummary.class.getSimpleName();


    /**
     * Every value is kept as a String, including numbers and the GPS and interval payloads, so any
     * parsing is left to whoever reads them.
     */
    private String gpsData, id, imageUrl,
            imageId, athleteId, workoutTypeId,
            workoutType, date, miles, time, source,
            mileagePoints, notes, privateNotes, rating,
            intervalData, workoutVerb;
    private DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");

    /**
     * Copies each key with optString, so a missing key yields an empty string rather than null or
     * an exception; a null json argument throws NullPointerException on the first read. Field
     * names differ from the JSON keys: for example, logID becomes id, woid becomes workoutTypeId
     * and verb_post_disp becomes workoutVerb.
     */
    public CompletedWorkoutSummary(JSONObject json) {

        // logGps and logInt are stored as received; any structure inside them is not parsed here.
        gpsData = json.optString("logGps");
        intervalData = json.optString("logInt");
        id = json.optString("logID");
        imageUrl = json.optString("imageUrl");
        imageId = json.optString("imageId");
        athleteId = json.optString("athleteid");
        workoutTypeId = json.optString("woid");
        workoutType = json.optString("wo_type");
        // log_date is kept as text, so callers needing a date value must parse it themselves.
        date = json.optString("log_date");
        miles = json.optString("miles");
        time = json.optString("time");
        source = json.optString("source");
        mileagePoints = json.optString("mileagePoints");
        notes = json.optString("notes");
        privateNotes = json.optString("privateNotes");
        rating = json.optString("rating");
        workoutVerb = json.optString("verb_post_disp");

    }

    public String getWorkoutVerb() {
        return workoutVerb;
    }

    public void setWorkoutVerb(String workoutVerb) {
        this.workoutVerb = workoutVerb;
    }

    public String getImageId() {
        return imageId;
    }
    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getIntervalData() {
        return intervalData;
    }

    public void setIntervalData(String intervalData) {
        this.intervalData = intervalData;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getPrivateNotes() {
        return privateNotes;
    }

    public void setPrivateNotes(String privateNotes) {
        this.privateNotes = privateNotes;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getMileagePoints() {
        return mileagePoints;
    }

    public void setMileagePoints(String mileagePoints) {
        this.mileagePoints = mileagePoints;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMiles() {
        return miles;
    }

    public void setMiles(String miles) {
        this.miles = miles;
    }

    /**
     * Returns the log_date text as received from JSON, or as last set through setDate.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getWorkoutType() {
        return workoutType;
    }

    public void setWorkoutType(String workoutType) {
        this.workoutType = workoutType;
    }

    public String getWorkoutTypeId() {
        return workoutTypeId;
    }

    public void setWorkoutTypeId(String workoutTypeId) {
        this.workoutTypeId = workoutTypeId;
    }

    public String getAthleteId() {
        return athleteId;
    }

    public void setAthleteId(String athleteId) {
        this.athleteId = athleteId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGpsData() {
        return gpsData;
    }

    public void setGpsData(String gpsData) {
        this.gpsData = gpsData;
    }



}
