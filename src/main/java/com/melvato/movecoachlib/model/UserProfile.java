/*
 * Represents a user as flat string fields plus a goal race, and converts between a flat JSON
 * object, a Parcel and copies. The JSON constructors read each field by its server key through
 * SafeJsonObject and build goalRace from the same object. toJsonObject reverses this: it starts
 * from the race's JSON and adds the profile keys, so toString output can be parsed back by the
 * String constructor. Parceling writes goalRace first and then the strings in a fixed order, which
 * the Parcel constructor must read back identically.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * UserProfile handles the attributes we need to represent a User
 */
public class UserProfile implements Parcelable {
    @SuppressWarnings("unused")
    private static final String TAG = "UserProfile";

    /**
     * Values athleteType is expected to hold; nothing here checks the field against them.
     */
    public static final String ATHLETE_TYPE_RUNNER = "Runner";
    public static final String ATHLETE_TYPE_CYCLIST = "Cyclist";
    public static final String ATHLETE_TYPE_WALKER = "Walker";
    public static final String ATHLETE_TYPE_SWIMMER = "Swimmer";
    public static final String ATHLETE_TYPE_OTHER = "Other";

    /**
     * The expected values of displayUnits. useMetric tests only for the kilometers value.
     */
    public static final String DISPLAY_UNITS_MILES = "Miles";
    public static final String DISPLAY_UNITS_KILOMETERS = "Kilometers";

    public static final String SHOW_PROFILE_PUBLIC = "Public";
    public static final String SHOW_PROFILE_PRIVATE = "Private";

    // User profile attributes
    public String userToken;
    /**
     * userToken is not read from the profile keys by the first constructor; it is passed in, or
     * the JsonObject constructor reads it from "userToken".
     */
    public String userId;
    public String email;
    public String firstName;
    public String lastName;
    public String city;
    public String country;
    public String gender;
    public String dateOfBirth;
    public String image;
    public String displayUnits;
    public String athleteType;
    public String facebookUser;
    public String facebookId;
    public String facebookToken;
    public String showProfile;

    /**
     * Built from the same flat JSON object as the profile, so race keys and profile keys share one
     * namespace.
     */
    public Race goalRace;

    /**
     * Each key's spelling must match what toJsonObject writes, for example "First" for firstName
     * and the all-lower-case "showprofile" for showProfile.
     */
    public UserProfile(String token, JsonObject jsonObject) {
        userToken = token;
        SafeJsonObject json = new SafeJsonObject(jsonObject);
        userId = json.getString("uid");
        email = json.getString("Email");
        firstName = json.getString("First");
        lastName = json.getString("Last");
        city = json.getString("City");
        country = json.getString("Country");
        gender = json.getString("Gender");
        dateOfBirth = json.getString("DOB");
        image = json.getString("Image");
        displayUnits = json.getString("displayUnits");
        athleteType = json.getString("athleteType");
        facebookUser = json.getString("fbUser");
        facebookId = json.getString("fbId");
        facebookToken = json.getString("fbToken");
        showProfile = json.getString("showprofile");
        goalRace = new Race(jsonObject);
    }

    /**
     * Accepts JSON produced by toJsonObject, which stores the token under "userToken" next to the
     * profile keys.
     */
    public UserProfile(JsonObject jsonObject) {
        this(SafeJsonObject.getString(jsonObject, "userToken"), jsonObject);
    }

    /**
     * getAsJsonObject throws if the parsed top-level value is not a JSON object.
     */
    public UserProfile(String jsonString) {
        this(new JsonParser().parse(jsonString).getAsJsonObject());
    }

