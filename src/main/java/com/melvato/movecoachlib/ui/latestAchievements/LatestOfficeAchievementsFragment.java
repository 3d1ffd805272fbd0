/*
 * Shows one office's latest achievements as a vertical list inside a tab. newInstance stores the
 * office id in the arguments, and onCreateView reads it back and connects a RecyclerView to an
 * AchievementsRecyclerAdapter built over the shared recyclerItems list. Each onResume starts a
 * fetch for that id on the io scheduler and hands the result to handleAchievementData on the main
 * thread. onPause clears the subscription, so a paused fragment gets no result and the next resume
 * fetches again. A non-empty result fills the list below an OfficeHeader at index 0; an empty one
 * reveals the empty view, labelled with the office name.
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
import com.melvato.movecoachlib.repository.FetchAchievements;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LatestOfficeAchievementsFragment extends Fragment {

    private static final String TAG = LatestOfficeAchievementsFragment.class.getSimpleName();

    /**
     * Bundle key under which newInstance stores the office id for onCreateView to read back.
     */
    private static final String ARG_OFFICE_ID = "OFFICE_ID";

    private RecyclerView achievementsRecycler;
    /**
     * Holds the running fetch. clear() in onPause unsubscribes it but, unlike unsubscribe(), keeps
     * the composite usable for the next onResume.
     */
    private CompositeSubscription dataSubscription = new CompositeSubscription();
    private FetchAchievements fetchAchievements = new FetchAchievements();
    /**
     * Backing list given to the adapter at creation and replaced by each result; after a non-empty
     * result its first entry is an OfficeHeader.
     */
    private List<Achievement> recyclerItems = new ArrayList<>();
    private AchievementsRecyclerAdapter adapter;

    private String officeId;

    /**
     * Build the fragment with this factory: onCreateView calls getString on getArguments(), which
     * is null for a fragment created without arguments.
     */
    public static LatestOfficeAchievementsFragment newInstance(String officeId) {
        LatestOfficeAchievementsFragment fragment = new LatestOfficeAchievementsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_OFFICE_ID, officeId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host must be a PPMainActivity and this fragment must have a parent fragment, because the
     * activity is cast and getParentFragment() is dereferenced here. The adapter receives the
     * parent's child fragment manager, not this fragment's own.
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
     * A new fetch starts on every resume, so returning to this tab reloads the data.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The fetch runs on the io scheduler and its result is observed on the main thread,
        // because handleAchievementData changes views.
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
                                    // On failure only the stack trace is printed; the list and the
                                    // empty view keep their previous state.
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

        // Unsubscribing here stops a late result from reaching handleAchievementData while the
        // fragment is paused.
        dataSubscription.clear();
    }

    /**
     * Runs on the main thread after onCreateView, because it needs both adapter and getView().
     */
    private void handleAchievementData(LatestAchievements latestAchievements) {

        // The adapter builds the display list from the fetched data and the current list, and the
        // returned list becomes recyclerItems.
        recyclerItems = adapter.createAchievementListForAdapter(latestAchievements, recyclerItems);

        // An empty result shows the empty view instead of rows and does not notify the adapter.
        if (recyclerItems.isEmpty()) {

            View emptyView = getView().findViewById(R.id.empty_view);
            emptyView.setVisibility(View.VISIBLE);

            TextView titleTextView = (TextView) emptyView.findViewById(R.id.title);
            TextView titleLabelTextView = (TextView) emptyView.findViewById(R.id.office_label);
            ImageView teamImageView = (ImageView) emptyView.findViewById(R.id.office_image);

            // App.isSalesforce() chooses the wording: "OFFICE:" with a building icon when true,
            // "TEAM:" with a users icon otherwise.
            if(App.isSalesforce()) {
                titleLabelTextView.setText("OFFICE:");
                teamImageView.setImageResource(R.drawable.fa_building);
            } else {
                titleLabelTextView.setText("TEAM:");
                teamImageView.setImageResource(R.drawable.fa_users);
            }

            // The office name is uppercased the same way here as in the list header, so both
            // states show it alike.
            titleTextView.setText(latestAchievements.getOfficeName().toUpperCase());

            FontManager.setTypeface(titleLabelTextView, FontManager.OPENSANS_SEMIBOLD);
            FontManager.setTypeface(titleTextView, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(emptyView.findViewById(R.id.keep_moving_text), FontManager.OPENSANS_SEMIBOLD);

        } else {

            getView().findViewById(R.id.empty_view).setVisibility(View.GONE);

            // The header is inserted at position 0 after the list is built, so the office name row
            // sits above every achievement; notifyDataSetChanged then redraws the whole list.
            recyclerItems.add(0, new OfficeHeader(latestAchievements.getOfficeName().toUpperCase()));

            adapter.notifyDataSetChanged();
        }
    }
}
