/*
 * Binds the "see all" button under a subcompetition's results. The constructor finds the button
 * and sets its font, and setData attaches a listener that opens
 * PPChallengesSubcompSeeAllIndividualResultsFragment for the given officeId in R.id.root_frame.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ui.leaderboard.subcomp.PPChallengesSubcompSeeAllIndividualResultsFragment;
import com.melvato.movecoachlib.util.FontManager;

public class PPChallengesSubcompResultsSeeAllButtonViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = PPChallengesSubcompResultsSeeAllButtonViewHolder.class.getSimpleName();

    private Button button;

    public PPChallengesSubcompResultsSeeAllButtonViewHolder(View v) {
        super(v);
        button = (Button) v.findViewById(R.id.see_all_button);
        FontManager.setTypeface(button , FontManager.OPENSANS_SEMIBOLD);
    }

    /**
     * The id is captured by the listener and replaced on every bind, so a recycled holder opens
     * the id of its current row. The transaction is added to the back stack, so Back returns to
     * the previous root_frame content.
     */
    public void setData(final  Context context, final String officeId, final FragmentManager fm) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                transaction.replace(R.id.root_frame, PPChallengesSubcompSeeAllIndividualResultsFragment.newInstance(officeId), TAG);
                transaction.commit();
            }
        });
    }
}
