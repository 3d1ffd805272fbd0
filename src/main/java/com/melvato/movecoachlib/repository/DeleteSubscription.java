/*
 * Asks the new API to delete a store subscription by sending the purchase's JSON receipt, and
 * emits true once the call succeeds. The work sits inside Observable.defer, so every subscriber
 * triggers its own request, and the outcome reaches it through its own AsyncSubject.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.billing.Purchase;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class DeleteSubscription {
    private static final String TAG = DeleteSubscription.class.getSimpleName();


    public Observable<Boolean> execute(final Purchase subscription) {
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                final AsyncSubject<Boolean> async = AsyncSubject.create();;
                final Action1<Void> subscriptionAction = new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // The reply is Void and carries nothing to check, so any emission counts
                        // as success, and failures arrive only through the error callback.
                        async.onNext(true);
                        async.onCompleted();
                    }
                };
                final Action1<Throwable> throwableAction = new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        async.onError(throwable);
                    }
                };

                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
                // subscription must be non-null, because toJsonReceipt is called on it before the
                // request is built.
                api.deleteSubscription(subscription.toJsonReceipt()).subscribe(subscriptionAction, throwableAction);

                return async;
            }
        });
    }

}
