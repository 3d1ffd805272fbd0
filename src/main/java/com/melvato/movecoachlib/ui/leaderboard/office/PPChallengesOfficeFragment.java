/*
 * Shows one office's challenge leaderboard as a single vertical list of mixed row objects. Each
 * resume starts a fetch for the office id from the fragment arguments, run on an io thread and
 * handled on the main thread. handleOfficeData flattens the result into the list behind
 * ChallengesRecyclerAdapter: header, top five individual results, a See All button, top five
 * milestones and the overall stats. The four points-toggle flags live in the adapter while shown,
 * are copied into the saved state bundle, and are read back in onCreateView so the individual
 * results toggle can be reapplied after the next fetch.
 */
package com.melvato.movecoachlib.ui.leaderboard.office;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.PPOfficeLeaderboardData;
import com.melvato.movecoachlib.repository.FetchOfficeLeaderboardData;
import com.melvato.movecoachlib.ui.leaderboard.ChallengesRecyclerAdapter;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.LightLineBreak;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeIndividualResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeIndividualResultsSeeAllButton;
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

public class PPChallengesOfficeFragment extends Fragment {

    private static final String TAG = PPChallengesOfficeFragment.class.getSimpleName();

    private static final String ARG_OFFICE_ID = "ARG_OFFICE_ID";

    private static final String KEY_TEAM_POINTS = "KEY_TEAM_POINTS";
    private static final String KEY_OFFICE_POINTS = "KEY_OFFICE_POINTS";
    private static final String KEY_TOP_MOVER_POINTS = "KEY_TOP_MOVER_POINTS";
    private static final String KEY_INDIVIDUAL_RESULTS_POINTS = "KEY_INDIVIDUAL_RESULTS_POINTS";

    private RecyclerView recyclerView;
    private CompositeSubscription dataSubscription = new CompositeSubscription();
    private FetchOfficeLeaderboardData fetchOfficeLeaderboardData = new FetchOfficeLeaderboardData();

    private List<Object> list = new ArrayList<>();
    private ChallengesRecyclerAdapter adapter;

    private boolean showTeamPoints = false;
    private boolean showOfficePoints = false;
    private boolean showTopMoverPoints = false;
    private boolean showIndividualResultsPoints = false;

    private String officeId = "";

    /**
     * The office id travels in the arguments bundle and onCreateView reads it back, so the
     * fragment must be created through this factory.
     */
    public static PPChallengesOfficeFragment newInstance(String officeId) {
        PPChallengesOfficeFragment frag = new PPChallengesOfficeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_OFFICE_ID, officeId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_challenges_list, container, false);
        ((PPMainActivity)getActivity()).setTabTitle("Challenges");

        // On a fresh start there is no bundle and all four flags stay false; after recreation they
        // hold the adapter's toggle state copied in onSaveInstanceState.
        if (savedInstanceState != null) {
            showTeamPoints = savedInstanceState.getBoolean(KEY_TEAM_POINTS);
            showOfficePoints = savedInstanceState.getBoolean(KEY_OFFICE_POINTS);
            showTopMoverPoints = savedInstanceState.getBoolean(KEY_TOP_MOVER_POINTS);
            showIndividualResultsPoints = savedInstanceState.getBoolean(KEY_INDIVIDUAL_RESULTS_POINTS);
        }

        officeId = getArguments().getString(ARG_OFFICE_ID);

        recyclerView = (RecyclerView)view.findViewById(R.id.challenges_recycler);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // The adapter gets the list field that handleOfficeData later refills and the parent
        // fragment's child manager, so this fragment must be nested in a parent fragment; the host
        // activity must also be a PPMainActivity for the title cast above.
        adapter = new ChallengesRecyclerAdapter(list, getActivity(), getParentFragment().getChildFragmentManager());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        // With no item animator, refreshes and point toggles redraw rows without change
        // animations.
        recyclerView.setItemAnimator(null);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetching on every resume refreshes the data each time the fragment returns to the
        // foreground; onPause cancels it.
        subscribeToCompanyData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The adapter holds the live toggle state, so its flags are copied here; with no adapter
        // nothing is saved and all flags restore as false.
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

