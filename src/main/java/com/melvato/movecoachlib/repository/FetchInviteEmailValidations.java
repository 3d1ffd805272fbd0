/*
 * Retrieves invite email validation data from the newer API host as an Observable that emits one
 * value. Through Observable.defer, each subscription creates its own API client and request. An
 * AsyncSubject then carries either the one InviteEmailValidation followed by completion, or an
 * error.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.dto.Response;
import com.melvato.movecoachlib.model.InviteEmailValidation;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class FetchInviteEmailValidations {

    private static final String TAG = FetchInviteEmailValidations.class.getSimpleName();

    public Observable<InviteEmailValidation> execute() {
        return Observable.defer(new Func0<Observable<InviteEmailValidation>>() {
            @Override
            public Observable<InviteEmailValidation> call() {
                final AsyncSubject<InviteEmailValidation> async = AsyncSubject.create();
                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
                api.getEmailValidations().subscribe(new Action1<Response<InviteEmailValidation>>() {
                    @Override
                    public void call(Response<InviteEmailValidation> inviteEmailValidationResponse) {
                        // Here success is the wrapper's own success flag, not the HTTP status;
                        // when it is false the payload is dropped and a generic "Error" is raised.
                        if (!inviteEmailValidationResponse.success) {
                            async.onError(new Throwable("Error"));
                        } else {
                            async.onNext(inviteEmailValidationResponse.response);
                            async.onCompleted();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Transport and conversion failures from the API call are passed through
                        // unchanged.
                        async.onError(throwable);
                    }
                });
                return async;
            }
        });
    }
}
