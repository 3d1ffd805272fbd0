/*
 * Fieldless type whose instances carry no data beyond their class.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class LightLineBreak {

    private static final String TAG = LightLineBreak.class.getSimpleName();
    
}
