/*
 * Fetches the step counter registration status from the server and exposes it as an Observable
 * that emits one Boolean and completes. The request runs on the io scheduler and its result is
 * handled on the main thread. The result is passed to the caller through an AsyncSubject, and the
 * time of each answered check is written to shared preferences.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.dto.Response;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.google.gson.JsonObject;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

public class GetStepCounterRegistrationStatus {
    private static final String TAG = GetStepCounterRegistrationStatus.class.getSimpleName();

    public Observable<Boolean> execute() {
        // defer builds a new subject and sends a new request for each subscription, so subscribing
        // twice sends two requests.
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                // An AsyncSubject emits only its last value and only after onCompleted, so
                // subscribers get exactly one Boolean or one error.
                final AsyncSubject<Boolean> subject = AsyncSubject.create();
                RuncoachApiV2 apiService = RuncoachRestAdapter.getInstance().
                        getNewApiRetrofit().create(RuncoachApiV2.class);

                // Subscribing here starts the request at once, without waiting for the caller to
                // subscribe to the returned subject; the subject holds the result for a subscriber
                // that arrives later.
                apiService
                        .getStepCounterRegistration()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Response<JsonObject>>() {
                            @Override
                            public void call(Response<JsonObject> jsonObjectResponse) {
                                // Recorded for every response, successful or not, before the
                                // branch. A transport failure goes to the error handler and leaves
                                // the timestamp unchanged.
                                SharedPrefs.setLastStepCounterCheckTimestamp(System.currentTimeMillis());
                                if(jsonObjectResponse.isSuccessful()) {
                                    // The "active" field of the response body becomes the emitted
                                    // value.
                                    subject.onNext(jsonObjectResponse.response.get("active").getAsBoolean());
                                    subject.onCompleted();
                                } else {
                                    // An unsuccessful response ends the stream with an error and
                                    // emits no Boolean.
                                    subject.onError(new Throwable("API Error"));
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                subject.onError(throwable);
                            }
                        });
                return subject;
            }
        });
    }
}