        // clear() unsubscribes pending fetches but leaves the CompositeSubscription usable for the
        // next onResume, so no callback reaches getView() after the pause.
        dataSubscription.clear();
    }

    private void subscribeToCompanyData() {
        // The spinner is shown before subscribing and hidden in both callbacks; an error is only
        // printed, leaving the current rows on screen.
        loading(true);

        dataSubscription.add(fetchOfficeLeaderboardData.execute(officeId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PPOfficeLeaderboardData>() {
                    @Override
                    public void call(PPOfficeLeaderboardData ppOfficeLeaderboardData) {
                        loading(false);
                        handleOfficeData(ppOfficeLeaderboardData);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        loading(false);
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                    }
                }, Actions.empty()));
    }

    /**
     * Rebuilds the rows in display order from scratch, so repeated resumes do not duplicate them.
     * With 8 results and 3 milestones: office header, results header, results 1-5 with 4
     * separators, See All button, milestones header, milestones 1-3 with 2 separators, stats
     * header, then every stats item.
     */
    private void handleOfficeData(PPOfficeLeaderboardData ppOfficeLeaderboardData) {
        list.clear();

        // Display flags go to the adapter before the rows are rebuilt.
        adapter.setShowPoints(ppOfficeLeaderboardData.showPoints);
        adapter.setNormalized(ppOfficeLeaderboardData.normalized);
        adapter.setNormalizedMilesActive(ppOfficeLeaderboardData.normalizedMilesActive);

        list.add(ppOfficeLeaderboardData.challengesOfficeHeader);

        OfficeIndividualResultsHeader officeIndividualResultsHeader = new OfficeIndividualResultsHeader();
        officeIndividualResultsHeader.title = "Individual Results";
        officeIndividualResultsHeader.officeId = officeId;
        list.add(officeIndividualResultsHeader);
        // Only the first five results appear here; each is followed by a separator, and the last
        // one is removed next.
        for (int i = 0; i < 5 && i < ppOfficeLeaderboardData.individualResultsItems.size(); i++) {
            list.add(ppOfficeLeaderboardData.individualResultsItems.get(i));
            list.add(new LightLineBreak());
        }
        list.remove(list.size() - 1);
        // With no results the removal above takes the header itself, so this check fails and no
        // See All button is added.
        if(list.contains(officeIndividualResultsHeader)){
            list.add(new OfficeIndividualResultsSeeAllButton(officeId));
        }
        // The adapter receives the full result and top mover lists, not just the five rows shown.
        adapter.setIndividualResults(ppOfficeLeaderboardData.individualResultsItems);
        adapter.setTopMovers(ppOfficeLeaderboardData.topMoverItems);

        adapter.notifyDataSetChanged();
        // Reapplies a restored toggle at the first result's position; with any results that is
        // index 2, after the office and results headers.
        if (showIndividualResultsPoints && !ppOfficeLeaderboardData.individualResultsItems.isEmpty()) {
            adapter.toggleIndividualResults(true, list.indexOf(ppOfficeLeaderboardData.individualResultsItems.get(0)));
        }

        list.add(new MilestonesHeader());
        // Milestones are capped at five the same way, and the trailing separator is dropped below.
        for (int i = 0; i < 5 && i < ppOfficeLeaderboardData.milestonesItems.size(); i++) {
            list.add(ppOfficeLeaderboardData.milestonesItems.get(i));
            list.add(new LightLineBreak());
        }

        list.remove(list.size() - 1);

        list.add(new OverallStatsHeader());
        for (OverallStatsItem overallStatsItem : ppOfficeLeaderboardData.overallStatsItems) {
            list.add(overallStatsItem);
        }

    }

    /**
     * Relies on getView() being non-null, which holds from onCreateView until the pause that
     * cancels the fetch.
     */
    private void loading(boolean loading) {
        if (loading) {
            getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.loading).setVisibility(View.GONE);
        }
    }
}
