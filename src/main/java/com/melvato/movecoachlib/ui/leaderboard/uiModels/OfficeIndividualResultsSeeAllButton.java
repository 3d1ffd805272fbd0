/*
 * Row model for a see-all button that carries only the office id given to its constructor.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class OfficeIndividualResultsSeeAllButton {

    private static final String TAG = OfficeIndividualResultsSeeAllButton.class.getSimpleName();
    public String officeId;

    public OfficeIndividualResultsSeeAllButton(String officeId) {
        this.officeId = officeId;
    }
}
