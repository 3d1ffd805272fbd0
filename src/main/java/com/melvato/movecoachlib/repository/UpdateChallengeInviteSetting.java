/*
 * Sends a challenge's invite setting to the API and exposes the outcome as a single-value
 * Observable. The call is built inside defer, so no request is made until something subscribes,
 * and each subscription sends its own request. An AsyncSubject turns the API's Void emission into
 * true, replays that value to late subscribers, and passes API errors through unchanged.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class UpdateChallengeInviteSetting {
    private static final String TAG = UpdateChallengeInviteSetting.class.getSimpleName();

    public Observable<Boolean> execute(final String challengeId,
                                       final boolean allowInvites) {
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                RuncoachApiV2 apiService = RuncoachRestAdapter.getInstance()
                        .getNewApiRetrofit().create(RuncoachApiV2.class);
                final AsyncSubject<Boolean> subject = AsyncSubject.create();
                // The flag travels as an integer, so allowInvites true sends 1 and false sends 0.
                apiService.updateChallengeInviteSetting(challengeId, allowInvites ? 1 : 0)
                        .subscribe(
                                new Action1<Void>() {
                                    @Override
                                    public void call(Void aVoid) {
                                        subject.onNext(true);
                                        // An AsyncSubject releases its last value only on
                                        // completion, so without this call subscribers would never
                                        // receive true.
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
