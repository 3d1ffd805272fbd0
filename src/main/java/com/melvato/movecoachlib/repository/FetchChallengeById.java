/*
 * Fetches one challenge by id from the new API and emits it as a Challenge model. The reply is
 * mapped inside flatMap: a successful HTTP response whose body has "success" true becomes a single
 * Challenge built from its "response" object, and every other case becomes an error. The mapped
 * stream is then relayed into a fresh AsyncSubject that Observable.defer creates for each
 * subscription.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.Challenge;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subjects.AsyncSubject;

public class FetchChallengeById {
    private static final String TAG = FetchChallengeById.class.getSimpleName();

    public Observable<Challenge> execute(final String challengeId) {
        return Observable.defer(new Func0<Observable<Challenge>>() {
            @Override
            public Observable<Challenge> call() {
                final AsyncSubject<Challenge> async = AsyncSubject.create();;
                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);

                api.getChallenge(challengeId).flatMap(new Func1<Response<JsonObject>, Observable<Challenge>>(){
                        @Override
                        public Observable<Challenge> call(Response<JsonObject> jsonObjectResponse) {
                            if (jsonObjectResponse.isSuccessful() && jsonObjectResponse.body() != null) {
                                try {
                                    // The Gson body is converted to org.json through its string
                                    // form so that Challenge can be built from a JSONObject.
                                    JSONObject jsonObject = new JSONObject(jsonObjectResponse.body().toString());
                                    // optBoolean gives false when the key is absent or cannot be
                                    // read as a boolean, so a body without "success" counts as a
                                    // failure.
                                    Boolean success = jsonObject.optBoolean("success");
                                    if (success) {
                                        return Observable.just(new Challenge(jsonObject.optJSONObject("response")));
                                    }

                                } catch (JSONException e) {
                                    // The parse exception is printed and then falls through to the
                                    // same error as an unsuccessful reply.
                                    e.printStackTrace();
                                }
                            }

                            // Failed HTTP replies, missing bodies, "success" false and parse
                            // failures all end here with one message, so subscribers cannot tell
                            // these cases apart.
                            return (Observable.error(new Throwable("Unable to parse challenge response")));
                        };
                })
                .subscribe(new Action1<Challenge>() {
                        @Override
                        public void call(Challenge challenge) {
                            async.onNext(challenge);
                            async.onCompleted();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // This catches both the mapped parse error above and throwables from
                            // the request itself.
                            async.onError(throwable);
                        }
                    });

                return async;
            }
        });
    }

}
