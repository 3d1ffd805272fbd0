/*
 * Fieldless type whose instances carry no data beyond their class.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class SubcompanyOfficeResultsSeeAllButton {

    private static final String TAG = SubcompanyOfficeResultsSeeAllButton.class.getSimpleName();
    
}
