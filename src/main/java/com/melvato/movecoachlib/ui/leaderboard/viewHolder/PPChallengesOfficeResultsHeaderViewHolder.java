/*
 * Header row for a challenge's office results, built like the individual results header. The
 * constructor finds the views, sets fonts, opens PointsInfoDialog from the info button and wires a
 * points/distance toggle that is shown only in test mode. A toggle click marks the chosen button,
 * tells the adapter to switch from the next row on, then asks the adapter to redraw this header so
 * its last column can be relabelled. setData sets the title and, for non-normalized results, names
 * that column after the active mode.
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

public class PPChallengesOfficeResultsHeaderViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = PPChallengesOfficeResultsHeaderViewHolder.class.getSimpleName();

    private TextView title;
    private TextView placeLabel;
    private TextView teamLabel;
    private TextView averageLabel;
    private ImageButton infoButton;
    private Button pointsButton;
    private Button distanceButton;

    public PPChallengesOfficeResultsHeaderViewHolder(View itemView, final Context context, final ChallengesRecyclerAdapter adapter, boolean pointsActive, boolean testMode) {
        super(itemView);
        title = itemView.findViewById(R.id.office_results_title);
        placeLabel = itemView.findViewById(R.id.place_label);
        teamLabel = itemView.findViewById(R.id.team_label);
        averageLabel = itemView.findViewById(R.id.average_label);
        infoButton = itemView.findViewById(R.id.more_info_button);
        pointsButton = itemView.findViewById(R.id.points_button);
        distanceButton = itemView.findViewById(R.id.distance_button);
        // The unit label is chosen from the user preference once, when the holder is created.
        distanceButton.setText(SharedPrefs.getUser().useMetric() ? "KMs" : "Miles");

        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(placeLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(teamLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(averageLabel, FontManager.OPENSANS_SEMIBOLD);

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PointsInfoDialog pointsInfoDialog = new PointsInfoDialog(context);
                pointsInfoDialog.show();
            }
        });

        // In normal mode the toggle and info buttons are GONE, so the header shows only the title
        // and column labels.
        if (testMode) {
            pointsButton.setVisibility(View.VISIBLE);
            distanceButton.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
        } else {
            infoButton.setVisibility(View.GONE);
            pointsButton.setVisibility(View.GONE);
            distanceButton.setVisibility(View.GONE);
        }

        // The initial selection mirrors pointsActive, so exactly one button is selected.
        pointsButton.setSelected(pointsActive);
        distanceButton.setSelected(!pointsActive);

        pointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                distanceButton.setSelected(false);
                pointsButton.setSelected(true);
                // Besides switching the results, this header also refreshes its own row, so the
                // adapter binds it again with the new mode and the column label can change.
                adapter.toggleOfficeResults(true, getAdapterPosition() + 1);
                adapter.notifyItemChanged(getAdapterPosition());
            }
        });

        distanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pointsButton.setSelected(false);
                distanceButton.setSelected(true);
                adapter.toggleOfficeResults(false, getAdapterPosition() + 1);
                adapter.notifyItemChanged(getAdapterPosition());
            }
        });
    }

    public void setData(boolean isNormalized, String title, boolean isPointsActive, boolean isNormalizedActive) {
        this.title.setText(title);

        // The label is rewritten only when both normalized flags are false; otherwise it keeps the
        // text it already had, from the layout or an earlier bind. Example: isNormalized false,
        // isNormalizedActive false and isPointsActive true give "Total Points".
        if (!isNormalized && !isNormalizedActive) {
            if (isPointsActive) {
                averageLabel.setText("Total Points");
            } else {
                averageLabel.setText("Total Distance");
            }
        }
    }
}
