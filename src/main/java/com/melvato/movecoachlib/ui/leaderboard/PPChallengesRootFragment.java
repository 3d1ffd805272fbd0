/*
 * Container fragment that inflates a layout holding R.id.root_frame and, when none is present yet,
 * puts a PPChallengesFragment in it through the child fragment manager. Nested screens can then
 * replace that frame and stack on the back stack.
 */
package com.melvato.movecoachlib.ui.leaderboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;

public class PPChallengesRootFragment extends Fragment {

    private static final String TAG = "RootFragment";

    public PPChallengesRootFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_root, container, false);

        changeChildFragments();

        return view;
    }

    private void changeChildFragments() {
        // Skips the add when a fragment with this tag already exists, as after a state restore, so
        // the list is not added twice.
        Fragment f = getChildFragmentManager().findFragmentByTag(TAG);

        if (f == null) {

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.root_frame, new PPChallengesFragment(), TAG);
            transaction.commit();
        }
    }

    /**
     * Returns null until the commit in changeChildFragments has run, since commit is applied
     * asynchronously.
     */
    public PPChallengesFragment getFragmentByTag(){
        return (PPChallengesFragment) getChildFragmentManager().findFragmentByTag(TAG);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
