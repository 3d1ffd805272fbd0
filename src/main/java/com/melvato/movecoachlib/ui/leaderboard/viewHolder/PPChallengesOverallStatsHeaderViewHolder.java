/*
 * Holds the title row above the overall stats: the constructor looks up stats_title once and sets
 * its bold font, and setData only replaces the text on each bind.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.util.FontManager;

public class PPChallengesOverallStatsHeaderViewHolder  extends RecyclerView.ViewHolder {

    private static final String TAG = PPChallengesOverallStatsHeaderViewHolder.class.getSimpleName();

    private TextView title;

    public PPChallengesOverallStatsHeaderViewHolder(View v) {
        super(v);

        title = (TextView) v.findViewById(R.id.stats_title);

        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
    }

    public void setData(String title) {
        this.title.setText(title);
    }
}
