/*
 * Declines a challenge invitation by id over the new-API Retrofit client. The returned Observable
 * gives one true followed by completion, or the error from the request.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class DeclineChallengeInvite {
    private static final String TAG = DeclineChallengeInvite.class.getSimpleName();

    public Observable<Boolean> execute(final String challengeId) {
        // No request is made until someone subscribes, and every subscription makes a fresh
        // declineChallenge call with a fresh subject.
        return Observable.defer(new Func0<Observable<Boolean>>() {

            @Override
            public Observable<Boolean> call() {
                final AsyncSubject<Boolean> async = AsyncSubject.create();
                RuncoachApiV2 runcoachApi = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
                runcoachApi.declineChallenge(challengeId).subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        async.onNext(true);
                        async.onCompleted();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Forwarding the error terminates the subject, so subscribers see onError
                        // and never receive true.
                        async.onError(throwable);
                    }
                });
                return async;
            }
        });
    }

}
