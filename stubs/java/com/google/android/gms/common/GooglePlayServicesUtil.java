// Stand-in for Google Play services' GooglePlayServicesUtil, which can't be had here: the services
// are this stand-in itself, so they are always available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Never reached here: the app calls it only for an error, and the services are always available. */
    public static void showErrorNotification(int errorCode, Context context) {
    }
}
