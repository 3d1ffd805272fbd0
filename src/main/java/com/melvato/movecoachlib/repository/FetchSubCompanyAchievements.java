/*
 * Fetches latest achievements either for one office or for the whole company from the old API, and
 * emits them as a LatestAchievements. execute returns a deferred observable. On each subscription
 * it builds a RuncoachApiV2, prepares a success handler and an error handler, then picks the
 * endpoint from officeId. Both endpoints feed the same two handlers, so envelope checks, parsing
 * and error messages are identical for both. Results go into an AsyncSubject that ends with either
 * one value and completion or an error.
 */
package com.melvato.movecoachlib.repository;

import android.support.annotation.Nullable;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.LatestAchievements;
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

public class FetchSubCompanyAchievements {

    private static final String TAG = FetchSubCompanyAchievements.class.getSimpleName();

    public Observable<LatestAchievements> execute(@Nullable final String officeId, @Nullable
                                                                        final String execId){
        return Observable.defer(new Func0<Observable<LatestAchievements>>() {
            @Override
            public Observable<LatestAchievements> call() {
                final AsyncSubject<LatestAchievements> async = AsyncSubject.create();

                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit()
                        .create(RuncoachApiV2.class);

                // Shared by both endpoints, so it reads the same status/response/code envelope
                // from either reply.
                final Action1<Response<JsonObject>> action = new Action1<Response<JsonObject>>() {
                    @Override
                    public void call(Response<JsonObject> jsonObjectResponse) {
                        // An HTTP-level failure maps to the message "Error", kept apart from the
                        // envelope failures below.
                        if(!jsonObjectResponse.isSuccessful()){
                            async.onError(new Throwable("Error"));
                        } else {
                            JsonObject result = jsonObjectResponse.body();
                            SafeJsonObject json = new SafeJsonObject(result);
                            String status = json.getString("status");
                            SafeJsonObject response = json.getSafeJsonObject("response");

                            if(status.equals("success") && response != null){
                                String responseString = response.toString();
                                try{
                                    JSONObject jsonObject = new JSONObject(responseString);

                                    // Built from the org.json copy of the response object; a
                                    // JSONException on the line above yields "General Error"
                                    // instead of a value.
                                    LatestAchievements data = new LatestAchievements(jsonObject,
                                            true, false);

                                    async.onNext(data);
                                    async.onCompleted();

                                } catch (JSONException e1){
                                    e1.printStackTrace();
                                    Log.e(TAG, "Unable to parse from gson->JSON for Latest Company " +
                                            "Achievements");
                                    async.onError(new Throwable("General Error"));
                                }

                            } else {

                                // Envelope failure: code 91 is reported as "Bad Token", and any
                                // other code, for example 12, as "No Internet".
                                int code = json.getInt("code");
                                if(code == 91){
                                    Log.e(TAG, "Expired or invalid token");
                                    async.onError(new Throwable("Bad Token"));
                                } else {
                                    async.onError(new Throwable("No Internet"));
                                }
                            }
                        }
                    }
                };

                final Action1<Throwable> error = new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Errors raised by the call itself are passed through unchanged.
                        async.onError(throwable);
                    }
                };

                // officeId decides the endpoint. A value such as "7" requests that office's
                // achievements, while null requests the company-wide ones; execId is not read.
                if(officeId != null){
                    Log.i(TAG, "Subcomp " +officeId);
                    api.getSubcompAchievements(officeId).subscribe(action, error);
                } else {
                    Log.i(TAG, "Subcompany");
                    api.getSubcompanyAchievements().subscribe(action, error);
                }

                return async;
            }
        });

    }

}
