/*
 * Data holder for an individual-results header row: a title and an exec id.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class ExecIndividualResultsHeader {

    private static final String TAG = ExecIndividualResultsHeader.class.getSimpleName();

    public String title;
    public String execId;
    
}
