/*
 * Tells the server a message has been acknowledged, either by its type string or by its numeric
 * id, using the old-API Retrofit client. Both overloads defer the request until subscription and
 * relay the outcome through a fresh AsyncSubject. The subject emits true and completes when the
 * call succeeds, or carries the call's error otherwise.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class AcknowledgeMessage {
    private static final String TAG = AcknowledgeMessage.class.getSimpleName();

    /**
     * The type string is passed to acknowledgeMessage unchanged; MILESTONE and GOAL below are the
     * values defined here for it.
     */
    public Observable<Boolean> execute(final @messageType String messageType) {
        return Observable.defer(new Func0<Observable<Boolean>>() {

            @Override
            public Observable<Boolean> call() {
                final AsyncSubject<Boolean> async = AsyncSubject.create();
                Action1<Void> subscriptionAction = new Action1<Void>() {

                    @Override
                    public void call(Void aVoid) {
                        async.onNext(true);
                        async.onCompleted();
                    }
                };

                Action1<Throwable> throwableAction = new Action1<Throwable>() {

                    @Override
                    public void call(Throwable throwable) {
                        async.onError(throwable);
                    }
                };

                // Unlike the challenge calls, this request goes through getOldApiRetrofit.
                RuncoachApiV2 runcoachApi = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
                runcoachApi.acknowledgeMessage(messageType).subscribe(subscriptionAction, throwableAction);

                return async;
            }
        });

    }

    /**
     * Follows the same flow as the type overload but sends the message id instead, and each
     * subscription makes its own request.
     */
    public Observable<Boolean> execute(final long messageId) {
        return Observable.defer(new Func0<Observable<Boolean>>() {

            @Override
            public Observable<Boolean> call() {
                final AsyncSubject<Boolean> async = AsyncSubject.create();
                Action1<Void> subscriptionAction = new Action1<Void>() {

                    @Override
                    public void call(Void aVoid) {
                        async.onNext(true);
                        async.onCompleted();
                    }
                };

                Action1<Throwable> throwableAction = new Action1<Throwable>() {

                    @Override
                    public void call(Throwable throwable) {
                        async.onError(throwable);
                    }
                };

                RuncoachApiV2 runcoachApi = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
                runcoachApi.acknowledgeMessage(messageId).subscribe(subscriptionAction, throwableAction);

                return async;
            }
        });

    }


    /**
     * Source-only retention means the annotation is dropped at compile time. It marks the
     * parameter but declares no allowed values, so any string compiles.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface messageType {
    }

    public static final String MILESTONE = "milestone";
    public static final String GOAL = "goal";

}
