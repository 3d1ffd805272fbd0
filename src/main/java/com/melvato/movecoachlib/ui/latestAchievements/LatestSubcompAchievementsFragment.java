/*
 * Shows the latest achievements for one id passed to newInstance, loaded through
 * FetchSubCompAchievements and rendered with the office list layout. onCreateView reads the id and
 * connects a RecyclerView to an AchievementsRecyclerAdapter over the shared recyclerItems list.
 * Each onResume subscribes to a fresh fetch, running on the io scheduler and delivering to
 * handleAchievementData on the main thread. onPause clears that subscription. The result either
 * fills the list below an OfficeHeader at index 0 or, when nothing comes back, reveals the empty
 * view with the office name and an OFFICE or TEAM label.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.Achievement;
import com.melvato.movecoachlib.model.LatestAchievements;
import com.melvato.movecoachlib.repository.FetchSubCompAchievements;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LatestSubcompAchievementsFragment extends Fragment {

    private static final String TAG = LatestSubcompAchievementsFragment.class.getSimpleName();

    /**
     * Key shared by newInstance and onCreateView for the id in the arguments bundle.
     */
    private static final String ARG_OFFICE_ID = "OFFICE_ID";

    private RecyclerView achievementsRecycler;
    /**
     * Holds the fetch started in onResume. clear() in onPause unsubscribes it and leaves the
     * composite open for reuse on the next resume.
     */
    private CompositeSubscription dataSubscription = new CompositeSubscription();
    private FetchSubCompAchievements fetchAchievements = new FetchSubCompAchievements();
    /**
     * List handed to the adapter at construction and reassigned from each result; after a
     * non-empty load its entry at index 0 is an OfficeHeader.
     */
    private List<Achievement> recyclerItems = new ArrayList<>();
    private AchievementsRecyclerAdapter adapter;

    private String officeId;

    /**
     * onCreateView depends on the arguments set here, because it reads the id through
     * getArguments() without a null check.
     */
    public static LatestSubcompAchievementsFragment newInstance(String officeId) {
        LatestSubcompAchievementsFragment fragment = new LatestSubcompAchievementsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_OFFICE_ID, officeId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The hosting activity must be a PPMainActivity and the fragment must be nested in a parent
     * fragment, because both are cast or dereferenced here. The adapter is given the parent's
     * child fragment manager.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_latest_office_achievements, container, false);

        ((PPMainActivity)getActivity()).setTabTitle("Latest Achievements");

        officeId = getArguments().getString(ARG_OFFICE_ID);

        achievementsRecycler = (RecyclerView) v.findViewById(R.id.achievements_recycler);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        adapter = new AchievementsRecyclerAdapter(recyclerItems, getContext(), getParentFragment().getChildFragmentManager());

        achievementsRecycler.setLayoutManager(llm);
        achievementsRecycler.setAdapter(adapter);

        return v;
    }

    /**
     * Each resume triggers a new fetch for the same id, so the list is refreshed every time the
     * tab comes back.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The fetch is subscribed on the io scheduler and observed on the main thread, because the
        // handler updates views.
        dataSubscription.add(
                fetchAchievements.execute(officeId, null)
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
                                    // Errors only print their stack trace; whatever was displayed
                                    // before stays on screen.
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

    @Override
    public void onPause() {
        super.onPause();

        // Dropping the subscription keeps a result that arrives after pause from being handled.
        dataSubscription.clear();
    }

    /**
     * Called on the main thread once the view exists, since it reads adapter and getView().
     */
    private void handleAchievementData(LatestAchievements latestAchievements) {

        // The adapter turns the fetched data plus the current list into the list to display, and
        // that return value replaces recyclerItems.
        recyclerItems = adapter.createAchievementListForAdapter(latestAchievements, recyclerItems);

        // No items means the empty view is shown and the adapter is left unnotified.
        if (recyclerItems.isEmpty()) {

            View emptyView = getView().findViewById(R.id.empty_view);
            emptyView.setVisibility(View.VISIBLE);

            TextView titleTextView = (TextView) emptyView.findViewById(R.id.title);
            TextView titleLabelTextView = (TextView) emptyView.findViewById(R.id.office_label);
            ImageView teamImageView = (ImageView) emptyView.findViewById(R.id.office_image);

            // When App.isSalesforce() is true the label reads "OFFICE:" with a building icon;
            // otherwise it reads "TEAM:" with a users icon.
            if(App.isSalesforce()) {
                titleLabelTextView.setText("OFFICE:");
                teamImageView.setImageResource(R.drawable.fa_building);
            } else {
                titleLabelTextView.setText("TEAM:");
                teamImageView.setImageResource(R.drawable.fa_users);
            }

            // Uses the same uppercased office name as the list header in the non-empty branch.
            titleTextView.setText(latestAchievements.getOfficeName().toUpperCase());

            FontManager.setTypeface(titleLabelTextView, FontManager.OPENSANS_SEMIBOLD);
            FontManager.setTypeface(titleTextView, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(emptyView.findViewById(R.id.keep_moving_text), FontManager.OPENSANS_SEMIBOLD);

        } else {

            getView().findViewById(R.id.empty_view).setVisibility(View.GONE);

            // The header goes in at index 0 after the list is built, so it heads the list;
            // notifyDataSetChanged then rebinds every row.
            recyclerItems.add(0, new OfficeHeader(latestAchievements.getOfficeName().toUpperCase()));

            adapter.notifyDataSetChanged();
        }
    }
}
