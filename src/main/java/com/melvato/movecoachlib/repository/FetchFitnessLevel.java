/*
 * Fetches the fitness level from the older API host and exposes it as an Observable that emits one
 * value. execute wraps the work in Observable.defer, so each subscription builds a fresh API
 * client and sends a fresh request. The result or failure is routed through an AsyncSubject, which
 * either emits one value and then completes, or signals an error.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.dto.LegacyResponse;
import com.melvato.movecoachlib.model.FitnessLevel;

import org.joda.time.DateTime;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class FetchFitnessLevel {
    private static final String TAG = FetchFitnessLevel.class.getSimpleName();

    public FetchFitnessLevel() {
    }

    public Observable<FitnessLevel> execute() {
        return Observable.defer(new Func0<Observable<FitnessLevel>>() {
            @Override
            public Observable<FitnessLevel> call() {
                // AsyncSubject replays its last value and terminal event to any subscriber, so the
                // result is not lost if the request finishes before the caller subscribes to the
                // returned subject.
                final AsyncSubject<FitnessLevel> async = AsyncSubject.create();
                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
                api.getFitnessLevel().subscribe(new Action1<LegacyResponse<FitnessLevel>>() {
                    @Override
                    public void call(LegacyResponse<FitnessLevel> fitnessLevelLegacyResponse) {
                        // An unsuccessful legacy response becomes a generic "Error", and nothing
                        // is stored or emitted.
                        if (!fitnessLevelLegacyResponse.isSuccessful()) {
                            async.onError(new Throwable("Error"));
                        } else {
                            SharedPrefs.setMessagesTimestamp(DateTime.now().getMillis() / 1000);
                            async.onNext(fitnessLevelLegacyResponse.response);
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
