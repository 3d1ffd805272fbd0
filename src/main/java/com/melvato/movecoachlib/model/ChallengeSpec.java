/*
 * Holds the catalogue of challenge types: each type's display text, flags for which measures
 * (distance, workouts, points) it allows, duration rules, and nested lists of goal types and
 * workout types. Instances can be filled by Gson, which uses the no-argument constructors, the
 * field names and the "ID" key mapped by @SerializedName. They can also be filled by the
 * JSONObject constructors, which read the same keys by hand. On the JSONObject path each Type
 * reads its scalar keys, then walks its goalTypes and workoutTypes arrays, building one nested
 * object per element. The toString methods nest each other's output for logging.
 */
package com.melvato.movecoachlib.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model data for challenge specifications.
 */
public class ChallengeSpec {
    private static final String TAG = ChallengeSpec.class.getSimpleName();

    /**
     * Starts as an empty list, so callers can iterate at once; when Gson parses a document with no
     * "types" key, it keeps this empty list.
     */
    @SerializedName("types")
    public List<Type> types = new ArrayList<>();

    @Override
    public String toString() {
        // List.toString calls each Type's toString, which in turn prints its goal and workout
        // types, so the whole tree comes out as one string.
        return "ChallengeSpec{" +
                "types=" + types +
                '}';
    }

    public static class Type {
        /**
         * Gson maps the JSON key "ID" to this field, and the JSONObject constructor reads the same
         * key explicitly; every other field uses its own name as the key.
         */
        @SerializedName("ID")
        public String id = "";

        public String name = "";

        public String description = "";

        public boolean allowDistance;
        public boolean allowWorkouts;
        public boolean allowPoints;
        public boolean requiresEndDate;
        public int minDuration;

        public String durationMessage = "";

        public String rules = "";

        public boolean showTimer;
        public boolean showPosition;
        public boolean trophyOnly;

        public String detailDescription = "";
        public boolean requiresAmount;

        public List<GoalType> goalTypes = new ArrayList<>();
        public List<WorkoutType> workoutTypes = new ArrayList<>();

        public Type() {

        }

        /**
         * A missing key leaves the opt* default: "" for strings, false for booleans and 0 for
         * minDuration, so a partial object still gives a usable Type. The json argument itself
         * must be non-null.
         */
        public Type(JSONObject json) {
            id = json.optString("ID");
            name = json.optString("name");
            description = json.optString("description");
            allowDistance = json.optBoolean("allowDistance");
            allowWorkouts = json.optBoolean("allowWorkouts");
            allowPoints = json.optBoolean("allowPoints");
            requiresEndDate = json.optBoolean("requiresEndDate");
            minDuration = json.optInt("minDuration");
            durationMessage = json.optString("durationMessage");
            rules = json.optString("rules");
            showTimer = json.optBoolean("showTimer");
            showPosition = json.optBoolean("showPosition");
            trophyOnly = json.optBoolean("trophyOnly");
            detailDescription = json.optString("detailDescription");
            requiresAmount = json.optBoolean("requiresAmount");
            // When the key is absent the list stays empty; otherwise elements are added in array
            // order, so a three-element goalTypes array gives three GoalType entries.
            if (json.has("goalTypes")) {
                JSONArray goalTypesJson = json.optJSONArray("goalTypes");
                for (int i = 0; i < goalTypesJson.length(); i++) {
                    // optJSONObject returns null for an element that isn't an object; GoalType
                    // accepts null and keeps its defaults for that entry.
                    goalTypes.add(new GoalType(goalTypesJson.optJSONObject(i)));
                }
            }
            if (json.has("workoutTypes")) {
                JSONArray workoutTypesJson = json.optJSONArray("workoutTypes");
                for (int i = 0; i < workoutTypesJson.length(); i++) {
                    // WorkoutType reads from its argument without a null check, so each element
                    // here has to be a JSON object.
                    workoutTypes.add(new WorkoutType(workoutTypesJson.optJSONObject(i)));
                }
            }
        }

        @Override
        public String toString() {
            return "Type{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", description='" + description + '\'' +
                    ", allowDistance=" + allowDistance +
                    ", allowWorkouts=" + allowWorkouts +
                    ", allowPoints=" + allowPoints +
                    ", requiresEndDate=" + requiresEndDate +
                    ", minDuration=" + minDuration +
                    ", durationMessage='" + durationMessage + '\'' +
                    ", rules='" + rules + '\'' +
                    ", showTimer=" + showTimer +
                    ", showPosition=" + showPosition +
                    ", detailDescription='" + detailDescription + '\'' +
                    ", requiresAmount=" + requiresAmount +
                    ", trophyOnly=" + trophyOnly +
                    ", goalTypes=" + goalTypes +
                    ", workoutTypes=" + workoutTypes +
                    '}';
        }

        public static class GoalType {

            public static final String TYPE_WORKOUTS = "Workouts";
            public static final String TYPE_DISTANCE = "Distance";
            public static final String TYPE_POINTS = "Points";

            @SerializedName("ID")
            public String id = "";
            public String name = "";

            /**
             * Read with optInt, so a fractional JSON value is cut to an int: 2.9 becomes 2.
             */
            public int maximum;
            public int minimum;
            public boolean allowDecimal;
            public boolean requiresDistanceUnit;

            public GoalType() {

            }

            public GoalType(JSONObject json) {
                // With null input every field keeps its default: empty id and name, zero limits,
                // both flags false.
                if (json != null) {
                    id = json.optString("ID");
                    name = json.optString("name");
                    maximum = json.optInt("maximum");
                    minimum = json.optInt("minimum");
                    allowDecimal = json.optBoolean("allowDecimal");
                    requiresDistanceUnit = json.optBoolean("requiresDistanceUnit");
                }
            }

            @Override
            public String toString() {
                return "GoalType{" +
                        "id='" + id + '\'' +
                        ", name='" + name + '\'' +
                        ", maximum=" + maximum +
                        ", minimum=" + minimum +
                        ", allowDecimal=" + allowDecimal +
                        ", requiresDistanceUnit=" + requiresDistanceUnit +
                        '}';
            }
        }

        public static class WorkoutType {

            @SerializedName("ID")
            public String id = "";
            public String name = "";

            public boolean allowDistance;
            public boolean allowWorkouts;
            public boolean allowPoints;

            public WorkoutType() {

            }

            public WorkoutType(JSONObject json) {
                id = json.optString("ID");
                name = json.optString("name");
                allowDistance = json.optBoolean("allowDistance");
                allowWorkouts = json.optBoolean("allowWorkouts");
                allowPoints = json.optBoolean("allowPoints");
            }

            @Override
            public String toString() {
                return "WorkoutType{" +
                        "id='" + id + '\'' +
                        ", name='" + name + '\'' +
                        ", allowDistance=" + allowDistance +
                        ", allowWorkouts=" + allowWorkouts +
                        ", allowPoints=" + allowPoints +
                        '}';
            }
        }
    }
}
