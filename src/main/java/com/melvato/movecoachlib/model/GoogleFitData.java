/*
 * Holds a list of timestamped step counts and converts it into a Gson object of the form data: [
 * {date, stepCount}, ... ].
 */
package com.melvato.movecoachlib.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

public class GoogleFitData {

    private static final String TAG = GoogleFitData.class.getSimpleName();

    public List<Data> data;

    public GoogleFitData(List<Data> data) {
        this.data = data;
    }

    public static class Data {
        public long milliseconds;
        public String stepCount;

        public Data(long milliseconds, String stepCount) {
            this.milliseconds = milliseconds;
            this.stepCount = stepCount;
        }
    }

    /**
     * The array is attached to the outer object before it is filled, and Gson keeps the reference,
     * so later additions still appear. Each entry's milliseconds go under the key date, and an
     * empty list gives an empty data array.
     */
    public JsonObject toJson() {
        JsonObject outerJson = new JsonObject();
        JsonArray dataArray = new JsonArray();
        outerJson.add("data", dataArray);

        for (Data fitData : data) {
            JsonObject dataObject = new JsonObject();
            dataObject.addProperty("date", fitData.milliseconds);
            dataObject.addProperty("stepCount", fitData.stepCount);
            dataArray.add(dataObject);
        }

        return outerJson;
    }
}
