/*
 * Asks the new API to deregister the step counter sensor and emits whether the server reply was
 * successful. The request is subscribed on the IO scheduler and observed on the main thread. Each
 * subscription gets its own request and AsyncSubject through Observable.defer.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.dto.Response;
import com.melvato.movecoachlib.model.StepCountRecord;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.google.gson.JsonObject;

import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

public class DeregisterStepCounterSync {
    private static final String TAG = DeregisterStepCounterSync.class.getSimpleName();

    public Observable<Boolean> execute(final List<StepCountRecord> records) {
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                final AsyncSubject<Boolean> async = AsyncSubject.create();;
                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
                api.deregisterStepCounterSensor()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Response<JsonObject>>() {
                        @Override
                        public void call(Response<JsonObject> jsonObjectResponse) {
                            // When isSuccessful() is false, the subject completes with false
                            // instead of failing, so subscribers see an error only when the
                            // request stream itself throws.
                            async.onNext(jsonObjectResponse.isSuccessful());
                            async.onCompleted();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Stream errors are passed on unchanged.
                            async.onError(throwable);
                        }
                    });

                // AsyncSubject replays its last value and its completion, so the result reaches
                // the subscriber whether the reply lands before or after this return.
                return async;

            }
        });

    }

}
