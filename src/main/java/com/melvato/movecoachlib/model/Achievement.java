package com.melvato.movecoachlib.model;

/**
 * A base class representing an achievement.
 * The getDateMillis method is a method for getting a "date" that can be used for sorting multiple
 * types of achievements (badges, activities, etc)
 */
public abstract class Achievement {

    // ==============================================================================================
    // Class Properties
    // ==============================================================================================

    private static final String TAG = Achievement.class.getSimpleName();

    public abstract long getDateMillis();
}
