/*
 * Achievement subtype with no content of its own, whose date is always 0 epoch milliseconds.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import com.melvato.movecoachlib.model.Achievement;

public class RegularDivider extends Achievement {

    private static final String TAG = RegularDivider.class.getSimpleName();

    @Override
    public long getDateMillis() {
        return 0;
    }
}
