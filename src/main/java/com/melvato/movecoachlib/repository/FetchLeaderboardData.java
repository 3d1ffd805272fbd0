/*
 * Fetches leaderboard data from the older API host and parses it into a PPLeaderboardData, exposed
 * as an Observable that yields one value or one error. Observable.defer postpones building the API
 * client and sending the request until subscription. The HTTP callback checks the transport
 * status, then the body's status and response fields, and settles an AsyncSubject that the caller
 * receives. Nothing is stored locally.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.PPLeaderboardData;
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

public class FetchLeaderboardData {
    private static final String TAG = FetchLeaderboardData.class.getSimpleName();

    public FetchLeaderboardData() {
    }

    public Observable<PPLeaderboardData> execute() {
        return Observable.defer(new Func0<Observable<PPLeaderboardData>>() {
            @Override
            public Observable<PPLeaderboardData> call() {
                // The subject is what execute returns; because AsyncSubject keeps its final value,
                // a request that completes before the caller subscribes still delivers its result.
                final AsyncSubject<PPLeaderboardData> async = AsyncSubject.create();
                RuncoachRestAdapter restAdapter = RuncoachRestAdapter.getInstance();
                RuncoachApiV2 api = restAdapter.getOldApiRetrofit().create(RuncoachApiV2.class);
                api.getLeaderboardData().subscribe(
                        new Action1<Response<JsonObject>>() {
                            @Override
                            public void call(Response<JsonObject> jsonObjectResponse) {
                                // Non-2xx HTTP results are reported as "Error" without reading the
                                // body.
                                if (!jsonObjectResponse.isSuccessful()) {
                                    async.onError(new Throwable("Error"));
                                } else {
                                    JsonObject result = jsonObjectResponse.body();
                                    SafeJsonObject json = new SafeJsonObject(result);

                                    String status = json.getString("status");
                                    SafeJsonObject response = json.getSafeJsonObject("response");

                                    // Both conditions are required: a "success" status with no
                                    // response object falls into the error branch below.
                                    if (status.equals("success") && response != null) {
                                        // The Gson object is turned into text and reparsed with
                                        // org.json because PPLeaderboardData is built from a
                                        // JSONObject; a JSONException there is logged and reported
                                        // as "General Error".
                                        String responseString = response.toString();
                                        try {
                                            JSONObject jsonObject = new JSONObject(responseString);
                                            PPLeaderboardData data = new PPLeaderboardData(jsonObject);
                                            async.onNext(data);
                                            async.onCompleted();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Log.e(TAG, "Unable to parse from gson->JSON for full user stats");
                                            async.onError(new Throwable("General Error"));
                                        }
                                    } else {
                                        // Code 91 is reported as "Bad Token"; any other failed
                                        // status is reported as "No Internet", even when the
                                        // server did reply.
                                        if (json.getInt("code") == 91) {//expired/invalid token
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
                                // Errors raised by the API observable itself are forwarded as they
                                // are.
                                async.onError(throwable);
                            }
                        });
                return async;
            }
        });
    }

}
