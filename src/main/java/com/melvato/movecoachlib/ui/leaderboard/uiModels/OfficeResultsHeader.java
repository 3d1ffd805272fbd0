/*
 * Data holder for a results header row that carries only a title.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class OfficeResultsHeader {

    private static final String TAG = OfficeResultsHeader.class.getSimpleName();

    public String title;
    
}
