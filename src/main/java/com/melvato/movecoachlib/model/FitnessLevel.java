/*
 * Gson mapping target for a fitness response: a top-level fitness object holding a showmessage
 * flag and a details object, with each JSON key mapped through @SerializedName. The nested classes
 * are non-static inner classes with no logic, and callers read the public fields directly.
 */
package com.melvato.movecoachlib.model;

import com.google.gson.annotations.SerializedName;

public class FitnessLevel {
    private static final String TAG = FitnessLevel.class.getSimpleName();

    @SerializedName("fitness")
    public Fitness  fitness;


    public class Fitness {

        @SerializedName("showmessage")
        public boolean showMessage = false;
        @SerializedName("details")
        public Details details;

        public class Details {

            @SerializedName("vo2_id")
            public String vo2Id = "";
            @SerializedName("mobile_field_id")
            public String mobileFieldId = "";
            @SerializedName("logDate")
            public String logDate = "";
            /**
             * miles and both VO2 values are boxed Double, while time is a primitive long.
             */
            @SerializedName("miles")
            public Double miles = 0.0d;
            @SerializedName("time")
            public long time = 0L;
            @SerializedName("woid")
            public String woid = "";
            @SerializedName("racename")
            public String raceName = "";
            @SerializedName("vo2")
            public Double vo2 = 0.0d;
            @SerializedName("last_vo2")
            public Double lastVo2 = 0.0d;
            @SerializedName("message")
            public String message = "";
            @SerializedName("processed_flag")
            public boolean processedFlag = false;
        }
    }

}
