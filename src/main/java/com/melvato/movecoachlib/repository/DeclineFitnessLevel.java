/*
 * Declines a proposed fitness level on the server through the old API and passes the reply body on
 * as a one-shot Observable. Each subscription runs the deferred block. That block builds a fresh
 * AsyncSubject, sends the request and returns the subject, which the request's callbacks later
 * complete or fail. A non-null vo2Id picks the overload that names a specific record, and null
 * picks the one without an argument.
 */
package com.melvato.movecoachlib.repository;

import android.support.annotation.Nullable;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.dto.LegacyResponse;
import com.google.gson.JsonObject;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class DeclineFitnessLevel {
    private static final String TAG = DeclineFitnessLevel.class.getSimpleName();

    /**
     * vo2Id may be null, and only this value decides which of the two request overloads below is
     * sent.
     */
    public Observable<JsonObject> execute(@Nullable final String vo2Id) {
        return Observable.defer(new Func0<Observable<JsonObject>>() {
            @Override
            public Observable<JsonObject> call() {
                // An AsyncSubject keeps its last value and its terminal event, so a reply that
                // arrives before the caller subscribes to the returned subject is still delivered.
                final AsyncSubject<JsonObject> async = AsyncSubject.create();;
                final Action1<LegacyResponse<JsonObject>> subscriptionAction =
                    new Action1<LegacyResponse<JsonObject> >() {
                        @Override
                        public void call(LegacyResponse<JsonObject> jsonObjectLegacyResponse) {
                            // When the wrapper reports failure, the result is an error with the
                            // plain message "Error" and the body is dropped.
                            if (jsonObjectLegacyResponse.isSuccessful() == false ) {
                                async.onError(new Throwable("Error"));
                            }
                            else {
                                async.onNext(jsonObjectLegacyResponse.response);
                                async.onCompleted();
                            }
                        }
                    };
                final Action1<Throwable> throwableAction = new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A throwable from the request stream is passed on unchanged, so callers
                        // can tell it apart from the "Error" case above.
                        async.onError(throwable);
                    }
                };

                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
                if (vo2Id != null) {
                    api.declineNewFitnessLevel(vo2Id).subscribe(subscriptionAction, throwableAction);
                }
                else {
                    api.declineNewFitnessLevel().subscribe(subscriptionAction, throwableAction);
                }

                return async;
            }
        });
    }

}
