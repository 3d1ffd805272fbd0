/*
 * List row for the company header; it holds only the title text and reports a date of 0.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import com.melvato.movecoachlib.model.Achievement;

public class CompanyHeader extends Achievement {
    private static final String TAG = CompanyHeader.class.getSimpleName();
    public String title;

    public CompanyHeader(String title) {
        this.title = title;
    }

    @Override
    public long getDateMillis() {
        return 0;
    }
}
