/*
 * Builds the subcompany challenges screen. Each time the fragment resumes, it fetches
 * PPsubcompanyLeaderboardData off the main thread. It then flattens that data into one list of
 * headers, rows, separators and buttons, which a ChallengesRecyclerAdapter draws. The list and the
 * fetcher are created once per fragment instance, while onCreateView rebuilds the view and adapter
 * around that same list. onPause cancels the pending fetch and onResume starts a new one, so the
 * data reloads on every resume. The adapter's three points toggles are written to the saved state
 * and applied again after the next load.
 */
package com.melvato.movecoachlib.ui.leaderboard.subcompany;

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
import com.melvato.movecoachlib.model.PPsubcompanyLeaderboardData;
import com.melvato.movecoachlib.repository.FetchSubcompanyLeaderboardData;
import com.melvato.movecoachlib.ui.leaderboard.ChallengesRecyclerAdapter;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.LightLineBreak;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OverallStatsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OverallStatsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.SubcompanyOfficeResultsSeeAllButton;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.SubcompanyTeamResultsSeeAllButton;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.TeamResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.TopMoversHeader;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PPChallengesSubcompanyFragment extends Fragment{

    private static final String TAG = PPChallengesSubcompanyFragment.class.getSimpleName();
    /**
     * Bundle keys for the three points toggles, so each section's points state survives recreation
     * of the fragment.
     */
    private static final String KEY_TEAM_POINTS = "KEY_TEAM_POINTS";
    private static final String KEY_OFFICE_POINTS = "KEY_OFFICE_POINTS";
    private static final String KEY_TOP_MOVER_POINTS = "KEY_TOP_MOVER_POINTS";

    private RecyclerView recyclerView;
    private ChallengesRecyclerAdapter adapter;
    /**
     * Holds the fetch started in onResume; onPause clears it so its callbacks cannot reach the
     * view after the fragment pauses.
     */
    private CompositeSubscription dataSubscription;
    private FetchSubcompanyLeaderboardData FetchSubcompanyLeaderboardData;
    /**
     * Every adapter this fragment creates wraps this same list; handleCompanyData refills it in
     * place and then notifies the adapter.
     */
    private List<Object> list;
    /**
     * Restored from the saved Bundle in onCreateView, but only acted on once data arrives, when
     * handleCompanyData turns on points for the matching section.
     */
    private boolean showTeamPoints;
    private boolean showOfficePoints;
    private boolean showTopMoverPoints;

    public PPChallengesSubcompanyFragment() {
        dataSubscription = new CompositeSubscription();
        FetchSubcompanyLeaderboardData = new FetchSubcompanyLeaderboardData();
        list = new ArrayList<>();
        showTeamPoints = false;
        showOfficePoints = false;
        showTopMoverPoints = false;
        Log.i(TAG, "CONSTRUCTOR");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be a PPMainActivity, or the title cast below throws
        // ClassCastException.
        Log.i(TAG, "onCreateView");
        Log.i(TAG, "savedInstanceState null = " + (savedInstanceState == null));

        ( (PPMainActivity) getActivity() ).setTabTitle("Challenges");
        View view = inflater.inflate(R.layout.fragment_challenges_list, container, false);

        // On a fresh start the three flags keep the false values set in the constructor.
        if (savedInstanceState != null) {
            showTeamPoints =savedInstanceState.getBoolean(KEY_TEAM_POINTS);
            showOfficePoints =savedInstanceState.getBoolean(KEY_OFFICE_POINTS);
            showTopMoverPoints =savedInstanceState.getBoolean(KEY_TOP_MOVER_POINTS);
        }

        recyclerView = (RecyclerView)view.findViewById(R.id.challenges_recycler);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // getParentFragment() must be non-null, so this fragment has to be nested in another
        // fragment; the adapter gets that parent's child fragment manager.
        adapter = new ChallengesRecyclerAdapter(list, getActivity(), getParentFragment().getChildFragmentManager());


        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        // With no item animator, rows change without animation when the list is rebuilt or a
        // section is toggled.
        recyclerView.setItemAnimator(null);
        return view;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        Log.i(TAG, "adapter null = " + (adapter == null));
        super.onResume();
        subscribeToCompanyData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState );
        // Before onCreateView there is no adapter and nothing is written, so a later restore reads
        // false for all three keys.
        if (adapter != null) {
            // The adapter holds the live toggle state; copying it here keeps the fields in step
            // with what is saved.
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
        // clear() unsubscribes the pending fetch but leaves the CompositeSubscription usable for
        // the next onResume.
        dataSubscription.clear();
    }

    private void subscribeToCompanyData() {
        // getView() must already exist here, which holds because onResume runs after onCreateView.
        // Errors are only printed, and loading(false) runs on success and on error.
        loading(true);

        // subscribeOn runs the fetch on the io scheduler, and observeOn moves both callbacks to
        // the main thread, where views may be changed.
        dataSubscription.add(
                FetchSubcompanyLeaderboardData.execute()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<PPsubcompanyLeaderboardData>() {
                            @Override
                            public void call(PPsubcompanyLeaderboardData ppCompanyLeaderboardData) {
                                loading(false);
                                handleCompanyData( ppCompanyLeaderboardData );
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                if (throwable!=null) throwable.printStackTrace();
                                loading(false);
                            }
                        }, Actions.empty()));
    }

    private void handleCompanyData(final PPsubcompanyLeaderboardData ppCompanyLeaderboardData) {
        // Clearing first makes each load replace the earlier rows instead of appending to them.
        list.clear();
        adapter.setShowPoints(ppCompanyLeaderboardData.showPoints);
        adapter.setNormalized(ppCompanyLeaderboardData.normalized);
        adapter.setNormalizedMilesActive(ppCompanyLeaderboardData.normalizedMilesActive);

        {
            list.add(ppCompanyLeaderboardData.challengesCompanyHeader);
        }

        // Team results are optional: a null or empty list drops the whole section, including its
        // header and button.
        if (ppCompanyLeaderboardData.teamResults != null && !ppCompanyLeaderboardData.teamResults.isEmpty()) {
            TeamResultsHeader teamResults = new TeamResultsHeader();
            teamResults.title = "Team Results";
            teamResults.isNormalized = ppCompanyLeaderboardData.normalized;
            list.add(teamResults);

            // At most five rows are shown, each followed by a separator. With seven results this
            // adds ten items, and the remove below drops the fifth separator, leaving the header
            // and nine items before the see-all button.
            for (int i = 0; i < 5 && i < ppCompanyLeaderboardData.teamResults.size(); i++) {
                list.add( ppCompanyLeaderboardData.teamResults.get(i) );
                list.add(new LightLineBreak());
            }
            list.remove(list.size()-1);
            // The section is non-empty on this path, so the remove took a separator and the header
            // is still present; the button is therefore always added here.
            if(list.contains(teamResults)){
                list.add(new SubcompanyTeamResultsSeeAllButton());
            }
        }

        OfficeResultsHeader officeResults = new OfficeResultsHeader();
        // App.isSalesforce() only picks the section label; the rows come from officeResults either
        // way.
        if(App.isSalesforce()) {
            officeResults.title = "Office Results";
        }else{
            officeResults.title = "Team Results";
        }
        list.add(officeResults);

        // Unlike teamResults, officeResults is read without a null check, so it must be non-null.
        for (int i = 0; i < 5 && i < ppCompanyLeaderboardData.officeResults.size(); i++) {
            list.add( ppCompanyLeaderboardData.officeResults.get(i) );
            list.add(new LightLineBreak());
        }
        // If officeResults is empty, the header is the last item and is removed here, so the
        // contains check fails and no see-all button is added.
        list.remove(list.size()-1);
        if(list.contains(officeResults)){
            list.add(new SubcompanyOfficeResultsSeeAllButton());
        }

        {
            list.add(new TopMoversHeader());
            for (int i = 0; i < 5 && i < ppCompanyLeaderboardData.topMoverItems.size(); i++) {
                list.add( ppCompanyLeaderboardData.topMoverItems.get(i) );
                list.add(new LightLineBreak());
            }
            // Same pattern: an empty topMoverItems adds no rows, so this removes the
            // TopMoversHeader itself.
            list.remove(list.size()-1);
        }

        {
            list.add(new MilestonesHeader());
            // Every milestone is listed rather than only five, and milestonesItems must be
            // non-null.
            for (final MilestonesItem milestonesItem : ppCompanyLeaderboardData.milestonesItems) {
                list.add(milestonesItem);
                list.add(new LightLineBreak());
            }
            list.remove(list.size()-1);
        }

        {
            // Overall stats rows get no separators, so nothing is removed after this loop.
            list.add(new OverallStatsHeader());
            for (final OverallStatsItem overallStatsItem : ppCompanyLeaderboardData.overallStatsItems) {
                list.add(overallStatsItem);
            }
        }

        // The adapter receives the full lists, separate from the five-row slices placed in list.
        adapter.setOfficeResults(ppCompanyLeaderboardData.officeResults);
        adapter.setTeamResults(ppCompanyLeaderboardData.teamResults);
        adapter.setSubcompanyTopMovers(ppCompanyLeaderboardData.topMoverItems);
        // The list must be complete before the toggles below, because they look up row positions
        // in it.
        adapter.notifyDataSetChanged();

        if(showTeamPoints && ppCompanyLeaderboardData.teamResults != null && !ppCompanyLeaderboardData.teamResults.isEmpty()){
            // The position passed is the first team row's index in list. For example, the company
            // header is at 0, the team header at 1, and the first row at 2.
            adapter.toggleTeamResults(true, list.indexOf(ppCompanyLeaderboardData.teamResults.get(0)));
        }
        // The office and top-mover checks skip a null test because both lists were already
        // iterated above.
        if(showOfficePoints && !ppCompanyLeaderboardData.officeResults.isEmpty()){
            adapter.toggleOfficeResults( true, list.indexOf(ppCompanyLeaderboardData.officeResults.get(0)) );
        }
        if(showTopMoverPoints && !ppCompanyLeaderboardData.topMoverItems.isEmpty()){
            adapter.toggleTopMovers( true, list.indexOf(ppCompanyLeaderboardData.topMoverItems.get(0)) );
        }
    }

    /**
     * Shows or hides the view with id loading. getView() must be non-null, so this works only
     * while the fragment has a view.
     */
    private void loading(boolean loading) {
        if (loading) {
            getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.loading).setVisibility(View.GONE);
        }
    }
}
