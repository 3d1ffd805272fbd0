/*
 * Shows the company leaderboard as one scrolling list that mixes section headers, result rows,
 * separators and see-all buttons, all held in a single list that the adapter draws. Each onResume
 * starts a fetch on an IO thread. The result comes back on the main thread, where
 * handleCompanyData rebuilds the list from scratch and passes the data sets to the adapter.
 * onPause clears the subscription so a result is not applied while paused. Which sections had
 * points expanded is read from the adapter in onSaveInstanceState, restored in onCreateView and
 * reapplied after the next rebuild.
 */
package com.melvato.movecoachlib.ui.leaderboard.company;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.PPCompanyLeaderboardData;
import com.melvato.movecoachlib.repository.FetchCompanyLeaderboardData;
import com.melvato.movecoachlib.ui.leaderboard.ChallengesRecyclerAdapter;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.LightLineBreak;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeResultsSeeAllButton;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OverallStatsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OverallStatsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.TeamResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.TeamResultsSeeAllButton;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.TopMoversHeader;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PPChallengesCompanyFragment extends Fragment {

    private static final String TAG = PPChallengesCompanyFragment.class.getSimpleName();
    /**
     * Bundle keys for whether points were expanded in the team, office and top-mover sections;
     * they are written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String KEY_TEAM_POINTS = "KEY_TEAM_POINTS";
    private static final String KEY_OFFICE_POINTS = "KEY_OFFICE_POINTS";
    private static final String KEY_TOP_MOVER_POINTS = "KEY_TOP_MOVER_POINTS";

    private RecyclerView recyclerView;

    /**
     * Holds the running fetch. clear() unsubscribes but leaves the composite usable, so the next
     * onResume can add a new fetch to it.
     */
    private CompositeSubscription dataSubscription = new CompositeSubscription();
    private ChallengesRecyclerAdapter adapter;
    private FetchCompanyLeaderboardData fetchCompanyLeaderboardData = new FetchCompanyLeaderboardData();
    /**
     * Rows of mixed types for the recycler. The adapter is built with this list, and
     * handleCompanyData refills it in place and then notifies the adapter.
     */
    private List<Object> list = new ArrayList<>();

    /**
     * Expanded-points flags restored from saved state; they only take effect when
     * handleCompanyData runs after a fetch.
     */
    private boolean showTeamPoints = false;
    private boolean showOfficePoints = false;
    private boolean showTopMoverPoints = false;

    public PPChallengesCompanyFragment() {
        Log.i(TAG, "CONSTRUCTOR");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        Log.i(TAG, "savedInstanceState null = " + (savedInstanceState == null));
        ((PPMainActivity) getActivity()).setTabTitle("Challenges");

        View view = inflater.inflate(R.layout.fragment_challenges_list, container, false);

        // On first creation savedInstanceState is null, and the flags keep their false defaults.
        if (savedInstanceState != null) {
            showTeamPoints = savedInstanceState.getBoolean(KEY_TEAM_POINTS);
            showOfficePoints = savedInstanceState.getBoolean(KEY_OFFICE_POINTS);
            showTopMoverPoints = savedInstanceState.getBoolean(KEY_TOP_MOVER_POINTS);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.challenges_recycler);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        // getParentFragment() must be non-null: this fragment has to sit inside a parent fragment,
        // whose child fragment manager the adapter receives.
        adapter = new ChallengesRecyclerAdapter(list, getActivity(), getParentFragment().getChildFragmentManager());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        // With no item animator, rebuilds and point toggles redraw rows without change animations.
        recyclerView.setItemAnimator(null);

        return view;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        Log.i(TAG, "adapter null = " + (adapter == null));
        super.onResume();

        // Fetching on each resume reloads the list whenever the screen returns to the foreground.
        subscribeToCompanyData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // The adapter is null if the view was never created. Then nothing is written, and a later
        // restore reads false for all three keys.
        if (adapter != null) {
            showTopMoverPoints = adapter.topMoversPointsEnabled;
            showTeamPoints = adapter.teamResultsPointsEnabled;
            showOfficePoints = adapter.officeResultsPointsEnabled;

            outState.putBoolean(KEY_TOP_MOVER_POINTS, showTopMoverPoints);
            outState.putBoolean(KEY_OFFICE_POINTS, showOfficePoints);
            outState.putBoolean(KEY_TEAM_POINTS, showTeamPoints);
        }

    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();

        // Drops the pending fetch so its result is not applied while paused; onResume starts a
        // fresh one.
        dataSubscription.clear();
    }

    private void subscribeToCompanyData() {
        // The spinner is shown before subscribing, and both callbacks hide it again.
        loading(true);

        // The work runs on an IO thread, and both callbacks run on the main thread, where the list
        // and adapter are touched.
        dataSubscription.add(fetchCompanyLeaderboardData.execute()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PPCompanyLeaderboardData>() {
                    @Override public void call(PPCompanyLeaderboardData ppCompanyLeaderboardData) {

                        loading(false);
                        handleCompanyData(ppCompanyLeaderboardData);
                    }
                }, new Action1<Throwable>() {
                    // On error the spinner is hidden and the list keeps whatever it showed before.
                    @Override public void call(Throwable throwable) {

                        if (throwable != null) throwable.printStackTrace();
                        loading(false);
                    }
                }, Actions.empty()));

    }

    /**
     * Rebuilds the rows in display order: company header, team results, office results, top
     * movers, milestones and overall stats. Adapter settings are set before notifyDataSetChanged.
     * The expand toggles come after it because they look up row positions in the finished list.
     */
    private void handleCompanyData(PPCompanyLeaderboardData ppCompanyLeaderboardData) {

        list.clear();

        adapter.setShowPoints(ppCompanyLeaderboardData.showPoints);
        adapter.setNormalized(ppCompanyLeaderboardData.normalized);
        adapter.setNormalizedMilesActive(ppCompanyLeaderboardData.normalizedMilesActive);

        list.add(ppCompanyLeaderboardData.challengesCompanyHeader);


        //Add team results and their see all button
        if (ppCompanyLeaderboardData.teamResults != null && !ppCompanyLeaderboardData.teamResults.isEmpty()) {
            TeamResultsHeader teamResults = new TeamResultsHeader();
            teamResults.title = "Team Results";
            teamResults.isNormalized = ppCompanyLeaderboardData.normalized;
            list.add(teamResults);

            // At most five rows are added, each followed by a separator. For example, three teams
            // give header, t0, break, t1, break, t2, break, and the remove below drops the
            // trailing break.
            for (int i = 0; i < 5 && i < ppCompanyLeaderboardData.teamResults.size(); i++) {
                list.add(ppCompanyLeaderboardData.teamResults.get(i));
                list.add(new LightLineBreak());
            }
            // teamResults is non-empty here, so the item removed is always a separator.
            list.remove(list.size() - 1);

            if (list.contains(teamResults)) list.add(new TeamResultsSeeAllButton());
        }

        // The header title is chosen by an App-level flag.
        OfficeResultsHeader officeResults = new OfficeResultsHeader();
        if (App.isSalesforce())
            officeResults.title = "Office Results";
        else
            officeResults.title = "Team Results";

        list.add(officeResults);

        for (int i = 0; i < 5 && i < ppCompanyLeaderboardData.officeResults.size(); i++) {
            list.add(ppCompanyLeaderboardData.officeResults.get(i));
            list.add(new LightLineBreak());
        }
        // With no office rows nothing was added after the header, so this removes the header
        // itself, and the contains check below then skips the see-all button.
        list.remove(list.size() - 1);

        if (list.contains(officeResults))
            list.add(new OfficeResultsSeeAllButton());


        //Add top mover and milestones results
        list.add(new TopMoversHeader());

        // Top movers use the same five-row cap as the team and office sections.
        for (int i = 0; i < 5 && i < ppCompanyLeaderboardData.topMoverItems.size(); i++) {
            list.add(ppCompanyLeaderboardData.topMoverItems.get(i));
            list.add(new LightLineBreak());
        }
        list.remove(list.size() - 1);

        list.add(new MilestonesHeader());
        // Milestones and the overall stats below are shown in full with no cap; overall stats get
        // no separators.
        for (MilestonesItem milestonesItem : ppCompanyLeaderboardData.milestonesItems) {
            list.add(milestonesItem);
            list.add(new LightLineBreak());
        }
        list.remove(list.size() - 1);


        //Add overall stats
        list.add(new OverallStatsHeader());
        for (OverallStatsItem overallStatsItem : ppCompanyLeaderboardData.overallStatsItems) {
            list.add(overallStatsItem);
        }

        // The adapter also receives the full, uncapped lists, separate from the capped rows placed
        // in the list.
        adapter.setOfficeResults(ppCompanyLeaderboardData.officeResults);
        adapter.setTeamResults(ppCompanyLeaderboardData.teamResults);
        adapter.setTopMovers(ppCompanyLeaderboardData.topMoverItems);
        adapter.notifyDataSetChanged();

        // Reapplies a restored expanded state. The position passed is where the first row of that
        // section ended up in the rebuilt list.
        if (showTeamPoints && ppCompanyLeaderboardData.teamResults != null && !ppCompanyLeaderboardData.teamResults.isEmpty())
            adapter.toggleTeamResults(true, list.indexOf(ppCompanyLeaderboardData.teamResults.get(0)));

        if (showOfficePoints && !ppCompanyLeaderboardData.officeResults.isEmpty())
            adapter.toggleOfficeResults(true, list.indexOf(ppCompanyLeaderboardData.officeResults.get(0)));

        if (showTopMoverPoints && !ppCompanyLeaderboardData.topMoverItems.isEmpty())
            adapter.toggleTopMovers(true, list.indexOf(ppCompanyLeaderboardData.topMoverItems.get(0)));
    }

    /**
     * Uses getView(), so it must only run while the view exists; the fetch is subscribed in
     * onResume and cleared in onPause.
     */
    private void loading(boolean loading) {

        if (loading) getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        else getView().findViewById(R.id.loading).setVisibility(View.GONE);
    }
}
