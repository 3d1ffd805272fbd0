/*
 * Calls the step-counter sensor registration endpoint with no request body and exposes whether the
 * server accepted the call as a one-value Observable. Each subscription fires a new request on the
 * io scheduler, through defer, and the result is delivered on the AndroidSchedulers.mainThread()
 * scheduler.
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

public class RegisterStepCounterSync {
    private static final String TAG = RegisterStepCounterSync.class.getSimpleName();
    public Observable<Boolean> execute(List<StepCountRecord> recordList) {

        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {

                // Holds the single result until completion, so late subscribers still get it.
                final AsyncSubject<Boolean> async = AsyncSubject.create();

                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);

                api.registerStepCounterSensor()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Response<JsonObject>>() {
                            @Override
                            public void call(Response<JsonObject> jsonObjectResponse) {
                                // An unsuccessful response yields false, so subscribers must check
                                // the value as well as handle onError.
                                async.onNext(jsonObjectResponse.isSuccessful());
                                async.onCompleted();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Failures from the call itself surface through onError with no
                                // value emitted.
                                async.onError(throwable);
                            }
                        });
                return async;
            }
        });

    }
}
