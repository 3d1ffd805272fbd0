/*
 * Mutable data holder for a challenge header row tied to an exec id: title, challenge title,
 * progress numbers and an exec image URL.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class ChallengesExecHeader {

    private static final String TAG = ChallengesExecHeader.class.getSimpleName();

    public String title;
    public double percentComplete;
    public int challengeDistance;
    public int challengeDistanceAchieved;
    public String challengeTitle;
    public String execId;
    public String execImageUrl;


}
