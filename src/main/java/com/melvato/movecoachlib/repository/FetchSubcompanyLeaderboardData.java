/*
 * Loads the company-wide leaderboard from the old API and emits it as a
 * PPsubcompanyLeaderboardData. execute returns a deferred observable, so each subscription starts
 * a new getSubcompanyLeaderboardData call; no id is needed. The reply goes through an HTTP success
 * check and a status/response envelope check. The response object is then converted from Gson to
 * org.json and given to the model constructor. The outcome ends an AsyncSubject, with one value
 * and completion or with an error whose message names the failure kind.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.PPsubcompanyLeaderboardData;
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

public class FetchSubcompanyLeaderboardData {

    private static final String TAG = FetchSubcompanyLeaderboardData.class.getSimpleName();

    public Observable<PPsubcompanyLeaderboardData> execute(){
        return Observable.defer(new Func0<Observable<PPsubcompanyLeaderboardData>>() {
            @Override
            public Observable<PPsubcompanyLeaderboardData> call() {
                final AsyncSubject<PPsubcompanyLeaderboardData> async = AsyncSubject.create();

                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit()
                        .create(RuncoachApiV2.class);

                // No scheduler is set here, so the handlers run on whichever thread the API
                // observable emits on.
                api.getSubcompanyLeaderboardData()
                        .subscribe(new Action1<Response<JsonObject>>() {
                            @Override
                            public void call(Response<JsonObject> jsonObjectResponse) {
                                // An HTTP-level failure gives the message "Error" before the body
                                // is looked at.
                                if (!jsonObjectResponse.isSuccessful()) {
                                    async.onError(new Throwable("Error"));
                                } else {
                                    JsonObject result = jsonObjectResponse.body();
                                    SafeJsonObject json = new SafeJsonObject(result);
                                    String status = json.getString("status");
                                    SafeJsonObject response = json.getSafeJsonObject("response");
                                    // A "success" status is not enough on its own; without a
                                    // response object the reply is handled as an envelope failure.
                                    if (status.equals("success") && response != null) {

                                        String responseString = response.toString();
                                        try {
                                            // Round-tripped through a string because the model
                                            // takes an org.json object, not a Gson JsonObject.
                                            org.json.JSONObject jsonObject = new JSONObject(responseString);
                                            PPsubcompanyLeaderboardData data = new PPsubcompanyLeaderboardData
                                                    (jsonObject);
                                            // onCompleted must follow onNext, because an
                                            // AsyncSubject emits the value only when it completes.
                                            async.onNext(data);
                                            async.onCompleted();
                                        } catch (org.json.JSONException e1) {
                                            e1.printStackTrace();
                                            Log.e(TAG, "Unable to parse from gson->JSON for company " +
                                                    "leaderboard data");
                                            // The parse exception is replaced by a generic
                                            // "General Error" Throwable.
                                            async.onError(new Throwable("General Error"));
                                        }
                                    } else {
                                        // Code 91 maps to "Bad Token", and any other code, for
                                        // example 5, to "No Internet".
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
                                // Errors from the request are forwarded as they are.
                                async.onError(throwable);
                            }
                        });

                return async;
            }
        });
    }

}
