package com.melvato.movecoachlib.util;

import android.content.Context;

import com.melvato.movecoachlib.App;

/**
 * Answers whether a network is connected at the moment of the call. The check itself is
 * App.isNetworkAvailable().
 */
public class NetworkManager {

    private static final String TAG = NetworkManager.class.getSimpleName();

    private static NetworkManager ourInstance;

    private NetworkManager() {
    }

    /**
     * The check runs on the application context, so the context passed here is not kept.
     */
    public static synchronized NetworkManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new NetworkManager();
        }
        return ourInstance;
    }

    public boolean isNetworkAvailable() {
        return App.isNetworkAvailable();
    }
}
