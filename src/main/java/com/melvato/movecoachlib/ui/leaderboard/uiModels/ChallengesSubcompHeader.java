/*
 * Office challenge header subtype whose only members are its own copies of four parent fields.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class ChallengesSubcompHeader extends ChallengesOfficeHeader {

    private static final String TAG = ChallengesSubcompHeader.class.getSimpleName();

    /**
     * These hide the parent's same-named fields, so code holding a ChallengesOfficeHeader
     * reference reads the parent copies.
     */
    public String title;
    public double percentComplete;
    public int challengeDistance;
    public int challengeDistanceAchieved;
    
}
