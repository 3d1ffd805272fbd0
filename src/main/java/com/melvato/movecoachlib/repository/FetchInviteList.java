/*
 * Loads one page of invite candidates for a challenge from the newer API host, filtered by search
 * text, follower and following flags, and several ids. The API result is unwrapped with flatMap,
 * so a false success flag becomes an error inside the chain. The subscriber then settles an
 * AsyncSubject with either the list and completion, or an error. Observable.defer makes every
 * subscription issue a new request.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.dto.Response;
import com.melvato.movecoachlib.model.InviteList;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subjects.AsyncSubject;

public class FetchInviteList {
    private static final String TAG = FetchInviteList.class.getSimpleName();

    public Observable<InviteList> execute(final String challengeId, final int skip,
                                          final String searchText, final boolean isFollower,
                                          final boolean isFollowing, final String execId,
                                          final String teamId, final String athleteTypeId)
    {
        return Observable.defer(new Func0<Observable<InviteList>>() {
            @Override
            public Observable<InviteList> call() {
                RuncoachRestAdapter restAdapter = RuncoachRestAdapter.getInstance();
                RuncoachApiV2 service = restAdapter.getNewApiRetrofit().create(RuncoachApiV2.class);
                final AsyncSubject<InviteList> async = AsyncSubject.create();

                // The boolean filters are sent as integers, true as 1 and false as 0. The
                // arguments follow the API's own order, which differs from execute's: skip goes
                // after teamId, not after challengeId.
                service.getInviteData(challengeId, searchText, isFollower ? 1 : 0, !isFollowing ? 0 : 1,
                                        execId, teamId, skip, athleteTypeId)
                        .flatMap(new Func1<Response<InviteList>, Observable<InviteList>>() {
                            @Override
                            public Observable<InviteList> call(Response<InviteList> inviteListResponse) {
                                // A false success flag turns into an error emission here, so the
                                // subscriber below only sees payloads from successful wrappers.
                                if (!inviteListResponse.success) {
                                    return Observable.error(new Throwable("Success == false"));
                                } else {
                                    return Observable.just(inviteListResponse.response);
                                }
                            }
                        }).subscribe(new Action1<InviteList>() {
                            @Override
                            public void call(InviteList inviteList) {
                                // A successful wrapper can still carry a null list; that case is
                                // also reported as an error rather than emitted.
                                if (inviteList == null) {
                                    async.onError(new Throwable("inviteList was null"));
                                } else {
                                    async.onNext(inviteList);
                                    async.onCompleted();
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                if (throwable != null) {
                                    throwable.printStackTrace();
                                }
                                async.onError(throwable);
                            }
                        });
                return async;
            }
        });
    }

}
