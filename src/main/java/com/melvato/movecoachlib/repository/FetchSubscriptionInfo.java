/*
 * Fetches the subscription info from the new API as an already-typed dto Response and emits its
 * payload. Each subscription to the deferred observable issues one getSubscriptionInfo call. It
 * then ends an AsyncSubject with either the payload and completion, or an error.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.dto.Response;
import com.melvato.movecoachlib.model.SubscriptionInfo;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class FetchSubscriptionInfo {

    private static final String TAG = FetchSubscriptionInfo.class.getSimpleName();

    public Observable<SubscriptionInfo> execute(){
        return Observable.defer(new Func0<Observable<SubscriptionInfo>>() {
            @Override
            public Observable<SubscriptionInfo> call() {
                final AsyncSubject<SubscriptionInfo> async = AsyncSubject.create();
                // Uses the new-API Retrofit, and no JSON is parsed here because the call returns a
                // typed Response.
                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit()
                        .create(RuncoachApiV2.class);

                api.getSubscriptionInfo().subscribe(new Action1<Response<SubscriptionInfo>>() {
                    @Override
                    public void call(Response<SubscriptionInfo> subscriptionInfoResponse) {
                        // isSuccessful on the dto decides the outcome; a failed reply becomes a
                        // Throwable with the message "Error".
                        if(!subscriptionInfoResponse.isSuccessful()){
                            async.onError(new Throwable("Error"));
                        } else {
                            // The dto's response field is emitted as it is, then the subject
                            // completes so the value is released.
                            async.onNext(subscriptionInfoResponse.response);
                            async.onCompleted();
                        }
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
