// Stand-in for ReactiveNetwork (RxJava 1 line), which can't be had here (the served 0.7.0 has no
// Connectivity.isAvailable()): watches Android's connectivity. On subscription it emits the current
// state, then registers a BroadcastReceiver for CONNECTIVITY_ACTION and emits the state again on
// each broadcast; unsubscribing unregisters the receiver.
package com.github.pwittchen.reactivenetwork.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public final class ReactiveNetwork {

    private ReactiveNetwork() {
    }

    public static Observable<Connectivity> observeNetworkConnectivity(Context context) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return Observable.create(new Observable.OnSubscribe<Connectivity>() {
            @Override
            public void call(final Subscriber<? super Connectivity> subscriber) {
                final BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(Connectivity.create(appContext));
                        }
                    }
                };
                subscriber.onNext(Connectivity.create(appContext));
                appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        appContext.unregisterReceiver(receiver);
                    }
                }));
            }
        });
    }
}
