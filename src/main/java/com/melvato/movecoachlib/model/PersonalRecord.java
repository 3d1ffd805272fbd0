/*
 * Holds one personal-record entry as four strings and converts it between four forms: server JSON
 * read through Gson's SafeJsonObject wrapper, server JSON read through org.json, a versioned
 * "dehydrated" org.json object, and an Android Parcel. The server keys (prType, prTitle, prImg,
 * prText) differ from the dehydrated keys (type, title, image, text), so hydrate reads only what
 * dehydrate writes and not server JSON. writeToParcel and readFromParcel must keep the same field
 * order.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class PersonalRecord implements Parcelable {
    private static final String TAG = "PersonalRecord";

    public static final String PR_TYPE_MEDAL = "medal";

    public static final String IMAGE_BRONZE_MEDAL = "bronzeMedal";
    public static final String IMAGE_SILVER_MEDAL = "silverMedal";
    public static final String IMAGE_GOLD_MEDAL = "goldMedal";
    public static final String IMAGE_BLUE_MEDAL = "blueMedal";

    // Keys of the personal record fields in JSON
    private static final String PR_TYPE_KEY = "prType";
    private static final String PR_TITLE_KEY = "prTitle";
    private static final String PR_IMAGE_KEY = "prImg";
    private static final String PR_TEXT_KEY = "prText";

    private static final int OBJECT_VERSION = 1;

    public String type;
    public String title;
    public String image;
    public String text;

    /**
     * Exact, case-sensitive match against "medal", so a type of "Medal" returns false.
     */
    public boolean isMedal() {
        return type.equals(PR_TYPE_MEDAL);
    }

    /**
     * Fields start as empty strings; hydrate builds on this constructor, so a record it cannot
     * fill stays blank rather than holding nulls.
     */
    public PersonalRecord() {
        this.type = "";
        this.title = "";
        this.image = "";
        this.text = "";
    }

    public PersonalRecord(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads the same server keys as the org.json constructor below; how a missing key is treated
     * is left to SafeJsonObject.
     */
    public PersonalRecord(JsonObject jsonPr) {
        final SafeJsonObject json = new SafeJsonObject(jsonPr);

        this.type = json.getString(PR_TYPE_KEY);
        this.title = json.getString(PR_TITLE_KEY);
        this.image = json.getString(PR_IMAGE_KEY);
        this.text = json.getString(PR_TEXT_KEY);
    }

    public PersonalRecord(JSONObject json) {
        // A JSON null is checked with isNull first and becomes ""; an absent key also gives ""
        // through optString.
        this.type = json.isNull(PR_TYPE_KEY) ? "" : json.optString(PR_TYPE_KEY);
        this.title = json.isNull(PR_TITLE_KEY) ? "" : json.optString(PR_TITLE_KEY);
        this.image = json.isNull(PR_IMAGE_KEY) ? "" : json.optString(PR_IMAGE_KEY);
        this.text = json.optString(PR_TEXT_KEY);
        // For a JSON null, org.json's optString returns the four-letter text "null". Null type,
        // title and image are read as "", and text is mapped back to "".
        if (this.text.equals("null")) {
            this.text = "";
        }
    }

    // **********************************************************************************************
    // Stuff needed to namespace "dehydrated" PersonalRecord objects.  Dehydrated objects carry
    // OBJECT_VERSION so that they may be identified by version and supported accordingly.

    public JSONObject dehydrate() {
        // prVersion is written first so hydrate can reject other layouts; if a put fails, the
        // error is logged and the partly filled object is still returned.
        JSONObject json = new JSONObject();
        try {
            json.put("prVersion", OBJECT_VERSION);
            json.put("type", type);
            json.put("title", title);
            json.put("image", image);
            json.put("text", text);
        } catch (JSONException e) {
            Log.e(TAG, "Failed dehydrating PersonalRecord to JSON: " + e.getMessage());
        }
        return json;
    }

    /**
     * Starts from a blank record, so a missing prVersion or a version other than 1 yields all ""
     * fields. Fields are read in order and a failure stops the rest: if "image" is missing, type
     * and title keep their read values while image and text stay "".
     */
    public static PersonalRecord hydrate(JSONObject json) {
        PersonalRecord pr = new PersonalRecord();
        try {
            final int version = json.getInt("prVersion");
            if (version == OBJECT_VERSION) {
                pr.type = json.getString("type");
                pr.title = json.getString("title");
                pr.image = json.getString("image");
                pr.text = json.getString("text");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed hydrating PersonalRecord from JSON: " + e.getMessage());
        }
        return pr;
    }

    // **********************************************************************************************

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order type, title, image, text must match readFromParcel exactly, or values land in the
        // wrong fields.
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(image);
        dest.writeString(text);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public PersonalRecord createFromParcel(Parcel in) {
            return new PersonalRecord(in);
        }

        @Override
        public PersonalRecord[] newArray(int size) {
            return new PersonalRecord[size];
        }
    };

    /**
     * Used by the Parcel constructor and public so an existing instance can be refilled from a
     * Parcel.
     */
    public void readFromParcel(Parcel in) {
        type = in.readString();
        title = in.readString();
        image = in.readString();
        text = in.readString();
    }
}
