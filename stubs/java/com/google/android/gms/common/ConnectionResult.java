// Stand-in for Google Play services' ConnectionResult, which can't be had here (the real one only
// talks to the Google Play services app). Written from the callers: a status code, with no
// resolution and no message, since this stand-in's clients never fail to connect.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getErrorCode() {
        return statusCode;
    }

    public boolean hasResolution() {
        return false;
    }

    public PendingIntent getResolution() {
        return null;
    }

    public String getErrorMessage() {
        return null;
    }
}
