/*
 * Produces today's workouts as a single-emission Observable: with a network connection it asks
 * FetchWorkoutsBetweenDates for a one-day range and takes today's entry from the returned map;
 * offline, or when that fetch reports an error, it builds the list from the local scheduled and
 * completed workout repositories. Neither branch calls onError, so each path emits one list and
 * completes.
 */
package com.melvato.movecoachlib.repository.todayPage;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.Workout;
import com.melvato.movecoachlib.repository.CompletedWorkoutRepository;
import com.melvato.movecoachlib.repository.FetchWorkoutsBetweenDates;
import com.melvato.movecoachlib.repository.ScheduledWorkoutRepository;
import com.melvato.movecoachlib.util.NetworkManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import rx.Observable;
import rx.subjects.AsyncSubject;

public class TodayWorkoutRepository {

    private String TAG = TodayWorkoutRepository.class.getSimpleName();

    private FetchWorkoutsBetweenDates fetchWorkoutsBetweenDates;
    private CompletedWorkoutRepository completedWorkoutRepository;
    private ScheduledWorkoutRepository scheduledWorkoutRepository;

    public TodayWorkoutRepository() {
        fetchWorkoutsBetweenDates = new FetchWorkoutsBetweenDates();
        completedWorkoutRepository = new CompletedWorkoutRepository();
        scheduledWorkoutRepository = new ScheduledWorkoutRepository();
    }

    public Observable<ArrayList<Workout>> getTodayWorkoutData() {
        // defer repeats the network check and the fetch on every subscription; the AsyncSubject
        // keeps the final list, so a callback firing before or after the subscriber attaches still
        // reaches it.
        return Observable.defer(() -> {
            AsyncSubject<ArrayList<Workout>> async = AsyncSubject.create();

            if (NetworkManager.getInstance(App.getContext()).isNetworkAvailable()) {
                fetchWorkoutsBetweenDates.execute(App.dateToday(), App.dateToday(), new FetchWorkoutsBetweenDates.Callback() {
                    @Override
                    public void onSuccess(LinkedHashMap<String, ArrayList<Workout>> workoutMap) {
                        // If the map has no key equal to App.today(), get returns null and null is
                        // emitted as the list.
                        async.onNext(workoutMap.get(App.today()));
                        async.onCompleted();
                    }

                    @Override
                    public void onError(FetchWorkoutsBetweenDates.Error error) {
                        async.onNext(getFromCache());
                        async.onCompleted();
                    }
                });
            } else {
                async.onNext(getFromCache());
                async.onCompleted();
            }

            return async;
        });
    }

    final ArrayList<Workout> getFromCache() {
        ArrayList<CompletedWorkout> completedWorkouts = completedWorkoutRepository
                .getAllCompletedWorkoutsBetweenDates(App.dateToday(), App.dateToday());
        ArrayList<ScheduledWorkout> scheduledWorkouts = scheduledWorkoutRepository
                .getAllScheduledWorkoutsBetweenDates(App.dateToday(), App.dateToday());

        ArrayList<Workout> workouts = new ArrayList<>();
        // Scheduled workouts come first, then completed ones; the two lists are concatenated
        // without any deduplication.
        workouts.addAll(scheduledWorkouts);
        workouts.addAll(completedWorkouts);

        return workouts;
    }
}
