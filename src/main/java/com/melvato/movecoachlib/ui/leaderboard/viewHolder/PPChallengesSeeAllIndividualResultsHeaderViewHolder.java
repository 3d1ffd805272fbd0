/*
 * Builds the header above a list of individual results and lets the user switch it between points
 * and distance. All wiring happens in the constructor: it caches views, sets fonts, shows or hides
 * the toggle and info controls, and sets the initial selection. It also attaches listeners that
 * call back into the ChallengesRecyclerAdapter passed in. setData only changes the title text.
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

public class PPChallengesSeeAllIndividualResultsHeaderViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = PPChallengesSeeAllIndividualResultsHeaderViewHolder.class.getSimpleName();

    private TextView title;
    private TextView subtitle;
    private TextView placeLabel;
    private TextView teamLabel;
    private TextView totalLabel;
    private ImageButton infoButton;
    private Button pointsButton;
    private Button distanceButton;

    public PPChallengesSeeAllIndividualResultsHeaderViewHolder(View v, final Context context,
                                                               final ChallengesRecyclerAdapter adapter,
                                                               boolean pointsEnabled, boolean showPoints) {
        super(v);

        title = (TextView) v.findViewById(R.id.individual_results_title);
        subtitle = (TextView) v.findViewById(R.id.results_title);
        placeLabel = (TextView) v.findViewById(R.id.place_label);
        teamLabel = (TextView) v.findViewById(R.id.team_label);
        totalLabel = (TextView) v.findViewById(R.id.total_label);
        infoButton = (ImageButton) v.findViewById(R.id.more_info_button);
        pointsButton = (Button) v.findViewById(R.id.points_button);
        distanceButton = (Button) v.findViewById(R.id.distance_button);
        // The distance button's text is read from the user's metric setting only here, so it does
        // not follow a later change until a new holder is created.
        distanceButton.setText(SharedPrefs.getUser().useMetric() ? "KMs" : "Miles");

        FontManager.setTypeface(title, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(placeLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(teamLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(totalLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(subtitle, FontManager.OPENSANS_BOLD);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PointsInfoDialog dialog = new PointsInfoDialog(context);
                dialog.show();
            }
        });

        // showPoints shows or hides the points toggle, the distance toggle and the info button
        // together, so the PointsInfoDialog can be opened only when the toggle is visible.
        if(showPoints) {
            pointsButton.setVisibility(View.VISIBLE);
            distanceButton.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
        } else {
            infoButton.setVisibility(View.GONE);
            pointsButton.setVisibility(View.GONE);
            distanceButton.setVisibility(View.GONE);
        }

        // pointsEnabled picks the starting mode, and exactly one of the two buttons begins
        // selected.
        pointsButton.setSelected(pointsEnabled);
        distanceButton.setSelected(!pointsEnabled);
        pointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                distanceButton.setSelected(false);
                pointsButton.setSelected(true);
                // The selection is flipped locally before the call, so the buttons show the new
                // mode at once. The adapter gets the mode, true for points, and the position just
                // below this header, e.g. a header at adapter position 3 sends 4.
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

    public void setData(String title) {
        this.title.setText(title);
    }
}
