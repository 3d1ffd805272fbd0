/*
 * Holds a high-five tally made of an iLike value, a count and a list of HighFive user entries, and
 * moves it between Android components as a Parcelable. Both classes write and read their fields in
 * one fixed order. The outer class adds a marker byte so that a null list survives the round trip.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class HighFiveData implements Parcelable {

    public static final String TAG = HighFiveData.class.getSimpleName();
    /**
     * Plain ints with no rule enforced here; count is not derived from highFives.size().
     */
    public int iLike = 0, count = 0;

    public ArrayList<HighFive> highFives = new ArrayList<>();

    public static class HighFive implements Parcelable {
        public String athleteId = "",
                firstName = "",
                lastName = "",
                imageUrl = "",
                follow = "",
                location = "";

        public HighFive() {

        }

        @Override
        public String toString() {
            return "HighFive{" +
                    "athleteId='" + athleteId + '\'' +
                    ", firstName='" + firstName + '\'' +
                    ", lastName='" + lastName + '\'' +
                    ", imageUrl='" + imageUrl + '\'' +
                    ", follow='" + follow + '\'' +
                    ", location='" + location + '\'' +
                    '}';
        }

        /**
         * location is read first because writeToParcel writes it first. This order differs from
         * the field declarations, and both sides must stay in step.
         */
        protected HighFive(Parcel in) {
            location = in.readString();
            athleteId = in.readString();
            firstName = in.readString();
            lastName = in.readString();
            imageUrl = in.readString();
            follow = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(location);
            dest.writeString(athleteId);
            dest.writeString(firstName);
            dest.writeString(lastName);
            dest.writeString(imageUrl);
            dest.writeString(follow);
        }

        public static final Parcelable.Creator<HighFive> CREATOR = new Parcelable.Creator<HighFive>() {
            @Override
            public HighFive createFromParcel(Parcel in) {
                return new HighFive(in);
            }

            @Override
            public HighFive[] newArray(int size) {
                return new HighFive[size];
            }
        };
    }

    public HighFiveData() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(iLike);
        dest.writeInt(count);
        // A leading byte records whether the list exists: 0 means null with nothing after it, and
        // 1 means writeList follows. The Parcel constructor checks this byte before reading
        // anything more.
        if (highFives == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            // writeList writes each element as a typed value, so each HighFive is written through
            // its own writeToParcel.
            dest.writeList(highFives);
        }
    }

    public static final Parcelable.Creator<HighFiveData> CREATOR = new Parcelable.Creator<HighFiveData>() {
        @Override
        public HighFiveData createFromParcel(Parcel in) {
            return new HighFiveData(in);
        }

        @Override
        public HighFiveData[] newArray(int size) {
            return new HighFiveData[size];
        }
    };

    protected HighFiveData(Parcel in) {
        iLike = in.readInt();
        count = in.readInt();
        if (in.readByte() == 0x01) {
            highFives = new ArrayList<>();
            // The HighFive class loader lets readList find HighFive's CREATOR and rebuild each
            // entry.
            in.readList(highFives, HighFive.class.getClassLoader());
        } else {
            highFives = null;
        }
    }


}
