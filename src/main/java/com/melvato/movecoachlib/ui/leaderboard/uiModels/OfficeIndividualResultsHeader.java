/*
 * Data holder for an individual-results header row: a title and an office id.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class OfficeIndividualResultsHeader {

    private static final String TAG = OfficeIndividualResultsHeader.class.getSimpleName();

    public String title;
    public String officeId;
    
}
