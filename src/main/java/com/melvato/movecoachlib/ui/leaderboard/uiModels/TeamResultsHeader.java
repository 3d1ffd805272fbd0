/*
 * Data holder for a team results header: a title and a normalized flag.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class TeamResultsHeader {

    private static final String TAG = TeamResultsHeader.class.getSimpleName();

    public String title;
    public boolean isNormalized;
    
}
