/*
 * Loads one completed workout by id from the old-API Retrofit client and emits it as a
 * CompletedWorkoutSummary through an Observable. Each subscription starts a new request via defer.
 * The outcome passes through an AsyncSubject, which emits the summary only once it completes. The
 * reply is checked in this order: HTTP status; a primitive response, meaning the workout was not
 * found; then the status string and response object. Finally a numeric code decides between token
 * and connection errors.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.CompletedWorkoutSummary;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class FetchWorkoutById {

    private static final String TAG = FetchWorkoutById.class.getSimpleName();
    public FetchWorkoutById() {
    }

    /**
     * No subscribeOn or observeOn is applied here, so the caller and the API layer decide which
     * threads run the request and these callbacks.
     */
    public Observable<CompletedWorkoutSummary> execute(final String workoutId) {
        return Observable.defer(new Func0<Observable<CompletedWorkoutSummary>>() {

            @Override
            public Observable<CompletedWorkoutSummary> call() {
                final AsyncSubject<CompletedWorkoutSummary> async = AsyncSubject.create();
                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
                api
                        .getWorkout(workoutId)
                        .subscribe(new Action1<Response<JsonObject>>() {
                                       @Override
                                       public void call(final Response<JsonObject> jsonObjectResponse) {
                                           // A non-2xx HTTP reply fails with the plain message
                                           // "Error".
                                           if (!jsonObjectResponse.isSuccessful()) {
                                               async.onError(new Throwable("Error"));
                                           } else {
                                               final JsonObject result = jsonObjectResponse.body();
                                               SafeJsonObject json = new SafeJsonObject(result);
                                               final String status = json.getString("status");
                                               // A missing workout is signalled by a primitive
                                               // value (string, number or boolean) in place of the
                                               // response object. This check runs before status is
                                               // examined, so it wins even when status is
                                               // "success".
                                               if (result.has("response") && result.get("response").isJsonPrimitive()) {
                                                   async.onError(new Throwable("Workout not found"));
                                               } else {
                                                   SafeJsonObject response = json.getSafeJsonObject("response");
                                                   if (status.equals("success") && response != null) {
                                                       String responseString = response.toString();
                                                       try {
                                                           JSONObject jsonObject = new JSONObject(responseString);
                                                           // CompletedWorkoutSummary takes an org.json object,
                                                           // so the Gson subtree is converted through its
                                                           // string form. A JSONException from either step
                                                           // becomes "General Error".
                                                           CompletedWorkoutSummary data = new CompletedWorkoutSummary(jsonObject);
                                                           async.onNext(data);
                                                           // Calling onCompleted after onNext is what lets the
                                                           // AsyncSubject deliver the summary.
                                                           async.onCompleted();
                                                       } catch (JSONException e) {
                                                           e.printStackTrace();
                                                           Log.e(TAG, "Unable to parse from gson->JSON for completed workout");
                                                           async.onError(new Throwable("General Error"));
                                                       }
                                                   } else {
                                                       // Expired or invalid token most likely
                                                       if (json.getInt("code") == 91) {
                                                           // Code 91 gives "Bad Token". Any other failing
                                                           // envelope gives "No Internet" on the next line.
                                                           Log.e(TAG, "Expired or invalid token");
                                                           async.onError(new Throwable("Bad Token"));
                                                       } else async.onError(new Throwable("No Internet"));
                                                   }
                                               }
                                           }
                                       }
                                   }
                                , new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        // Errors from the request stream are forwarded as they
                                        // are.
                                        async.onError(throwable);
                                    }
                                });

                return async;
            }
        });
    }
}
