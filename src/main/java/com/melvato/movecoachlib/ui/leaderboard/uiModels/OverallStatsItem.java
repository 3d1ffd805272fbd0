/*
 * Data holder for one stat row: a title, an icon string and a nullable value.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class OverallStatsItem {

    private static final String TAG = OverallStatsItem.class.getSimpleName();

    public String title;
    public String icon;
    public Double value;
    
}
