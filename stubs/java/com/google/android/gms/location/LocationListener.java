// Stand-in for Google Play services' fused location LocationListener, which can't be had here:
// receives the fixes FusedLocationProviderApi hands on from Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
