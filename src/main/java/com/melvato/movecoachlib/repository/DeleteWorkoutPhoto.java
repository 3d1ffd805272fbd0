/*
 * Deletes one workout photo through the new API and reports the outcome as a single Boolean. The
 * deferred block sends the request on each subscription and resolves a fresh AsyncSubject from the
 * reply. Only a throwable from the request stream becomes an error, and a refusal from the server
 * becomes false.
 */
package com.melvato.movecoachlib.repository;

import android.support.annotation.NonNull;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.google.gson.JsonObject;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class DeleteWorkoutPhoto {
    private static final String TAG = DeleteWorkoutPhoto.class.getSimpleName();

    public Observable<Boolean> execute(@NonNull final String photoId) {
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                final AsyncSubject<Boolean> async = AsyncSubject.create();

                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
                api.deleteWorkoutPicture(photoId).subscribe(new Action1<Response<JsonObject>>() {
                    @Override
                    public void call(Response<JsonObject> response) {
                        // The result is true only when all four checks pass in order: an HTTP
                        // success code, a body, a "status" key, and a status equal to "success"
                        // ignoring case. For example, {"status":"SUCCESS"} gives true, while
                        // {"status":"failed"} or a missing body gives false.
                        if( response.isSuccessful() && response.body() != null && response.body().has("status") &&
                                response.body().getAsJsonPrimitive("status").getAsString().equalsIgnoreCase("success")) {
                            async.onNext(true);
                            async.onCompleted();
                        }
                        else {
                            async.onNext(false);
                            async.onCompleted();
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A transport failure is the only path that ends the subject with an error
                        // instead of a Boolean.
                        async.onError(throwable);
                    }
                });
                return async;
            }
        });
    }

}
