/*
 * Shows the complete list of individual results for one exec, headed by the challenge title. It
 * reuses the summary screen's approach: each onResume fetches the exec's leaderboard data off the
 * main thread and rebuilds, in place, the list the adapter reads. onPause drops the subscription.
 * Only the individual results points flag is kept across recreation, copied from the adapter into
 * the saved-state bundle.
 */
package com.melvato.movecoachlib.ui.leaderboard.exec;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.PPExecLeaderboardData;
import com.melvato.movecoachlib.repository.FetchExecLeaderboardData;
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

public class PPChallengesExecSeeAllIndividualResultsFragment extends Fragment {

    private static final String TAG = PPChallengesExecSeeAllIndividualResultsFragment.class.getSimpleName();
    /**
     * The argument key is only written by newInstance and read back in onCreateView of this class.
     */
    private static final String ARG_EXEC_ID = "EXEC_ID";
    private static final String KEY_INDIVIDUAL_RESULTS_POINTS = "KEY_INDIVIDUAL_RESULTS_POINTS";

    private CompositeSubscription dataSubscription = new CompositeSubscription();
    private FetchExecLeaderboardData fetchExecLeaderboardData = new FetchExecLeaderboardData();
    private RecyclerView recyclerView;
    /**
     * The adapter is given this same instance, so it is cleared and refilled rather than replaced.
     */
    private List<Object> list = new ArrayList<>();
    private ChallengesRecyclerAdapter adapter;
    /**
     * The empty default is overwritten in onCreateView from the arguments before any fetch starts
     * in onResume.
     */
    private String execId = "";
    private boolean showIndividualResultsPoints = false;

    public static PPChallengesExecSeeAllIndividualResultsFragment newInstance(String execId) {
        PPChallengesExecSeeAllIndividualResultsFragment fragment = new PPChallengesExecSeeAllIndividualResultsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EXEC_ID, execId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_challenges_list, container, false);
        ((PPMainActivity) getActivity()).setTabTitle("INDIVIDUAL RESULTS");
        // Without a saved bundle the flag stays false and results open with points collapsed.
        if (savedInstanceState != null) {
            showIndividualResultsPoints = savedInstanceState.getBoolean(KEY_INDIVIDUAL_RESULTS_POINTS);
        }
        execId = getArguments().getString(ARG_EXEC_ID);
        recyclerView = (RecyclerView) view.findViewById(R.id.challenges_recycler);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // Needs a parent fragment, since its child fragment manager is handed to the adapter.
        adapter = new ChallengesRecyclerAdapter(list, getActivity(), getParentFragment().getChildFragmentManager());
        recyclerView.setLayoutManager(llm);
        // No item animator is set here, so the RecyclerView's default animator stays in place.
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the fetch on every resume so the full list is reloaded.
        subscribeToCompanyData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter is null if no view was created; then the flag is not saved.
        if (adapter != null) {
            showIndividualResultsPoints = adapter.individualResultsPointsEnabled;
            outState.putBoolean(KEY_INDIVIDUAL_RESULTS_POINTS, showIndividualResultsPoints);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // clear unsubscribes the pending fetch and keeps the composite reusable for the next
        // resume.
        dataSubscription.clear();
    }

    private void subscribeToCompanyData() {
        loading(true);
        // Work runs on the io scheduler; both callbacks touch views, so they are moved to the main
        // thread.
        dataSubscription.add(fetchExecLeaderboardData.execute(execId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PPExecLeaderboardData>() {
                    @Override
                    public void call(PPExecLeaderboardData ppExecLeaderboardData) {
                        loading(false);
                        handleExecData(ppExecLeaderboardData);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Failures are printed and the loading indicator is hidden.
                        loading(false);
                        if (throwable != null)
                            throwable.printStackTrace();
                    }
                }, Actions.empty()));
    }

    private void handleExecData(PPExecLeaderboardData ppExecLeaderboardData) {
        list.clear();
        adapter.setShowPoints(ppExecLeaderboardData.showPoints);
        IndividualResultsSeeAllHeader individualResultsSeeAllHeader = new IndividualResultsSeeAllHeader();
        // The header title comes from the challenge title in the exec header data, not from a
        // fixed string.
        individualResultsSeeAllHeader.title = ppExecLeaderboardData.challengesExecHeader.challengeTitle;
        list.add(individualResultsSeeAllHeader);
        // No cap here, unlike the summary screen. With three results the list is header, r0,
        // break, r1, break, r2, break, seven rows, then six after the trailing break is removed.
        for (int i = 0; i < ppExecLeaderboardData.individualResultsItems.size(); i++) {
            list.add(ppExecLeaderboardData.individualResultsItems.get(i));
            list.add(new LightLineBreak());
        }
        // drops the trailing line break; with no items the header stays
        if (!ppExecLeaderboardData.individualResultsItems.isEmpty()) {
            list.remove(list.size() - 1);
        }
        // The adapter also receives the full result list, which the points toggle below works
        // from.
        adapter.setIndividualResults(ppExecLeaderboardData.individualResultsItems);
        adapter.notifyDataSetChanged();
        // After a restore with the flag set, the points view is expanded starting at the first
        // result's row, position 1 right after the header.
        if (showIndividualResultsPoints && !ppExecLeaderboardData.individualResultsItems.isEmpty()) {
            adapter.toggleIndividualResults(true, list.indexOf(ppExecLeaderboardData.individualResultsItems.get(0)));
        }
    }


    /**
     * Needs a live view; it is only called from onResume and the main-thread success and error callbacks.
     */
    private void loading(boolean loading) {
        // Switches R.id.loading between visible and gone.
        if (loading)
            getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        else
            getView().findViewById(R.id.loading).setVisibility(View.GONE);
    }
}
