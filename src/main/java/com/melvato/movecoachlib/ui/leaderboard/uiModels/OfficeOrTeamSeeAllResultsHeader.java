/*
 * Data holder for a see-all results header row that carries only a title.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class OfficeOrTeamSeeAllResultsHeader {

    private static final String TAG = OfficeOrTeamSeeAllResultsHeader.class.getSimpleName();

    public String title;
    
}
