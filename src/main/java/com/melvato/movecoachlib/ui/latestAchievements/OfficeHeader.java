/*
 * Header entry at the top of the latest-achievements list; it carries only a display title and
 * reports a date of 0 millis.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import com.melvato.movecoachlib.model.Achievement;

public class OfficeHeader extends Achievement {

    private static final String TAG = OfficeHeader.class.getSimpleName();

    public String title;

    public OfficeHeader(String title) {
        this.title = title;
    }

    @Override
    public long getDateMillis() {
        return 0;
    }
}
