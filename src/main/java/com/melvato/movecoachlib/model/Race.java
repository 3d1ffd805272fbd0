/*
 * Describes a user's goal race as seven strings read from Gson JSON under goalRace* keys and
 * written back under those same keys by toJsonObject. Race is also Parcelable, with the Parcel
 * constructor and writeToParcel sharing one field order, and it has value equality over all seven
 * fields. distanceLabels and distanceIds are parallel lists where index i of one matches index i
 * of the other: "Marathon" at index 9 pairs with id "4", and "Other" at index 13 pairs with "16",
 * the value of DISTANCE_ID_OTHER.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class Race implements Parcelable {
    private static final String TAG = "Race";

    /**
     * Matches the last entry of distanceIds, which sits opposite the "Other" label;
     * isDistanceOther compares against it.
     */
    public static final String DISTANCE_ID_OTHER = "16";

    public static final String DISPLAY_UNITS_KILOMETERS = "Kilometers";
    public static final String DISPLAY_UNITS_MILES = "Miles";

    /**
     * Both lists hold fourteen entries; adding or moving a label needs the same change in
     * distanceIds to keep the index pairing.
     */
    public static final ArrayList<String> distanceLabels = new ArrayList<String>() {{
        add("3K");
        add("5K");
        add("8K");
        add("10K");
        add("12K");
        add("15K");
        add("One mile");
        add("Two miles");
        add("10 miles");
        add("Marathon");
        add("Half marathon");
        add("800 Meters");
        add("1500 meters");
        add("Other");
    }};

    /**
     * Ids are not in numeric order; they follow the label order, so "Half marathon" (index 10)
     * maps to "3".
     */
    public static final ArrayList<String> distanceIds = new ArrayList<String>() {{
        add("7");
        add("1");
        add("10");
        add("2");
        add("12");
        add("19");
        add("6");
        add("9");
        add("20");
        add("4");
        add("3");
        add("18");
        add("5");
        add("16");
    }};

    public String id;
    public String name;
    public String date;
    public String distance;
    public String distanceId;
    public String otherDistance;
    public String otherDistanceUnits;

    public Race(JsonObject json) {
        final SafeJsonObject jsonUser = new SafeJsonObject(json);
        id = jsonUser.getString("goalRaceId");
        name = jsonUser.getString("goalRaceName");
        date = jsonUser.getString("goalRaceDate");
        distance = jsonUser.getString("goalRaceDistance");
        distanceId = jsonUser.getString("goalRaceDistanceId");
        otherDistance = jsonUser.getString("goalRaceOtherDist");
        otherDistanceUnits = jsonUser.getString("goalRaceOtherDistUnit");
    }

    /**
     * Copies the field references; since strings are immutable, later changes to either Race do
     * not affect the other.
     */
    public Race(Race r) {
        id = r.id;
        name = r.name;
        date = r.date;
        distance = r.distance;
        distanceId = r.distanceId;
        otherDistance = r.otherDistance;
        otherDistanceUnits = r.otherDistanceUnits;
    }

    // **********************************************************************************************
    // Stuff needed for the Parcelable interface
    // Note: When adding new fields, be sure to update the CREATOR, constructor, writeToParcel(),
    // equals(), and hashCode() methods.

    public Race(Parcel in) {
        // Read order must mirror writeToParcel, field for field.
        id = in.readString();
        name = in.readString();
        date = in.readString();
        distance = in.readString();
        distanceId = in.readString();
        otherDistance = in.readString();
        otherDistanceUnits = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(date);
        dest.writeString(distance);
        dest.writeString(distanceId);
        dest.writeString(otherDistance);
        dest.writeString(otherDistanceUnits);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Race createFromParcel(Parcel source) {
            return new Race(source);
        }

        @Override
        public Race[] newArray(int size) {
            return new Race[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        // Requires exactly the same class, so a subclass instance never equals a plain Race;
        // fields are compared with equals on this side, so this object's fields must be non-null.
        if (obj != null && obj.getClass() == getClass()) {
            final Race r = (Race)obj;
            isEqual = name.equals(r.name) && id.equals(r.id) && date.equals(r.date) &&
                    distance.equals(r.distance) && distanceId.equals(r.distanceId) &&
                    otherDistance.equals(r.otherDistance) &&
                    otherDistanceUnits.equals(r.otherDistanceUnits);
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // XOR of the seven field hashes, so equal races always hash equally; swapping values
        // between two fields, such as name and date, also gives the same hash.
        return (id.hashCode() ^ name.hashCode() ^ date.hashCode() ^ distance.hashCode() ^
                distanceId.hashCode() ^ otherDistance.hashCode() ^ otherDistanceUnits.hashCode());
    }

    // **********************************************************************************************

    public JsonObject toJsonObject() {
        // Uses the keys the JsonObject constructor reads, so the output can be passed back to that
        // constructor.
        final JsonObject json = new JsonObject();
        json.addProperty("goalRaceId", id);
        json.addProperty("goalRaceName", name);
        json.addProperty("goalRaceDate", date);
        json.addProperty("goalRaceDistance", distance);
        json.addProperty("goalRaceDistanceId", distanceId);
        json.addProperty("goalRaceOtherDist", otherDistance);
        json.addProperty("goalRaceOtherDistUnit", otherDistanceUnits);
        return json;
    }

    public boolean isDistanceOther() {
        return distanceId.equals(DISTANCE_ID_OTHER);
    }

    public boolean isDistanceOtherUnitsMetric() {
        // Only the exact text "Kilometers" counts as metric; "Miles", "" or "kilometers" all
        // return false.
        return otherDistanceUnits.equals(DISPLAY_UNITS_KILOMETERS);
    }

    public boolean isNew() {
        // Only an empty id marks the race as new; any non-empty id, even whitespace, does not.
        return (id.length() == 0);
    }
}
