/*
 * Carries an event's code, email domain rule, logo and sign-in URLs and a set of yes/no flags, and
 * passes them between Android components as a Parcelable. It can be built from JSON text, a Gson
 * JsonObject or a SafeJsonObject. The String and JsonObject constructors both lead into the
 * SafeJsonObject one. toJsonObject writes the same keys back out, so toString output can be parsed
 * again by the String constructor.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class EventData implements Parcelable {
    private static final String TAG = "EventData";

    public String eventCode, emailValidationRule, logoUrl, oktaUrl; // Email validation rule is a delimited list of domains separated by | that may be specified for this event
    public Boolean corporateEvent, payFlag, requiresOkta, needsSubscription, isRunning, isClosed;

    /**
     * Wraps the Gson object and delegates, so all JSON field reading happens in one constructor.
     */
    public EventData(JsonObject json) {
        this(new SafeJsonObject(json));
    }

    public EventData(SafeJsonObject json) {
        eventCode = json.getString("eventCode");
        emailValidationRule = json.getString("emailValidationRule");
        logoUrl = json.getString("logoUrl");
        corporateEvent = json.getBoolean("corporateEvent");
        payFlag = json.getBoolean("payFlag");
        requiresOkta = json.getBoolean("requiresOkta");
        oktaUrl = json.getString("oktaUrl");
        needsSubscription = json.getBoolean("needsSubscription");
        isRunning = json.getBoolean("isRunning");
        isClosed = json.getBoolean("isClosed");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly,
        // because a Parcel stores values without names; a new field has to go at the same position
        // in both.
        dest.writeString(eventCode);
        dest.writeString(emailValidationRule);
        dest.writeString(logoUrl);
        // Each Boolean is written as one byte, 1 for true and 0 for false; the Parcel constructor
        // turns any nonzero byte back into true.
        dest.writeByte((byte) (corporateEvent ? 1 : 0));
        dest.writeByte((byte) (payFlag ? 1 : 0));
        dest.writeByte((byte) (requiresOkta ? 1 : 0));
        dest.writeString(oktaUrl);
        dest.writeByte((byte) (needsSubscription ? 1 : 0));
        dest.writeByte((byte) (isRunning ? 1 : 0));
        dest.writeByte((byte) (isClosed ? 1 : 0));
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public EventData createFromParcel(Parcel in) {
            return new EventData(in);
        }

        @Override
        public EventData[] newArray(int size) {
            return new EventData[size];
        }
    };

    /**
     * Reads the values back in the order writeToParcel wrote them, with strings and flag bytes
     * interleaved.
     */
    public EventData(Parcel in) {
        eventCode = in.readString();
        emailValidationRule = in.readString();
        logoUrl = in.readString();
        corporateEvent = in.readByte() != 0;
        payFlag = in.readByte() != 0;
        requiresOkta = in.readByte() != 0;
        oktaUrl = in.readString();
        needsSubscription = in.readByte() != 0;
        isRunning = in.readByte() != 0;
        isClosed = in.readByte() != 0;
    }

    /**
     * Parses the text with Gson's JsonParser; malformed text makes parse throw, and valid JSON
     * that is not an object makes getAsJsonObject throw.
     */
    public EventData(String jsonStr) {
        this(new JsonParser().parse(jsonStr).getAsJsonObject());
    }

    /**
     * Builds a new Gson object keyed exactly as the SafeJsonObject constructor reads, with the
     * Boolean fields added as JSON booleans.
     */
    public JsonObject toJsonObject() {
        JsonObject json = new JsonObject();
        json.addProperty("eventCode", eventCode);
        json.addProperty("emailValidationRule", emailValidationRule);
        json.addProperty("logoUrl", logoUrl);
        json.addProperty("corporateEvent", corporateEvent);
        json.addProperty("payFlag", payFlag);
        json.addProperty("requiresOkta", requiresOkta);
        json.addProperty("oktaUrl", oktaUrl);
        json.addProperty("needsSubscription", needsSubscription);
        json.addProperty("isRunning", isRunning);
        json.addProperty("isClosed", isClosed);
        return json;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }
}
