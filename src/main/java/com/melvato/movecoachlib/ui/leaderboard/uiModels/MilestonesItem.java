/*
 * Mutable data holder for one milestone row: display strings plus milestone, athlete, office and
 * exec-team ids.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

import com.melvato.movecoachlib.model.HighFiveData;

public class MilestonesItem {
    private static final String TAG = MilestonesItem.class.getSimpleName();

    public String date;
    public String userName;
    public String userImageUrl;
    public String teamName;
    public String milestoneImageUrl;
    public String milestoneId;
    public String athleteId;
    public String officeId;
    public String execTeamId;
    /**
     * Starts as a new HighFiveData, so it is non-null unless a caller reassigns it.
     */
    public HighFiveData highFiveData = new HighFiveData();
}
