// Stand-in for Google Play services' PendingResult, which can't be had here: holds a result the
// stand-in APIs have already computed and hands it to a ResultCallback on the main thread, as the
// real one does once its call completes.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
