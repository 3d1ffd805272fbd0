// Stand-in for Google Play services' ResultCallback, which can't be had here: receives the result
// of a PendingResult on the main thread.
package com.google.android.gms.common.api;

import android.support.annotation.NonNull;

public interface ResultCallback<R> {
    void onResult(@NonNull R result);
}
