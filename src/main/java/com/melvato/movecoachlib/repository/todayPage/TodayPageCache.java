/*
 * Keeps one TodayPageData as Gson JSON under a single key of its own private SharedPreferences
 * file, exposing reads and writes as lazy RxJava sources that run only when subscribed and on the
 * subscriber's scheduler.
 */
package com.melvato.movecoachlib.repository.todayPage;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.model.TodayPageData;
import com.melvato.movecoachlib.util.Cache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import rx.Completable;
import rx.Observable;

public class TodayPageCache implements Cache<TodayPageData> {

    private static final String TAG = TodayPageCache.class.getSimpleName();

    private static final String SHARED_PREF_NAME = "TodayPageDataCache";
    private static final String SHARED_PREF_KEY = "TodayPageData";

    private Gson gson = new GsonBuilder().create();
    private SharedPreferences sharedPreferences;

    public TodayPageCache() {
        sharedPreferences = App.getContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public Observable<TodayPageData> get() {
        // With no stored entry, getString yields the null default and Gson maps a null string to
        // null, so the observable emits null instead of failing.
        return Observable.fromCallable(() -> {
            String json = sharedPreferences.getString(SHARED_PREF_KEY, null);
            return gson.fromJson(json, TodayPageData.class);
        });
    }

    @Override
    public Completable put(TodayPageData data) {
        // commit is synchronous, so the JSON has been written by the time the Completable
        // completes.
        return Completable.fromAction(() -> sharedPreferences
                .edit()
                .putString(SHARED_PREF_KEY, gson.toJson(data, TodayPageData.class))
                .commit());
    }

    @Override
    public Completable clear() {
        return Completable.fromAction(() -> sharedPreferences.edit().clear().commit());
    }
}
