/*
 * Plain data holder for a challenge header row: a title, completion value, and distance target
 * versus distance achieved.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class ChallengesCompanyHeader {

    private static final String TAG = ChallengesCompanyHeader.class.getSimpleName();

    public String title;
    public double percentComplete;
    public int challengeDistance;
    public int challengeDistanceAchieved;


}
