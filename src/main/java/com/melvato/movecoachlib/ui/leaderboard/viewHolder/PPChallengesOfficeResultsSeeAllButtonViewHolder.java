/*
 * Binds the "see all" button row of the office results list. The constructor finds the button and
 * sets its font, and setData installs a click listener that swaps
 * PPChallengesCompanySeeAllOfficeResultsFragment into R.id.root_frame through the given
 * FragmentManager. A click does nothing until setData has been called.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ui.leaderboard.company.PPChallengesCompanySeeAllOfficeResultsFragment;
import com.melvato.movecoachlib.util.FontManager;

public class PPChallengesOfficeResultsSeeAllButtonViewHolder  extends RecyclerView.ViewHolder {

    private static final String TAG = PPChallengesOfficeResultsSeeAllButtonViewHolder.class.getSimpleName();

    private Button button;

    public PPChallengesOfficeResultsSeeAllButtonViewHolder(View v) {
        super(v);
        button = (Button) v.findViewById(R.id.see_all_button);
        FontManager.setTypeface(button , FontManager.OPENSANS_SEMIBOLD);
    }

    /**
     * Each call replaces the previous listener, so the FragmentManager from the latest bind is the
     * one used. The transaction goes on the back stack with no name, so Back pops it and brings
     * back what root_frame showed before.
     */
    public void setData(final  Context context, final FragmentManager fm) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                transaction.replace(R.id.root_frame, new PPChallengesCompanySeeAllOfficeResultsFragment(), TAG);
                transaction.commit();
            }
        });
    }
}
