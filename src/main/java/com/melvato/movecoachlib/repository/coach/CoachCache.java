/*
 * Keeps one Coach as Gson JSON under a single key of a private SharedPreferences file, with reads
 * and writes exposed as lazy RxJava sources that touch storage only when subscribed, on whatever
 * scheduler the subscriber chooses.
 */
package com.melvato.movecoachlib.repository.coach;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.model.Coach;
import com.melvato.movecoachlib.util.Cache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import rx.Completable;
import rx.Observable;

public class CoachCache implements Cache<Coach> {

    private static final String TAG = CoachCache.class.getSimpleName();

    private static final String SHARED_PREF_NAME = "CoachCache";
    private static final String SHARED_PREF_KEY = "Coach";

    private Gson gson = new GsonBuilder().create();
    private SharedPreferences sharedPreferences;

    public CoachCache() {
        sharedPreferences = App.getContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public Observable<Coach> get() {
        // When nothing has been stored, getString returns the null default and Gson turns a null
        // string into null, so this observable emits null rather than an error.
        return Observable.fromCallable(() -> {
            String json = sharedPreferences.getString(SHARED_PREF_KEY, null);
            return gson.fromJson(json, Coach.class);
        });
    }

    @Override
    public Completable put(Coach item) {
        return Completable.fromAction(() -> {
            // commit writes synchronously, so the value is on disk before the Completable
            // completes.
            sharedPreferences.edit().putString(SHARED_PREF_KEY, gson.toJson(item, Coach.class)).commit();
        });
    }

    @Override
    public Completable clear() {
        return Completable.fromAction(() -> sharedPreferences.edit().clear().commit());
    }
}
