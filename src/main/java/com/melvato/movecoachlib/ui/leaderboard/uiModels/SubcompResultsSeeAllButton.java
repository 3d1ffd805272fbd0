/*
 * Row model for a see-all button that stores the officeId given to its constructor.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class SubcompResultsSeeAllButton {

    private static final String TAG = SubcompResultsSeeAllButton.class.getSimpleName();

    public String officeId;

    public SubcompResultsSeeAllButton(String officeId) {
        this.officeId = officeId;
    }
}
