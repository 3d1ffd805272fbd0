/*
 * Binds the header row of the top movers section: a title, an info button that opens a
 * PointsInfoDialog, and points/distance toggles. The constructor wires everything once, from the
 * adapter, context and two flags it receives, and setData only changes the title. A toggle tap
 * swaps which button is selected and passes the choice and the next position to toggleTopMovers on
 * the adapter.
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

public class PPChallengesTopMoversHeaderViewHolder extends RecyclerView.ViewHolder {

  private static final String TAG = PPChallengesTopMoversHeaderViewHolder.class.getSimpleName();

  private TextView title;
  private ImageButton infoButton;
  private Button pointsButton;
  private Button distanceButton;

  public PPChallengesTopMoversHeaderViewHolder(View itemView, final Context context, final ChallengesRecyclerAdapter adapter, boolean isPointsEnabled, boolean isPointsConfigured) {
    super(itemView);
    title = (TextView) itemView.findViewById(R.id.top_movers_title);
    infoButton = (ImageButton) itemView.findViewById(R.id.more_info_button);
    pointsButton = (Button) itemView.findViewById(R.id.points_button);
    distanceButton = (Button) itemView.findViewById(R.id.distance_button);

    // KMs or Miles is chosen from the user's metric setting when the holder is created.
    distanceButton.setText(SharedPrefs.getUser().useMetric() ? "KMs" : "Miles");

    FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);

    infoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PointsInfoDialog pointsInfoDialog = new PointsInfoDialog(context);
        pointsInfoDialog.show();
      }
    });

    // All three controls share one visibility, so when points are not configured none of them
    // appear.
    if (isPointsConfigured) {
      pointsButton.setVisibility(View.VISIBLE);
      distanceButton.setVisibility(View.VISIBLE);
      infoButton.setVisibility(View.VISIBLE);
    } else {
      infoButton.setVisibility(View.GONE);
      pointsButton.setVisibility(View.GONE);
      distanceButton.setVisibility(View.GONE);
    }

    pointsButton.setSelected(isPointsEnabled);
    distanceButton.setSelected(!isPointsEnabled);
    pointsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        distanceButton.setSelected(false);
        pointsButton.setSelected(true);
        // The adapter receives the position just after the header, such as 3 for a header at 2.
        // The button selection above is set directly on the views, without a rebind of this row.
        adapter.toggleTopMovers(true, getAdapterPosition() + 1);
      }
    });
    distanceButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        pointsButton.setSelected(false);
        distanceButton.setSelected(true);
        adapter.toggleTopMovers(false, getAdapterPosition() + 1);
      }
    });
  }

  public void setData(String topMoverText) {
    title.setText(topMoverText);
  }
}
