/*
 * Shows latest achievements for one exec in a vertical RecyclerView, with the exec id passed in
 * through the fragment arguments. The flow matches the company screen. onCreateView reads the id
 * and builds the adapter around recyclerItems. onResume fetches with that id on an IO thread and
 * handles the result on the main thread, and onPause clears the subscription.
 * handleAchievementData rebuilds the rows in place. With no rows it fills the empty view with the
 * exec's name and image. Otherwise it adds an ExecHeader row on top and refreshes the adapter.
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

import com.bumptech.glide.Glide;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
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

public class LatestExecAchievementsFragment extends Fragment {
    private static final String TAG = LatestExecAchievementsFragment.class.getSimpleName();
    /**
     * Bundle key shared by newInstance, which writes the exec id, and onCreateView, which reads
     * it.
     */
    private static final String ARG_EXEC_ID = "EXEC_ID";

    private CompositeSubscription dataSubscription = new CompositeSubscription();
    private FetchAchievements fetchAchievements = new FetchAchievements();

    private RecyclerView achievementsRecycler;

    private String execId;

    private List<Achievement> recyclerItems = new ArrayList<>();
    private AchievementsRecyclerAdapter adapter;

    /**
     * The id is stored in the arguments bundle rather than a field, so the fragment must be
     * created through this method. Made any other way, getArguments() in onCreateView would return
     * null.
     */
    public static LatestExecAchievementsFragment newInstance(String execId) {
        LatestExecAchievementsFragment fragment = new LatestExecAchievementsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EXEC_ID, execId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the office achievements layout, which is why the empty view's label and image are
        // looked up by office ids.
        View v = inflater.inflate(R.layout.activity_latest_office_achievements, container, false);
        ((PPMainActivity) getActivity()).setTabTitle("Latest Achievements");

        // Read here once; every later onResume fetch reuses this value.
        execId = getArguments().getString(ARG_EXEC_ID);

        achievementsRecycler = (RecyclerView) v.findViewById(R.id.achievements_recycler);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // getParentFragment() must be non-null, so this fragment has to be nested in another
        // fragment.
        adapter = new AchievementsRecyclerAdapter(recyclerItems, getContext(), getParentFragment().getChildFragmentManager());
        achievementsRecycler.setLayoutManager(llm);
        achievementsRecycler.setAdapter(adapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The exec id goes as the second argument; subscription, threading and error handling
        // otherwise match the company screen.
        dataSubscription.add(fetchAchievements.execute(null, execId)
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
    public void onPause() {
        super.onPause();

        // Clearing on pause stops a late result from touching the views, and the next onResume
        // starts a new fetch.
        dataSubscription.clear();
    }

    private void handleAchievementData(LatestAchievements latestAchievements) {
        // Clears and refills the shared list, so earlier headers and dividers do not pile up
        // across resumes.
        recyclerItems = adapter.createAchievementListForAdapter(latestAchievements, recyclerItems);

        if (recyclerItems.isEmpty()) {
            View emptyView = getView().findViewById(R.id.empty_view);
            emptyView.setVisibility(View.VISIBLE);
            TextView titleTextView = (TextView) emptyView.findViewById(R.id.title);
            TextView titleLabelTextView = (TextView) emptyView.findViewById(R.id.office_label);
            ImageView teamImageView = (ImageView) emptyView.findViewById(R.id.office_image);
            // The label text is fixed here; the title shows the exec name in upper case.
            titleLabelTextView.setText("TEAM:");
            // Glide.with(this) ties the request to this fragment's lifecycle; the URL is
            // API_BASE_URL followed by the relative image path.
            Glide.with(this).load(RuncoachAPI.API_BASE_URL + latestAchievements.getExecImageUrl()).into(teamImageView);
            titleTextView.setText(latestAchievements.getExecName().toUpperCase());
            FontManager.setTypeface(titleLabelTextView, FontManager.OPENSANS_SEMIBOLD);
            FontManager.setTypeface(titleTextView, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(emptyView.findViewById(R.id.keep_moving_text), FontManager.OPENSANS_SEMIBOLD);
        } else {
            getView().findViewById(R.id.empty_view).setVisibility(View.GONE);
            // The header carries the upper-cased exec name and the raw image path, which
            // ExecHeaderViewHolder joins to API_BASE_URL on bind.
            recyclerItems.add(0, new ExecHeader(latestAchievements.getExecName().toUpperCase(), latestAchievements.getExecImageUrl()));
            adapter.notifyDataSetChanged();
        }
    }
}
