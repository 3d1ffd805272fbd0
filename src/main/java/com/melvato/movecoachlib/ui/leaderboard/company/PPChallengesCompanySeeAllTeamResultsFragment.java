/*
 * Shows every team result on one screen, under a header titled from the company header in the
 * fetched data. onResume starts the fetch on an IO thread. The main thread receives the result,
 * and handleCompanyData rebuilds the row list in place. onPause clears the subscription. The team
 * points expanded flag is read from the adapter on save, restored in onCreateView and reapplied
 * after the rebuild.
 */
package com.melvato.movecoachlib.ui.leaderboard.company;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.PPCompanyLeaderboardData;
import com.melvato.movecoachlib.repository.FetchCompanyLeaderboardData;
import com.melvato.movecoachlib.ui.leaderboard.ChallengesRecyclerAdapter;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.LightLineBreak;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeOrTeamSeeAllResultsHeader;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PPChallengesCompanySeeAllTeamResultsFragment extends Fragment {

    private static final String TAG = PPChallengesCompanySeeAllTeamResultsFragment.class.getSimpleName();
    /**
     * Bundle key holding adapter.teamResultsPointsEnabled, so expanded team points survive
     * recreation.
     */
    private static final String KEY_TEAM_POINTS = "KEY_TEAM_POINTS";

    private RecyclerView recyclerView;

    private ChallengesRecyclerAdapter adapter;
    /**
     * Cleared rather than unsubscribed in onPause, so each onResume can add a new fetch.
     */
    private CompositeSubscription dataSubscription = new CompositeSubscription();
    private FetchCompanyLeaderboardData fetchCompanyLeaderboardData = new FetchCompanyLeaderboardData();
    /**
     * Mixed row list given to the adapter; it is refilled in place on every result, followed by
     * notifyDataSetChanged.
     */
    private List<Object> list = new ArrayList<>();

    private boolean showTeamPoints = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host activity must be a PPMainActivity for the title cast below.
        View view = inflater.inflate(R.layout.fragment_challenges_list, container, false);
        ((PPMainActivity) getActivity()).setTabTitle("TEAM RESULTS");

        if (savedInstanceState != null) {
            showTeamPoints = savedInstanceState.getBoolean(KEY_TEAM_POINTS);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.challenges_recycler);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        // Needs a parent fragment, whose child fragment manager is passed to the adapter.
        adapter = new ChallengesRecyclerAdapter(list, getActivity(), getParentFragment().getChildFragmentManager());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        subscribeToCompanyData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Without an adapter nothing is saved, and showTeamPoints restores as false.
        if (adapter != null) {
            showTeamPoints = adapter.teamResultsPointsEnabled;

            outState.putBoolean(KEY_TEAM_POINTS, showTeamPoints);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        dataSubscription.clear();
    }

    private void subscribeToCompanyData() {

        // The spinner is shown here and hidden by either callback.
        loading(true);
        dataSubscription.add(fetchCompanyLeaderboardData.execute()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PPCompanyLeaderboardData>() {
                    @Override public void call(PPCompanyLeaderboardData ppCompanyLeaderboardData) {

                        loading(false);
                        handleCompanyData(ppCompanyLeaderboardData);
                    }
                }, new Action1<Throwable>() {
                    // On error the previous rows stay in place.
                    @Override public void call(Throwable throwable) {

                        loading(false);
                        if (throwable != null) throwable.printStackTrace();
                    }
                }, Actions.empty()));

    }

    /**
     * Lists every team row with no cap, unlike the five-row preview on the company screen.
     */
    private void handleCompanyData(PPCompanyLeaderboardData ppCompanyLeaderboardData) {
        list.clear();

        adapter.setNormalized(ppCompanyLeaderboardData.normalized);
        adapter.setNormalizedMilesActive(ppCompanyLeaderboardData.normalizedMilesActive);
        adapter.setShowPoints(ppCompanyLeaderboardData.showPoints);

        OfficeOrTeamSeeAllResultsHeader officeOrTeamSeeAllResultsHeader = new OfficeOrTeamSeeAllResultsHeader();
        officeOrTeamSeeAllResultsHeader.title = ppCompanyLeaderboardData.challengesCompanyHeader.title;
        list.add(officeOrTeamSeeAllResultsHeader);

        // Every row is followed by a line break, and the last break is removed. With no results
        // the header stays.
        for (int i = 0; i < ppCompanyLeaderboardData.teamResults.size(); i++) {
            list.add(ppCompanyLeaderboardData.teamResults.get(i));
            list.add(new LightLineBreak());
        }
        if (!ppCompanyLeaderboardData.teamResults.isEmpty()) {
            list.remove(list.size() - 1);
        }

        // The adapter receives the full team list, matching the rows just placed.
        adapter.setTeamResults(ppCompanyLeaderboardData.teamResults);
        adapter.notifyDataSetChanged();

        // Runs after notifyDataSetChanged and needs the position of the first team row; with any
        // results that is 1, right after the header at 0.
        if (showTeamPoints && !ppCompanyLeaderboardData.teamResults.isEmpty())
            adapter.toggleTeamResults(true, list.indexOf(ppCompanyLeaderboardData.teamResults.get(0)));
    }

    /**
     * Calls getView(), so it only runs between onResume and onPause while the view exists.
     */
    private void loading(boolean loading) {

        if (loading) getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        else getView().findViewById(R.id.loading).setVisibility(View.GONE);
    }
}
