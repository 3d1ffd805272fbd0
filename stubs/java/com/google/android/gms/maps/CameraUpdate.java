// Stand-in for Google Maps' CameraUpdate, which can't be had here: a camera move made by
// CameraUpdateFactory, to the point the camera then targets.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
