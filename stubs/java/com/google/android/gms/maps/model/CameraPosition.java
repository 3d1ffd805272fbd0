// Stand-in for Google Maps' CameraPosition, which can't be had here: where the camera of a
// GoogleMap was last moved: its target and, when it was fitted to bounds, those bounds.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final LatLngBounds bounds;

    public CameraPosition(LatLng target, LatLngBounds bounds) {
        this.target = target;
        this.bounds = bounds;
    }
}
