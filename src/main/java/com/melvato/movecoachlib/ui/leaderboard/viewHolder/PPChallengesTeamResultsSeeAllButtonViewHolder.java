/*
 * Binds the see-all button row under the team results section. The button gets its semibold
 * typeface at construction. setData installs a handler that opens
 * PPChallengesCompanySeeAllTeamResultsFragment in root_frame with an opening transition.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ui.leaderboard.company.PPChallengesCompanySeeAllTeamResultsFragment;
import com.melvato.movecoachlib.util.FontManager;

public class PPChallengesTeamResultsSeeAllButtonViewHolder extends RecyclerView.ViewHolder {

  private static final String TAG = PPChallengesTeamResultsSeeAllButtonViewHolder.class.getSimpleName();

  private Button button;

  public PPChallengesTeamResultsSeeAllButtonViewHolder(View itemView) {
    super(itemView);
    button = (Button) itemView.findViewById(R.id.see_all_button);
    FontManager.setTypeface(button, FontManager.OPENSANS_SEMIBOLD);
  }

  public void setData(final Context context, final FragmentManager fm) {
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Each tap builds a new transaction and fragment. The entry goes on the back stack so Back
        // returns to the list, and the tag is this holder's class name.
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.replace(R.id.root_frame, new PPChallengesCompanySeeAllTeamResultsFragment(), TAG);
        ft.commit();
      }
    });
  }
}
