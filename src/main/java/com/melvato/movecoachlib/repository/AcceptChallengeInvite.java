/*
 * Joins a challenge by id through the new-API Retrofit client. The outcome comes back as an
 * Observable that emits true and then completes, or emits the request's error.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class AcceptChallengeInvite {
    private static final String TAG = AcceptChallengeInvite.class.getSimpleName();

    public Observable<Boolean> execute(final String challengeId) {
        // Deferring means nothing is sent until subscription, and each subscription sends its own
        // joinChallenge request.
        return Observable.defer(new Func0<Observable<Boolean>>() {

            @Override
            public Observable<Boolean> call() {
                // An AsyncSubject keeps its last value and terminal event, so a result that
                // arrives before the caller subscribes is still delivered.
                final AsyncSubject<Boolean> async = AsyncSubject.create();
                RuncoachApiV2 runcoachApi = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
                runcoachApi.joinChallenge(challengeId).subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        async.onNext(true);
                        async.onCompleted();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        async.onError(throwable);
                    }
                });
                return async;
            }
        });
    }

}
