/*
 * Tells the server the user is leaving a challenge and returns a deferred Observable that emits
 * true when the call produces its first item. Errors from the call are passed on unchanged.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class QuitChallenge {
    private static final String TAG = QuitChallenge.class.getSimpleName();

    public Observable<Boolean> execute(final String challengeId) {
        // Each subscription sends its own quit request.
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                final AsyncSubject<Boolean> subject = AsyncSubject.create();
                RuncoachApiV2 apiService = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
                // The service emits Void, so there is no response body; getting an item is what
                // counts as success.
                apiService.quitChallenge(challengeId).subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // Sends true and then completes, so the AsyncSubject delivers true to its
                        // subscriber.
                        subject.onNext(true);
                        subject.onCompleted();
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
