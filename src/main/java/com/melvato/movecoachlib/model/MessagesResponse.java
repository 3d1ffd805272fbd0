/*
 * Gson binding model for a coach-message response that can carry up to five independent sections:
 * fitness, generic message, goal, milestone and recalc. Each section class pairs a showMessage
 * flag with a nested Details object holding that section's payload. Each field's JSON key is set
 * by its @SerializedName annotation rather than its Java name. Callers read a section, check its
 * flag and then read its details; nothing is computed here, so all behaviour comes from the key
 * mapping.
 */
package com.melvato.movecoachlib.model;

import com.google.gson.annotations.SerializedName;

public class MessagesResponse {
    private static final String TAG = MessagesResponse.class.getSimpleName();

    /**
     * Gson leaves an object field null when its key is absent, so any of these five sections, and
     * any section's details, may be null and must be checked before use.
     */
    @SerializedName("fitness")
    public FitnessMessage fitnessMessage;
    @SerializedName("message")
    public GenericMessage genericMessage;
    @SerializedName("goal")
    public GoalMessage goalMessage;
    @SerializedName("milestone")
    public MilestoneMessage milestoneMessage;
    @SerializedName("recalc")
    public RecalcMessage recalcMessage;


    /**
     * Free-form coach message: details carry the coach, text, image and a button label plus
     * destination, and messageOrder is kept as the raw string array from the server.
     */
    public class GenericMessage {

        @SerializedName("showmessage") public boolean showMessage = false;
        @SerializedName("details") public Details details;

        public class Details {
            @SerializedName("messageID") public long  messageId;
            @SerializedName("coach") public String coach;
            @SerializedName("message")  public String message;
            @SerializedName("buttonDestination") public String
                    buttonDestination;
            @SerializedName("buttonLabel")  public String buttonLabel;
            @SerializedName("messageOrder")
            public String[] messageOrder;
            @SerializedName("coachImage")
            public String coachImage;
            @SerializedName("contactCoachText")
            public String contactCoachText;
        }

    }


    public class GoalMessage {
        @SerializedName("showmessage")
        public boolean showMessage = false;
        @SerializedName("details")
        public Details details;

        public class Details {
            /**
             * JSON keys differ from field names here: loggedMiles fills value and milestone fills
             * image, so renaming a key means changing the annotation, not the field.
             */
            @SerializedName("loggedMiles")
            public double value;
            @SerializedName("milestone")
            public String image;
            @SerializedName("messageType")
            public String messageType;
            /**
             * raceId starts as an empty string rather than null.
             */
            @SerializedName("raceid")
            public String raceId = "";
            @SerializedName("units")
            public String units;
        }
    }

    public class MilestoneMessage {
        @SerializedName("showmessage") public boolean showMessage = false;
        @SerializedName("details") public Details details;

        public class Details {
            @SerializedName("milestone_type")   public String  type;
            @SerializedName("milestone_value")  public double value;
            @SerializedName("milestone_image")  public String image;
            /**
             * The milestone text arrives under the key text and is stored in message.
             */
            @SerializedName("text")             public String message;
            @SerializedName("verb_post_disp")   public String verbToDisplay;
            @SerializedName("id")               public String id = "";
        }
    }

    public class FitnessMessage {
        @SerializedName("showmessage")          public boolean showMessage = false;
        @SerializedName("details")              public Details details;

        /**
         * Fitness result payload: vo2 and lastVo2 hold the new and previous values side by side,
         * time is a whole number while miles is fractional, and pace arrives as a preformatted
         * string under paceTime.
         */
        public class Details {
            @SerializedName("vo2_id")           public String vo2Id = "";
            @SerializedName("mobile_field_id")  public String mobileFieldId = "";
            @SerializedName("logDate")          public String logDate = "";
            @SerializedName("miles")            public double miles = 0D;
            @SerializedName("time")             public long time = 0L;
            @SerializedName("woid")             public String woid = "";
            @SerializedName("racename")         public String raceName = "";
            @SerializedName("vo2")              public double vo2 = 0D;
            @SerializedName("last_vo2")         public double lastVo2 = 0D;
            @SerializedName("message")          public String message = "";
            @SerializedName("processed_flag")   public boolean processedFlag = false;
            @SerializedName("paceTime")         public String pace = "";

        }
    }

    public class RecalcMessage {
        @SerializedName("showmessage")          public boolean showMessage = false;
        @SerializedName("details")              public Details details;
        /**
         * Uses the same keys as FitnessMessage.Details for the fields they share, without workout
         * fields such as miles, time, woid or racename.
         */
        public class Details {
            @SerializedName("vo2_id")          public String vo2Id = "";
            @SerializedName("mobile_field_id") public String mobileFieldId = "";
            @SerializedName("vo2")             public double vo2 = 0D;
            @SerializedName("last_vo2")        public double lastVo2 = 0D;
            @SerializedName("message")         public String message = "";
            @SerializedName("processed_flag")  public boolean processedFlag = false;
            @SerializedName("paceTime")        public String pace = "";

        }
    }

}
