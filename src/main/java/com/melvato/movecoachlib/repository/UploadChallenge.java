/*
 * Posts a challenge setup to the API and reports the server's success flag as a single Boolean.
 * The setup is serialized to a Gson object and the service is created inside defer, so each
 * subscription reads the setup as it is at that moment and sends a fresh request. Results pass
 * through an AsyncSubject, which replays the final value or error to any subscriber.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.dto.Response;
import com.melvato.movecoachlib.model.ChallengeSetup;
import com.google.gson.JsonObject;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class UploadChallenge {
    private static final String TAG = UploadChallenge.class.getSimpleName();

    public Observable<Boolean> execute(final ChallengeSetup challengeSetup) {
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                final AsyncSubject<Boolean> subject = AsyncSubject.create();

                // Serializing here, rather than when execute is called, means changes made to the
                // setup before subscription are included.
                JsonObject jsonObject = challengeSetup.toGsonObject();
                RuncoachApiV2 apiService = RuncoachRestAdapter.getInstance()
                        .getNewApiRetrofit().create(RuncoachApiV2.class);

                apiService.uploadChallenge(jsonObject)
                        .subscribe(
                                new Action1<Response<Void>>() {
                                    @Override
                                    public void call(Response<Void> response) {
                                        // A false here means the call got through but the server
                                        // reported failure, which differs from the onError path
                                        // used for transport or HTTP-level errors.
                                        subject.onNext(response.success);
                                        subject.onCompleted();
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        subject.onError(throwable);
                                    }
                                }
                        );
                return subject;
            }
        });
    }
}
