/*
 * View holder for a divider row that binds no data and keeps only the inflated view.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PPChallengesLightLineBreakViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = PPChallengesLightLineBreakViewHolder.class.getSimpleName();


    /**
     * There are no views to look up, so the constructor only passes the view to
     * RecyclerView.ViewHolder.
     */
    public PPChallengesLightLineBreakViewHolder(View v) {
        super(v);
    }
}
