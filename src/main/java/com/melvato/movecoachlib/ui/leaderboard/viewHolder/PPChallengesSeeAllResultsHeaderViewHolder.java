/*
 * Builds the header above the full list of team or office results, with a points-or-distance
 * toggle and an info button that opens PointsInfoDialog. The constructor does all view lookup,
 * font setup, visibility and listener wiring. The toggle listeners call toggleTeamResults on the
 * ChallengesRecyclerAdapter passed in. setData sets the title and, for one flag combination, the
 * column label.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.leaderboard.ChallengesRecyclerAdapter;
import com.melvato.movecoachlib.ui.leaderboard.PointsInfoDialog;
import com.melvato.movecoachlib.util.FontManager;

public class PPChallengesSeeAllResultsHeaderViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = PPChallengesSeeAllResultsHeaderViewHolder.class.getSimpleName();

    private TextView title;
    private TextView subtitle;
    private TextView placeLabel;
    private TextView teamLabel;
    private TextView averageLabel;
    private ImageButton infoButton;
    private Button pointsButton;
    private Button distanceButton;

    public PPChallengesSeeAllResultsHeaderViewHolder(View v, final Context context,
                                                     final ChallengesRecyclerAdapter adapter,
                                                     boolean pointsEnabled, boolean showPoints) {
        super(v);

        title = (TextView) v.findViewById(R.id.title);
        subtitle = (TextView) v.findViewById(R.id.results_title);
        placeLabel = (TextView) v.findViewById(R.id.place_label);
        teamLabel = (TextView) v.findViewById(R.id.team_label);
        // The field averageLabel is bound to R.id.total_label, the same id the individual results
        // header uses for its total column.
        averageLabel = (TextView) v.findViewById(R.id.total_label);
        infoButton = (ImageButton) v.findViewById(R.id.more_info_button);
        pointsButton = (Button) v.findViewById(R.id.points_button);
        distanceButton = (Button) v.findViewById(R.id.distance_button);
        // The unit text is chosen once, at construction, from the user's metric setting.
        distanceButton.setText(SharedPrefs.getUser().useMetric() ? "KMs" : "Miles");


        FontManager.setTypeface(title, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(subtitle, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(placeLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(teamLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(averageLabel, FontManager.OPENSANS_SEMIBOLD);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PointsInfoDialog dialog = new PointsInfoDialog(context);
                dialog.show();
            }
        });

        // showPoints shows or hides the two toggles and the info button together. pointsEnabled
        // below then selects exactly one toggle.
        if(showPoints) {
            pointsButton.setVisibility(View.VISIBLE);
            distanceButton.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
        } else {
            infoButton.setVisibility(View.GONE);
            pointsButton.setVisibility(View.GONE);
            distanceButton.setVisibility(View.GONE);
        }

        pointsButton.setSelected(pointsEnabled);
        distanceButton.setSelected(!pointsEnabled);
        distanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pointsButton.setSelected(false);
                distanceButton.setSelected(true);
                // Both listeners flip the selection locally first. They then pass the mode, false
                // for distance and true for points, with the position just below this header, e.g.
                // 3 becomes 4.
                adapter.toggleTeamResults(false, getAdapterPosition() + 1);
            }
        });
        pointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                distanceButton.setSelected(false);
                pointsButton.setSelected(true);
                adapter.toggleTeamResults(true, getAdapterPosition() + 1);
            }
        });
    }

    /**
     * The label is rewritten to "Total Distance" only when both flags are false. Otherwise it
     * keeps the layout text or whatever an earlier bind set, since the holder may be recycled.
     */
    public void setData(boolean isNormalized, boolean normalizedMilesActive, String title) {
        if (!isNormalized && !normalizedMilesActive)
            averageLabel.setText("Total Distance");

        this.title.setText(title);
    }
}
