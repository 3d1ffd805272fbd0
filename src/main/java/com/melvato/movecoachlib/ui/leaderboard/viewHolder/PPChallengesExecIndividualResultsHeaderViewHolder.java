/*
 * Binds a leaderboard header row that lets the user switch the individual results below it between
 * points and distance. The constructor finds the views, sets fonts and wires every listener once.
 * After that, setData only replaces the title text. The points and distance buttons keep mutually
 * exclusive selected states, and each tap tells the adapter which mode to use for the row just
 * after this header. When showPoints is false the toggle and info buttons are hidden, but their
 * selected state is still set from pointsEnabled.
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

public class PPChallengesExecIndividualResultsHeaderViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = PPChallengesExecIndividualResultsHeaderViewHolder.class.getSimpleName();

    private Context context;
    private TextView title, placeLabel, teamLabel, totalLabel;
    private ImageButton infoButton;
    private Button pointsButton, distanceButton;

    public PPChallengesExecIndividualResultsHeaderViewHolder(final View v, final Context context, final ChallengesRecyclerAdapter adapter, boolean pointsEnabled, boolean showPoints) {
        super(v);

        this.context = context;
        title = (TextView) v.findViewById(R.id.individual_results_title);
        placeLabel = (TextView) v.findViewById(R.id.place_label);
        teamLabel = (TextView) v.findViewById(R.id.team_label);
        totalLabel = (TextView) v.findViewById(R.id.total_label);
        infoButton = (ImageButton) v.findViewById(R.id.more_info_button);
        pointsButton = (Button) v.findViewById(R.id.points_button);
        distanceButton = (Button) v.findViewById(R.id.distance_button);
        // The unit label comes from the stored user's metric setting, read once here, so a later
        // change shows only after the holder is recreated.
        distanceButton.setText(SharedPrefs.getUser().useMetric() ? "KMs" : "Miles");

        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(placeLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(teamLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(totalLabel, FontManager.OPENSANS_SEMIBOLD);

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap of the info button.
                PointsInfoDialog dialog = new PointsInfoDialog(context);
                dialog.show();
            }
        });

        // The info button and both toggle buttons are shown or hidden together.
        if (showPoints) {
            pointsButton.setVisibility(View.VISIBLE);
            distanceButton.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
        } else {
            infoButton.setVisibility(View.GONE);
            pointsButton.setVisibility(View.GONE);
            distanceButton.setVisibility(View.GONE);
        }

        // Exactly one of the two buttons starts selected: pointsEnabled true selects points, false
        // selects distance.
        pointsButton.setSelected(pointsEnabled);
        distanceButton.setSelected(!pointsEnabled);

        pointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                distanceButton.setSelected(false);
                pointsButton.setSelected(true);
                // The position is read at click time and offset by one to target the row after
                // this header; for example, a header at adapter position 4 passes 5.
                adapter.toggleIndividualResults(true, getAdapterPosition() + 1);
            }
        });
        distanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the points handler: it clears points, selects distance, and passes false
                // for the same next-row position.
                pointsButton.setSelected(false);
                distanceButton.setSelected(true);
                adapter.toggleIndividualResults(false, getAdapterPosition() + 1);
            }
        });
    }

    /**
     * Only the title changes per bind; the toggle state and listeners stay as the constructor set
     * them.
     */
    public void setData(final String title, final String execId) {
        this.title.setText(title);
    }
}
