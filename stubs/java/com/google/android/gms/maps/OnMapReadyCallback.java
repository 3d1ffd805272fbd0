// Stand-in for Google Maps' OnMapReadyCallback, which can't be had here: receives the GoogleMap of
// a SupportMapFragment on the main thread.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
