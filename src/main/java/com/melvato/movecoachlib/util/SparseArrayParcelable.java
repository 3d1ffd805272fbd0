package com.melvato.movecoachlib.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A SparseArray of messages keyed by an int, which can travel in a Parcel and be stored as JSON.
 */
public class SparseArrayParcelable extends SparseArray<String> implements Parcelable {

    private static final String TAG = SparseArrayParcelable.class.getSimpleName();

    public SparseArrayParcelable() {
        super();
    }

    /**
     * The entries come back in the order they were written, which is ascending key order.
     */
    protected SparseArrayParcelable(Parcel in) {
        super();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            int key = in.readInt();
            append(key, in.readString());
        }
    }

    /**
     * Each key becomes a string name, e.g. {"60":"message"}, as Stage.hydrate reads it back.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < size(); i++) {
            json.put(String.valueOf(keyAt(i)), valueAt(i));
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size());
        for (int i = 0; i < size(); i++) {
            dest.writeInt(keyAt(i));
            dest.writeString(valueAt(i));
        }
    }

    public static final Parcelable.Creator<SparseArrayParcelable> CREATOR = new Parcelable.Creator<SparseArrayParcelable>() {
        @Override
        public SparseArrayParcelable createFromParcel(Parcel in) {
            return new SparseArrayParcelable(in);
        }

        @Override
        public SparseArrayParcelable[] newArray(int size) {
            return new SparseArrayParcelable[size];
        }
    };
}
