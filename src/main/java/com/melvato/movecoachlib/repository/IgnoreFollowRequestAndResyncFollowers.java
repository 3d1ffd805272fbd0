package com.melvato.movecoachlib.repository;

import android.content.Context;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class IgnoreFollowRequestAndResyncFollowers {
    private static final String TAG = IgnoreFollowRequestAndResyncFollowers.class.getSimpleName();

    private FetchFollowersSummary fetchFollowersSummary;

    public IgnoreFollowRequestAndResyncFollowers() {
        fetchFollowersSummary = new FetchFollowersSummary();
    }

    /**
     * Ignores userId's follow request and then refreshes the follower summary. Callbacks arrive on
     * the main thread.
     */
    public void execute(Context context, final String userId, final IgnoreFollowRequestAndResyncFollowers.Callback callback) {
        RuncoachApiV2 runcoachApi = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
        runcoachApi.ignoreFollowRequest(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void r) {
                        // The resync runs without waiting, and its errors are ignored. onSuccess
                        // fires at once, so success means only that the ignore succeeded.
                        fetchFollowersSummary.execute(true, SharedPrefs.getUser().userId, String.valueOf(SharedPrefs.getFollowerSummaryTimestamp()))
                                .subscribe(Actions.empty(), new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                    }
                                });
                        callback.onSuccess();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // If the ignore fails, onFail is called and no resync is attempted.
                        callback.onFail();
                    }
                });
    }

    public interface Callback {
        void onSuccess();
        void onFail();
    }
}