    /**
     * The Strings are shared with src because they are immutable, while goalRace is rebuilt
     * through Race's copy constructor.
     */
    public UserProfile(UserProfile src) {
        userToken = src.userToken;
        userId = src.userId;
        email = src.email;
        firstName = src.firstName;
        lastName = src.lastName;
        city = src.city;
        country = src.country;
        gender = src.gender;
        dateOfBirth = src.dateOfBirth;
        image = src.image;
        displayUnits = src.displayUnits;
        athleteType = src.athleteType;
        facebookUser = src.facebookUser;
        facebookId = src.facebookId;
        facebookToken = src.facebookToken;
        showProfile = src.showProfile;
        goalRace = new Race(src.goalRace);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: goalRace first, then the sixteen strings.
     * Any new field must go at the same position in both methods.
     */
    public UserProfile(Parcel in) {
        // Race's class loader lets the Parcel create the stored Race.
        goalRace = in.readParcelable(Race.class.getClassLoader());
        userToken = in.readString();
        userId = in.readString();
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        city = in.readString();
        country = in.readString();
        gender = in.readString();
        dateOfBirth = in.readString();
        image = in.readString();
        displayUnits = in.readString();
        athleteType = in.readString();
        facebookUser = in.readString();
        facebookId = in.readString();
        facebookToken = in.readString();
        showProfile = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(goalRace, flags);
        dest.writeString(userToken);
        dest.writeString(userId);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(gender);
        dest.writeString(dateOfBirth);
        dest.writeString(image);
        dest.writeString(displayUnits);
        dest.writeString(athleteType);
        dest.writeString(facebookUser);
        dest.writeString(facebookId);
        dest.writeString(facebookToken);
        dest.writeString(showProfile);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compares all sixteen string fields but not goalRace. The classes must match exactly, so a
     * subclass instance never equals a UserProfile. Every field of this object must be non-null
     * because each is dereferenced; a null field on the other object just makes that comparison
     * false.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameObject = false;
        if (object != null && object.getClass() == getClass()) {
            UserProfile o = (UserProfile) object;
            sameObject = userToken.equals(o.userToken)
                    && userId.equals(o.userId)
                    && email.equals(o.email)
                    && firstName.equals(o.firstName)
                    && lastName.equals(o.lastName)
                    && city.equals(o.city)
                    && country.equals(o.country)
                    && gender.equals(o.gender)
                    && dateOfBirth.equals(o.dateOfBirth)
                    && image.equals(o.image)
                    && displayUnits.equals(o.displayUnits)
                    && athleteType.equals(o.athleteType)
                    && facebookUser.equals(o.facebookUser)
                    && facebookId.equals(o.facebookId)
                    && facebookToken.equals(o.facebookToken)
                    && showProfile.equals(o.showProfile);
        }
        return sameObject;
    }

    @Override
    public int hashCode() {
        // XORs the hashes of the same sixteen fields that equals compares, leaving out goalRace,
        // so equal profiles hash alike. XOR ignores which field holds a value, so swapping
        // firstName and lastName gives the same hash.
        return userToken.hashCode()
                ^ userId.hashCode()
                ^ email.hashCode()
                ^ firstName.hashCode()
                ^ lastName.hashCode()
                ^ city.hashCode()
                ^ country.hashCode()
                ^ gender.hashCode()
                ^ dateOfBirth.hashCode()
                ^ image.hashCode()
                ^ displayUnits.hashCode()
                ^ athleteType.hashCode()
                ^ facebookUser.hashCode()
                ^ facebookId.hashCode()
                ^ facebookToken.hashCode()
                ^ showProfile.hashCode();
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }

    /**
     * Starting from goalRace's JSON keeps the result one flat object. Profile keys are added
     * afterwards and replace any race entry with the same key.
     */
    public JsonObject toJsonObject() {
        JsonObject jsonObject;

        if (goalRace != null) {
            jsonObject = goalRace.toJsonObject();
        } else {
            jsonObject = new JsonObject();
        }

        jsonObject.addProperty("userToken", userToken);
        jsonObject.addProperty("uid", userId);
        jsonObject.addProperty("Email", email);
        jsonObject.addProperty("First", firstName);
        jsonObject.addProperty("Last", lastName);
        jsonObject.addProperty("City", city);
        jsonObject.addProperty("Country", country);
        jsonObject.addProperty("Gender", gender);
        jsonObject.addProperty("DOB", dateOfBirth);
        jsonObject.addProperty("Image", image);
        jsonObject.addProperty("displayUnits", displayUnits);
        jsonObject.addProperty("athleteType", athleteType);
        jsonObject.addProperty("fbUser", facebookUser);
        jsonObject.addProperty("fbId", facebookId);
        jsonObject.addProperty("fbToken", facebookToken);
        jsonObject.addProperty("showprofile", showProfile);
        return jsonObject;
    }

    /**
     * True only when displayUnits is exactly "Kilometers"; "Miles" or any other text gives false.
     */
    public boolean useMetric() {
        return displayUnits.equals(DISPLAY_UNITS_KILOMETERS);
    }

    /**
     * Needs a race whose date string is non-empty; a Race with an empty date counts as no goal.
     */
    public boolean hasGoalRace() {
        return goalRace != null && goalRace.date.length() > 0;
    }

    /**
     * True only for exactly "Private"; "Public" or any other text counts as public.
     */
    public boolean isPrivateProfile() {
        return showProfile.equals(SHOW_PROFILE_PRIVATE);
    }

}
