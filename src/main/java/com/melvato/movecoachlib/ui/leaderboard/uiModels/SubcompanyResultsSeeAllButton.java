/*
 * Fieldless type whose instances carry no data beyond their class.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class SubcompanyResultsSeeAllButton {

    private static final String TAG = SubcompanyResultsSeeAllButton.class.getSimpleName();

}
