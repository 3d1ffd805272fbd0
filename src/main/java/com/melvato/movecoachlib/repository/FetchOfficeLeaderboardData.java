/*
 * Fetches the leaderboard for a single office from the older API host and parses it into a
 * PPOfficeLeaderboardData, exposed as an Observable that yields one value or one error. Nothing
 * happens until subscription, because Observable.defer wraps the client setup and the request. The
 * callback checks the HTTP status, then the body's status and response fields, and settles an
 * AsyncSubject that execute returns. No result is stored locally.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.PPOfficeLeaderboardData;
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

public class FetchOfficeLeaderboardData {
    private static final String TAG = FetchOfficeLeaderboardData.class.getSimpleName();

    public FetchOfficeLeaderboardData() {
    }

    /**
     * officeId is passed straight to the API call, and each subscription re-sends it in a new
     * request.
     */
    public Observable<PPOfficeLeaderboardData> execute(final String officeId) {
        return Observable.defer(new Func0<Observable<PPOfficeLeaderboardData>>() {
            @Override
            public Observable<PPOfficeLeaderboardData> call() {
                // AsyncSubject holds the single outcome, so a caller that subscribes after the
                // request has finished still receives the value or the error.
                final AsyncSubject<PPOfficeLeaderboardData> async = AsyncSubject.create();
                RuncoachRestAdapter restAdapter = RuncoachRestAdapter.getInstance();
                RuncoachApiV2 api = restAdapter.getOldApiRetrofit().create(RuncoachApiV2.class);
                api.getOfficeLeaderboardData(officeId).subscribe(
                        new Action1<Response<JsonObject>>() {
                            @Override
                            public void call(Response<JsonObject> jsonObjectResponse) {
                                // A non-2xx HTTP reply is reported as "Error", and its body is not
                                // read.
                                if (!jsonObjectResponse.isSuccessful()) {
                                    async.onError(new Throwable("Error"));
                                } else {
                                    JsonObject result = jsonObjectResponse.body();
                                    SafeJsonObject json = new SafeJsonObject(result);

                                    String status = json.getString("status");
                                    SafeJsonObject response = json.getSafeJsonObject("response");

                                    // A "success" status without a response object is treated as a
                                    // failure and handled in the else branch.
                                    if (status.equals("success") && response != null) {
                                        // The Gson object is serialised and reparsed as an
                                        // org.json JSONObject, the form PPOfficeLeaderboardData is
                                        // built from; a JSONException is logged and reported as
                                        // "General Error".
                                        String responseString = response.toString();
                                        try {
                                            JSONObject jsonObject = new JSONObject(responseString);
                                            PPOfficeLeaderboardData data = new PPOfficeLeaderboardData(jsonObject);
                                            async.onNext(data);
                                            async.onCompleted();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Log.e(TAG, "Unable to parse from gson->JSON for office leaderboard data");
                                            async.onError(new Throwable("General Error"));
                                        }
                                    } else {
                                        // Code 91 becomes "Bad Token"; all other failed statuses
                                        // become "No Internet".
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
                                // Request failures are forwarded unchanged.
                                async.onError(throwable);
                            }
                        });
                return async;
            }
        });
    }
}
