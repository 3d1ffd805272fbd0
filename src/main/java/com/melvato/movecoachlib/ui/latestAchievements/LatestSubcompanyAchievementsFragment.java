/*
 * Shows the latest achievements for the whole scope that FetchSubCompanyAchievements returns, so
 * unlike the office screens it needs no id and takes no arguments. onCreateView connects a
 * RecyclerView to an AchievementsRecyclerAdapter over recyclerItems. onResume subscribes to a
 * fetch on the io scheduler, and handleAchievementData receives the result on the main thread.
 * onPause clears the subscription. A non-empty result is shown below a CompanyHeader at index 0;
 * an empty one shows the empty view with the result's title.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.Achievement;
import com.melvato.movecoachlib.model.LatestAchievements;
import com.melvato.movecoachlib.repository.FetchSubCompanyAchievements;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LatestSubcompanyAchievementsFragment extends Fragment {

    private static final String TAG = LatestSubcompanyAchievementsFragment.class.getSimpleName();

    /**
     * The recycler is wired in onCreateView and is not touched again after that.
     */
    private RecyclerView achievementsRecycler;
    /**
     * Holds the fetch subscription between onResume and onPause; clear() keeps it reusable.
     */
    private CompositeSubscription dataSubscription = new CompositeSubscription();
    private FetchSubCompanyAchievements fetchAchievements = new FetchSubCompanyAchievements();
    /**
     * List given to the adapter at creation and replaced by each result; a CompanyHeader is
     * inserted at its front when it is non-empty.
     */
    private List<Achievement> recyclerItems = new ArrayList<>();
    private AchievementsRecyclerAdapter adapter;

    /**
     * Uses the company layout rather than the office one. A PPMainActivity host and a parent
     * fragment are required, since both are cast or dereferenced.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_latest_company_achievements, container, false);

        ((PPMainActivity)getActivity()).setTabTitle("Latest Achievements");

        achievementsRecycler = (RecyclerView) v.findViewById(R.id.achievements_recycler);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        adapter = new AchievementsRecyclerAdapter(recyclerItems, getContext(), getParentFragment().getChildFragmentManager());

        achievementsRecycler.setLayoutManager(llm);
        achievementsRecycler.setAdapter(adapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both arguments to execute are null here, because this screen is not tied to an office
        // id.
        dataSubscription.add(
                fetchAchievements.execute(null, null)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Action1<LatestAchievements>() {
                                    @Override
                                    public void call(LatestAchievements latestAchievements) {
                                        handleAchievementData(latestAchievements);
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        if (throwable != null) {
                                            throwable.printStackTrace();
                                        }
                                    }
                                }
                        )
        );
    }

    /**
     * Only logs the call and then defers to the default state saving.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        dataSubscription.clear();
    }

    /**
     * Runs on the main thread after onCreateView, using adapter and getView().
     */
    private void handleAchievementData(LatestAchievements latestAchievements) {

        // The adapter combines the fetched data with the current list, and the returned list
        // replaces recyclerItems.
        recyclerItems = adapter.createAchievementListForAdapter(latestAchievements, recyclerItems);

        if (recyclerItems.isEmpty()) {

            // For an empty result the empty view shows the uppercased title; its only label is the
            // title itself, and there is no office or team wording.
            View emptyView = getView().findViewById(R.id.empty_view);
            emptyView.setVisibility(View.VISIBLE);

            ((TextView)emptyView.findViewById(R.id.title)).setText(latestAchievements.getTitle().toUpperCase());

            FontManager.setTypeface(emptyView.findViewById(R.id.keep_moving_text), FontManager.OPENSANS_SEMIBOLD);
            FontManager.setTypeface(emptyView.findViewById(R.id.title), FontManager.OPENSANS_SEMIBOLD);

        } else {

            getView().findViewById(R.id.empty_view).setVisibility(View.GONE);

            // CompanyHeader is built from the same uppercased title and placed at index 0, above
            // all achievements, before the list is redrawn.
            recyclerItems.add(0, new CompanyHeader(latestAchievements.getTitle().toUpperCase()));

            adapter.notifyDataSetChanged();
        }
    }
}
