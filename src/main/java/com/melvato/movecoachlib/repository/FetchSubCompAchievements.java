/*
 * Fetches the achievements for one office from the old API and turns them into a
 * LatestAchievements. execute returns a deferred observable: each subscription builds a
 * RuncoachApiV2 from the old-API Retrofit and calls getSubcompAchievements with the office id. The
 * reply passes through one success handler and one error handler into an AsyncSubject. The subject
 * ends either with one LatestAchievements followed by completion, or with a Throwable whose
 * message names the kind of failure.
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

public class FetchSubCompAchievements {

    private static final String TAG = FetchSubCompAchievements.class.getSimpleName();

    public Observable<LatestAchievements> execute(@Nullable final String officeId, @Nullable final String execId){
        return Observable.defer(new Func0<Observable<LatestAchievements>>() {
            @Override
            public Observable<LatestAchievements> call() {
                // The subject is handed back while the request may still be in flight; as an
                // AsyncSubject it still delivers the value or error if the reply arrived first.
                final AsyncSubject<LatestAchievements> async = AsyncSubject.create();

                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit()
                        .create(RuncoachApiV2.class);

                final Action1<Response<JsonObject>> action = new Action1<Response<JsonObject>>() {
                    @Override
                    public void call(Response<JsonObject> jsonObjectResponse) {
                        // Non-2xx HTTP replies become a Throwable with the message "Error".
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
                                    // Built from the org.json copy of the response object; the two
                                    // boolean flags are passed as they stand.
                                    LatestAchievements data = new LatestAchievements(jsonObject, true, false);
                                    async.onNext(data);
                                    async.onCompleted();
                                } catch (JSONException e1){
                                    e1.printStackTrace();
                                    Log.e(TAG, "Unable to parse from gson->JSON for Latest Subcomp " +
                                            "Achievements");
                                    async.onError(new Throwable("General Error"));
                                }
                            } else {
                                // Reached only when status is not "success" or the response object
                                // is absent. The envelope code picks the message: 91 gives "Bad
                                // Token", and any other code, such as 0, gives "No Internet".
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
                        // Transport errors are forwarded unchanged, so their messages differ from
                        // the fixed strings above.
                        async.onError(throwable);
                    }
                };

                // No scheduler is set, so both handlers run on whichever thread the API observable
                // emits on.
                api.getSubcompAchievements(officeId).subscribe(action, error);

                return async;
            }
        });
    }

}
