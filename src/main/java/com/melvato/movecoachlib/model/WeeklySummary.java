/*
 * Holds a date string and a weekly statistics description as one mutable calendar entry, set by
 * the constructor and replaceable through the setters.
 */
package com.melvato.movecoachlib.model;

import com.melvato.movecoachlib.ui.calendar.CalendarItem;

/**
 * Implementing CalendarItem lets it sit among other calendar entries. Neither value is checked, so
 * nulls pass through unchanged.
 */
public class WeeklySummary implements CalendarItem {

    private static final String TAG = WeeklySummary.class.getSimpleName();

    private String dateString;

    private String weeklyStatsDescription;

    public WeeklySummary(String dateString, String weeklyStatsDescription) {
        this.dateString = dateString;
        this.weeklyStatsDescription = weeklyStatsDescription;
    }

    public String getWeeklyStatsDescription() {
        return weeklyStatsDescription;
    }

    public void setWeeklyStatsDescription(String weeklyStatsDescription) {
        this.weeklyStatsDescription = weeklyStatsDescription;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }
}
