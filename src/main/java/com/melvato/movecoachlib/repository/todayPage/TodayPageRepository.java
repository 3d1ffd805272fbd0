/*
 * Loads the today page data from the web API when a network connection is reported, caches each
 * result in TodayPageCache on the io scheduler, and reads the cached copy instead when offline or
 * when the web stream errors.
 */
package com.melvato.movecoachlib.repository.todayPage;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.TodayPageData;
import com.melvato.movecoachlib.util.Cache;
import com.melvato.movecoachlib.util.NetworkManager;

import rx.Observable;
import rx.schedulers.Schedulers;

public class TodayPageRepository {
    private static final String TAG = TodayPageRepository.class.getSimpleName();

    private Cache<TodayPageData> cache;

    public TodayPageRepository() {
        cache = new TodayPageCache();
    }

    public Observable<TodayPageData> getTodayPageData() {
        return NetworkManager.getInstance(App.getContext()).isNetworkAvailable()
                ? getFromWeb()
                .doOnNext(this::saveInCache)
                .onErrorResumeNext(getFromCache())
                : getFromCache();
    }

    private Observable<TodayPageData> getFromWeb() {
        // Unlike the coach repository, the API object is created when getTodayPageData is called
        // rather than deferred until subscription.
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
        // A null wrapper or null payload becomes an IllegalStateException, which sends
        // getTodayPageData to the cached copy instead of emitting null.
        return api.getTodayPage()
                .flatMap(todayPageDataResponse -> todayPageDataResponse == null || todayPageDataResponse.response == null
                        ? Observable.<TodayPageData>error(new IllegalStateException("Today page response has no data"))
                        : Observable.just(todayPageDataResponse.response));
    }

    private Observable<TodayPageData> getFromCache() {
        return cache.get();
    }

    final void saveInCache(TodayPageData data) {
        cache.put(data)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }
}
