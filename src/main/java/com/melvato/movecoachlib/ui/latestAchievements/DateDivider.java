/*
 * List row for a date divider; it holds the already formatted date string and reports a date of 0.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import com.melvato.movecoachlib.model.Achievement;

public class DateDivider extends Achievement {
    private static final String TAG = DateDivider.class.getSimpleName();
    public String date;

    public DateDivider(String date) {
        this.date = date;
    }

    @Override
    public long getDateMillis() {
        return 0;
    }
}
