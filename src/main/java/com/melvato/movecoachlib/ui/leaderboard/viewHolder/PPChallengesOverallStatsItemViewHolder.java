/*
 * Binds one overall stats row made of an icon, a value and a title. The three views are looked up
 * and given fonts once in the constructor, and setData writes new text into them on each bind.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;

public class PPChallengesOverallStatsItemViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = PPChallengesOverallStatsItemViewHolder.class.getSimpleName();

    private Button icon;
    private TextView statValue;
    private TextView title;

    public PPChallengesOverallStatsItemViewHolder(View v) {
        super(v);

        icon = (Button) v.findViewById(R.id.personal_stats_bullet);
        statValue = (TextView) v.findViewById(R.id.personal_stat_value);
        title = (TextView) v.findViewById(R.id.personal_stat_title);

        // The icon is a Button whose text is drawn with FontManager's FONTAWESOME typeface, so the
        // icon string given to setData is rendered in that font.
        FontManager.setTypeface(icon, FontManager.FONTAWESOME);
        FontManager.setTypeface(statValue, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(title, FontManager.OPENSANS_LIGHT);
    }

    public void setData(String icon, Double statValue, String title) {
        this.icon.setText(icon);
        // The Double goes to MeasureUtils.formatDistanceOneDecimal as passed, and no unit suffix
        // is appended.
        this.statValue.setText(MeasureUtils.formatDistanceOneDecimal(statValue));
        this.title.setText(title);
    }
}
