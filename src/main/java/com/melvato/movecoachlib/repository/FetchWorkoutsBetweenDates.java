/*
 * Downloads the workouts for a date range, turns each day's entries into Workout objects, saves
 * them locally and records the latest day with completed activity. execute sends the range to the
 * old-API Retrofit client on the io scheduler. Then, on the main-thread scheduler, it stamps the
 * fetch time and builds an insertion-ordered map from date string to workouts. It writes completed
 * and scheduled workouts to their repositories, updates the last-activity date and finally hands
 * the map to the Callback. Failures are reduced to the three Error values.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.Workout;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FetchWorkoutsBetweenDates {

    private static final String TAG = FetchWorkoutsBetweenDates.class.getSimpleName();

    private static final String GET_WORKOUT_LIST_REQUEST_GROUP = "GET_WORKOUT_LIST_REQUEST_GROUP";

    ExecutorService executorService = Executors.newSingleThreadExecutor();

    public FetchWorkoutsBetweenDates() {

    }

    /**
     * onSuccess receives a map keyed by date string in ascending day order. It holds only the days
     * that appear in the reply.
     */
    public interface Callback {
        void onSuccess(LinkedHashMap<String, ArrayList<Workout>> result);
        void onError(Error error);
    }

    public enum Error {
        GENERAL, BAD_TOKEN, NO_INTERNET
    }

    /**
     * Both bounds are inclusive. The same formatter produces the request parameters and the keys
     * looked up in the reply, so the server's keys must match App.dateTimeFormatter's format.
     */
    public void execute(final DateTime firstDay, final DateTime lastDay, final Callback callback) {

        DateTimeFormatter fmt = App.dateTimeFormatter;
        Log.d(TAG, "Fetching workout list: " + firstDay.toString(fmt) + " to " + lastDay.toString(fmt));
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
        api
                .getWorkoutsBetweenDates(firstDay.toString(fmt), lastDay.toString(fmt))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response<JsonObject>>() {
                               @Override
                               public void call(final Response<JsonObject> jsonObjectResponse) {
                                   if (!jsonObjectResponse.isSuccessful()) {
                                       callback.onError(Error.GENERAL);
                                   } else {
                                       final JsonObject result = jsonObjectResponse.body();
                                       SafeJsonObject json = new SafeJsonObject(result);
                                       final String status = json.getString("status");
                                       SafeJsonObject response = json.getSafeJsonObject("response");
                                       if (status.equals("success") && response != null) {
                                           String responseString = response.toString();
                                           // The timestamp is in seconds (millis / 1000). It is
                                           // written before the map is built or saved.
                                           SharedPrefs.setWorkoutsTimestamp(DateTime.now().getMillis() / 1000);
                                           LinkedHashMap<String, ArrayList<Workout>> workoutMap = handleResponseString(responseString, firstDay, lastDay);
                                           // Saving and the last-activity update both finish
                                           // before onSuccess, so the callback runs after local
                                           // storage already reflects this reply.
                                           saveWorkouts(workoutMap);
                                           updateLastActivity(responseString, firstDay, lastDay);
                                           callback.onSuccess(workoutMap);
                                       } else {
                                           // Expired or invalid token most likely
                                           if (json.getInt("code") == 91) {
                                               Log.e(TAG, "Expired or invalid token");
                                               callback.onError(Error.BAD_TOKEN);
                                           } else callback.onError(Error.NO_INTERNET);

                                       }
                                   }
                               }
                           }
                        , new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, "Fetching workout list failed: " + throwable);
                        // Stream errors here map to NO_INTERNET, whereas a non-2xx reply maps to
                        // GENERAL.
                        callback.onError(Error.NO_INTERNET);
                    }
                });



    }

    /**
     * Routes each workout by isCompleted. Completed ones are stored with UploadState.FETCHED. The
     * rest replace any stored copy through deleteThenStoreScheduledWorkout. The casts rely on
     * isCompleted agreeing with the subclass that Workout.newInstance created.
     */
    private void saveWorkouts(LinkedHashMap<String, ArrayList<Workout>> workouts) {
        CompletedWorkoutRepository completedWorkoutRepository = new CompletedWorkoutRepository();
        ScheduledWorkoutRepository scheduledWorkoutRepository = new ScheduledWorkoutRepository();

        for (String date : workouts.keySet()) {
            ArrayList<Workout> workoutsForDate = workouts.get(date);
            for (Workout workout : workoutsForDate) {
                if (workout.isCompleted()) {
                    completedWorkoutRepository.storeCompletedWorkout((CompletedWorkout) workout, CompletedWorkoutRepository.UploadState.FETCHED);
                } else {
                    scheduledWorkoutRepository.deleteThenStoreScheduledWorkout((ScheduledWorkout) workout);
                }
            }
        }
    }

    /**
     * Scans backwards one day at a time, from the last day of lastDay's month to the first day of
     * firstDay's month. It saves the first date whose entry has a non-empty complete array. For a
     * range from day 10 of one month to day 20 of the next, the scan runs from the last day of the
     * next month down to day 1 of the first. If no day qualifies, the stored date is left
     * unchanged.
     */
    private void updateLastActivity(String responseString, DateTime firstDay, DateTime lastDay) {

        JSONObject json = null;
        try {
            json = new JSONObject(responseString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DateTime endDate = firstDay.dayOfMonth().withMinimumValue();
        DateTime curDate = lastDay.dayOfMonth().withMaximumValue();
        while (!curDate.isBefore(endDate)) {
            String date = curDate.toString(App.dateTimeFormatter);
            JSONObject workoutWrapper = json.optJSONObject(date);
            if (workoutWrapper != null) {
                JSONArray completedList = workoutWrapper.optJSONArray("complete");
                if (completedList != null && completedList.length() > 0) {
                    // Returning at the first hit is correct because the scan runs newest first, so
                    // the saved date is the latest day with a completed workout.
                    SharedPrefs.lastActivityDate(date);
                    return;
                }
            }
            curDate = curDate.minusDays(1);
        }
    }

    /**
     * Walks forward from firstDay through lastDay inclusive, one day per step, so the map's
     * insertion order is chronological. Days missing from the reply get no key. Days present get a
     * list, which may be empty.
     */
    private LinkedHashMap<String, ArrayList<Workout>> handleResponseString(String responseString, DateTime firstDay, DateTime lastDay) {

        LinkedHashMap<String, ArrayList<Workout>> workoutMap = new LinkedHashMap<String, ArrayList<Workout>>();

        JSONObject json = null;
        try {
            json = new JSONObject(responseString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DateTime curDate = firstDay;
        while (!curDate.isAfter(lastDay)) {
            String date = curDate.toString(App.dateTimeFormatter);

            JSONObject workoutWrapper = json.optJSONObject(date);
            if (workoutWrapper != null) {
                ArrayList<Workout> workoutList = new ArrayList<Workout>();
                JSONObject assignedWorkout = workoutWrapper.optJSONObject("assign");
                // The assigned workout is kept only when its logID is neither empty nor the text
                // "null" in any letter case. optString returns "" when logID is absent, so such
                // entries are dropped.
                if (assignedWorkout != null && !assignedWorkout.optString("logID").equals("") && !assignedWorkout.optString("logID").equalsIgnoreCase("null")) {
                    // The assigned workout goes first in each day's list, ahead of the completed
                    // ones, which follow in array order.
                    Workout assignedRun = Workout.newInstance(date, assignedWorkout);
                    workoutList.add(assignedRun);
                }

                JSONArray completedList = workoutWrapper.optJSONArray("complete");
                for (int i = 0; completedList != null && i < completedList.length(); i++) {
                    JSONObject completedWorkout = completedList.optJSONObject(i);
                    // Array elements that are not objects are skipped rather than failing the
                    // whole day.
                    if (completedWorkout != null) {
                        Workout completedRun = Workout.newInstance(date, completedWorkout);
                        workoutList.add(completedRun);
                    }
                }
                workoutMap.put(date, workoutList);
            }
            curDate = curDate.plusDays(1);
        }
        return workoutMap;
    }
}
