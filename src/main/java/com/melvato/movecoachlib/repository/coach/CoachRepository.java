/*
 * Fetches the coach from the web API when the device reports a network connection, saving each
 * result to CoachCache in the background, and uses the cached copy when offline or when the web
 * request fails. The network check runs when getCoach is called, not when its result is
 * subscribed.
 */
package com.melvato.movecoachlib.repository.coach;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.Coach;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Cache;
import com.melvato.movecoachlib.util.NetworkManager;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

public class CoachRepository {
    private static final String TAG = CoachRepository.class.getSimpleName();

    private Cache<Coach> cache;

    public CoachRepository() {
        cache = new CoachCache();
    }

    public Observable<Coach> getCoach() {
        // getFromCache() is built eagerly here, but cache.get() is lazy, so preferences are read
        // only if the web stream errors.
        return NetworkManager.getInstance(App.getContext()).isNetworkAvailable()
                ? getFromWeb()
                .doOnNext(this::saveInCache)
                .onErrorResumeNext(getFromCache())
                : getFromCache();
    }

    private Observable<Coach> getFromCache() {
        return cache.get();
    }

    private Observable<Coach> getFromWeb() {
        return Observable.defer(() -> {
            // Emits the coach only once the API call has delivered a successful response
            AsyncSubject<Coach> async = AsyncSubject.create();
            RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
            // Subscribed immediately inside defer, so each subscription makes a new request;
            // AsyncSubject keeps the final coach and replays it to subscribers that attach after
            // the response arrives.
            api.getCoach()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(coachResponse -> {
                        if (coachResponse.isSuccessful()) {
                            async.onNext(coachResponse.response);
                            async.onCompleted();
                        } else {
                            async.onError(new IllegalStateException("Unsuccessful coach response"));
                        }
                    }, async::onError);
            return async;
        });
    }

    final void saveInCache(Coach coach) {
        // Fire-and-forget write on the io scheduler; the stream returned by getCoach does not wait
        // for it.
        cache.put(coach)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }
}
