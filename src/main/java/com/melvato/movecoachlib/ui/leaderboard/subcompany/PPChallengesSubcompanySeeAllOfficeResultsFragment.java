/*
 * Shows every office result, labelled office or team, on a screen of its own. On each resume it
 * fetches PPsubcompanyLeaderboardData on the io scheduler, then on the main thread rebuilds a list
 * of one header and separated rows for a ChallengesRecyclerAdapter. The rows come from
 * officeResults but reach the adapter through its team-results setter and toggle. The saved points
 * state is therefore the adapter's teamResultsPointsEnabled. onPause cancels a pending fetch and
 * onResume starts a new one.
 */
package com.melvato.movecoachlib.ui.leaderboard.subcompany;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.PPsubcompanyLeaderboardData;
import com.melvato.movecoachlib.repository.FetchSubcompanyLeaderboardData;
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

public class PPChallengesSubcompanySeeAllOfficeResultsFragment extends Fragment{

    private static final String TAG = PPChallengesSubcompanySeeAllOfficeResultsFragment.class.getSimpleName();
    /**
     * The only saved flag; it holds the points toggle for the office rows, which the adapter
     * tracks as team results.
     */
    private static final String KEY_TEAM_POINTS = "KEY_TEAM_POINTS";

    private RecyclerView recyclerView;
    private ChallengesRecyclerAdapter adapter;
    private CompositeSubscription dataSubscription;
    private FetchSubcompanyLeaderboardData fetchCompanyLeaderboardData;
    /**
     * Created once per fragment and handed to each new adapter, so handleCompanyData refills it in
     * place.
     */
    private List<Object> list;
    private boolean showTeamPoints;

    public PPChallengesSubcompanySeeAllOfficeResultsFragment() {
        dataSubscription = new CompositeSubscription();
        fetchCompanyLeaderboardData = new FetchSubcompanyLeaderboardData();
        list = new ArrayList<>();
        showTeamPoints = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_challenges_list, container, false);

        // The tab title follows App.isSalesforce(), as the office section label does on the
        // challenges screen. The host must be a PPMainActivity for the cast.
        if(App.isSalesforce()) {
            ((PPMainActivity) getActivity()).setTabTitle("OFFICE RESULTS");
        }else{
            ((PPMainActivity) getActivity()).setTabTitle("TEAM RESULTS");
        }

        if (savedInstanceState != null) {
            showTeamPoints = savedInstanceState.getBoolean(KEY_TEAM_POINTS);
        }

        recyclerView = (RecyclerView)view.findViewById(R.id.challenges_recycler);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // getParentFragment() must be non-null, so this fragment has to be nested in a parent
        // fragment.
        adapter = new ChallengesRecyclerAdapter(list, getActivity(), getParentFragment().getChildFragmentManager());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the data; onCreateView has already run, so loading() can reach
        // getView().
        subscribeToCompanyData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState );
        // Without an adapter nothing is saved, and a later restore reads false.
        if (adapter != null) {
            showTeamPoints = adapter.teamResultsPointsEnabled;
            outState.putBoolean(KEY_TEAM_POINTS, showTeamPoints);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the pending fetch so no callback runs on a paused fragment; clear() keeps the
        // container reusable on the next resume.
        dataSubscription.clear();
    }

    private void subscribeToCompanyData() {
        loading(true);

        // The fetch runs on the io scheduler, and both callbacks run on the main thread, where
        // each hides the loading view.
        dataSubscription.add(
                fetchCompanyLeaderboardData.execute()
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
                                loading(false);
                                if (throwable!=null) throwable.printStackTrace();
                            }
                        }, Actions.empty()));
    }

    /**
     * officeResults must be non-null.
     */
    private void handleCompanyData(PPsubcompanyLeaderboardData ppCompanyLeaderboardData) {
        list.clear();

        adapter.setNormalized(ppCompanyLeaderboardData.normalized);
        adapter.setNormalizedMilesActive(ppCompanyLeaderboardData.normalizedMilesActive);
        adapter.setShowPoints(ppCompanyLeaderboardData.showPoints);

        OfficeOrTeamSeeAllResultsHeader officeOrTeamSeeAllResultsHeader = new OfficeOrTeamSeeAllResultsHeader();
        // The title is copied from the company header of the same response, so
        // challengesCompanyHeader must be non-null.
        officeOrTeamSeeAllResultsHeader.title = ppCompanyLeaderboardData.challengesCompanyHeader.title;
        list.add(officeOrTeamSeeAllResultsHeader);

        // A separator follows each row and the last one is removed. With no results the header
        // stays.
        for (int i = 0; i < ppCompanyLeaderboardData.officeResults.size(); i++) {
            list.add(ppCompanyLeaderboardData.officeResults.get(i));
            list.add(new LightLineBreak());
        }
        // For example, three results add six items after the header, and dropping the trailing
        // separator leaves five, alternating row and separator.
        if (!ppCompanyLeaderboardData.officeResults.isEmpty()) {
            list.remove(list.size()-1);
        }

        // The office rows go in through setTeamResults, so toggleTeamResults below applies to
        // them.
        adapter.setTeamResults(ppCompanyLeaderboardData.officeResults);

        // Notify before toggling, since the toggle is given a position in the rebuilt list.
        adapter.notifyDataSetChanged();

        if(showTeamPoints && !ppCompanyLeaderboardData.officeResults.isEmpty()){
            // indexOf returns the first office row's position, which is 1 here because only the
            // header comes before it.
            adapter.toggleTeamResults(true, list.indexOf(ppCompanyLeaderboardData.officeResults.get(0)));
        }

    }

    /**
     * Shows or hides the view with id loading; getView() must be non-null when this is called.
     */
    private void loading(boolean loading) {
        if (loading) {
            getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.loading).setVisibility(View.GONE);
        }
    }

}
