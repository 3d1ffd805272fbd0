/*
 * Holds the inputs for creating a challenge and serializes them with toGsonObject into the JSON
 * body of a POST. Dates may be set either as epoch milliseconds or as preformatted strings, and
 * when both are set the milliseconds win. Optional values (end, amount, distance unit) are left
 * out while unset. The time-zone offset and DST flag are taken from the device at the moment of
 * serialization.
 */
package com.melvato.movecoachlib.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A class representing the POST params when creating a Challenge object.
 */
public class ChallengeSetup {

    private static final String TAG = ChallengeSetup.class.getSimpleName();

    /**
     * setDistanceUnit sends the constant's name, so the value is "miles" or "kms".
     */
    public enum DistanceUnits {
        miles,
        kms
    }

    // ==============================================================================================
    // Fields
    // ==============================================================================================

    private DateTimeFormatter dtf = DateTimeFormat.forPattern("YYYY-MM-dd");
    private String name = "";
    /**
     * typeId and goalTypeId must be set to numeric strings before serializing, because the default
     * "" makes Integer.parseInt throw.
     */
    private String typeId = "";
    private long startMillis;
    private String start = "";
    private long endMillis;
    private String end = "";
    /**
     * toGsonObject does not read offset or isDst, since it computes both values itself.
     */
    private int offset;
    private boolean isDst;
    private double amount;
    private String goalTypeId = "";
    private ArrayList<String> allowedWorkoutTypeIds = new ArrayList<>();
    /**
     * Defaults to true, so "openInvite" is sent as 1 unless it is turned off.
     */
    private boolean allowInvites = true;
    private String distanceUnit = "";


    // ==============================================================================================
    // Public Methods
    // ==============================================================================================

    /**
     * Will convert this object to a gson object for the POST request body
     */
    public JsonObject toGsonObject() {

        // Get timezone and daylight savings time information.
        TimeZone tz = TimeZone.getDefault();
        DateTime now = DateTime.now();
        // TimeZone.getOffset returns milliseconds, including any DST shift. For example,
        // -18,000,000 ms becomes -18,000 seconds.
        int offsetFromUtcInSeconds = tz.getOffset(now.getMillis()) / 1000;
        // This local hides the isDst field, and the value depends on the current instant, not on
        // the challenge dates.
        boolean isDst = tz.inDaylightTime(now.toDate());

        // Create the "allowedTypes" array
        JsonArray allowedTypesArray = new JsonArray();
        for(String s : getAllowedWorkoutTypeIds()) {
            // Every allowed ID must parse as an int, and one non-numeric entry throws
            // NumberFormatException before any body is built.
            JsonPrimitive value = new JsonPrimitive(Integer.parseInt(s));
            allowedTypesArray.add(value);
        }

        // Build the JSON body of the post request
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("name", getName());
        jsonObject.addProperty("typeID", Integer.parseInt(getTypeId()));
        // start is always sent. With neither millis nor a string set, it is the epoch formatted in
        // the default zone.
        jsonObject.addProperty("start", getStart());
        // end is sent only when milliseconds or a string were set, so a challenge with no end
        // leaves the key out.
        if (getEndMillis() != 0 || !end.isEmpty())
            jsonObject.addProperty("end", getEnd());
        jsonObject.addProperty("offset", offsetFromUtcInSeconds);
        jsonObject.addProperty("isDst", isDst ? 1 : 0);

        // An amount of exactly 0 counts as unset and is left out.
        if (getAmount() != 0)
            jsonObject.addProperty("amount", getAmount());
        jsonObject.addProperty("goalTypeID", Integer.parseInt(getGoalTypeId()));
        jsonObject.add("allowedTypes", allowedTypesArray);
        if (!getDistanceUnit().isEmpty())
            jsonObject.addProperty("distanceUnit", getDistanceUnit());
        jsonObject.addProperty("openInvite", allowInvites ? 1 : 0);
        return jsonObject;
    }

    // ==============================================================================================
    // Accessor Methods
    // ==============================================================================================

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    public String getStart() {
        // The preset string is used only when no milliseconds were set. A nonzero startMillis
        // always wins.
        if (getStartMillis() == 0 && !start.isEmpty())
            return start;
        // The milliseconds are formatted in the device's default time zone, so the same instant
        // can yield a different day in another zone.
        return (new DateTime().withMillis(getStartMillis())).toString(dtf);
    }

    public void setStart(String start) {
        this.start = start;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    public String getEnd() {
        // Uses the same precedence as getStart: the string applies only while endMillis is 0.
        if (getEndMillis() == 0 && !end.isEmpty())
            return end;
        return (new DateTime().withMillis(getEndMillis())).toString(dtf);
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean isDst() {
        return isDst;
    }

    public void setDst(boolean dst) {
        isDst = dst;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getGoalTypeId() {
        return goalTypeId;
    }

    public void setGoalTypeId(String goalTypeId) {
        this.goalTypeId = goalTypeId;
    }

    public ArrayList<String> getAllowedWorkoutTypeIds() {
        return allowedWorkoutTypeIds;
    }

    public void setAllowedWorkoutTypeIds(ArrayList<String> allowedWorkoutTypeIds) {
        // The list itself is stored, not a copy, so later add and remove calls also change the
        // caller's list.
        this.allowedWorkoutTypeIds = allowedWorkoutTypeIds;
    }

    public void addAllowedTypeId(String typeId) {
        // Duplicates are not checked, and each copy is sent in "allowedTypes".
        this.allowedWorkoutTypeIds.add(typeId);
    }

    public void removeAllowedTypeId(String typeId) {
        // ArrayList.remove(Object) drops only the first equal entry and does nothing if none
        // matches.
        this.allowedWorkoutTypeIds.remove(typeId);
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public void setDistanceUnit(DistanceUnits distanceUnit) {
        // null clears the unit to "", which keeps "distanceUnit" out of the request body.
        if (distanceUnit != null) {
            this.distanceUnit = distanceUnit.name();
        } else {
            this.distanceUnit = "";
        }
    }

    public boolean isAllowInvites() {
        return allowInvites;
    }

    public void setAllowInvites(boolean allowInvites) {
        this.allowInvites = allowInvites;
    }

    // ==============================================================================================
    // ToString
    // ==============================================================================================

    @Override
    public String toString() {
        // Lists every field, including the formatter, for debugging.
        return "ChallengeSetup{" +
                "dtf=" + dtf +
                ", name='" + name + '\'' +
                ", typeId='" + typeId + '\'' +
                ", startMillis=" + startMillis +
                ", start='" + start + '\'' +
                ", endMillis=" + endMillis +
                ", end='" + end + '\'' +
                ", offset=" + offset +
                ", isDst=" + isDst +
                ", amount=" + amount +
                ", goalTypeId='" + goalTypeId + '\'' +
                ", allowedWorkoutTypeIds=" + allowedWorkoutTypeIds +
                ", allowInvites=" + allowInvites +
                ", distanceUnit='" + distanceUnit + '\'' +
                '}';
    }
}
