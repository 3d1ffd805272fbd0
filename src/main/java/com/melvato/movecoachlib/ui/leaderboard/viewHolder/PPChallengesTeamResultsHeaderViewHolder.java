/*
 * Binds the header row of a team results section: a title, column labels, an info button and a
 * pair of points/distance toggle buttons. The constructor does all the wiring once, from the
 * adapter, context and flags it is handed. setData only changes the title and, in one case, the
 * average column label. Tapping a toggle flips the two buttons' selected states, passes the choice
 * and the next position to toggleTeamResults on the adapter, and refreshes the header row itself.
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

public class PPChallengesTeamResultsHeaderViewHolder extends RecyclerView.ViewHolder {

  private static final String TAG = PPChallengesTeamResultsHeaderViewHolder.class.getSimpleName();

  private TextView title;
  private TextView placeLabel;
  private TextView teamLabel;
  private TextView averageLabel;
  private ImageButton infoButton;
  private Button pointsButton;
  private Button distanceButton;

  public PPChallengesTeamResultsHeaderViewHolder(View itemView, final Context context, final ChallengesRecyclerAdapter adapter, boolean isPointsEnabled, boolean isPointsConfigured) {
    super(itemView);
    title = (TextView) itemView.findViewById(R.id.office_results_title);
    placeLabel = (TextView) itemView.findViewById(R.id.place_label);
    teamLabel = (TextView) itemView.findViewById(R.id.team_label);
    averageLabel = (TextView) itemView.findViewById(R.id.average_label);
    infoButton = (ImageButton) itemView.findViewById(R.id.more_info_button);
    pointsButton = (Button) itemView.findViewById(R.id.points_button);
    distanceButton = (Button) itemView.findViewById(R.id.distance_button);

    // The distance toggle label is fixed from the user's metric setting at construction and is not
    // updated on later binds.
    distanceButton.setText(SharedPrefs.getUser().useMetric() ? "KMs" : "Miles");

    FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
    FontManager.setTypeface(placeLabel, FontManager.OPENSANS_SEMIBOLD);
    FontManager.setTypeface(teamLabel, FontManager.OPENSANS_SEMIBOLD);
    FontManager.setTypeface(averageLabel, FontManager.OPENSANS_SEMIBOLD);

    infoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PointsInfoDialog pointsInfoDialog = new PointsInfoDialog(context);
        pointsInfoDialog.show();
      }
    });

    // The info button and both toggles are shown or hidden together, so when points are not
    // configured the header offers no way to switch modes.
    if (isPointsConfigured) {
      pointsButton.setVisibility(View.VISIBLE);
      distanceButton.setVisibility(View.VISIBLE);
      infoButton.setVisibility(View.VISIBLE);
    } else {
      infoButton.setVisibility(View.GONE);
      pointsButton.setVisibility(View.GONE);
      distanceButton.setVisibility(View.GONE);
    }
    // Exactly one toggle starts selected: a true isPointsEnabled selects points, and false selects
    // distance.
    pointsButton.setSelected(isPointsEnabled);
    distanceButton.setSelected(!isPointsEnabled);
    pointsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        distanceButton.setSelected(false);
        pointsButton.setSelected(true);
        // The adapter is given the position just after the header, for example 5 when the header
        // sits at adapter position 4.
        adapter.toggleTeamResults(true, getAdapterPosition() + 1);
        adapter.notifyItemChanged(getAdapterPosition());
      }
    });
    distanceButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        pointsButton.setSelected(false);
        distanceButton.setSelected(true);
        adapter.toggleTeamResults(false, getAdapterPosition() + 1);
        adapter.notifyItemChanged(getAdapterPosition());
      }
    });
  }

  public void setData(boolean isPointsAveragePerPersonEnabled, boolean isNormalizedMilesEnabled, String teamSummaryText, boolean isPointsEnabled) {
    title.setText(teamSummaryText);
    // The column label is overwritten only when neither per-person point averaging nor normalized
    // miles is on. Otherwise it keeps its text from the layout or from an earlier bind.
    if (!isPointsAveragePerPersonEnabled && !isNormalizedMilesEnabled) {
      if (isPointsEnabled) {
        averageLabel.setText("Total Points");
      } else {
        averageLabel.setText("Total Distance");
      }
    }

  }
}
