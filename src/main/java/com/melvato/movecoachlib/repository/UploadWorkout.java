/*
 * Saves a completed workout to the server through the older API and emits the server's log id. It
 * picks one of three requests: races update the race record with full data, workouts created
 * locally are posted as new logs with full data, and other workouts only send notes and rating.
 * Each branch routes a 2xx response to handleResponse and any other outcome to onError.
 * handleResponse reads the body, updates the workout's id and local flag in place, cleans up the
 * local store, and completes the AsyncSubject returned by execute.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.MeasureUtils;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class UploadWorkout {
    private static final String TAG = UploadWorkout.class.getSimpleName();
    /**
     * Used only by handleResponse to delete or reset local copies of uploaded workouts.
     */
    private CompletedWorkoutRepository completedWorkoutRepository = new CompletedWorkoutRepository();

    public Observable<String> execute(final CompletedWorkout workout) {
        return Observable.defer(new Func0<Observable<String>>() {
            @Override
            public Observable<String> call() {
                final AsyncSubject<String> subject = AsyncSubject.create();
                // This uploader uses the old API Retrofit instance, unlike the other uploaders,
                // which use the new one.
                RuncoachApiV2 apiService = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);

                // Race is checked first, so a race that was also created locally takes the
                // race-update path with its existing id.
                if (workout.isRace()) {
                    Map<String, String> raceMap = new HashMap<>();
                    raceMap.put("goal_type", "0");
                    // Distance is stored in meters and sent in miles; a workout of exactly two
                    // METERS_PER_MILE sends 2.0.
                    raceMap.put("totalDistance", String.valueOf(workout.totalDistance() / MeasureUtils.METERS_PER_MILE));
                    raceMap.put("RaceSecs", String.valueOf(workout.totalSeconds()));
                    raceMap.put("notes", workout.notes());
                    raceMap.put("rating", String.valueOf(workout.rating()));
                    // The GPS path and interval history are only sent when they are non-empty, so
                    // an empty list leaves the key out entirely rather than sending empty JSON.
                    if (workout.workoutPath().size() > 0) {
                        raceMap.put("logGps", workout.workoutPathToJson().toString());
                    }
                    if (workout.resultHistory().size() > 0) {
                        raceMap.put("logInt", workout.resultHistoryToJson().toString());
                    }
                    apiService.updateRace(workout.id(), raceMap)
                            .subscribe(
                                    new Action1<Response<JsonObject>>() {
                                        @Override
                                        public void call(Response<JsonObject> response) {
                                            // A non-2xx status becomes a generic error; a 2xx
                                            // still goes through handleResponse, which can report
                                            // failure from the body.
                                            if (response.isSuccessful()) {
                                                handleResponse(subject, response, workout);
                                            } else {
                                                subject.onError(new Throwable("Error"));
                                            }
                                        }
                                    },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            subject.onError(throwable);
                                        }
                                    }
                            );
                } else if (workout.createdLocally()) {
                    // A locally created workout has no server record yet, so it is posted with its
                    // date and workout type and the server assigns the log id.
                    Map<String, String> completedWorkoutMap = new HashMap<>();
                    completedWorkoutMap.put("logDate", workout.dateCompleted());
                    completedWorkoutMap.put("woid", workout.workoutType());
                    completedWorkoutMap.put("miles", String.valueOf(workout.totalDistance() / MeasureUtils.METERS_PER_MILE ));
                    completedWorkoutMap.put("time", String.valueOf(workout.totalSeconds()));
                    completedWorkoutMap.put("notes", workout.notes());
                    completedWorkoutMap.put("rating", String.valueOf(workout.rating()));
                    if (workout.workoutPath().size() > 0) {
                        completedWorkoutMap.put("logGps", workout.workoutPathToJson().toString());
                    }
                    if(workout.resultHistory().size() > 0) {
                        completedWorkoutMap.put("logInt", workout.resultHistoryToJson().toString());
                    }
                    apiService.uploadWorkout(completedWorkoutMap)
                            .subscribe(
                                    new Action1<Response<JsonObject>>() {
                                        @Override
                                        public void call(Response<JsonObject> response) {
                                            if (response.isSuccessful()) {
                                                handleResponse(subject, response, workout);
                                            } else {
                                                subject.onError(new Throwable("Error"));
                                            }
                                        }
                                    },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            subject.onError(throwable);
                                        }
                                    }
                            );
                } else {
                    // A workout already known to the server only has its notes and rating sent;
                    // distance, time and GPS are left as stored remotely.
                    Map<String, String> completedWorkoutMap = new HashMap<>();
                    completedWorkoutMap.put("notes", workout.notes());
                    completedWorkoutMap.put("rating", String.valueOf(workout.rating()));
                    apiService.updateWorkout(workout.id(), completedWorkoutMap)
                            .subscribe(
                                    new Action1<Response<JsonObject>>() {
                                        @Override
                                        public void call(Response<JsonObject> response) {
                                            if (response.isSuccessful()) {
                                                handleResponse(subject, response, workout);
                                            } else {
                                                subject.onError(new Throwable("Error"));
                                            }
                                        }
                                    },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            subject.onError(throwable);
                                        }
                                    }
                            );
                }
                // The subject is returned right away; it emits once the chosen request's callback
                // calls handleResponse or onError.
                return subject;
            }
        });
    }


    /**
     * Success requires the body's status to be "success" and a "response" object to be present. On
     * success a local copy is deleted, the workout is marked as server-owned and given the
     * server's logID, and that id is emitted. Otherwise a local copy has its upload state reset to
     * NONE and null is emitted with a normal completion, so callers must treat null as failure.
     * Long.valueOf needs the local id to be a numeric string.
     */
    private void handleResponse(final AsyncSubject<String> subject, Response<JsonObject> response, final CompletedWorkout workout) {
        SafeJsonObject object = new SafeJsonObject(response.body());
        String status = object.getString("status");
        SafeJsonObject data = object.getSafeJsonObject("response");

        if (status.equals("success") && data != null) {
            Log.d(TAG, "Workout successfully saved: " + data);
            // if the workout originated on the device and was uploaded,
            // ... and replaced by the server, so delete it from our local store
            if (workout.createdLocally()) {
                // delete the local object
                completedWorkoutRepository.deleteCompletedWorkout(Long.valueOf(workout.id()));
            }
            String logId = data.getString("logID");
            workout.createdLocally(false);
            // The workout object is updated in place, so the caller's instance now refers to the
            // server record.
            workout.id(logId);
            subject.onNext(logId);
            subject.onCompleted();
        } else {
            if (workout.createdLocally()) {
                completedWorkoutRepository.setCompletedWorkoutUploadState(Long.valueOf(workout.id()),
                        CompletedWorkoutRepository.UploadState.NONE);
            }
            subject.onNext(null);
            subject.onCompleted();
        }
    }
}
