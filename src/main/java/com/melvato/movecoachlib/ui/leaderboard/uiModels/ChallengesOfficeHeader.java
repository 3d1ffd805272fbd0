/*
 * Mutable data holder for a challenge header row keyed by office id; ChallengesSubcompHeader and
 * ChallengesSubcompanyHeader extend it and inherit these fields.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class ChallengesOfficeHeader {

    private static final String TAG = ChallengesOfficeHeader.class.getSimpleName();

    public String title;
    public double percentComplete;
    public int challengeDistance;
    public int challengeDistanceAchieved;
    public String challengeTitle;

    public String officeId;
    public String officeImageUrl;
}
