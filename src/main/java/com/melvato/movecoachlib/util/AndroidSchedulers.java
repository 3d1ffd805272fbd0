package com.melvato.movecoachlib.util;

import rx.Scheduler;

/**
 * The scheduler for the Android main thread, handed on to RxAndroid.
 */
public final class AndroidSchedulers {

    private AndroidSchedulers() {
    }

    /**
     * Work scheduled here runs on the main looper.
     */
    public static Scheduler mainThread() {
        return rx.android.schedulers.AndroidSchedulers.mainThread();
    }
}
