/*
 * Shows the Today page: it inflates the layout, keeps references to each row view, and on every
 * resume loads coach data, page data and today's workout through repository observables. The coach
 * and page streams update their rows on the main thread as each value arrives; the two are zipped
 * only so the loading view is hidden once both have delivered. A failure in any stream shows the
 * offline view. Today's first scheduled workout is handed to the hosting PPMainActivity. All
 * subscriptions live in one composite that is cleared on pause and refilled on the next resume.
 */
package com.melvato.movecoachlib.ui.today;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.Coach;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.TodayPageData;
import com.melvato.movecoachlib.model.Workout;
import com.melvato.movecoachlib.repository.coach.CoachRepository;
import com.melvato.movecoachlib.repository.todayPage.TodayPageRepository;
import com.melvato.movecoachlib.repository.todayPage.TodayWorkoutRepository;
import com.melvato.movecoachlib.ui.PPBaseFragment;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import java.util.ArrayList;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PPTodayFragment extends PPBaseFragment {
    private static final String TAG = "PPTodayFragment";

    private View loadingView, offlineView, leaderboardDivider;
    private TodayPageAssignmentView todayPageAssignmentView;
    private TodayPageActivityView todayPageActivityView;
    private TodayPageActivityGraphView todayPageActivityGraphView;
    private TodayPageChallengeView todayPageChallengeView;
    private TodayPageMilestoneCarousel todayPageMilestoneCarousel;
    private TodayPageCoachView todayPageCoachView;
    private TodayPageRepository todayPageRepository = new TodayPageRepository();
    private CoachRepository coachRepository = new CoachRepository();
    private TodayWorkoutRepository todayWorkoutRepository = new TodayWorkoutRepository();
    /**
     * Holds every subscription started in onResume and getWorkoutForToday; clear in onPause
     * unsubscribes them but keeps the composite usable, so the next onResume can add to it again.
     */
    private CompositeSubscription dataSubscription = new CompositeSubscription();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_today, container, false);

        loadingView = rootView.findViewById(R.id.today_loading_view);
        // The loading view is visible from inflation until onResume's zipped stream first emits,
        // that is, until both coach and page data have arrived.
        showLoading();
        offlineView = rootView.findViewById(R.id.today_offline_view);
        leaderboardDivider = rootView.findViewById(R.id.today_activity_challenge_divider);

        todayPageAssignmentView = (TodayPageAssignmentView)rootView.findViewById(R.id.today_assignment_row);
        todayPageActivityView = (TodayPageActivityView) rootView.findViewById(R.id.today_activity_row);
        todayPageActivityGraphView = (TodayPageActivityGraphView) rootView.findViewById(R.id.today_activity_graph_row);
        todayPageChallengeView = (TodayPageChallengeView)rootView.findViewById(R.id.today_challenge_row);
        todayPageMilestoneCarousel = (TodayPageMilestoneCarousel)rootView.findViewById(R.id.today_milestone_row);
        todayPageCoachView = (TodayPageCoachView)rootView.findViewById(R.id.today_coach_row);

        return rootView;
    }

    @Override
    public void onPause() {
        // Stops pending repository callbacks before the fragment leaves the foreground, so they do
        // not update views while it is paused.
        dataSubscription.clear();
        super.onPause();
    }

    /**
     * Requires the host activity to be a PPMainActivity, since the GPS flag from the page data
     * sets its Go button state.
     */
    final void updateView(TodayPageData data) {
        ((PPMainActivity)getActivity()).setGoButtonStateForTodayPage(data.pageFlags.gpsFlag);
        todayPageActivityView.updateView(data);
        todayPageAssignmentView.updateView(data);

        // The graph row is refreshed only when graph points exist; with null or empty data it
        // keeps whatever it showed before.
        if ( data.activityGraphData.data != null && !data.activityGraphData.data.isEmpty()) {
            todayPageActivityGraphView.updateView(data);
        }

        // Only the value 1 shows the challenge row and its divider; any other value hides both.
        if (data.pageFlags.showLeaderboard == 1) {
            leaderboardDivider.setVisibility(View.VISIBLE);
            todayPageChallengeView.setVisibility(View.VISIBLE);
            todayPageChallengeView.updateView(data);
        } else {
            todayPageChallengeView.setVisibility(View.GONE);
            leaderboardDivider.setVisibility(View.GONE);
        }

        todayPageMilestoneCarousel.updateView(data);

    }


    final void updateCoachView(Coach data) {
        todayPageCoachView.updateView(data);
    }


    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void showOfflineView() {
        offlineView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // zip pairs the first coach value with the first page value, and so on; the combiner
        // discards both because the rows were already updated in each source's doOnNext.
        dataSubscription.add(
                Observable.zip(getCoachData(), getTodayPageData(), (c, t) -> true)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                result -> {
                                    // Runs once per emitted pair, so the loading view stays up
                                    // until the slower of the two sources has delivered.
                                    hideLoading();
                                },
                                throwable -> {
                                    // An error from either zipped source ends the whole stream and
                                    // shows the offline view; the loading view is not hidden in
                                    // this path.
                                    showOfflineView();
                                    throwable.printStackTrace();
                                }
                        )
        );

        /*
        Get only today's workout for PPMainActivity use
         */
        getWorkoutForToday();

    }

    private Observable<Coach> getCoachData() {
        // observeOn comes before doOnNext so the coach row is updated on the main thread, even
        // though the zipped stream subscribes on the io scheduler.
        return coachRepository.getCoach()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(coach -> updateCoachView(coach));
    }

    private Observable<TodayPageData> getTodayPageData(){
        // As with the coach data, the switch to the main thread must precede doOnNext because
        // updateView touches views and the host activity.
        return todayPageRepository.getTodayPageData()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(data->updateView(data));
    }

    private void getWorkoutForToday() {
        dataSubscription.add(
                todayWorkoutRepository.getTodayWorkoutData()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                workouts -> handleTodayWorkout(workouts),
                                throwable -> {
                                    showOfflineView();
                                }
                        )
        );

    }

    /**
     * Picks the first ScheduledWorkout in list order; for example, with [A, S1, S2] where only S1
     * and S2 are scheduled, S1 is chosen. An empty list or one with no scheduled entries clears
     * the activity's workout.
     */
    final void handleTodayWorkout(ArrayList<Workout> prescribedWorkouts) {
        Workout workout = null;
        for (Workout w : prescribedWorkouts) {
            if (w instanceof ScheduledWorkout) {
                if (workout == null) workout = w;
            }
        }
        PPMainActivity parent = (PPMainActivity)getActivity();
        // A workout whose type string equals "null" in any letter case is treated as no workout,
        // so the activity receives null.
        if (workout != null && ! workout.workoutType().equalsIgnoreCase("null") ) {
            parent.setTodayWorkout((ScheduledWorkout)workout);
        } else {
            parent.setTodayWorkout(null);
        }
    }
}
