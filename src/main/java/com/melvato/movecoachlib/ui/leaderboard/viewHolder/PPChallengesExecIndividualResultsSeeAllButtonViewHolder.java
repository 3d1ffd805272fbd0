/*
 * Binds a see-all button that opens the exec individual-results screen in the root frame. The
 * constructor only finds the button and sets its font. setData must run on each bind, because it
 * attaches the click listener that captures the current execId.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ui.leaderboard.exec.PPChallengesExecSeeAllIndividualResultsFragment;
import com.melvato.movecoachlib.util.FontManager;

public class PPChallengesExecIndividualResultsSeeAllButtonViewHolder extends RecyclerView.ViewHolder{
    private static final String TAG = PPChallengesExecIndividualResultsSeeAllButtonViewHolder.class.getSimpleName();

    private Button button;

    public PPChallengesExecIndividualResultsSeeAllButtonViewHolder(View v) {
        super(v);

        button = (Button) v.findViewById(R.id.see_all_button);

        FontManager.setTypeface(button, FontManager.OPENSANS_SEMIBOLD);
    }

    public void setData(Context context, final String execId, final FragmentManager fm) {

        // Setting the listener again on each bind replaces the one from the earlier bind, so a
        // recycled holder opens the exec it now shows.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Adding the transaction to the back stack lets Back return to the list.
                transaction.addToBackStack(null);
                // The new fragment takes the place of whatever fills R.id.root_frame and is tagged
                // with this holder's TAG.
                transaction.replace(R.id.root_frame, PPChallengesExecSeeAllIndividualResultsFragment.newInstance(execId), TAG);
                transaction.commit();
            }
        });
    }
}
