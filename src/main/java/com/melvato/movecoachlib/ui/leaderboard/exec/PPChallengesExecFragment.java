/*
 * Shows one exec's challenge leaderboard as a vertical RecyclerView list built from a single
 * fetched data object. onResume starts an asynchronous fetch for the exec id stored in the
 * arguments. The result arrives on the main thread, hides the loading indicator and rebuilds, in
 * place, the list that the adapter reads. onPause clears the subscription, so no result is
 * delivered while the fragment is paused. The adapter's points flags are copied into the
 * saved-state bundle and read back in onCreateView, but only the individual results flag is used
 * when the list is rebuilt.
 */
package com.melvato.movecoachlib.ui.leaderboard.exec;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.PPExecLeaderboardData;
import com.melvato.movecoachlib.repository.FetchExecLeaderboardData;
import com.melvato.movecoachlib.ui.leaderboard.ChallengesRecyclerAdapter;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.ExecIndividualResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.ExecIndividualResultsSeeAllButton;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.LightLineBreak;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OverallStatsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OverallStatsItem;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PPChallengesExecFragment extends Fragment {
    private static final String TAG = PPChallengesExecFragment.class.getSimpleName();
    private static final String ARG_EXEC_ID = "ARG_EXEC_ID";
    private static final String KEY_TEAM_POINTS = "KEY_TEAM_POINTS";
    private static final String KEY_OFFICE_POINTS = "KEY_OFFICE_POINTS";
    private static final String KEY_TOP_MOVER_POINTS = "KEY_TOP_MOVER_POINTS";
    private static final String KEY_INDIVIDUAL_RESULTS_POINTS = "KEY_INDIVIDUAL_RESULTS_POINTS";

    /**
     * Holds the running fetch; onPause empties it and onResume adds a new one, so each resume
     * triggers a fresh load.
     */
    private CompositeSubscription dataSubscription = new CompositeSubscription();
    private FetchExecLeaderboardData fetchExecLeaderboardData = new FetchExecLeaderboardData();
    private RecyclerView recyclerView;
    /**
     * The adapter gets this same instance in onCreateView, so handleExecData must mutate it rather
     * than assign a new list, or the adapter would keep showing the old rows.
     */
    private List<Object> list = new ArrayList<>();
    private ChallengesRecyclerAdapter adapter;
    private String execId;
    /**
     * All four flags are saved and restored, yet only showIndividualResultsPoints changes what
     * handleExecData does.
     */
    private boolean showTeamPoints = false, showOfficePoints = false,
            showTopMoverPoints = false, showIndividualResultsPoints = false;

    /**
     * The exec id goes into the arguments bundle so that it survives the fragment being recreated;
     * onCreateView reads it back from there.
     */
    public static PPChallengesExecFragment newInstance(String execId) {
        PPChallengesExecFragment fragment = new PPChallengesExecFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EXEC_ID, execId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_challenges_list, container, false);
        ((PPMainActivity) getActivity()).setTabTitle("Challenges");
        // On first creation there is no bundle, so every flag keeps its default of false.
        if (savedInstanceState != null) {
            showTeamPoints = savedInstanceState.getBoolean(KEY_TEAM_POINTS);
            showOfficePoints = savedInstanceState.getBoolean(KEY_OFFICE_POINTS);
            showTopMoverPoints = savedInstanceState.getBoolean(KEY_TOP_MOVER_POINTS);
            showIndividualResultsPoints = savedInstanceState.getBoolean(KEY_INDIVIDUAL_RESULTS_POINTS);
        }
        execId = getArguments().getString(ARG_EXEC_ID);
        recyclerView = (RecyclerView) view.findViewById(R.id.challenges_recycler);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // Passes the parent fragment's child fragment manager, so this fragment must be hosted
        // inside another fragment or getParentFragment returns null here.
        adapter = new ChallengesRecyclerAdapter(list, getActivity(), getParentFragment().getChildFragmentManager());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        // With no item animator, rows are redrawn on notifyDataSetChanged and toggles without
        // change animations.
        recyclerView.setItemAnimator(null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fetch restarts on every resume, including the return from another screen, so the
        // list reflects the latest data.
        subscribeToCompanyData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter is null if no view was ever created; then nothing is written and the flags
        // fall back to false on restore.
        if (adapter != null){
            showTopMoverPoints = adapter.topMoversPointsEnabled;
            showTeamPoints = adapter.teamResultsPointsEnabled;
            showOfficePoints = adapter.officeResultsPointsEnabled;
            showIndividualResultsPoints = adapter.individualResultsPointsEnabled;
            outState.putBoolean(KEY_TOP_MOVER_POINTS, showTopMoverPoints);
            outState.putBoolean(KEY_OFFICE_POINTS, showOfficePoints);
            outState.putBoolean(KEY_TEAM_POINTS, showTeamPoints);
            outState.putBoolean(KEY_INDIVIDUAL_RESULTS_POINTS, showIndividualResultsPoints);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // clear unsubscribes and removes the fetch but leaves the composite usable, so the add in
        // the next onResume still works.
        dataSubscription.clear();
    }

    private void subscribeToCompanyData() {
        loading(true);
        // The fetch runs on the io scheduler and its callbacks run on the main thread, which
        // loading and the adapter need; Actions.empty() ignores completion.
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
                        // Errors are printed and the loading indicator is hidden.
                        loading(false);
                        if (throwable != null)
                            throwable.printStackTrace();
                    }
                }, Actions.empty()));
    }

    private void handleExecData(PPExecLeaderboardData ppExecLeaderboardData) {
        list.clear();
        adapter.setShowPoints(ppExecLeaderboardData.showPoints);
        list.add(ppExecLeaderboardData.challengesExecHeader);
        ExecIndividualResultsHeader execIndividualResultsHeader = new ExecIndividualResultsHeader();
        execIndividualResultsHeader.title = "Individual Results";
        execIndividualResultsHeader.execId = execId;
        list.add(execIndividualResultsHeader);
        // At most five results are shown here. With eight results the list becomes exec header,
        // individual header, five results each followed by a break, which is twelve rows, then
        // eleven after the removal below.
        for (int i = 0; i < 5 && i < ppExecLeaderboardData.individualResultsItems.size(); i++) {
            list.add(ppExecLeaderboardData.individualResultsItems.get(i));
            list.add(new LightLineBreak());
        }
        // drops the trailing line break, or the header itself when there are no items
        list.remove(list.size() - 1);
        // The See all button is only added while the individual header is still in the list, which
        // means at least one result was added.
        if (list.contains(execIndividualResultsHeader)) list.add(new ExecIndividualResultsSeeAllButton(execId));
        // The adapter receives the full result list, not just the five rows shown.
        adapter.setIndividualResults(ppExecLeaderboardData.individualResultsItems);
        adapter.setTopMovers(ppExecLeaderboardData.topMoverItems);
        adapter.notifyDataSetChanged();
        // Re-expands the points view after a restore, starting from the row of the first result,
        // for example position 2 after the two headers.
        if (showIndividualResultsPoints && !ppExecLeaderboardData.individualResultsItems.isEmpty()) {
            adapter.toggleIndividualResults(true, list.indexOf(ppExecLeaderboardData.individualResultsItems.get(0)));
        }
        list.add(new MilestonesHeader());
        Log.i(TAG, "milestones size: " + ppExecLeaderboardData.milestonesItems.size());
        for (int i = 0; i < 5 && i < ppExecLeaderboardData.milestonesItems.size(); i++) {
            list.add(ppExecLeaderboardData.milestonesItems.get(i));
            list.add(new LightLineBreak());
        }
        // Same trimming as above; with no milestone items this removes the MilestonesHeader just
        // added.
        list.remove(list.size() - 1);
        list.add(new OverallStatsHeader());
        // Overall stats are added without a cap and without separators.
        for (OverallStatsItem overallStatsItem : ppExecLeaderboardData.overallStatsItems) {
            list.add(overallStatsItem);
        }
    }


    /**
     * Needs a live view; it is only reached from onResume and the main-thread callbacks.
     */
    private void loading(boolean loading) {
        // Shows or hides the R.id.loading view, so the indicator stays up from the fetch start
        // until either callback runs.
        if (loading)
            getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        else
            getView().findViewById(R.id.loading).setVisibility(View.GONE);
    }
}
