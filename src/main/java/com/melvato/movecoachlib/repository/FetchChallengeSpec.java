/*
 * Loads the challenge specification from the new API and emits the ChallengeSpec held in the reply
 * wrapper. A fresh request and AsyncSubject are created for each subscription through
 * Observable.defer, and the subject ends with the payload or with an error.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.dto.Response;
import com.melvato.movecoachlib.model.ChallengeSpec;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class FetchChallengeSpec {
    private static final String TAG = FetchChallengeSpec.class.getSimpleName();

    public Observable<ChallengeSpec> execute() {
        return Observable.defer(new Func0<Observable<ChallengeSpec>>() {
            @Override
            public Observable<ChallengeSpec> call() {
                final AsyncSubject<ChallengeSpec> async = AsyncSubject.create();;
                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);

                api.getChallengeSpec().subscribe(new Action1<Response<ChallengeSpec>>() {
                    @Override
                    public void call(Response<ChallengeSpec> challengeSpecResponse) {
                        // Success needs both the wrapper's success flag and a non-null payload. A
                        // true flag with a null payload is still reported as "Success == false".
                        if (challengeSpecResponse.success && challengeSpecResponse.response != null) {
                            async.onNext(challengeSpecResponse.response);
                            async.onCompleted();
                        }
                        else {
                            async.onError(new Throwable("Success == false"));
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A throwable from the request itself is passed through unchanged, so it
                        // is distinguishable from the fixed message above.
                        async.onError(throwable);
                    }
                });

                return async;
            }
        });
    }
}
