/*
 * Shows a subcompany's challenges leaderboard in a single RecyclerView. The fragment owns a mixed
 * List<Object> of rows and shares that same list with ChallengesRecyclerAdapter. On each resume it
 * fetches the leaderboard for the office id in its arguments on the IO scheduler, then rebuilds
 * the rows on the main thread: office header, up to five individual results with a See All button,
 * up to five milestones, then every overall-stats item. The pending fetch is dropped on pause.
 * Four points-visibility flags are copied from the adapter when state is saved and read back when
 * the view is recreated.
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
import com.melvato.movecoachlib.ui.leaderboard.uiModels.LightLineBreak;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeIndividualResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OverallStatsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OverallStatsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.SubcompResultsSeeAllButton;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PPChallengesSubcompFragment extends Fragment {
    private static final String TAG = PPChallengesSubcompFragment.class.getSimpleName();

    /**
     * Holds the in-flight leaderboard fetch; onPause clears it so a response cannot arrive while
     * the fragment is paused.
     */
    private CompositeSubscription dataSubscription = new CompositeSubscription();
    private FetchSubcompLeaderboardData fetchOfficeLeaderboardData = new FetchSubcompLeaderboardData();

    /**
     * Bundle key for the office id that newInstance stores and onCreateView reads back.
     */
    private static final String ARG_OFFICE_ID = "ARG_OFFICE_ID";

    /**
     * Saved-state keys for the adapter's four points toggles; they are written only when an
     * adapter exists.
     */
    private static final String KEY_TEAM_POINTS = "KEY_TEAM_POINTS";
    private static final String KEY_OFFICE_POINTS = "KEY_OFFICE_POINTS";
    private static final String KEY_TOP_MOVER_POINTS = "KEY_TOP_MOVER_POINTS";
    private static final String KEY_INDIVIDUAL_RESULTS_POINTS = "KEY_INDIVIDUAL_RESULTS_POINTS";

    private RecyclerView recyclerView;
    private ChallengesRecyclerAdapter adapter;
    /**
     * Row model list that the adapter also holds, so rows are changed here in place and the
     * adapter is then notified.
     */
    private List<Object> list = new ArrayList<>();

    /**
     * Restored points toggles; all stay false on first creation because the bundle is null then.
     */
    private boolean showTeamPoints = false;
    private boolean showOfficePoints = false;
    private boolean showTopMoverPoints = false;
    private boolean showIndividualResultsPoints = false;

    private String officeId = "";

    public PPChallengesSubcompFragment() {
    }

    /**
     * Puts the office id into the arguments bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static PPChallengesSubcompFragment newInstance(String officeId) {
        PPChallengesSubcompFragment fragment = new PPChallengesSubcompFragment();
        Bundle args = new Bundle();
        args.putString(ARG_OFFICE_ID, officeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_challenges_list, container, false);

        ((PPMainActivity) getActivity()).setTabTitle("Challenges");

        // A missing key reads as false, so state saved without an adapter restores every toggle as
        // off.
        if (savedInstanceState != null) {
            showTeamPoints = savedInstanceState.getBoolean(KEY_TEAM_POINTS);
            showOfficePoints = savedInstanceState.getBoolean(KEY_OFFICE_POINTS);
            showTopMoverPoints = savedInstanceState.getBoolean(KEY_TOP_MOVER_POINTS);
            showIndividualResultsPoints = savedInstanceState.getBoolean(KEY_INDIVIDUAL_RESULTS_POINTS);
        }

        // Arguments are non-null only when the fragment was built through newInstance.
        officeId = getArguments().getString(ARG_OFFICE_ID);

        recyclerView = (RecyclerView) view.findViewById(R.id.challenges_recycler);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        // Needs a parent fragment, because the adapter is given that parent's child fragment
        // manager.
        adapter = new ChallengesRecyclerAdapter(list, getActivity(), getParentFragment().getChildFragmentManager());

        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        // Removes the item animator so the full rebuild and notifyDataSetChanged do not animate
        // rows.
        recyclerView.setItemAnimator(null);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, pairing with the clear in onPause.
        subscribeToCompanyData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The toggles are read from the adapter at save time, because the user can change them
        // after the view was built.
        if (adapter != null) {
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
        // clear() unsubscribes and empties the composite but keeps it usable, so the next onResume
        // can add a new fetch to it.
        dataSubscription.clear();
    }

    private void subscribeToCompanyData() {
        // getView() is non-null here because onResume runs after onCreateView.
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
                                        // Hides the spinner on failure too; the list keeps
                                        // whatever rows it had before.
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
     * Rebuilds all rows from scratch; the adapter flags are set before rows are added so new rows
     * bind with current settings.
     */
    private void handleOfficeData(PPsubcompLeaderboardData ppOfficeLeaderboardData) {
        list.clear();
        adapter.setShowPoints(ppOfficeLeaderboardData.showPoints);
        adapter.setNormalized(ppOfficeLeaderboardData.normalized);
        adapter.setNormalizedMilesActive(ppOfficeLeaderboardData.normalizedMilesActive);
        list.add(ppOfficeLeaderboardData.challengesOfficeHeader);

        final OfficeIndividualResultsHeader officeIndividualResultsHeader = new OfficeIndividualResultsHeader();
        officeIndividualResultsHeader.title = "Individual Results";
        officeIndividualResultsHeader.officeId = officeId;
        list.add(officeIndividualResultsHeader);
        int i;
        // Adds at most five results, each followed by a separator; for example, 8 results give 5
        // rows and 5 breaks, and the removal below trims the trailing break.
        for (i = 0; i < 5 && i < ppOfficeLeaderboardData.individualResultsItems.size(); i++) {
            list.add(ppOfficeLeaderboardData.individualResultsItems.get(i));
            list.add(new LightLineBreak());
        }

        // remove the final light line added
        list.remove(list.size() - 1);
        // When there are no results, the removal above takes out the header itself, so this check
        // fails and no See All button is added.
        if (list.contains(officeIndividualResultsHeader)) {
            list.add(new SubcompResultsSeeAllButton(officeId));
        }

        // The adapter gets the full results list, not only the five shown.
        adapter.setIndividualResults(ppOfficeLeaderboardData.individualResultsItems);
        adapter.setSubcompanyTopMovers(ppOfficeLeaderboardData.topMoverItems);
        adapter.notifyDataSetChanged();

        // Re-enables points for the results section, passing the list position of the first result
        // row.
        if (showIndividualResultsPoints && !ppOfficeLeaderboardData.individualResultsItems.isEmpty()) {
            adapter.toggleIndividualResults(true, list.indexOf(ppOfficeLeaderboardData.individualResultsItems.get(0)));
        }

        list.add(new MilestonesHeader());
        // Same top-five pattern; with no milestones the removal below drops the MilestonesHeader
        // instead of a separator.
        for (i = 0; i < 5 && i < ppOfficeLeaderboardData.milestonesItems.size(); i++) {
            list.add(ppOfficeLeaderboardData.milestonesItems.get(i));
            list.add(new LightLineBreak());
        }

        // remove the final light line added
        list.remove(list.size() - 1);

        list.add(new OverallStatsHeader());
        // All overall stats are added, with no limit and no separators.
        for (OverallStatsItem overallStatsItem : ppOfficeLeaderboardData.overallStatsItems) {
            list.add(overallStatsItem);
        }
    }

    /**
     * Toggles the progress view in the layout between visible and GONE.
     */
    private void loading(boolean loading) {
        if (loading) {
            getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.loading).setVisibility(View.GONE);
        }
    }

}
