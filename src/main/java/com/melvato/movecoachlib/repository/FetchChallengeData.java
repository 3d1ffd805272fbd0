/*
 * Loads the challenge data set from the new API and emits the ChallengeData carried in the reply
 * wrapper. Each subscription sends its own request through Observable.defer and gets a fresh
 * AsyncSubject, which either completes with the payload or fails.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.dto.Response;
import com.melvato.movecoachlib.model.ChallengeData;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class FetchChallengeData {
    private static final String TAG = FetchChallengeData.class.getSimpleName();

    public Observable<ChallengeData> execute() {
        return Observable.defer(new Func0<Observable<ChallengeData>>() {
            @Override
            public Observable<ChallengeData> call() {
                final AsyncSubject<ChallengeData> async = AsyncSubject.create();;
                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);

                api.getChallenges().subscribe(new Action1<Response<ChallengeData>>() {
                    @Override
                    public void call(Response<ChallengeData> challengeDataResponse) {
                        // The wrapper must report success and carry a non-null payload. If either
                        // is missing the result is the error "Success == false", so a successful
                        // reply with no payload gets that same message.
                        if (challengeDataResponse.success && challengeDataResponse.response != null) {
                            async.onNext(challengeDataResponse.response);
                            async.onCompleted();
                        }
                        else {
                            async.onError(new Throwable("Success == false"));
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Throwables from the request stream are forwarded as they are, separate
                        // from the fixed message above.
                        async.onError(throwable);
                    }
                });

                return async;
            }
        });
    }

}
