/*
 * Posts a purchase receipt to the server and keeps a local copy in shared preferences while the
 * server has not accepted it. A successful response removes the stored purchase, and an
 * unsuccessful response stores it. Either way the stream emits the success flag once and
 * completes. A thrown error is passed on as a stream error and leaves shared preferences
 * unchanged.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.billing.Purchase;
import com.melvato.movecoachlib.dto.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class PostSubscriptionReceipt {
    private static final String TAG = PostSubscriptionReceipt.class.getSimpleName();

    public Observable<Boolean> execute(final Purchase purchase) {
        // Deferred so that the request is sent again for each subscription.
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                final AsyncSubject<Boolean> subject = AsyncSubject.create();
                // Runs on the thread the service observable emits on, because no scheduler is set.
                final Action1<Response<Void>> subscriptionAction = new Action1<Response<Void>>() {
                    @Override
                    public void call(Response<Void> response) {
                        // The shared-preference update runs before the subject emits, so
                        // subscribers see the stored purchase already updated.
                        if (response.isSuccessful()) {
                            SharedPrefs.clearLastPurchase();
                        } else {
                            // The failed purchase stays stored and overwrites any purchase saved
                            // earlier.
                            SharedPrefs.setLastPurchase(purchase);
                        }
                        subject.onNext(response.isSuccessful());
                        subject.onCompleted();
                    }
                };

                final Action1<Throwable> throwableAction = new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Transport errors do not touch the stored purchase.
                        subject.onError(throwable);
                    }
                };

                RuncoachApiV2 apiService = RuncoachRestAdapter.getInstance().
                        getNewApiRetrofit().create(RuncoachApiV2.class);

                // toJsonReceipt supplies the body. The request starts at once, and the subject
                // holds its single result.
                apiService
                        .postSubscriptionReceipt(purchase.toJsonReceipt())
                        .subscribe(subscriptionAction, throwableAction);

                return subject;
            }
        });
    }
}
