/*
 * List row for the exec header; it holds the title and a relative image path and reports a date of
 * 0.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import com.melvato.movecoachlib.model.Achievement;

public class ExecHeader extends Achievement {
    private static final String TAG = ExecHeader.class.getSimpleName();
    public String title;
    public String execImageUrl;

    public ExecHeader(String title, String execImageUrl) {
        this.title = title;
        this.execImageUrl = execImageUrl;
    }

    @Override
    public long getDateMillis() {
        return 0;
    }
}
