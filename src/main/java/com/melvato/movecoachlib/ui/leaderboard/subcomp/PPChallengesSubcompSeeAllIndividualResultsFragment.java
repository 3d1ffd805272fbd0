/*
 * Shows a subcompany's complete individual results list, with no top-five limit, in a RecyclerView
 * backed by a List<Object> that the fragment shares with ChallengesRecyclerAdapter. On each resume
 * it fetches the leaderboard for the office id in its arguments on the IO scheduler, then on the
 * main thread rebuilds the rows as a header carrying the office header's title followed by every
 * result separated by line breaks. The fetch is cleared on pause. A single points toggle is copied
 * from the adapter into saved state and restored when the view is recreated, then reapplied after
 * each rebuild.
 */
package com.melvato.movecoachlib.ui.leaderboard.subcomp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.PPsubcompLeaderboardData;
import com.melvato.movecoachlib.repository.FetchSubcompLeaderboardData;
import com.melvato.movecoachlib.ui.leaderboard.ChallengesRecyclerAdapter;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.IndividualResultsSeeAllHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.LightLineBreak;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PPChallengesSubcompSeeAllIndividualResultsFragment extends Fragment {
    private static final String TAG = PPChallengesSubcompSeeAllIndividualResultsFragment.class.getSimpleName();

    private CompositeSubscription dataSubscription = new CompositeSubscription();
    private FetchSubcompLeaderboardData fetchOfficeLeaderboardData = new FetchSubcompLeaderboardData();

    /**
     * Bundle key for the office id, written by newInstance and read in onCreateView.
     */
    private static final String ARG_OFFICE_ID = "OFFICE_ID";

    private static final String KEY_INDIVIDUAL_RESULTS_POINTS = "KEY_INDIVIDUAL_RESULTS_POINTS";

    private RecyclerView recyclerView;
    private ChallengesRecyclerAdapter adapter;
    /**
     * Rows shared with the adapter; they are replaced in place on each fetch result.
     */
    private List<Object> list = new ArrayList<>();

    private String officeId = "";
    private boolean showIndividualResultsPoints = false;

    public PPChallengesSubcompSeeAllIndividualResultsFragment() {
    }

    public static PPChallengesSubcompSeeAllIndividualResultsFragment newInstance(String officeId) {
        PPChallengesSubcompSeeAllIndividualResultsFragment fragment = new PPChallengesSubcompSeeAllIndividualResultsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_OFFICE_ID, officeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_challenges_list, container, false);

        ((PPMainActivity) getActivity()).setTabTitle("INDIVIDUAL RESULTS");

        if (savedInstanceState != null) {
            showIndividualResultsPoints = savedInstanceState.getBoolean(KEY_INDIVIDUAL_RESULTS_POINTS);
        }

        // Arguments are present only when the fragment was created via newInstance.
        officeId = getArguments().getString(ARG_OFFICE_ID);

        recyclerView = (RecyclerView) view.findViewById(R.id.challenges_recycler);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        // The adapter is given the parent fragment's child fragment manager, so this fragment must
        // be nested in another fragment.
        adapter = new ChallengesRecyclerAdapter(list, getActivity(), getParentFragment().getChildFragmentManager());

        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a fresh fetch; the subscription is cleared in onPause.
        subscribeToCompanyData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Takes the toggle from the adapter at save time, so a change made after load is kept.
        if (adapter != null) {
            showIndividualResultsPoints = adapter.individualResultsPointsEnabled;
            outState.putBoolean(KEY_INDIVIDUAL_RESULTS_POINTS, showIndividualResultsPoints);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // clear() unsubscribes but leaves the composite open for the subscription added on the
        // next resume.
        dataSubscription.clear();
    }

    private void subscribeToCompanyData() {
        loading(true);
        dataSubscription.add(
                fetchOfficeLeaderboardData.execute(officeId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<PPsubcompLeaderboardData>() {
                                       @Override
                                       public void call(PPsubcompLeaderboardData ppOfficeLeaderboardData) {
                                           loading(false);
                                           handleOfficeData(ppOfficeLeaderboardData);
                                       }
                                   },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        loading(false);
                                        if (throwable != null) {
                                            throwable.printStackTrace();
                                        }
                                    }
                                },
                                Actions.empty()
                        ));
    }

    /**
     * Rebuilds every row; the header title is taken from challengesOfficeHeader, which must be
     * non-null in the response.
     */
    private void handleOfficeData(PPsubcompLeaderboardData ppOfficeLeaderboardData) {
        list.clear();

        adapter.setShowPoints(ppOfficeLeaderboardData.showPoints);

        IndividualResultsSeeAllHeader individualResultsSeeAllHeader = new IndividualResultsSeeAllHeader();
        individualResultsSeeAllHeader.title = ppOfficeLeaderboardData.challengesOfficeHeader.title;
        list.add(individualResultsSeeAllHeader);
        int i;
        // Adds each result followed by a separator; for example, 3 results give 3 rows and 3
        // breaks before the trim below.
        for (i = 0; i < ppOfficeLeaderboardData.individualResultsItems.size(); i++) {
            list.add(ppOfficeLeaderboardData.individualResultsItems.get(i));
            list.add(new LightLineBreak());
        }

        // remove the final light line added
        if (!ppOfficeLeaderboardData.individualResultsItems.isEmpty()) {
            // The guard keeps the header from being removed when there are no results, unlike the
            // summary fragment.
            list.remove(list.size() - 1);
        }

        adapter.setIndividualResults(ppOfficeLeaderboardData.individualResultsItems);
        adapter.notifyDataSetChanged();

        // After notifying, reapplies the saved points state, passing the list index of the first
        // result row, which is 1 here.
        if (showIndividualResultsPoints && !ppOfficeLeaderboardData.individualResultsItems.isEmpty()) {
            adapter.toggleOfficeResults(true, list.indexOf(ppOfficeLeaderboardData.individualResultsItems.get(0)));
        }
    }

    private void loading(boolean loading) {
        if (loading) {
            getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.loading).setVisibility(View.GONE);
        }
    }

}
