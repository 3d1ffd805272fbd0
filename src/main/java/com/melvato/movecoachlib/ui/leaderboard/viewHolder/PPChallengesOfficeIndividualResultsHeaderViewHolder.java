/*
 * Header row for a challenge's individual results: a title, column labels, an info button that
 * opens PointsInfoDialog, and a points/distance toggle. Everything except the title is wired once
 * in the constructor, which receives the context, the adapter, the initially active mode and a
 * test-mode flag. setData only changes the title on each bind. Choosing a mode marks one button
 * selected and calls the adapter with the position of the row just below this header.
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

public class PPChallengesOfficeIndividualResultsHeaderViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = PPChallengesOfficeIndividualResultsHeaderViewHolder.class.getSimpleName();

    private TextView title;
    private TextView placeLabel;
    private TextView teamLabel;
    private TextView totalLabel;
    private ImageButton infoButton;
    private Button pointsButton;
    private Button distanceButton;

    public PPChallengesOfficeIndividualResultsHeaderViewHolder(View itemView, final Context context, final ChallengesRecyclerAdapter adapter, boolean pointsActive, boolean testMode) {
        super(itemView);
        title = itemView.findViewById(R.id.individual_results_title);
        placeLabel = itemView.findViewById(R.id.place_label);
        teamLabel = itemView.findViewById(R.id.team_label);
        totalLabel = itemView.findViewById(R.id.total_label);
        infoButton = itemView.findViewById(R.id.more_info_button);
        pointsButton = itemView.findViewById(R.id.points_button);
        distanceButton = itemView.findViewById(R.id.distance_button);
        // The distance label follows the user's unit preference at construction time and is not
        // updated on later binds.
        distanceButton.setText(SharedPrefs.getUser().useMetric() ? "KMs" : "Miles");

        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(placeLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(teamLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(totalLabel, FontManager.OPENSANS_SEMIBOLD);

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PointsInfoDialog pointsInfoDialog = new PointsInfoDialog(context);
                pointsInfoDialog.show();
            }
        });

        // The toggle and info buttons appear only in test mode; otherwise they are GONE and the
        // header shows only the title and labels.
        if (testMode) {
            pointsButton.setVisibility(View.VISIBLE);
            distanceButton.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
        } else {
            infoButton.setVisibility(View.GONE);
            pointsButton.setVisibility(View.GONE);
            distanceButton.setVisibility(View.GONE);
        }

        // Exactly one of the two buttons starts selected, matching pointsActive.
        pointsButton.setSelected(pointsActive);
        distanceButton.setSelected(!pointsActive);

        pointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                distanceButton.setSelected(false);
                pointsButton.setSelected(true);
                // The selection is switched by hand before the adapter call. true selects points
                // and false selects distance, and getAdapterPosition() + 1 is the row right after
                // this header.
                adapter.toggleIndividualResults(true, getAdapterPosition() + 1);
            }
        });

        distanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pointsButton.setSelected(false);
                distanceButton.setSelected(true);
                adapter.toggleIndividualResults(false, getAdapterPosition() + 1);
            }
        });
    }

    /**
     * Only the title is applied here; the toggle state set in the constructor stays as the user
     * last left it.
     */
    public void setData(String title, String officeId) {
        this.title.setText(title);
    }
}
