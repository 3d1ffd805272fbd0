/*
 * Loads leaderboard data for one office from the old API and emits it as a
 * PPsubcompLeaderboardData. execute wraps the work in Observable.defer, so each subscription
 * issues its own getSubcompLeaderboardData request with the given office id. The reply is first
 * checked at the HTTP level, then its status/response envelope is read. The response object is
 * reparsed with org.json and passed to the model constructor. Every path ends the returned
 * AsyncSubject with either one value plus completion, or an error.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.PPsubcompLeaderboardData;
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

public class FetchSubcompLeaderboardData {

    private static final String TAG = FetchSubcompLeaderboardData.class.getSimpleName();

    public Observable<PPsubcompLeaderboardData> execute(final String officeId){
        return Observable.defer(new Func0<Observable<PPsubcompLeaderboardData>>() {
            @Override
            public Observable<PPsubcompLeaderboardData> call() {
                final AsyncSubject<PPsubcompLeaderboardData> async = AsyncSubject.create();

                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit()
                        .create(RuncoachApiV2.class);

                 // Subscribed before the subject is returned; the AsyncSubject keeps the final
                 // result, so a subscriber that attaches afterwards still gets it.
                 api.getSubcompLeaderboardData(officeId)
                        .subscribe(new Action1<Response<JsonObject>>() {
                    @Override
                    public void call(Response<JsonObject> jsonObjectResponse) {
                        // Non-2xx replies end the subject with the message "Error".
                        if (!jsonObjectResponse.isSuccessful()) {
                            async.onError(new Throwable("Error"));
                        } else {
                            JsonObject result = jsonObjectResponse.body();
                            SafeJsonObject json = new SafeJsonObject(result);
                            String status = json.getString("status");
                            SafeJsonObject response = json.getSafeJsonObject("response");
                            // Both conditions are needed: a "success" status with no response
                            // object falls through to the code check below.
                            if (status.equals("success") && response != null) {

                                String responseString = response.toString();
                                try {
                                    // The Gson tree is reparsed because the model constructor
                                    // takes an org.json JSONObject.
                                    org.json.JSONObject jsonObject = new JSONObject(responseString);
                                    PPsubcompLeaderboardData data = new PPsubcompLeaderboardData
                                            (jsonObject);
                                    async.onNext(data);
                                    async.onCompleted();
                                } catch (org.json.JSONException e1) {
                                    e1.printStackTrace();
                                    Log.e(TAG, "Unable to parse from gson->JSON for office " +
                                            "leaderboard data");
                                    // The JSONException itself is not forwarded; subscribers see
                                    // only "General Error".
                                    async.onError(new Throwable("General Error"));
                                }
                            } else {
                                // Code 91 becomes "Bad Token"; every other code becomes "No
                                // Internet".
                                int code = json.getInt("code");
                                if (code == 91) {
                                    Log.e(TAG, "Expired or invalid token");
                                    async.onError(new Throwable("Bad Token"));
                                } else {
                                    async.onError(new Throwable("No Internet"));
                                }
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Failures of the request itself reach the subscriber with their
                                // own Throwable.
                                async.onError(throwable);
                            }
                        });

                return async;
            }
        });
    }

}
