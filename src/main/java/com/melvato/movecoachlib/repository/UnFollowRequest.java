/*
 * Both entry points send the same unfollow request through a new-API Retrofit service. Once it
 * delivers, they start a follower-summary refresh for the signed-in user and never wait on it. One
 * returns a deferred Observable whose result is held in an AsyncSubject; the other reports through
 * a Callback on the main thread. They share one FetchFollowersSummary and read the user id and the
 * last summary timestamp from SharedPrefs when the unfollow succeeds, so a user must be stored by
 * then.
 */
package com.melvato.movecoachlib.repository;

import android.content.Context;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

/**
 * Unfollows a user, or cancels a pending follow request, through the new API, then refreshes the
 * follower summary in the background.
 */
public class UnFollowRequest {

    private static final String TAG = UnFollowRequest.class.getSimpleName();

    /**
     * One instance serves both execute methods and every call made on this object.
     */
    private FetchFollowersSummary fetchFollowersSummary = new FetchFollowersSummary();

    public UnFollowRequest() {
    }

    /**
     * Deferred, so each subscription sends its own unfollow request. Emits true once the unfollow
     * call delivers. The refresh outcome never affects the result.
     */
    public Observable<Boolean> execute(final String userId) {

        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {

                // An AsyncSubject keeps its last value and its completion, so a subscriber still
                // gets true or the error even if the unfollow call finishes before the returned
                // subject is subscribed to.
                final AsyncSubject<Boolean> async = AsyncSubject.create();
                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
                // No subscribeOn is added here, so the unfollow call runs wherever the caller's
                // subscription puts it; the Callback variant below sets io and the main thread
                // itself.
                api.unfollow(userId)
                        .subscribe(new Action1<Void>() {
                            @Override
                            public void call(Void aVoid) {
                                // The refresh is subscribed on its own, with io for work and the
                                // main thread for delivery. The empty error handler keeps a failed
                                // refresh from raising RxJava's OnErrorNotImplementedException and
                                // from reaching the subject.
                                fetchFollowersSummary.execute(true, SharedPrefs.getUser().userId, String.valueOf(SharedPrefs.getFollowerSummaryTimestamp()))
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(Actions.empty(),
                                                new Action1<Throwable>() {
                                                    @Override
                                                    public void call(Throwable throwable) {
                                                    }
                                                });
                                // AsyncSubject emits nothing until onCompleted, so both calls are
                                // needed for subscribers to see true.
                                async.onNext(true);
                                async.onCompleted();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // The unfollow error goes to subscribers unchanged, and no refresh
                                // is started.
                                async.onError(throwable);
                            }
                        });
                return async;
            }
        });
    }


    public interface Callback {
        void onSuccess();
        void onFail();
    }

    /**
     * The callback runs on the main thread. onSuccess does not wait for the refresh, and onFail is
     * called for any error from the unfollow call.
     */
    public void execute(Context context, String userId, final Callback callback) {
        // A fresh service is made from the shared new-API Retrofit on each call.
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
        api.unfollow(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<Void>() {
                            @Override
                            public void call(Void aVoid) {
                                // This is the same fire-and-forget refresh as in the Observable
                                // variant, and its errors are dropped.
                                fetchFollowersSummary.execute(true, SharedPrefs.getUser().userId, String.valueOf(SharedPrefs.getFollowerSummaryTimestamp()))
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(Actions.empty(),
                                                new Action1<Throwable>() {
                                                    @Override
                                                    public void call(Throwable throwable) {
                                                    }
                                                });
                                callback.onSuccess();
                            }
                        }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                callback.onFail();
                            }
                        }
                );
    }
}
