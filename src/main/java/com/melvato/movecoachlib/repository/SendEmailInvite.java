/*
 * Posts an email invitation for a challenge and reports the server's verdict as a
 * BooleanResultWithError. No schedulers are set, so the request and its handlers run wherever the
 * API observable runs. The server's own success flag and error message are read from the body,
 * while an unsuccessful HTTP response becomes an error.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.BooleanResultWithError;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.google.gson.JsonObject;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class SendEmailInvite {
    private static final String TAG = SendEmailInvite.class.getSimpleName();

    public Observable<BooleanResultWithError> execute(final String email, final String challengeId) {

        return Observable.defer(new Func0<Observable<BooleanResultWithError>>() {
            @Override
            public Observable<BooleanResultWithError> call() {

                final AsyncSubject<BooleanResultWithError> async = AsyncSubject.create();

                final BooleanResultWithError booleanResultWithError = new BooleanResultWithError();

                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);

                api.postEmailInvite(email, challengeId).
                        subscribe(new Action1<Response<JsonObject>>() {
                            @Override
                            public void call(Response<JsonObject> jsonObjectResponse) {
                                if (!jsonObjectResponse.isSuccessful()) {

                                    // Retrofit gives no body for a non-2xx response, so the stream
                                    // ends with a generic error and no value.
                                    async.onError(new Throwable("Error"));
                                    return;
                                }

                                // Example: the body {"success":false,"error":"Already invited"}
                                // gives result false with errorMessage "Already invited". When
                                // success is true, errorMessage stays unset.
                                booleanResultWithError.result = jsonObjectResponse.body().get("success").getAsBoolean();

                                if(!booleanResultWithError.result) {
                                    booleanResultWithError.errorMessage = jsonObjectResponse.body().get("error").getAsString();
                                }

                                async.onNext(booleanResultWithError);
                                async.onCompleted();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Network failures pass through unchanged.
                                async.onError(throwable);
                            }
                        });

                return async;
            }
        });

    }
}
