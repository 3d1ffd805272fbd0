/*
 * Shows company-wide latest achievements in a vertical RecyclerView. onCreateView builds the
 * adapter around the fragment's own recyclerItems list. Each onResume starts a fetch on an IO
 * thread and delivers the result on the main thread to handleAchievementData. That method has the
 * adapter rebuild the list in place, then either shows the empty view or adds a CompanyHeader row
 * on top and refreshes the adapter. onPause clears the subscription, so a fresh fetch runs on
 * every resume.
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
import com.melvato.movecoachlib.repository.FetchAchievements;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LatestCompanyAchievementsFragment extends Fragment {
    private static final String TAG = LatestCompanyAchievementsFragment.class.getSimpleName();

    /**
     * Subscriptions are added in onResume and cleared in onPause, so no result reaches the views
     * while paused. clear() leaves the composite usable for the next resume.
     */
    private CompositeSubscription dataSubscription = new CompositeSubscription();
    private FetchAchievements fetchAchievements = new FetchAchievements();

    private RecyclerView achievementsRecycler;

    /**
     * The same list object goes to the adapter constructor and to createAchievementListForAdapter,
     * which is how the adapter sees the rebuilt rows.
     */
    private List<Achievement> recyclerItems = new ArrayList<>();
    private AchievementsRecyclerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_latest_company_achievements, container, false);
        ((PPMainActivity) getActivity()).setTabTitle("Latest Achievements");

        achievementsRecycler = (RecyclerView) v.findViewById(R.id.achievements_recycler);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // getParentFragment() must be non-null, so this fragment has to be nested in another
        // fragment. The parent's child fragment manager is what the achievement holders receive.
        adapter = new AchievementsRecyclerAdapter(recyclerItems, getContext(), getParentFragment().getChildFragmentManager());
        achievementsRecycler.setLayoutManager(llm);
        achievementsRecycler.setAdapter(adapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both arguments are null in this fragment. A failure only prints the stack trace, and the
        // list keeps its previous rows.
        dataSubscription.add(fetchAchievements.execute(null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<LatestAchievements>() {
                    @Override
                    public void call(LatestAchievements latestAchievements) {
                        handleAchievementData(latestAchievements);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                    }
                }));
    }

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

    private void handleAchievementData(LatestAchievements latestAchievements) {
        // The rebuild clears the old rows first, so repeated resumes do not stack extra headers or
        // dividers.
        recyclerItems = adapter.createAchievementListForAdapter(latestAchievements, recyclerItems);

        if (recyclerItems.isEmpty()) {
            View emptyView = getView().findViewById(R.id.empty_view);
            emptyView.setVisibility(View.VISIBLE);
            ((TextView) emptyView.findViewById(R.id.title)).setText(latestAchievements.getTitle().toUpperCase());
            FontManager.setTypeface(emptyView.findViewById(R.id.keep_moving_text), FontManager.OPENSANS_SEMIBOLD);
            FontManager.setTypeface(emptyView.findViewById(R.id.title), FontManager.OPENSANS_SEMIBOLD);
        } else {
            getView().findViewById(R.id.empty_view).setVisibility(View.GONE);
            // The header is added after the rebuild, so it sits above the leading date divider.
            recyclerItems.add(0, new CompanyHeader(latestAchievements.getTitle().toUpperCase()));
            adapter.notifyDataSetChanged();
        }
    }
}
