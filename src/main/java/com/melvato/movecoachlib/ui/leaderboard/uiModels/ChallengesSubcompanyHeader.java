/*
 * Office challenge header subtype that adds no fields of its own.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class ChallengesSubcompanyHeader extends ChallengesOfficeHeader {

    private static final String TAG = ChallengesSubcompanyHeader.class.getSimpleName();

}
