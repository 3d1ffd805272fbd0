/*
 * Lists every individual result for one office, using the same fetch as the office leaderboard but
 * keeping only its challenge title, showPoints flag and individual results. Each resume starts a
 * fetch that runs on an io thread and is handled on the main thread, where the list behind
 * ChallengesRecyclerAdapter is rebuilt as a title header followed by all results separated by line
 * breaks. Only the individual results points toggle is saved and restored, and pausing cancels
 * pending fetches.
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

public class PPChallengesOfficeSeeAllIndividualResultsFragment extends Fragment {

    private static final String TAG = PPChallengesOfficeSeeAllIndividualResultsFragment.class.getSimpleName();

    private static final String ARG_OFFICE_ID = "OFFICE_ID";

    private static final String KEY_INDIVIDUAL_RESULTS_POINTS = "KEY_INDIVIDUAL_RESULTS_POINTS";

    private RecyclerView recyclerView;
    private CompositeSubscription dataSubscription = new CompositeSubscription();
    private FetchOfficeLeaderboardData fetchOfficeLeaderboardData = new FetchOfficeLeaderboardData();

    private List<Object> list = new ArrayList<>();
    private ChallengesRecyclerAdapter adapter;

    private String officeId = "";

    private boolean showIndividualResultsPoints = false;

    /**
     * The office id travels in the arguments bundle under this fragment's own key, which
     * onCreateView reads back.
     */
    public static PPChallengesOfficeSeeAllIndividualResultsFragment newInstance(String officeId) {
        PPChallengesOfficeSeeAllIndividualResultsFragment frag = new PPChallengesOfficeSeeAllIndividualResultsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_OFFICE_ID, officeId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_challenges_list, container, false);

        ((PPMainActivity)getActivity()).setTabTitle("INDIVIDUAL RESULTS");

        // Restores the points toggle copied from the adapter in onSaveInstanceState; without a
        // bundle it stays false.
        if (savedInstanceState != null) {
            showIndividualResultsPoints = savedInstanceState.getBoolean(KEY_INDIVIDUAL_RESULTS_POINTS);
        }

        officeId = getArguments().getString(ARG_OFFICE_ID);

        recyclerView = (RecyclerView)view.findViewById(R.id.challenges_recycler);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // The adapter gets the list field that handleOfficeData refills and the parent fragment's
        // child manager, so this fragment must be nested in a parent fragment.
        adapter = new ChallengesRecyclerAdapter(list, getActivity(), getParentFragment().getChildFragmentManager());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new fetch starts each time the fragment resumes; onPause cancels it.
        subscribeToCompanyData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // With no adapter the key is never written, and getBoolean then restores the flag as
        // false.
        if (adapter != null) {
            showIndividualResultsPoints = adapter.individualResultsPointsEnabled;

            outState.putBoolean(KEY_INDIVIDUAL_RESULTS_POINTS, showIndividualResultsPoints);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unsubscribes pending fetches while keeping the container usable for the next onResume,
        // so no callback reaches getView() after the pause.
        dataSubscription.clear();
    }

    private void subscribeToCompanyData() {
        // Both callbacks hide the spinner; an error is only printed and the current rows stay.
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
     * Rebuilds the rows from scratch each time. With 3 results: header, result 1, separator,
     * result 2, separator, result 3, six rows once the trailing separator is dropped.
     */
    private void handleOfficeData(PPOfficeLeaderboardData ppOfficeLeaderboardData) {
        list.clear();

        adapter.setShowPoints(ppOfficeLeaderboardData.showPoints);

        IndividualResultsSeeAllHeader individualResultsSeeAllHeader = new IndividualResultsSeeAllHeader();
        // The header text is the challenge title from the fetched office header, so that header
        // must be non-null.
        individualResultsSeeAllHeader.title = ppOfficeLeaderboardData.challengesOfficeHeader.challengeTitle;
        list.add(individualResultsSeeAllHeader);
        for (int i = 0; i < ppOfficeLeaderboardData.individualResultsItems.size(); i++) {
            list.add(ppOfficeLeaderboardData.individualResultsItems.get(i));
            list.add(new LightLineBreak());
        }

        // Drops the trailing separator. With no results the header stays.
        if (!ppOfficeLeaderboardData.individualResultsItems.isEmpty()) {
            list.remove(list.size() - 1);
        }
        // The adapter receives the same full result list that was laid out above.
        adapter.setIndividualResults(ppOfficeLeaderboardData.individualResultsItems);

        adapter.notifyDataSetChanged();
        // Reapplies a restored toggle at the first result's position, which is index 1 here, right
        // after the header.
        if (showIndividualResultsPoints && !ppOfficeLeaderboardData.individualResultsItems.isEmpty()) {
            adapter.toggleIndividualResults(true, list.indexOf(ppOfficeLeaderboardData.individualResultsItems.get(0)));
        }
    }

    /**
     * Shows or hides the spinner inside this fragment's own layout.
     */
    private void loading(boolean loading) {
        if (loading) {
            getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.loading).setVisibility(View.GONE);
        }
    }
}
