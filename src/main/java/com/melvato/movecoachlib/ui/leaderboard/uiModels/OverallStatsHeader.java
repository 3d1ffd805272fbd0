/*
 * Fieldless type whose instances carry no data beyond their class.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class OverallStatsHeader {

    private static final String TAG = OverallStatsHeader.class.getSimpleName();
    
}
