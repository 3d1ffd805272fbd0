/*
 * Deletes a workout through the old API. When the server reports success, it also starts the
 * deleted-workout sync held in the syncDeletedWorkouts field. Each subscription sends its own
 * request through Observable.defer and gets a fresh AsyncSubject that emits whether the deletion
 * succeeded.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.dto.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class DeleteWorkoutThenSyncWorkouts  {

    private static final String TAG = DeleteWorkoutThenSyncWorkouts.class.getSimpleName();

    /**
     * A single instance is created with this object and shared by every execute call on it.
     */
    private SyncDeletedWorkouts syncDeletedWorkouts = new SyncDeletedWorkouts();

    public Observable<Boolean> execute(final String workoutId) {
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                final AsyncSubject<Boolean> async = AsyncSubject.create();;
                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
                api.deleteWorkout(workoutId).subscribe(new Action1<Response<Void>>() {
                    @Override
                    public void call(Response<Void> voidResponse) {
                        // The subject is completed before the sync call is made, so nothing the
                        // sync does can change the true already delivered. The value returned by
                        // syncDeletedWorkouts.execute() is not used here.
                        if (voidResponse.success) {
                            async.onNext(true);
                            async.onCompleted();
                            syncDeletedWorkouts.execute();
                        }
                        else {
                            // A reply with success false completes with false rather than an
                            // error, and no sync is started.
                            async.onNext(false);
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
