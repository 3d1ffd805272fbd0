/*
 * Binds the "see all" button under a challenge's individual results. The constructor finds the
 * button and sets its font. setData attaches a click handler that replaces R.id.root_frame with
 * the full individual results list for the given challenge and adds it to the back stack, so Back
 * returns here.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ui.leaderboard.office.PPChallengesOfficeSeeAllIndividualResultsFragment;
import com.melvato.movecoachlib.util.FontManager;

public class PPChallengesOfficeIndividualResultsSeeAllButtonViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = PPChallengesOfficeIndividualResultsSeeAllButtonViewHolder.class.getSimpleName();

    private Button button;

    public PPChallengesOfficeIndividualResultsSeeAllButtonViewHolder(View itemView) {
        super(itemView);
        button = itemView.findViewById(R.id.see_all_button);

        FontManager.setTypeface(button, FontManager.OPENSANS_SEMIBOLD);
    }

    /**
     * Each bind replaces the listener, so a click always uses the latest challengeId and
     * FragmentManager.
     */
    public void setData(Context context, final String challengeId, final FragmentManager fragmentManager) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                transaction.replace(
                        R.id.root_frame,
                        PPChallengesOfficeSeeAllIndividualResultsFragment.newInstance(challengeId),
                        TAG);
                transaction.commit();
            }
        });
    }
}
