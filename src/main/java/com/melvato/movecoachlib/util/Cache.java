package com.melvato.movecoachlib.util;

import rx.Completable;
import rx.Observable;

/**
 * A store for a single item. get emits the stored item, or null when nothing is stored. put and
 * clear do their work when subscribed.
 */
public interface Cache<T> {

    Observable<T> get();

    Completable put(T item);

    Completable clear();
}
