/*
 * Invites a list of users to a challenge in one request by joining their ids into a single
 * slash-separated string. The result is a deferred Observable that emits the server's success flag
 * once and completes, or errors if the call fails.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.dto.Response;

import java.util.ArrayList;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class PostInvitedUsers {
    private static final String TAG = PostInvitedUsers.class.getSimpleName();

    public Observable<Boolean> execute(final String challengeId, final ArrayList<String> userIds) {
        // defer builds a new subject and sends a new request for each subscription.
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                final AsyncSubject<Boolean> subject = AsyncSubject.create();
                RuncoachApiV2 apiService = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);

                // Each id is followed by "/"; for ids "a" and "b" the builder holds "a/b/".
                StringBuilder sb = new StringBuilder();
                for (String userId : userIds) {
                    sb.append(userId);
                    sb.append("/");
                }
                // Removes the last character, the trailing separator, turning "a/b/" into "a/b".
                sb.deleteCharAt(sb.length() - 1);

                // No scheduler is set here, so the call runs on whatever thread the service
                // observable uses.
                apiService.inviteUsers(challengeId, sb.toString())
                        .subscribe(new Action1<Response<Void>>() {
                            @Override
                            public void call(Response<Void> voidResponse) {
                                // The emitted value comes from the response's success field, not
                                // from the HTTP status.
                                subject.onNext(voidResponse.success);
                                subject.onCompleted();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                subject.onError(throwable);
                            }
                        });
                return subject;
            }
        });
    }
}
