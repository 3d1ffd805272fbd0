// Stand-in for ReactiveNetwork's Connectivity, which can't be had here (the served 0.7.0 has no
// isAvailable()): the state of Android's active network when it was read. Available means there
// is an active network and it is connected.
package com.github.pwittchen.reactivenetwork.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {

    private final boolean available;

    private Connectivity(boolean available) {
        this.available = available;
    }

    static Connectivity create(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return new Connectivity(info != null && info.isConnected());
    }

    public boolean isAvailable() {
        return available;
    }
}
