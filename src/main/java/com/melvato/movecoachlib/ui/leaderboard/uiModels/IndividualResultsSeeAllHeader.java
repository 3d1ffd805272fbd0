/*
 * Data holder for a see-all header row that carries only a title.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class IndividualResultsSeeAllHeader {

    private static final String TAG = IndividualResultsSeeAllHeader.class.getSimpleName();

    public String title;
    
}
