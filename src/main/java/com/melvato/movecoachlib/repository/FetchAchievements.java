/*
 * Loads the latest achievements for an office, an executive or the whole company from the old API
 * and turns the reply into a LatestAchievements model. The deferred block picks the endpoint from
 * whichever id is given. One shared callback then checks the HTTP result, the "status" field and
 * the "response" object, and converts the Gson payload to org.json by round-tripping its string
 * form. Each failure ends the fresh per-subscription AsyncSubject with a short message ("Error",
 * "Bad Token", "No Internet" or "General Error"), or with the throwable from the request itself.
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

public class FetchAchievements {
    private static final String TAG = FetchAchievements.class.getSimpleName();

    /**
     * Both ids are optional. officeId takes precedence over execId, and when both are null the
     * company endpoint is called.
     */
    public Observable<LatestAchievements> execute(@Nullable final String officeId, @Nullable final String execId) {
        return Observable.defer(new Func0<Observable<LatestAchievements>>() {
            @Override
            public Observable<LatestAchievements> call() {

                final AsyncSubject<LatestAchievements> async = AsyncSubject.create();

                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);

                Action1<Response<JsonObject>> action = new Action1<Response<JsonObject>>() {

                    @Override
                    public void call(Response<JsonObject> jsonObjectResponse) {
                        // A non-2xx HTTP reply fails with "Error" before the body is read.
                        if (jsonObjectResponse.isSuccessful() == false) {
                            async.onError(new Throwable("Error"));
                        }
                        else {
                            JsonObject result = jsonObjectResponse.body();
                            SafeJsonObject json = new SafeJsonObject( result );
                            String status = json.getString("status");
                            SafeJsonObject response = json.getSafeJsonObject("response");
                            // Both conditions must hold, so a "success" status without a
                            // "response" object still falls through to the error branch below.
                            if (status.equals("success") && response != null) {
                                String responseString = response.toString();
                                try {
                                    // The Gson object is serialised and parsed again because
                                    // LatestAchievements is built from an org.json JSONObject. A
                                    // parse failure is logged and reported as "General Error".
                                    JSONObject jsonObject = new JSONObject(responseString);
                                    // The second argument is always false. The third is true
                                    // whenever execId is non-null, even when officeId is also set
                                    // and the office endpoint was the one called. For example,
                                    // officeId "7" with execId "3" fetches office achievements
                                    // with that flag set to true.
                                    LatestAchievements data = new LatestAchievements(jsonObject, false , execId != null ? true : false);
                                    async.onNext(data);
                                    async.onCompleted();
                                }catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "Unable to parse from gson->JSON for Latest Company Achievements");
                                    async.onError(new Throwable("General Error"));
                                }
                            }
                            else {
                                // Code 91 maps to "Bad Token", and any other failing status is
                                // reported as "No Internet", whatever its real cause.
                                if (json.getInt("code") == 91) {
                                    Log.e(TAG, "Expired or invalid token");
                                    async.onError(new Throwable("Bad Token"));
                                } else {
                                    async.onError(new Throwable("No Internet"));
                                }
                            }
                        }
                    }
                };

                // Used by all three endpoints: a throwable from the request stream is passed on
                // unchanged.
                Action1<Throwable> error = new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        async.onError(throwable);
                    }
                };

                if (officeId != null) {
                    api.getOfficeAchievements(officeId).subscribe(action, error);
                }
                else if (execId != null) {
                    api.getExecAchievements(execId).subscribe(action, error);
                }
                else {
                    api.getCompanyAchievements().subscribe(action, error);
                }

                return async;
            }
        });
    }
}
