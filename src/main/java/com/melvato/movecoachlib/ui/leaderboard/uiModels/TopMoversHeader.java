/*
 * Fieldless type whose instances carry no data beyond their class.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class TopMoversHeader {

    private static final String TAG = TopMoversHeader.class.getSimpleName();
    
}
