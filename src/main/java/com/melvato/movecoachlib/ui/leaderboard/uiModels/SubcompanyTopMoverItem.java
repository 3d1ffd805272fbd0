/*
 * Mutable data holder for one top-mover row: display strings, a nullable distance or points value,
 * and athlete, office and exec-team ids.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class SubcompanyTopMoverItem {

    private static final String TAG = SubcompanyTopMoverItem.class.getSimpleName();

    public String athleteId;
    public String userName;
    public String userImageUrl;
    public String teamName;
    public Double distance;
    public boolean usePoints = false;
    public Double points;
    public String officeId;
    public String execTeamId;

}
