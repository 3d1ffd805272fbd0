/*
 * Holds the header shown above the milestones list: the constructor finds one title view and gives
 * it a bold font, and setData only replaces the title text on each bind.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.util.FontManager;

public class PPChallengesMilestonesHeaderViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = PPChallengesMilestonesHeaderViewHolder.class.getSimpleName();

    private TextView title;

    public PPChallengesMilestonesHeaderViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.milestones_title);

        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
    }

    public void setData(String title) {
        this.title.setText(title);
    }
}
