/*
 * Fieldless type whose instances carry no data beyond their class.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class MilestonesHeader {
    private static final String TAG = MilestonesHeader.class.getSimpleName();
}
