/*
 * Row model for a see-all button that carries only the exec id given to its constructor.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class ExecIndividualResultsSeeAllButton {

    private static final String TAG = ExecIndividualResultsSeeAllButton.class.getSimpleName();

    public String execId;

    public ExecIndividualResultsSeeAllButton(String execId) {
        this.execId = execId;
    }
}
