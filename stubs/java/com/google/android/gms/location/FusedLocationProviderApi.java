// Stand-in for Google Play services' fused location API, which can't be had here (the real one
// asks the Google Play services app). It hands on the fixes of Android's LocationManager: a
// high-accuracy request listens to GPS_PROVIDER, any other to NETWORK_PROVIDER, through a real
// android.location.LocationListener on the main looper, so Robolectric's ShadowLocationManager
// (simulateLocation) can feed it. removeLocationUpdates, or disconnecting the client, stops it.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, Registration> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        Registration registration = new Registration(client, listener);
        synchronized (registrations) {
            registrations.put(listener, registration);
        }
        client.runOnDisconnect(registration);
        registration.locationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0f,
                registration, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration registration;
        synchronized (registrations) {
            registration = registrations.remove(listener);
        }
        if (registration != null) {
            registration.client.cancelOnDisconnect(registration);
            registration.locationManager.removeUpdates(registration);
        }
    }

    /** One request: forwards LocationManager fixes to the fused listener; run() ends it on disconnect. */
    private final class Registration implements android.location.LocationListener, Runnable {
        final GoogleApiClient client;
        final LocationListener listener;
        final LocationManager locationManager;

        Registration(GoogleApiClient client, LocationListener listener) {
            this.client = client;
            this.listener = listener;
            this.locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void run() {
            synchronized (registrations) {
                if (registrations.get(listener) != this) {
                    return;
                }
                registrations.remove(listener);
            }
            locationManager.removeUpdates(this);
        }
    }
}
