/*
 * Loads the executive leaderboard for one office from the old API and builds a
 * PPExecLeaderboardData from it. The reply is checked in sequence: first the HTTP result, then the
 * "status" and "response" fields read through SafeJsonObject, then an org.json parse of the
 * response object's string form. Observable.defer gives each subscription its own request and
 * AsyncSubject, and every failing check ends the subject with a distinct error message.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.PPExecLeaderboardData;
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

public class FetchExecLeaderboardData {
    private static final String TAG = FetchExecLeaderboardData.class.getSimpleName();

    /**
     * officeId is passed straight to getExecLeaderboardData, so the leaderboard fetched is the one
     * for that office.
     */
    public Observable<PPExecLeaderboardData> execute(final String officeId) {
        return Observable.defer(new Func0<Observable<PPExecLeaderboardData>>() {
            @Override
            public Observable<PPExecLeaderboardData> call() {
                final AsyncSubject<PPExecLeaderboardData> async = AsyncSubject.create();;
                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);

                api.getExecLeaderboardData(officeId).subscribe(new Action1<Response<JsonObject>>() {
                    @Override
                    public void call(Response<JsonObject> jsonObjectResponse) {
                        // A non-2xx HTTP reply fails with "Error" without reading the body.
                        if (jsonObjectResponse.isSuccessful() == false ) {
                            async.onError(new Throwable("Error"));
                        }
                        else {
                            JsonObject result = jsonObjectResponse.body();
                            SafeJsonObject json = new SafeJsonObject( result );
                            String status = json.getString("status");
                            SafeJsonObject response = json.getSafeJsonObject("response");
                            // Both a "success" status and a "response" object are needed; missing
                            // either one leads to the error branch below.
                            if (status.equals("success") && response != null) {
                                String responseString = response.toString();
                                try {
                                    // The payload is serialised and parsed again because
                                    // PPExecLeaderboardData is built from an org.json JSONObject.
                                    // A JSONException is logged and reported as "General Error".
                                    JSONObject jsonObject = new JSONObject(responseString);
                                    PPExecLeaderboardData data = new PPExecLeaderboardData(jsonObject);
                                    async.onNext(data);
                                    async.onCompleted();
                                }catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "Unable to parse from gson->JSON for exec leaderboard data");
                                    async.onError(new Throwable("General Error"));
                                }
                            }
                            else {
                                // Code 91 becomes "Bad Token", and every other failing status
                                // becomes "No Internet". For example, status "error" with code 5
                                // yields "No Internet".
                                if (json.getInt("code") == 91) {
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
                        // Errors raised by the request stream itself are passed on unchanged.
                        async.onError(throwable);
                    }
                });

                return async;
            }
        });
    }
}
